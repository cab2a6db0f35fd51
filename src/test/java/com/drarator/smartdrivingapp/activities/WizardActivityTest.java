/*
 * Walks the intro wizard under Robolectric. The pager holds six pages with one indicator child
 * each, and an image shows in the header. Reaching page 4 starts nothing, while clicking the last
 * indicator starts CarService, sets the user store's activity index to 3 and opens the timeline.
 * The slider fragment is then detached and reattached to check that its rebuilt view shows the
 * header image again.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.services.CarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The intro wizard. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    @Test
    public void reachingTheLastPageStartsCarServiceAndOpensTheTimeline() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        TestHost.idle();
        // The loop below empties the started-service queue, so the CarService start checked later
        // comes from the wizard and not from start-up.
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) ;

        ViewPager pager = (ViewPager) wizard.findViewById(R.id.promotion_pager);
        ViewGroup indicator = (ViewGroup) wizard.findViewById(R.id.indicator);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, indicator.getChildCount());
        assertNotNull(((ImageView) wizard.findViewById(R.id.image_header)).getDrawable());

        // Page 4, one before the last, starts no activity.
        pager.setCurrentItem(4);
        TestHost.idle();
        assertNull(app.getNextStartedActivity());

        // Clicking the sixth indicator moves to the last page, index 5.
        indicator.getChildAt(5).performClick();
        TestHost.idle();
        assertEquals(CarService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // The activity index becomes 3 once the wizard is done.
        assertEquals(3, UserStore.getInstance().getActivity());
        assertEquals(TimelineActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // the slider's view built again (as when it comes back from the back stack) shows its pages
        Fragment slider = wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching and then attaching, each committed and idled, destroys and rebuilds the
        // slider's view, as a return from the back stack would.
        wizard.getSupportFragmentManager().beginTransaction().detach(slider).commit();
        TestHost.idle();
        wizard.getSupportFragmentManager().beginTransaction().attach(slider).commit();
        TestHost.idle();
        assertNotNull(((ImageView) wizard.findViewById(R.id.image_header)).getDrawable());
    }
}

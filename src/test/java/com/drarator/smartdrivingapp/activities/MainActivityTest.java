/*
 * Robolectric tests of MainActivity. A first start shows the Register, Log in and Facebook buttons
 * and starts nothing. Later launches forward to the screen named by the activity index stored in
 * UserStore and then finish. The app's onCreate starts CarService only once a Bluetooth address is
 * stored. The drawer's log out clears the user, stops CarService, stores index 1 and returns to
 * the start screen. setUp zeroes the static copy of the index before each test.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.services.CarService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the launcher's routing and log out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shadow of the application, used to read the activities and services that the app starts or
     * stops.
     */
    private ShadowApplication mApp;

    @Before
    public void setUp() {
        // a new process: the index is read back from UserStore
        TestHost.setStatic(SmartDrivingApp.class, "activityIndex", 0);
        mApp = shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    @Test
    public void aNewUserSeesRegisterLogInAndFacebook() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        assertTrue(ImageLoader.getInstance().isInited());
        assertSame(main, SmartDrivingApp.getActivity());
        assertTrue(main.findViewById(R.id.startEnterRegisterButton).isShown());
        assertTrue(main.findViewById(R.id.startEnterLoginButton).isShown());
        assertTrue(main.findViewById(R.id.startEnterFBButton).isShown());
        assertFalse(main.isFinishing());
        assertNull(mApp.getNextStartedActivity());
    }

    @Test
    public void aLaterLaunchGoesToTheScreenTheStoredIndexNames() {
        // Indexed by the stored activity index: 2 leads to WizardActivity and 3 to
        // TimelineActivity; slots 0 and 1 are never read. Each round stores the index and then
        // zeroes the static copy, so MainActivity has to read the index back from UserStore.
        Class<?>[] screens = {null, null, WizardActivity.class, TimelineActivity.class};
        for (int index = 2; index <= 3; index++) {
            SmartDrivingApp.setAvtivityIndex(index);
            TestHost.setStatic(SmartDrivingApp.class, "activityIndex", 0);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(main.isFinishing());
            assertEquals(screens[index].getName(), mApp.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void carServiceStartsWithTheAppOnlyWhenAnAdapterIsStored() {
        // Drops the preferences singleton so no address from an earlier test is stored, drains the
        // recorded service starts, then calls the app's onCreate once before setBTAddr and once
        // after.
        TestHost.setStatic(PreferencesStore.class, "sPreferencesStore", null);
        while (mApp.getNextStartedService() != null) ;
        RuntimeEnvironment.getApplication().onCreate();
        assertNull(mApp.getNextStartedService());
        PreferencesStore.getInstance().setBTAddr("00:1D:A5:68:98:8B");
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(CarService.class.getName(), mApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheUserStopsCarServiceAndReturnsToTheStartScreen() {
        // A logged-in user whose stored index is 3, the timeline.
        UserStore.getInstance().setUser("7", "anna@mail.example", "anna", "key7");
        SmartDrivingApp.setAvtivityIndex(3);
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        TestHost.idle();
        while (mApp.getNextStartedActivity() != null) ;

        TestHost.openDrawer(timeline);
        timeline.findViewById(R.id.mainSectionLogout).performClick();
        assertFalse(UserStore.getInstance().isUserSetted());
        assertEquals(CarService.class.getName(), mApp.getNextStoppedService().getComponent().getClassName());
        // Log out stores activity index 1.
        assertEquals(1, UserStore.getInstance().getActivity());
        assertTrue(timeline.isFinishing());
        Activity main = TestHost.followStartedActivity();
        assertTrue(main instanceof MainActivity);
        TestHost.idle();
        assertTrue(main.findViewById(R.id.startEnterRegisterButton).isShown());
    }
}

/*
 * Robolectric tests click the timeline drawer's Share, Invite and About entries and check the
 * intent each starts or the dialog it shows. A second screen, BareHost, loads the timeline layout
 * and sets up the drawer without implementing the drawer's listener, and a test checks that its
 * drawer still opens and then closes after an entry is clicked. setUp resets three singletons,
 * builds a TimelineActivity and drains the services its start recorded; click then reads only the
 * activity that an entry starts.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.fragments.NavigationDrawerFragment;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.trips.TripLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The timeline drawer's Share, Invite and About. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSectionsTest {

    private TimelineActivity mTimeline;

    @Before
    public void setUp() {
        TestHost.resetSingletons(PreferencesStore.class, BluetoothManager.class, TripLog.class);
        mTimeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        // The empty loop body pops recorded service starts until getNextStartedService returns
        // null.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
    }

    /**
     * Opens the drawer because the entries are inside it; returns null when the click starts no
     * activity.
     */
    private Intent click(int id) {
        TestHost.openDrawer(mTimeline);
        mTimeline.findViewById(id).performClick();
        TestHost.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareOpensAPlainTextSendChooser() {
        Intent chooser = click(R.id.mainSectionShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void inviteOpensAMailChooserWithTheInvitation() {
        Intent chooser = click(R.id.mainSectionInviteFriends);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Invite to SmartDrivingApp!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Download the app and join a community of SDA!", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheManifestVersionNameAndCode() {
        // About starts no activity; it shows an AlertDialog whose message holds the version text.
        assertNull(click(R.id.mainSectionAbout));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertEquals("Version: 1.0.1", shadowOf(about).getMessage().toString());
    }

    @Test
    public void aHostWithoutTheListenerStillOpensAndClosesTheDrawer() {
        BareHost host = Robolectric.buildActivity(BareHost.class).setup().get();
        TestHost.openDrawer(host);
        // A click on the CustoDash entry in BareHost finds no listener to call on its host, and
        // then the drawer closes.
        host.findViewById(R.id.mainSectionCDLogout).performClick();
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // Each step advances the main looper by 16 ms and draws the window into a 320 by 470
        // bitmap, so the 60 steps cover 960 ms of the closing slide.
        for (int i = 0; i < 60; i++) {   // the drawer slides closed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            host.getWindow().getDecorView().draw(new Canvas(frame));
        }
        assertFalse(((DrawerLayout) host.findViewById(R.id.mainDrawer)).isDrawerVisible(GravityCompat.START));
    }

    /** The timeline's layout and drawer in a screen that does not implement the drawer's listener. */
    public static class BareHost extends ActionBarActivity {
        /**
         * Loads the timeline's layout and makes its toolbar the action bar before setting up the
         * drawer fragment with the drawer layout and that toolbar.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_timeline);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(toolbar);
            ((NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_nav_drawer))
                    .setUp(R.id.fragment_nav_drawer, (DrawerLayout) findViewById(R.id.mainDrawer), toolbar);
        }
    }
}

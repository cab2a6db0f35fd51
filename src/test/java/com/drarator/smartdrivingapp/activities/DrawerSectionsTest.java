package com.drarator.smartdrivingapp.activities;

import android.app.AlertDialog;
import android.content.Intent;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.trips.TripLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the timeline drawer's Share, Invite and About. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSectionsTest {

    private TimelineActivity mTimeline;

    @Before
    public void setUp() {
        TestHost.resetSingletons(PreferencesStore.class, BluetoothManager.class, TripLog.class);
        mTimeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
    }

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
        assertNull(click(R.id.mainSectionAbout));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertEquals("Version: 1.0.1", shadowOf(about).getMessage().toString());
    }
}

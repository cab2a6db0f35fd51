/*
 * Drives the live dashboard screen under Robolectric with a real CarService. Sensor values are
 * written straight into ElmManager's arrays, and car events arrive as CarServiceHandler messages
 * through car(). The cell helpers read the formatted text of a cell on the pager's current page,
 * so a test calls page() before reading another page. tick() advances the main looper by 500 ms so
 * the screen refreshes its values. Tests cover the shutter, the default gauge pages and their
 * formulas, the editor and saved pages, trouble codes and VIN, voice page commands read from a
 * file, and starting the messages socket.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.adapters.DashboardPagerAdapter;
import com.drarator.smartdrivingapp.datamanagers.DashboardStore;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.dialogs.AddDashDialog;
import com.drarator.smartdrivingapp.dialogs.ErrorDialog;
import com.drarator.smartdrivingapp.dialogs.VinDialog;
import com.drarator.smartdrivingapp.fragments.dashboards.OneDashFragment;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.managers.ElmManager;
import com.drarator.smartdrivingapp.network.faye.NewMessagesSocketService;
import com.drarator.smartdrivingapp.services.CarService;
import com.drarator.smartdrivingapp.trips.TripLog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The live dashboard, its editor, trouble codes and VIN, voice commands, the socket. */
@RunWith(RobolectricTestRunner.class)
public class SmartDrivingActivityTest {

    private Application mApp;
    private ElmManager mElm;
    private ActivityController<SmartDrivingActivity> mController;
    private SmartDrivingActivity mActivity;

    @Before
    public void setUp() {
        // The dialog classes are reset along with the stores because they are reached through
        // getInstance(), so no test sees a dialog left by another.
        TestHost.resetSingletons(PreferencesStore.class, BluetoothManager.class, CarServiceHandler.class, TripLog.class,
                DashboardStore.class, AddDashDialog.class, ErrorDialog.class, VinDialog.class);
        // The action mode flag is app-wide and set through a static call, so it is cleared before
        // each test.
        SmartDrivingApp.setActionModeStatus(false);
        mApp = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildService(CarService.class).create();   // the running service and its ElmManager
        // The reference is kept so tests can write the readings the gauges display.
        mElm = CarServiceHandler.getInstance().getElmManager();
    }

    private void open() {
        // setup() runs create, start and resume; settle() then lets posted layout work run.
        mController = Robolectric.buildActivity(SmartDrivingActivity.class).setup();
        mActivity = mController.get();
        settle();
    }

    /** What ElmManager reports to CarService through CarServiceHandler. */
    private void car(int what, Object obj) {
        // Sends the message to the handler and settles, so the screen has reacted to the car event
        // when this returns.
        CarServiceHandler.getInstance().obtainMessage(what, obj).sendToTarget();
        settle();
    }

    private void tick() {
        // Advances the main looper clock by 500 ms so refreshes scheduled on it read the current
        // ElmManager values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets the screen lay itself out (frames come with the clock). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private ViewPager pager() {
        return (ViewPager) mActivity.findViewById(R.id.pager_workspace);
    }

    private OneDashFragment dash(int index) {
        ViewPager pager = pager();
        // Returns the index-th cell of the page the pager currently shows, so cell() and text()
        // work on the visible page only.
        return ((DashboardPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getOneDash(index);
    }

    private View cell(int index) {
        return dash(index).getView();
    }

    private String text(int cell, int id) {
        // Returns the exact displayed string, number format and decimal separator included.
        return ((TextView) cell(cell).findViewById(id)).getText().toString();
    }

    private void page(int index) {
        pager().setCurrentItem(index);
        settle();
    }

    @Test
    public void connectedCarRefreshesTheVisiblePageAndHidesTheShutter() {
        TestHost.resetSingletons(CarServiceHandler.class);   // CarService not started yet
        open();
        View shutter = mActivity.findViewById(R.id.workspaceShutter);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        mActivity.findViewById(R.id.workspaceShutterButton).performClick();
        assertEquals(ConnectionToDevice.class.getName(),
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Robolectric.buildService(CarService.class).create();   // as the connection screen starts it
        mElm = CarServiceHandler.getInstance().getElmManager();
        // These readings are set while no car-on event has been sent.
        mElm.fMAF[0] = 10;
        mElm.fSpeed[0] = 50;
        tick();
        assertEquals("0,0", text(0, R.id.vis_block_value));   // nothing read while not connected

        car(ElmManager.RECEIVE_CAR_ON, null);
        assertEquals(View.GONE, shutter.getVisibility());
        tick();
        // The fuel flow is 10 × 3.6 / 14.7 / 0.75 ≈ 3.265 L/h, and 3.265 / 50 × 100 ≈ 6.53 L/100
        // km, shown with one decimal.
        assertEquals("6.5", text(0, R.id.vis_block_value));  // 10 g/s of air at 50 km/h: 6.5 L/100

        mElm.fSpeed[0] = 0;                                    // standing: no economy figure
        tick();
        assertEquals("0.0", text(0, R.id.vis_block_value));

        car(ElmManager.RECEIVE_CAR_OFF, null);
        // The car-off event brings the shutter back over the workspace.
        assertEquals(View.VISIBLE, shutter.getVisibility());
    }

    @Test
    public void eachDefaultGaugeShowsItsValueFromTheElmReadings() {
        mElm.fMAF[0] = 10;
        mElm.fSpeed[0] = 50;
        mElm.fRPM[0] = 2000;
        mElm.fCoolentTemp[0] = 90;
        mElm.fVoltage[0] = 14.2f;
        open();
        car(ElmManager.RECEIVE_CAR_ON, null);
        page(1);
        tick();
        // Trace: 10 × 3.6 = 36, 36 / 14.7 ≈ 2.449, and 2.449 / 0.75 ≈ 3.265, shown as 3.3.
        assertEquals("3.3", text(0, R.id.vis_block_value));      // fuel flow L/h = MAF * 3.6 / 14.7 / 0.75
        // 3.2653 × 2320 ≈ 7575.5 uses the unrounded flow; the displayed 3.3 would give 7656.0.
        assertEquals("7575.5", text(1, R.id.vis_block_value));   // CO2 g/h = fuel flow * 2320
        page(2);
        tick();
        // Page 2 holds coolant temperature, board voltage, RPM and speed by default; temperature
        // and voltage keep one decimal, while RPM and speed show whole numbers.
        assertEquals(Arrays.asList("90.0", "14.2", "2000", "50"), Arrays.asList(text(0, R.id.vis_block_value),
                text(1, R.id.vis_block_value), text(2, R.id.vis_block_value), text(3, R.id.vis_block_value)));
        mElm.fMAF[0] = 0;
        page(1);
        tick();
        // With no air flow the CO2 cell drops to 0.0.
        assertEquals("0.0", text(1, R.id.vis_block_value));
    }

    @Test
    public void editorAddsAPageWithAPickedSensorAndSaveKeepsItForTheNextStart() {
        open();
        // The menu item starts the editor action mode, held in mActionMode.
        shadowOf(mActivity).clickMenuItem(R.id.menuWorkspaceEditor);
        settle();
        assertNotNull(mActivity.mActionMode);
        mActivity.mActionMode.getMenu().performIdentifierAction(R.id.menuWorkspaceEditorAdd, 0);
        settle();
        ((ImageButton) AddDashDialog.getInstance().getView().findViewById(R.id.workspaceNewPanel2x2)).performClick();
        settle();
        // The new page goes after the three default pages, at index 3, and becomes the current
        // one.
        assertEquals(3, pager().getCurrentItem());
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.vis_block_indicator_empty).getVisibility());

        cell(1).findViewById(R.id.vis_block_indicator_empty).performClick();   // empty cell: pick a sensor
        settle();
        // The sensor picker is a fragment tagged dlgAddParam in the cell's fragment manager; list
        // item 1 is RPM, as the title check shows.
        ListView sensors = (ListView) dash(1).getFragmentManager().findFragmentByTag("dlgAddParam")
                .getView().findViewById(R.id.lvPidList);
        shadowOf(sensors).performItemClick(1);
        settle();
        assertEquals(mActivity.getString(R.string.indicatorRPM), text(1, R.id.vis_block_title));
        assertEquals("rpm", text(1, R.id.vis_block_value_dimension));

        page(0);
        // Removing while on page 0 drops the first default page, the economy page.
        mActivity.mActionMode.getMenu().performIdentifierAction(R.id.menuWorkspaceEditorRemove, 0);
        // Finishing the editor opens a question dialog, and its positive button saves the pages to
        // DashboardStore.
        mActivity.mActionMode.finish();
        settle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Each page is saved as its type and its cells as indicator string resource ids, with 0
        // for an empty cell. Three pages remain: the former pages 1 and 2, and the new page, now
        // at index 2.
        JSONArray pages = DashboardStore.getInstance().getPages();
        assertEquals("[{\"fragment_type\":2,\"fragment_pages\":[" + R.string.indicatorFuelFlow + "," + R.string.indicatorCO2 + ",0,0]},"
                + "{\"fragment_type\":4,\"fragment_pages\":[" + R.string.indicatorCooleantTemperature + "," + R.string.indicatorBoardVoltage
                + "," + R.string.indicatorRPM + "," + R.string.indicatorVehicleSpeed + "]},"
                + "{\"fragment_type\":4,\"fragment_pages\":[0," + R.string.indicatorRPM + ",0,0]}]", pages.toString());
        mElm.fRPM[0] = 2000;   // the new page's sensor shows live values too
        car(ElmManager.RECEIVE_CAR_ON, null);
        page(2);
        tick();
        assertEquals("2000", text(1, R.id.vis_block_value));

        // Full teardown, so the next open() rebuilds the workspace only from the saved pages.
        mController.pause().stop().destroy();
        open();
        assertEquals(3, pager().getAdapter().getCount());
        page(2);
        assertEquals(mActivity.getString(R.string.indicatorRPM), text(1, R.id.vis_block_title));
    }

    @Test
    public void troubleCodesAndVinFromTheCarOpenTheirDialogs() {
        open();
        // The troubles item stays hidden until codes arrive.
        assertFalse(mActivity.mMenuItemCheck.isVisible());
        car(ElmManager.RECEIVE_ERR, new ArrayList<String>());   // no codes: nothing to show
        assertFalse(mActivity.mMenuItemCheck.isVisible());

        car(ElmManager.RECEIVE_ERR, new ArrayList<>(Arrays.asList("P0133", "P0300")));
        // The VIN arrives as a plain string object in the message.
        car(ElmManager.RECEIVE_VIN, "WVWZZZ1KZAW000001");
        assertTrue(mActivity.mMenuItemCheck.isVisible());
        assertTrue(mActivity.mMenuItemInfo.isVisible());

        shadowOf(mActivity).clickMenuItem(R.id.menuWorkspaceTroubles);
        settle();
        ListView codes = (ListView) ErrorDialog.getInstance().getView().findViewById(R.id.errorList);
        assertEquals(2, codes.getCount());
        // Codes are listed in the order they were received.
        assertEquals("P0300", codes.getItemAtPosition(1));
        ErrorDialog.getInstance().dismiss();

        shadowOf(mActivity).clickMenuItem(R.id.menuWorkspaceAttention);
        settle();
        assertEquals("WVWZZZ1KZAW000001",
                ((TextView) VinDialog.getInstance().getView().findViewById(R.id.tvVIN)).getText().toString());
        VinDialog.getInstance().dismiss();

        shadowOf(mActivity).clickMenuItem(R.id.menuWorkspaceTroubles);   // shown when the screen is recreated
        settle();
        // Recreating the activity keeps the troubles dialog, which is found again by its errDlg
        // tag.
        mController.recreate();
        settle();
        assertNotNull(mController.get().getSupportFragmentManager().findFragmentByTag("errDlg"));
    }

    @Test
    public void keyphraseThenNextOrBackMovesThePagerUntilPaused() throws Exception {
        // A temp file of phrases, one per line, is named through the smartdriving.speech.file
        // system property.
        File said = File.createTempFile("speech", ".txt");
        Files.write(said.toPath(), Arrays.asList("SCANNER", "NEXT", "BACK", "SCANNER", "NEXT", "SCANNER", "BACK", "SCANNER", "NEXT"));
        System.setProperty("smartdriving.speech.file", said.getPath());
        List<Runnable> background = new ArrayList<>();
        // Queued background tasks are collected in background instead of running, so the test
        // decides when each setup step runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);   // the recognizer's setup runs when we say
        try {
            open();
            final List<Integer> shown = new ArrayList<>();
            pager().addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    shown.add(position);
                }
            });
            mController.pause();   // the setup ends while paused: nothing listens
            // Runs the first queued setup task while paused; no page change follows.
            background.remove(0).run();
            settle();
            assertTrue(shown.isEmpty());
            mController.resume();
            // Runs the setup task queued after the resume.
            background.remove(0).run();
            // Steps the looper one task at a time until three page changes are seen or nothing is
            // pending, so the pause lands before the final SCANNER NEXT. Trace: SCANNER arms, NEXT
            // gives 1, BACK is ignored, SCANNER NEXT gives 2, and SCANNER BACK gives 1.
            while (shown.size() < 3 && !shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();   // one phrase a looper turn
            }
            mController.pause();
            settle();
            // A command returns to the keyphrase, so the BACK right after NEXT is not obeyed;
            // after the pause the last SCANNER NEXT is not either.
            assertEquals(Arrays.asList(1, 2, 1), shown);
        } finally {
            // Restores the default executor and removes the property so later tests run as usual.
            ShadowPausedAsyncTask.overrideExecutor(null);
            System.clearProperty("smartdriving.speech.file");
        }
    }

    @Test
    public void savedPagesRebuildTheWorkspaceSkippingBrokenEntries() {
        // Four saved entries: a type 3 page with two sensors, a type 9 page, an entry without
        // fragment_type, and a type 4 page with three sensors and one empty cell.
        String pages = "[{\"fragment_type\":3,\"fragment_pages\":[" + R.string.indicatorEngineLoad + "," + R.string.indicatorThrottlePosition + "]},"
                + "{\"fragment_type\":9,\"fragment_pages\":[1]},{\"fragment_pages\":[]},"
                + "{\"fragment_type\":4,\"fragment_pages\":[" + R.string.indicatorIntakeAirTemperature + "," + R.string.indicatorMAFAirFlowRate
                + "," + R.string.indicatorFuelPressure + ",0]}]";
        // Written into the dash_settings preferences under pages before the screen opens, so the
        // workspace is built from this list.
        mApp.getSharedPreferences("dash_settings", Context.MODE_PRIVATE).edit().putString("pages", pages).commit();
        mElm.fEngLoad[0] = 40;
        mElm.fThrottlePos[0] = 12;
        mElm.fAirTemp[0] = 21;
        mElm.fMAF[0] = 10;
        mElm.fFuelPres[0] = 300;
        open();
        car(ElmManager.RECEIVE_CAR_ON, null);
        assertEquals(2, pager().getAdapter().getCount());   // unknown type and the entry without one skipped
        tick();
        // Engine load and throttle position show whole numbers.
        assertEquals(Arrays.asList("40", "12"), Arrays.asList(text(0, R.id.vis_block_value), text(1, R.id.vis_block_value)));
        page(1);
        tick();
        // Intake air temperature and MAF show one decimal; fuel pressure shows a whole number.
        assertEquals(Arrays.asList("21.0", "10.0", "300"), Arrays.asList(text(0, R.id.vis_block_value),
                text(1, R.id.vis_block_value), text(2, R.id.vis_block_value)));
        assertEquals(View.VISIBLE, cell(3).findViewById(R.id.vis_block_indicator_empty).getVisibility());

        DashboardStore.getInstance().setPages(new ArrayList<DashboardPagerAdapter.PageHolder>());   // nothing to save
        // The stored array keeps all four entries as written, broken ones included, so an empty
        // list does not overwrite it.
        assertEquals(4, DashboardStore.getInstance().getPages().length());
    }

    @Test
    public void messagesSocketStartsOnlineAndWaitsForTheNetworkOtherwise() {
        // With Robolectric's default network state, the socket service starts on open.
        open();
        assertTrue(socketStarted());
        mController.pause().stop().destroy();

        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are reported disconnected before the screen opens again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        open();
        assertFalse(socketStarted());
        mController.pause().resume();   // away and back before the network comes
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));   // tried again every 10 s
        assertTrue(socketStarted());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Builds a NetworkInfo of the given type with subtype 0, marked available, and with a
        // detailed state and state both CONNECTED or both DISCONNECTED to match the flag.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private boolean socketStarted() {
        // Consumes started-service intents until one names NewMessagesSocketService; what it reads
        // is removed, so a later call sees only newer starts.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(NewMessagesSocketService.class.getName())) return true;
        }
        return false;
    }
}

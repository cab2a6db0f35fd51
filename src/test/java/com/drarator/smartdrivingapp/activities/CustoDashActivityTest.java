/*
 * Robolectric tests drive CustoDash through the login in the timeline's drawer, the dashboard
 * picker, the widget pager, the workspace editor and its failure paths. They run against the
 * backend from TestHost.backend(), or against a loopback HttpServer that ownServer points the app
 * at through the "smartdriving.custodash.url" system property. Each controller a test builds goes
 * into mBuilt so tearDown can end its lifecycle, and setUp gives every test a new UserCDStore
 * instance. The screens fill asynchronously, so the helpers poll with TestHost.idleUntil and read
 * the pager's adapter and widget fragments directly instead of waiting on fixed delays.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.adapters.CustomdashPagerAdapter;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.fragments.custodash.TableViewWidgetData;
import com.github.mikephil.charting.charts.LineChart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CustoDash through its screens and the dashboard server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class CustoDashActivityTest {

    /**
     * Account the tests log in with; a login with USER and "wrong" as the password gets the "Wrong
     * login or password" toast.
     */
    static final String USER = "fleet@custodash.example";
    static final String PASS = "fleet-demo";

    /**
     * Holds every controller built through openScreen, openWorkspace or the editor test's second
     * visit; loginAnswerAfterTheScreenIsLeftIsDropped destroys its own controller and does not add
     * it.
     */
    private final List<ActivityController<?>> mBuilt = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The tests that point the app at their own server make this same call again in their
        // finally blocks.
        TestHost.backend();
        // Nulls the store singleton so the next getInstance call in this test builds it anew.
        resetStore();
        // The editor sets this app-wide flag to true, so a test that stopped mid-edit would
        // otherwise leave it set for the next one.
        SmartDrivingApp.setActionModeStatus(false);
    }

    @After
    public void tearDown() {
        // onPause cancels the widgets' refresh schedules.
        for (ActivityController<?> c : mBuilt) c.pause().stop().destroy();
        // Restores a lifetime of 3600000 ms (one hour), because the refresh test lowers it to 0.
        TestHost.backend().setCustodashTokenLifetime(3600000L);
    }

    /** A new UserCDStore, as at the next start of the app (the preferences stay). */
    static void resetStore() throws Exception {
        // The field is private and static, so it is opened by reflection and set with a null
        // receiver.
        Field f = UserCDStore.class.getDeclaredField("sUserStore");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * An empty form gets a toast, a wrong password leaves the store without a user, and the right
     * one stores an API key, closes the dialog, shows the toolbar's CustoDash item and turns the
     * button into a logout. A second click on the same button logs out and reverses each of these.
     */
    @Test
    public void drawerLogsInAndOutOfCustoDash() {
        ActivityController<TimelineActivity> c = Robolectric.buildActivity(TimelineActivity.class).setup();
        mBuilt.add(c);
        TimelineActivity t = c.get();
        Toolbar toolbar = (Toolbar) t.findViewById(R.id.toolbar_actionbar);
        Button cd = (Button) t.findViewById(R.id.mainSectionCDLogout);
        TestHost.idle();
        assertEquals(t.getString(R.string.custodash_login), cd.getText().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.menuCustoDash).isVisible());

        TestHost.openDrawer(t);
        cd.performClick();
        View dlg = shownDialog(t.getSupportFragmentManager(), "dlgLoginCD").getView();
        Button login = (Button) dlg.findViewById(R.id.btnDialogLogin);
        login.performClick();
        assertEquals(t.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) dlg.findViewById(R.id.etDialogUser)).setText(USER);
        ((EditText) dlg.findViewById(R.id.etDialogPassword)).setText("wrong");
        login.performClick();
        // The login answer arrives asynchronously, so the main looper is run until the toast
        // matches, for at most 5000 ms.
        TestHost.idleUntil(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(UserCDStore.getInstance().isUserSetted());

        ((EditText) dlg.findViewById(R.id.etDialogPassword)).setText(PASS);
        login.performClick();
        TestHost.idleUntil(() -> UserCDStore.getInstance().isUserSetted(), 5000);
        // Gives the UI updates that follow a successful login a turn before the dialog, the menu
        // and the button text are checked.
        TestHost.idle();
        assertFalse(UserCDStore.getInstance().getApiKey().isEmpty());
        assertEquals(null, t.getSupportFragmentManager().findFragmentByTag("dlgLoginCD"));
        assertTrue(toolbar.getMenu().findItem(R.id.menuCustoDash).isVisible());
        assertEquals(t.getString(R.string.custodash_logout), cd.getText().toString());

        // The menu item only starts CustoDashActivity; the test reads that intent from the shadow
        // application instead of building the screen.
        shadowOf(t).clickMenuItem(R.id.menuCustoDash);
        assertEquals(CustoDashActivity.class.getName(),
                shadowOf(t.getApplication()).getNextStartedActivity().getComponent().getClassName());

        TestHost.openDrawer(t);
        cd.performClick();
        TestHost.idle();
        assertFalse(UserCDStore.getInstance().isUserSetted());
        // After logout the API key is the empty string, not null.
        assertEquals("", UserCDStore.getInstance().getApiKey());
        assertEquals(t.getString(R.string.custodash_login), cd.getText().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.menuCustoDash).isVisible());
    }

    /**
     * openWorkspace picks "Fleet overview", which the store then records as dashboard "1", and the
     * pager gets one page per server widget, in the server's order.
     */
    @Test
    public void workspaceOfTheChosenDashboard() {
        CustoDashActivity a = openWorkspace();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager_workspace);
        assertFalse(UserCDStore.getInstance().getApiKey().isEmpty());  // logged in again
        assertEquals("1", UserCDStore.getInstance().getDashboardID());
        assertEquals(Arrays.asList("Vehicles", "Fuel per day", "Notes"), pageNames(pager));
        // cell returns null until page 0's fragment, its widget array and the widget's view all
        // exist.
        TestHost.idleUntil(() -> cell(pager, 0, 0) != null, 5000);
        assertEquals("Vehicles", ((TextView) cell(pager, 0, 0).getView().findViewById(R.id.tvNameWidget)).getText().toString());
    }

    @Test
    public void widgetsShowTheirDataAndRefreshUntilTheTokenExpires() throws Exception {
        CustoDashActivity a = openWorkspace();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager_workspace);

        // Table: the header and both rows of "Vehicles".
        TestHost.idleUntil(() -> cell(pager, 0, 0) != null && table(cell(pager, 0, 0)).getChildCount() == 3, 5000);

        // Graph: "Fuel per day" (graph|table) fills the chart; its name offers both views.
        pager.setCurrentItem(1);
        // Moving to page 1 makes the pager build that page; the wait ends once the chart has a
        // first data set.
        TestHost.idleUntil(() -> cell(pager, 1, 0) != null && chart(cell(pager, 1, 0)).getLineData().getDataSetByIndex(0) != null, 5000);
        TableViewWidgetData fuel = cell(pager, 1, 0);
        // The four day labels are padded with an empty label at each end, six in all.
        assertEquals(Arrays.asList("", "Tue", "Wed", "Thu", "Fri", ""), chart(fuel).getLineData().getXVals());
        // Before a type is picked, this widget shows its table view.
        assertEquals(View.VISIBLE, fuel.getView().findViewById(R.id.verticalScrollView).getVisibility());
        // Long-clicking the name opens "selectDlg"; choosing position 0 ("graph") shows the chart,
        // hides the table and writes "graph" as the page's first widget type in the adapter.
        fuel.getView().findViewById(R.id.tvNameWidget).performLongClick();
        ListView types = (ListView) shownDialog(fuel.getFragmentManager(), "selectDlg").getView().findViewById(R.id.lvPidList);
        assertEquals(Arrays.asList("graph", "table"), items(types));
        types.performItemClick(null, 0, 0);
        TestHost.idle();
        assertEquals(View.VISIBLE, chart(fuel).getVisibility());
        assertEquals(View.GONE, fuel.getView().findViewById(R.id.verticalScrollView).getVisibility());
        assertEquals("graph", adapter(pager).getPage(1).getWidgetType1());

        // Text: "Notes" shows its HTML as text.
        TestHost.idleUntil(() -> cell(pager, 2, 0) != null
                && text(cell(pager, 2, 0)).startsWith("Service plan"), 5000);
        assertEquals(View.VISIBLE, cell(pager, 2, 0).getView().findViewById(R.id.vis_block_txt_widget).getVisibility());

        // The scheduled refresh asks again; an expired token then logs the user out.
        TestHost.backend().setCustodashTokenLifetime(0);
        Thread.sleep(5);
        // The refresh schedule lives in this private executor; the test takes the task at the head
        // of its queue and runs it on the test thread instead of waiting for its delay to pass.
        Field f = TableViewWidgetData.class.getDeclaredField("mGeneratorExecutor");
        f.setAccessible(true);
        ((Runnable) ((ScheduledThreadPoolExecutor) f.get(cell(pager, 0, 0))).getQueue().peek()).run();
        // With the token now expired, the refresh request gets the "You must login!" toast and the
        // store's user is cleared.
        TestHost.idleUntil(() -> "You must login!".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(UserCDStore.getInstance().isUserSetted());
    }

    /**
     * Removing page 0 ("Vehicles") leaves two pages, so the new 1x2 page is appended at index 2
     * and becomes current. Its slots get server widgets 2 ("Notes") and 0 ("Vehicles"). Saving
     * stores three pages, and a new CustoDashActivity builds its pager from them: the added page
     * has type 2, widget IDs "13" and "11", and "Vehicles" as its second name.
     */
    @Test
    public void editorPagesAreSavedAndRebuiltOnTheNextVisit() {
        CustoDashActivity a = openWorkspace();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager_workspace);
        shadowOf(a).clickMenuItem(R.id.menuWorkspaceEditor);
        // Opening the editor starts an action mode and sets the app-wide flag.
        assertTrue(SmartDrivingApp.getActionModeStatus());

        // Remove the first page, then add a two-slot page and fill its slots.
        a.mActionMode.getMenu().performIdentifierAction(R.id.menuWorkspaceEditorRemove, 0);
        a.mActionMode.getMenu().performIdentifierAction(R.id.menuWorkspaceEditorAdd, 0);
        shownDialog(a.getSupportFragmentManager(), "AddCDDlg").getView().findViewById(R.id.workspaceNewPanel1x2).performClick();
        // Waiting for slot 1 of page 2 covers both the page being built and its second widget
        // view.
        TestHost.idleUntil(() -> cell(pager, 2, 1) != null, 5000);
        assertEquals(2, pager.getCurrentItem());
        pickWidget(cell(pager, 2, 0), 2);
        pickWidget(cell(pager, 2, 1), 0);
        assertEquals("Notes", ((TextView) cell(pager, 2, 0).getView().findViewById(R.id.tvNameWidget)).getText().toString());

        // Ending the action mode asks whether to save; the positive button writes the pages into
        // UserCDStore and clears the flag.
        a.mActionMode.finish();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(SmartDrivingApp.getActionModeStatus());
        assertEquals(3, UserCDStore.getInstance().getDasboardPages().length());

        // The next visit rebuilds the saved pages, not the server's widget list.
        ActivityController<CustoDashActivity> next = Robolectric.buildActivity(CustoDashActivity.class).setup();
        mBuilt.add(next);
        ViewPager pager2 = (ViewPager) next.get().findViewById(R.id.pager_workspace);
        // The new screen fills its adapter asynchronously, so the page names are read only after
        // the count reaches 3.
        TestHost.idleUntil(() -> adapter(pager2).getCount() == 3, 5000);
        assertEquals(Arrays.asList("Fuel per day", "Notes", "Notes"), pageNames(pager2));
        CustomdashPagerAdapter.PageHolder added = adapter(pager2).getPage(2);
        assertEquals(2, added.getType());
        assertEquals(Arrays.asList("13", "11"), added.getIDList().subList(0, 2));
        assertEquals("Vehicles", added.getName2());
    }

    /**
     * With no stored user the progress bar is hidden and a toast asks for a login. In the editor,
     * Remove has no page to act on, and the one 1x1 page added afterwards is the pager's only page
     * once the save is confirmed.
     */
    @Test
    public void withoutAStoredLoginTheWorkspaceSaysSoAndItsEditorStillWorks() {
        CustoDashActivity a = openScreen();
        TestHost.idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        assertEquals("You must login!", ShadowToast.getTextOfLatestToast());

        // Remove finds no page; a page saved with no dashboard chosen has nowhere to go.
        shadowOf(a).clickMenuItem(R.id.menuWorkspaceEditor);
        a.mActionMode.getMenu().performIdentifierAction(R.id.menuWorkspaceEditorRemove, 0);
        a.mActionMode.getMenu().performIdentifierAction(R.id.menuWorkspaceEditorAdd, 0);
        shownDialog(a.getSupportFragmentManager(), "AddCDDlg").getView().findViewById(R.id.workspaceNewPanel1x1).performClick();
        a.mActionMode.finish();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(1, adapter((ViewPager) a.findViewById(R.id.pager_workspace)).getCount());
    }

    @Test
    public void aFailedLoginOrWidgetsRequestEndsTheWaitWithAMessage() throws Exception {
        UserCDStore.getInstance().setUser(USER, USER, PASS, USER, "");
        // Binding to port 0 obtains a free loopback port; closing it at once leaves a port with no
        // listener, so the auto login's connection is refused.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        HttpServer server = null;
        try {
            // The dashboard server can't be reached for the auto login.
            System.setProperty("smartdriving.custodash.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api/");
            View bar = openScreen().findViewById(R.id.progressBar);
            TestHost.idleUntil(() -> bar.getVisibility() == View.INVISIBLE, 15000);
            // The toast text doubles as the assertion message, so a failure shows what the screen
            // reported.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));

            // The login passes; the chosen dashboard's widgets come back as a server error page.
            server = ownServer(path -> path.endsWith("auth") ? "{\"status\":\"ok\",\"token\":\"t\"}" : "<html>502 Bad Gateway</html>");
            // Stores dashboard "1" as chosen, so after the login the screen requests that
            // dashboard's widgets list and gets the HTML error page.
            UserCDStore.getInstance().setDashboardData("1", "Fleet overview", 0, true);
            View bar2 = openScreen().findViewById(R.id.progressBar);
            TestHost.idleUntil(() -> bar2.getVisibility() == View.INVISIBLE, 5000);
            assertEquals("Unknown status code for request widgets list!!!", ShadowToast.getTextOfLatestToast());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            if (server != null) server.stop(0);
            TestHost.backend();
        }
    }

    /**
     * The server holds each request until `left` opens, so the screen is destroyed before its
     * login answer exists. `answered` proves the reply was sent, and the main looper then runs for
     * more than 1000 ms of wall time; the test passes if nothing fails while the late answer is
     * handled.
     */
    @Test
    public void loginAnswerAfterTheScreenIsLeftIsDropped() throws Exception {
        CountDownLatch left = new CountDownLatch(1), answered = new CountDownLatch(1);
        HttpServer server = ownServer(path -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            answered.countDown();
            return "{\"status\":\"error\",\"message\":\"Wrong login or password\"}";
        });
        try {
            UserCDStore.getInstance().setUser(USER, USER, PASS, USER, "");
            // The whole lifecycle runs here, so this controller is not added to mBuilt.
            Robolectric.buildActivity(CustoDashActivity.class).setup().pause().stop().destroy();
            left.countDown();
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            long t = System.currentTimeMillis();
            // The condition becomes true only after 1000 ms have passed since t, which is inside
            // the 5000 ms limit.
            TestHost.idleUntil(() -> System.currentTimeMillis() - t > 1000, 5000);
        } finally {
            server.stop(0);
            TestHost.backend();
        }
    }

    /** A dashboard server of the test's own, set for the app: each path gets answer's body (200 if ok, else 502). */
    private static HttpServer ownServer(Function<String, String> answer) throws IOException {
        // Port 0 lets the system choose a free loopback port, read back after start for the
        // property.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            String body = answer.apply(ex.getRequestURI().getPath());
            // The status depends only on the body, so the error JSON in
            // loginAnswerAfterTheScreenIsLeftIsDropped is sent with 502; the length is the UTF-8
            // byte count, not the character count.
            ex.sendResponseHeaders(body.contains("\"ok\"") ? 200 : 502, body.getBytes("UTF-8").length);
            ex.getResponseBody().write(body.getBytes("UTF-8"));
            ex.close();
        });
        s.start();
        // The app reads this property for its dashboard server URL; it is set after start so the
        // chosen port is known.
        System.setProperty("smartdriving.custodash.url", "http://127.0.0.1:" + s.getAddress().getPort() + "/api/");
        return s;
    }

    private CustoDashActivity openScreen() {
        ActivityController<CustoDashActivity> c = Robolectric.buildActivity(CustoDashActivity.class).setup();
        mBuilt.add(c);
        return c.get();
    }

    /** Taps an empty slot (editor on) and picks the server's widget at that position. */
    private static void pickWidget(TableViewWidgetData slot, int position) {
        slot.getView().findViewById(R.id.vis_block_indicator_empty).performClick();
        Fragment pick = shownDialog(slot.getFragmentManager(), "dlgAddWidget");
        ListView widgets = (ListView) pick.getView().findViewById(R.id.lvPidList);
        // The picker's list gets its adapter only once the widgets have been loaded, so items is
        // read after the wait.
        TestHost.idleUntil(() -> widgets.getAdapter() != null, 5000);
        assertEquals(Arrays.asList("Vehicles", "Fuel per day", "Notes"), items(widgets));
        // Position and row id are passed as the same value.
        widgets.performItemClick(null, position, position);
        TestHost.idle();
    }

    /** The stored account (as the login leaves it) opens CustoDash; the first dashboard is chosen. */
    private CustoDashActivity openWorkspace() {
        // Stores the account before the screen is built, so the screen logs in by itself and then
        // offers the dashboard picker.
        UserCDStore.getInstance().setUser(USER, USER, PASS, USER, "");
        ActivityController<CustoDashActivity> c = Robolectric.buildActivity(CustoDashActivity.class).setup();
        mBuilt.add(c);
        CustoDashActivity a = c.get();
        Fragment select = shownDialog(a.getSupportFragmentManager(), "dlgSelectDashboard");
        ListView dashes = (ListView) select.getView().findViewById(R.id.lvPidList);
        // The server's two dashboards appear in the picker in its order; the first one, "Fleet
        // overview", is picked.
        assertEquals(Arrays.asList("Fleet overview", "Fuel"), items(dashes));
        dashes.performItemClick(null, 0, 0);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager_workspace);
        TestHost.idleUntil(() -> adapter(pager).getCount() == 3, 5000);
        return a;
    }

    static Fragment shownDialog(FragmentManager fm, String tag) {
        // A dialog fragment can be found by its tag before its view exists, so the wait requires
        // both, for at most 5000 ms.
        TestHost.idleUntil(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null, 5000);
        return fm.findFragmentByTag(tag);
    }

    static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns each adapter item into its text, and a null item into "null".
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static CustomdashPagerAdapter adapter(ViewPager pager) {
        return (CustomdashPagerAdapter) pager.getAdapter();
    }

    private static List<String> pageNames(ViewPager pager) {
        List<String> out = new ArrayList<>();
        for (CustomdashPagerAdapter.PageHolder p : adapter(pager).getAllPages()) out.add(p.getName1());
        return out;
    }

    /** The widget cell of a page, once the pager has built it with its view. */
    private static TableViewWidgetData cell(ViewPager pager, int page, int index) {
        // Returns null at whichever stage is not built yet (fragment, widget array or widget
        // view), so callers can poll it.
        if (adapter(pager).getFragment(page) == null || adapter(pager).getFragment(page).getDashArray() == null)
            return null;
        TableViewWidgetData w = adapter(pager).getFragment(page).getOneDash(index);
        return w.getView() != null ? w : null;
    }

    private static TableLayout table(TableViewWidgetData w) {
        return (TableLayout) w.getView().findViewById(R.id.tblWidgetData);
    }

    private static LineChart chart(TableViewWidgetData w) {
        return (LineChart) w.getView().findViewById(R.id.linechart);
    }

    private static String text(TableViewWidgetData w) {
        return ((TextView) w.getView().findViewById(R.id.tvText_widget_data)).getText().toString();
    }
}

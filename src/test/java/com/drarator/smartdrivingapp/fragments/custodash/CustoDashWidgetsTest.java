/*
 * Tests the dashboard widget fragments, the pager adapter and UserCDStore under Robolectric. Each
 * widget test signs in over HTTP and hosts the fragment in a fresh FragmentActivity. It then idles
 * the looper until the table or chart has loaded and the wait bar is hidden, and only then reads
 * views. withWidgets swaps in a backend fed from a temporary JSON file for tests that need widget
 * data of their own. UserCDStore's static instance is cleared before each test, and the workspace
 * test calls setUp again mid-test to stand for a restart of the app.
 */
package com.drarator.smartdrivingapp.fragments.custodash;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.adapters.CustomdashPagerAdapter;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.network.ftp.CustoDashHttp;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard widgets' rules: cells, the row/column match, the graph fragment, the saved workspace. */
@RunWith(RobolectricTestRunner.class)
public class CustoDashWidgetsTest {

    /**
     * Holds the controller of every activity made by host, so tearDown can take each through
     * pause, stop and destroy; a test that destroys one itself removes it from here first.
     */
    private final List<ActivityController<?>> mBuilt = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.backend();
        // Sets the private static sUserStore to null by reflection, so a user, API key or chosen
        // dashboard from an earlier test is not reused.
        Field f = UserCDStore.class.getDeclaredField("sUserStore");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        // The empty-slot test shows that destroying a hosting activity shuts a slot's refresh
        // executor down, so this also stops refreshes left running by other tests.
        for (ActivityController<?> c : mBuilt) c.pause().stop().destroy();
    }

    @Test
    public void tableCellsRenderEachKind() {
        login("fleet@custodash.example", "fleet-demo");
        // Widget 11 comes from the shared backend's data for this account; table waits until its
        // rows are in and the wait bar is hidden.
        TableLayout table = table(host(TableViewWidgetData.getInstance(1, 0, "11", "Vehicles", "table")));
        assertEquals(Arrays.asList("Car", "Driver", "Last seen", "Last service", "Mileage", "Alarm"), texts(table, 0));
        List<String> row = texts(table, 1);
        assertEquals(Arrays.asList("AB 1234", "Ivanov"), row.subList(0, 2));
        // Both date columns are shown as relative times, whichever source format the cell has.
        assertTrue(row.get(2), row.get(2).endsWith("ago"));  // timestamp, seconds
        assertTrue(row.get(3), row.get(3).endsWith("ago"));  // iso date
        // Row 1's alarm cell has empty text; its state shows only as the icon checked below.
        assertEquals(Arrays.asList("15230 km", ""), row.subList(4, 6));
        assertEquals("98410 km", texts(table, 2).get(4));
        // growth > 0 up, 0 down; alarm false ok, true bad
        assertEquals(R.drawable.ic_trend_up_16, icon(table, 1, 4));
        // icon reads the right-hand compound drawable, so the second row's mileage cell carries
        // the down arrow and its alarm cell the bad mark.
        assertEquals(R.drawable.ic_trend_down_16, icon(table, 2, 4));
        assertEquals(R.drawable.ic_data_ok_16, icon(table, 1, 5));
        assertEquals(R.drawable.ic_data_bad_16, icon(table, 2, 5));
    }

    @Test
    public void rowsAreMatchedToColumnsById() throws Exception {
        // Four data rows for two columns: {b,a} has both keys in reverse order, {a} has one key,
        // {a,b,c} has three, and {a,c} has two keys with b missing.
        withWidgets("{\"id\":\"w\",\"name\":\"W\",\"describes\":\"table\","
                + "\"columns\":[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"b\",\"name\":\"B\"}],"
                + "\"data\":[{\"b\":\"2\",\"a\":\"1\"},{\"a\":\"short\"},{\"a\":\"x\",\"b\":\"y\",\"c\":\"long\"},"
                + "{\"a\":\"3\",\"c\":\"4\"}]}", () -> {
            TableLayout table = table(host(TableViewWidgetData.getInstance(1, 0, "w", "W", "table")));
            // Values by column id, not key order; rows with another key count are dropped; a
            // missing column id gives the placeholder in its cell.
            assertEquals(3, table.getChildCount());
            // Row 1 is the {b,a} row, read as 1 then 2 even though its JSON lists b first.
            assertEquals(Arrays.asList("1", "2"), texts(table, 1));
            // Row 2 is the {a,c} row: a gives 3, b is absent so its cell gets the placeholder, and
            // c is ignored.
            assertEquals(Arrays.asList("3", "Value is not specified!"), texts(table, 2));
        });
    }

    @Test
    public void graphFragmentLabelsDatesAndEndsItsWaitWithNothingToPlot() throws Exception {
        // Two widgets: g is a graph whose date cells are objects with type, format and value and
        // whose rows run newest date first; t is a table with no rows.
        withWidgets("{\"id\":\"g\",\"name\":\"G\",\"describes\":\"graph\","
                + "\"columns\":[{\"id\":\"d\",\"name\":\"Day\"},{\"id\":\"v\",\"name\":\"Value\"}],"
                + "\"data\":[{\"d\":{\"type\":\"date\",\"format\":\"iso\",\"value\":\"2016-03-02\"},\"v\":\"7\"},"
                + "{\"d\":{\"type\":\"date\",\"format\":\"iso\",\"value\":\"2016-03-01\"},\"v\":\"n/a\"}]},"
                + "{\"id\":\"t\",\"name\":\"T\",\"describes\":\"table\",\"data\":[]}", () -> {
            Fragment g = host(GraphViewWidgetDataFragment.getInstance("g", "G"));
            LineChart chart = (LineChart) g.getView().findViewById(R.id.linechart);
            // The chart fills only after the load, not when host returns, so this waits until the
            // first data set holds both rows.
            TestHost.idleUntil(() -> chart.getLineData().getDataSetByIndex(0) != null
                    && chart.getLineData().getDataSetByIndex(0).getEntryCount() == 2, 5000);
            // The date cells label the x axis; a value that is no number is plotted as 0.
            assertEquals(Arrays.asList("2016-03-01", "2016-03-02"), chart.getLineData().getXVals());
            // The x labels come out oldest first, so index 0 is the 2016-03-01 row, whose value
            // n/a was plotted as 0.
            assertEquals(0f, chart.getLineData().getDataSetByIndex(0).getYVals().get(0).getVal(), 0f);
            // A widget that describes no graph: nothing to plot, and the bar goes.
            View t = host(GraphViewWidgetDataFragment.getInstance("t", "T")).getView();
            // Only the wait bar can be checked here, because the fragment has nothing to plot; it
            // has to end up INVISIBLE within the limit.
            TestHost.idleUntil(() -> t.findViewById(R.id.pbWaitProcessData).getVisibility() == View.INVISIBLE, 5000);
        });
    }

    @Test
    public void aPageBuiltFirstIsCachedAtItsIndex() {
        // The adapter gets a null manager and is never attached to a pager; getItem and
        // getFragment are called directly.
        CustomdashPagerAdapter pages = new CustomdashPagerAdapter(null);
        // addFragment takes a page type, four slot ids, four slot names and four slot types; only
        // the first slot is filled here.
        pages.addFragment(1, ids("11", null, null, null), "Vehicles", null, null, null, "table", "", "", "");
        pages.addFragment(1, ids("12", null, null, null), "Fuel per day", null, null, null, "graph", "", "", "");
        // Building page 1 before page 0 caches it at index 1 only, so page 0 stays unbuilt and
        // getFragment(0) returns null.
        CustomdashBase fuel = pages.getItem(1);
        assertNull(pages.getFragment(0));
        assertSame(fuel, pages.getFragment(1));
        // Removing page 0 shifts the cached fragment down to index 0 along with its page.
        pages.removeFragment(0);
        assertSame(fuel, pages.getFragment(0));
    }

    @Test
    public void aWidgetPickedForAnEmptySlotIsRefreshedUntilTheSlotIsDestroyed() throws Exception {
        login("fleet@custodash.example", "fleet-demo");
        // The slot starts with no widget id, name or type.
        TableViewWidgetData slot = host(TableViewWidgetData.getInstance(1, 0, null, null, null));
        // Picking a widget starts its first load and sets up the periodic refresh that is read
        // below.
        slot.onSelectWidget("11", "Vehicles");
        table(slot);
        // The refresh executor is private, so it is read by reflection; its queued task is then
        // run at once instead of after its delay.
        Field f = TableViewWidgetData.class.getDeclaredField("mGeneratorExecutor");
        f.setAccessible(true);
        ScheduledThreadPoolExecutor refresh = (ScheduledThreadPoolExecutor) f.get(slot);
        ((Runnable) refresh.getQueue().peek()).run();
        // The wait bar shows again, which proves the task started a new load; table then waits for
        // that load to end.
        assertEquals(View.VISIBLE, slot.getView().findViewById(R.id.pbWaitProcessData).getVisibility());
        table(slot);
        // Destroys this slot's activity now; it is removed from mBuilt so that tearDown does not
        // destroy it a second time.
        mBuilt.remove(0).pause().stop().destroy();
        assertTrue(refresh.isShutdown());
    }

    @Test
    public void graphFragmentPlotsTheWidgetRows() {
        login("fleet@custodash.example", "fleet-demo");
        Fragment f = GraphViewWidgetDataFragment.getInstance("12", "Fuel per day");
        host(f);
        LineChart chart = (LineChart) f.getView().findViewById(R.id.linechart);
        // Widget 12 in the shared data has four rows, so the wait ends when all four are plotted.
        TestHost.idleUntil(() -> chart.getLineData().getDataSetByIndex(0) != null
                && chart.getLineData().getDataSetByIndex(0).getEntryCount() == 4, 5000);
        assertEquals("Fuel per day", ((TextView) f.getView().findViewById(R.id.tvNameWidget)).getText().toString());
        assertEquals(Arrays.asList("Tue", "Wed", "Thu", "Fri"), chart.getLineData().getXVals());
        // Values are read back entry by entry in x order, 22.7 at index 0 through 31.5 at index 3.
        LineDataSet set = chart.getLineData().getDataSetByIndex(0);
        List<Float> values = new ArrayList<>();
        for (Entry e : set.getYVals()) values.add(e.getVal());
        assertEquals(Arrays.asList(22.7f, 35.2f, 28.0f, 31.5f), values);
        assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.pbWaitProcessData).getVisibility());
    }

    @Test
    public void savedWorkspaceIsTheLastSaveOfTheChosenDashboard() throws Exception {
        // Dashboard 1 is chosen before any pages are saved, so both saves below belong to it.
        UserCDStore store = UserCDStore.getInstance();
        store.setDashboardData("1", "Fleet overview", 0, true);
        CustomdashPagerAdapter pages = new CustomdashPagerAdapter(null);
        pages.addFragment(1, ids("11", null, null, null), "Vehicles", null, null, null, "table", "", "", "");
        pages.addFragment(2, ids("12", "13", null, null), "Fuel per day", "Notes", null, null, "graph", "text", "", "");
        // Saved twice, first with both pages and then, after page 0 is removed, with only the
        // type-2 page; the second save has to replace the first.
        store.setPages(pages.getAllPages());
        pages.removeFragment(0);
        store.setPages(pages.getAllPages());

        // Next start of the app: the workspace comes back from the preferences when the
        // dashboard is chosen again; another dashboard starts empty.
        setUp();
        // Dashboard 2 never had pages saved, so choosing it finds none.
        UserCDStore.getInstance().setDashboardData("2", "Fuel", 1, true);
        assertEquals(0, UserCDStore.getInstance().getDasboardPages().length());
        UserCDStore.getInstance().setDashboardData("1", "Fleet overview", 0, true);
        JSONArray saved = UserCDStore.getInstance().getDasboardPages();
        assertEquals(1, saved.length());
        JSONObject page = saved.getJSONObject(0);
        // The one page left is the two-slot page, and its second slot keeps id 13 and type text.
        assertEquals(2, page.getInt("fragment_type"));
        JSONArray slots = page.getJSONArray("fragment_pages");
        assertEquals("13", slots.getJSONObject(1).getString("id"));
        assertEquals("text", slots.getJSONObject(1).getString("type"));
    }

    @Test
    public void aNewDashboardIsAppendedAndLogOutForgetsThemAll() {
        UserCDStore store = UserCDStore.getInstance();
        CustomdashPagerAdapter pages = new CustomdashPagerAdapter(null);
        pages.addFragment(1, ids("12", null, null, null), "Fuel per day", null, null, null, "graph", "", "", "");
        store.setDashboardData("1", "Fleet overview", 0, true);
        store.setDashboardData("2", "Fuel", 1, true);
        // These pages are saved while dashboard 2 is the chosen one.
        store.setPages(pages.getAllPages());
        // A third dashboard, chosen after the second, takes a slot of its own.
        store.setDashboardData("3", "Trips", 2, true);
        // Back on dashboard 2 after 3 was chosen, its one saved page is still there.
        store.setDashboardData("2", "Fuel", 1, true);
        assertEquals(1, store.getDasboardPages().length());
        // The next account finds none of them.
        store.logOut();
        // After logOut, dashboard 2 comes back with no pages.
        store.setDashboardData("2", "Fuel", 1, true);
        assertEquals(0, store.getDasboardPages().length());
    }

    private static ArrayList<String> ids(String... ids) {
        // Copies into an ArrayList that keeps the nulls as the empty slot ids.
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** Runs test against a backend replacement of its own: account "u" (password "p") owns these widgets. */
    private static void withWidgets(String widgets, Runnable test) throws Exception {
        // Wraps the comma-separated widget objects into one array and collects each widget's id
        // for the dashboard's widget list.
        JSONArray all = new JSONArray("[" + widgets + "]"), ids = new JSONArray();
        for (int i = 0; i < all.length(); i++) ids.put(all.getJSONObject(i).getString("id"));
        File data = File.createTempFile("custodash", ".json");
        // The data file holds one account u/p, one dashboard 1 owned by u that lists every widget
        // id, and the widgets themselves.
        Files.write(data.toPath(), ("{\"accounts\":[{\"login\":\"u\",\"password\":\"p\"}],\"dashboards\":[{\"id\":\"1\","
                + "\"name\":\"D\",\"owner\":\"u\",\"widgets\":" + ids + "}],\"widgets\":" + all + "}").getBytes("UTF-8"));
        // The system property points the new server at this file; it is cleared in finally, before
        // TestHost.backend is called again.
        System.setProperty("backend.custodash.data", data.getPath());
        BackendServer own = BackendServer.start();
        try {
            own.applySettings();
            login("u", "p");
            test.run();
        } finally {
            // Cleanup runs even when the test fails: the server stops, the property is cleared,
            // TestHost.backend is called as in setUp, and the temp file is deleted.
            own.stop();
            System.clearProperty("backend.custodash.data");
            TestHost.backend();
            data.delete();
        }
    }

    /** Logs in on the dashboard server as the app's login dialog does. */
    private static void login(String user, String pass) {
        RequestParams params = new RequestParams();
        params.put("login", user);
        params.put("password", pass);
        // The request is asynchronous; on success the callback stores the returned token through
        // setUser, and getApiKey then returns it.
        CustoDashHttp.post("auth", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    // A body without a token field fails the test through AssertionError instead
                    // of leaving the key empty.
                    String token = new JSONObject(new String(body)).getString("token");
                    UserCDStore.getInstance().setUser(user, user, pass, user, token);
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                throw new AssertionError("login failed: " + statusCode);
            }
        });
        // Waits until the store holds a non-empty key, with a limit of 5000; this relies on setUp
        // having cleared the store, so an old key cannot satisfy the wait.
        TestHost.idleUntil(() -> !UserCDStore.getInstance().getApiKey().isEmpty(), 5000);
    }

    /** Adds the fragment to a plain activity, as a caller would. */
    private <T extends Fragment> T host(T fragment) {
        // setup takes the activity through create, start and resume, so the fragment is added to a
        // live activity.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        mBuilt.add(c);
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // The commit is not run at once; idling lets it run, so the fragment has its view when
        // host returns.
        TestHost.idle();
        return fragment;
    }

    private static TableLayout table(TableViewWidgetData w) {
        TableLayout table = (TableLayout) w.getView().findViewById(R.id.tblWidgetData);
        // Requires both rows and a hidden wait bar, so a table is not read while a load is still
        // in progress.
        TestHost.idleUntil(() -> table.getChildCount() > 0
                && w.getView().findViewById(R.id.pbWaitProcessData).getVisibility() == View.INVISIBLE, 5000);
        return table;
    }

    private static List<String> texts(TableLayout table, int row) {
        TableRow r = (TableRow) table.getChildAt(row);
        List<String> out = new ArrayList<>();
        // Every child of a row is read as a TextView, header and data cells alike.
        for (int i = 0; i < r.getChildCount(); i++) out.add(((TextView) r.getChildAt(i)).getText().toString());
        return out;
    }

    private static int icon(TableLayout table, int row, int col) {
        // Index 2 of getCompoundDrawables is the right-hand drawable; the shadow reports which
        // resource id it was created from.
        Drawable d = ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(col)).getCompoundDrawables()[2];
        return shadowOf(d).getCreatedFromResId();
    }
}

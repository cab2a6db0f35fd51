package start;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start program (not a test of the app). Run by the README's start command under
 * Robolectric, it plays the system's part: it starts the backend replacement on loopback, points
 * the app at it, launches MainActivity as the launcher would (SmartDrivingApp is created first),
 * prints the texts the screen shows (also into target/start-screen.txt, as surefire keeps the
 * test output in a file) and writes a PNG of it to target/start-screen.png.
 * -Dstart.path=register,wizard (steps: register, login, facebook, wizard, logout, synchronize, invite, back)
 * goes on through the app as a user would, printing each screen: logout opens the timeline's drawer
 * with the toolbar's button, synchronize and invite open the timeline's overflow menu, and the
 * services the app starts are handed their intents; -Dstart.email / -Dstart.password / -Dstart.nickname
 * give the account the register and login steps type in; the facebook step signs in with the
 * account in -Dsmartdriving.facebook.file (default stubs/host/facebook-sample.json).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final StringBuilder sReport = new StringBuilder();

    private Activity mScreen;
    private final Map<String, Service> mServices = new HashMap<String, Service>();
    private final Deque<Activity> mBackStack = new ArrayDeque<Activity>();
    private CharSequence mLastToast;

    private static void out(String line) {
        System.out.println(line);
        sReport.append(line).append('\n');
    }

    @BeforeClass
    public static void startBackend() {
        BackendServer backend = TestHost.backend();
        if (System.getProperty("smartdriving.facebook.file") == null) {
            System.setProperty("smartdriving.facebook.file", "stubs/host/facebook-sample.json");
        }
        out("Backend replacement: api " + backend.apiUrl() + ", trips " + backend.tripUrl()
                + ", custodash " + backend.custodashUrl() + ", faye " + backend.fayeUrl());
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mScreen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        follow();
        printScreen();
        String path = System.getProperty("start.path", "").trim();
        for (String step : path.isEmpty() ? new String[0] : path.split(",")) {
            out("-- step: " + step.trim());
            switch (step.trim()) {
                case "register":
                    click(R.id.startEnterRegisterButton);
                    type(R.id.startRegistrationUserName, System.getProperty("start.nickname", "driver"));
                    type(R.id.startRegistrationEmail, email());
                    type(R.id.startRegistrationPassword, password());
                    type(R.id.startRegistrationPassword2, password());
                    click(R.id.startRegistrationSubmit);
                    awaitScreenOrToast();
                    break;
                case "login":
                    click(R.id.startEnterLoginButton);
                    type(R.id.startLoginYourEmail, email());
                    type(R.id.startLoginPassword, password());
                    click(R.id.startLoginSubmit);
                    awaitScreenOrToast();
                    break;
                case "logout":
                    TestHost.openDrawer(mScreen);   // fails the step when the drawer does not open
                    out("== Screen: navigation drawer");
                    printTexts(mScreen.findViewById(R.id.fragment_nav_drawer));
                    click(R.id.mainSectionLogout);
                    awaitScreenOrToast();
                    break;
                case "synchronize":
                    menu(R.string.menu_synchronize);
                    click(R.id.btnSynchro);
                    printScreen();
                    runServices();
                    click(R.id.btnSynchro);
                    runServices();
                    break;
                case "invite":
                    menu(R.string.menu_invite_facebook);
                    click(R.id.ibFacebook);
                    awaitScreenOrToast(() -> mScreen.findViewById(R.id.list) != null
                            && ((ListView) mScreen.findViewById(R.id.list)).getAdapter() != null);
                    break;
                case "back":
                    mScreen.onBackPressed();
                    TestHost.idle();
                    while (!mBackStack.isEmpty() && (mScreen.isFinishing() || mScreen.isDestroyed())) {
                        mScreen = mBackStack.pop();
                    }
                    break;
                case "facebook":
                    click(R.id.startEnterFBButton);
                    awaitScreenOrToast();
                    break;
                case "wizard":
                    ViewPager pager = (ViewPager) mScreen.findViewById(R.id.promotion_pager);
                    for (int page = 1; pager != null && page < pager.getAdapter().getCount(); page++) {
                        pager.setCurrentItem(page);
                        TestHost.idle();
                    }
                    awaitScreenOrToast();
                    break;
                default:
                    out("unknown step " + step);
                    break;
            }
            printScreen();
        }
        writePng(new File("target/start-screen.png"));
        try (OutputStream text = new FileOutputStream("target/start-screen.txt")) {
            text.write(sReport.toString().getBytes("UTF-8"));
        }
    }

    private static String email() {
        return System.getProperty("start.email", "driver@example.com");
    }

    private static String password() {
        return System.getProperty("start.password", "secret1");
    }

    private void click(int id) {
        TestHost.idle();
        mScreen.findViewById(id).performClick();
        TestHost.idle();
    }

    /** Opens the toolbar's overflow menu, prints it and taps the item with this title. */
    private void menu(int titleId) {
        TestHost.idle();
        ListView menu = TestHost.openOverflowMenu(mScreen);
        out("== Menu");
        printTexts(menu);
        TestHost.clickListItem(menu, mScreen.getString(titleId));
        awaitScreenOrToast();
        printScreen();
    }

    /** Hands each service the app started its intent, as the system would, and prints it. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = mServices.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(TestHost.componentClass(intent, Service.class), intent).create().get();
                mServices.put(intent.getComponent().getClassName(), service);
            }
            service.onStartCommand(intent, 0, mServices.size());
            TestHost.idle();
            boolean stopped = shadowOf(service).isStoppedBySelf();
            out("Service: " + service.getClass().getSimpleName() + " START_MODE "
                    + intent.getIntExtra("START_MODE", -1) + (stopped ? ", stopped" : ", running"));
            if (stopped) {
                mServices.remove(intent.getComponent().getClassName());
            }
        }
    }

    private void type(int id, String text) {
        ((EditText) mScreen.findViewById(id)).setText(text);
    }

    /** Waits (bounded) for the app to open another screen or to show a toast. */
    private void awaitScreenOrToast() {
        awaitScreenOrToast(() -> false);
    }

    /** Waits (bounded) for the app to open another screen, to show a toast or for done. */
    private void awaitScreenOrToast(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            TestHost.idle();
            if (follow() || done.getAsBoolean()) {
                return;
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast != mLastToast) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Builds the screens the app asked the system to start; true when one was opened. */
    private boolean follow() {
        boolean opened = false;
        Activity next;
        while ((next = TestHost.followStartedActivity()) != null) {
            mBackStack.push(mScreen);
            mScreen = next;
            opened = true;
            TestHost.idle();
        }
        return opened;
    }

    private void printScreen() {
        TestHost.idle();
        out("== Screen: " + mScreen.getClass().getSimpleName());
        printTexts(mScreen.getWindow().getDecorView());
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != mLastToast) {
            out("Toast: " + toast);
            mLastToast = toast;
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = text.toString().replaceAll(".", "*");
            }
            if (text != null && text.length() > 0) {
                out("  " + (textView instanceof EditText ? "field: " : "") + text);
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                out("  field: [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private void writePng(File file) throws Exception {
        View decor = mScreen.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            int width = mScreen.getResources().getDisplayMetrics().widthPixels;
            int height = mScreen.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        out("Screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}

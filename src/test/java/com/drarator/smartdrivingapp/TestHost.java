package com.drarator.smartdrivingapp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for tests: the backend replacement on loopback, the paused main
 * looper, and the activities and services the app asks to start.
 */
public final class TestHost {

    private static BackendServer sBackend;

    private TestHost() {
    }

    /** Starts the backend replacement once and points the app's settings at it. */
    public static synchronized BackendServer backend() {
        if (sBackend == null) {
            try {
                sBackend = BackendServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Applied on every call: another Robolectric sandbox may have started its own backend.
        sBackend.applySettings();
        return sBackend;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens the timeline's navigation drawer as a user does: a tap on the toolbar's navigation
     * button, then frames drawn until the drawer has slid open. Fails when it does not open.
     */
    public static void openDrawer(Activity activity) {
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.mainDrawer);
        if (drawer == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " has no navigation drawer");
        }
        drawFrames(activity, () -> !drawer.isDrawerVisible(GravityCompat.START));   // a closing one first
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        View button = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                button = toolbar.getChildAt(i);
            }
        }
        if (button == null || !button.isShown()) {
            throw new AssertionError("the toolbar shows no navigation button");
        }
        button.performClick();
        if (!drawFrames(activity, () -> drawer.isDrawerOpen(GravityCompat.START))) {
            throw new AssertionError("the navigation drawer did not open");
        }
    }

    /**
     * Taps an item of the toolbar's menu as a user does: its button on the toolbar, else the
     * overflow button and then the item, by its title, in the list that opens. Fails when the
     * item is not shown.
     */
    public static void clickMenuItem(Activity activity, int itemId) {
        View button = activity.findViewById(itemId);
        if (button != null && button.isShown()) {
            button.performClick();
            idle();
            return;
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        clickListItem(openOverflowMenu(activity), toolbar.getMenu().findItem(itemId).getTitle().toString());
    }

    /** Taps the shown row of list that holds this text. */
    public static void clickListItem(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.isShown() && find(row, text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("the list shows no " + text);
    }

    /** Taps the toolbar's overflow button; the list of the menu that opens. */
    public static ListView openOverflowMenu(Activity activity) {
        String more = activity.getString(android.support.v7.appcompat.R.string.abc_action_menu_overflow_description);
        View overflow = find(activity.findViewById(R.id.toolbar_actionbar), more);
        if (overflow == null || !overflow.isShown()) {
            throw new AssertionError("the toolbar shows no overflow button");
        }
        overflow.performClick();
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = (ListView) find(windows.get(windows.size() - 1), null);
        if (list == null || !list.isShown()) {
            throw new AssertionError("no overflow menu opened");
        }
        return list;
    }

    /** The first view under root with this text or content description, or with null the first list. */
    private static View find(View root, String text) {
        if (text == null ? root instanceof ListView
                : text.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws frames 16 ms apart, at most 60, until done; false if it never was. */
    private static boolean drawFrames(Activity activity, BooleanSupplier done) {
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(frame));
        }
        return done.getAsBoolean();
    }

    /**
     * Drops the singletons the app keeps in static fields of these classes (one JVM runs every
     * test, so they would outlive the test's application): each static object field becomes null.
     */
    public static void resetSingletons(Class<?>... classes) {
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static Activity followStartedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        return Robolectric.buildActivity(componentClass(intent, Activity.class), intent).setup().get();
    }

    public static Service followStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        return Robolectric.buildService(componentClass(intent, Service.class), intent)
                .create().startCommand(0, 1).get();
    }

    /**
     * Sets a static field, e.g. back to what a new process finds (Robolectric keeps the app's
     * static state from test to test).
     */
    public static void setStatic(Class<?> owner, String field, Object value) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static <T> Class<? extends T> componentClass(Intent intent, Class<T> kind) {
        if (intent.getComponent() == null) {
            throw new AssertionError("not one of the app's components: " + intent);
        }
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

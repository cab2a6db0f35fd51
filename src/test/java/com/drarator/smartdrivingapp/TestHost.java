package com.drarator.smartdrivingapp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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

    private static <T> Class<? extends T> componentClass(Intent intent, Class<T> kind) {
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

/*
 * Sets up crash reporting and the image loader when the process starts, restarts the car service
 * if a Bluetooth address is saved, and holds static state that other classes share. The statics
 * hold the application context, the current activity and its index, the chat user id, two Faye
 * clients and an action-mode flag. Only the activity index is also written to UserStore; the rest
 * lasts only as long as the process. onCreate must run before getContext or isMyServiceRunning are
 * used, because both depend on the mContext it sets.
 */
package com.drarator.smartdrivingapp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.saulpower.fayeclient.FayeClient;
import com.drarator.smartdrivingapp.activities.BaseActivity;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.services.CarService;

import io.fabric.sdk.android.Fabric;

public class SmartDrivingApp extends Application {

    private static SmartDrivingApp smartDrivingApp = null;
    private static int activityIndex = 0;
    private static BaseActivity currentActivity;
    private static Context mContext;
    private static String sUserIdChat;
    private static FayeClient sFayeClient;
    private static FayeClient sFayeClientGlobal;
    private static boolean mActionModeStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        smartDrivingApp = this;
        mContext = getApplicationContext();
        initImageLoader(mContext);
        // The service is started only when a Bluetooth address has been stored and no instance of
        // it is already running.
        String btAddr=PreferencesStore.getInstance().getBTAddr();
        if (btAddr!=null&&!isMyServiceRunning(CarService.class)) {
            startService(new Intent(this, CarService.class));
        }

    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Each new index is also written to UserStore so that getActivityIndex can reload it after a
     * process restart.
     */
    public static void setAvtivityIndex(int activityId) {
        activityIndex = activityId;
        UserStore.getInstance().setActivity(activityIndex);

    }

    public static int getActivityIndex() {
        // Zero also means "not loaded yet", so the value is reread from UserStore whenever it is
        // 0, even when 0 was the index that was set.
        if (activityIndex == 0) {
            activityIndex = UserStore.getInstance().getActivity();
        }
        return activityIndex;
    }

    public static void setActivity(BaseActivity activity) {
        currentActivity = activity;

    }

    public static BaseActivity getActivity() {
        return currentActivity;
    }

    /**
     * Images load in newest-request-first (LIFO) order, and only one size of each image is kept in
     * memory. Disk files are named by MD5 hash, with a 50 x 1024 x 1024 = 52,428,800 byte limit,
     * and images with an empty URI show the no_avatar drawable.
     */
    public static void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.no_avatar)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                        // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);
    }


    public static String getUserIdChat() {
        return sUserIdChat;
    }

    public static void setUserIdChat(String userIdChat) {
        sUserIdChat = userIdChat;
    }

    public static synchronized FayeClient getFayeClient() {
        return sFayeClient;
    }

    public static void setFayeClient(FayeClient fayeClient) {
        sFayeClient = fayeClient;
    }

    public static synchronized FayeClient getFayeClientGlobal() {
        return sFayeClientGlobal;
    }

    public static void setFayeClientGlobal(FayeClient fayeClientGlobal) {
        sFayeClientGlobal = fayeClientGlobal;
    }

    /**
     * Compares the fully qualified class name with every running service the system reports, and
     * uses the static context, so onCreate must have run first.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void setActionModeStatus(boolean actionMode) {
        mActionModeStatus = actionMode;
    }

    public static boolean getActionModeStatus() {
        return mActionModeStatus;
    }

    /**
     * Only chat state is reset; the current activity, its index and the action-mode flag keep
     * their values.
     */
    public static void logOut(){
        sUserIdChat=null;
        sFayeClient = null;
        sFayeClientGlobal = null;
    }
}

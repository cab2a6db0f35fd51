/*
 * Hosts the main dashboard fragment and drives it from three sources: car service broadcasts,
 * toolbar and action-mode menu items, and speech recognized with PocketSphinx. Broadcasts update
 * the fragment's connection state and fill the VIN and error dialogs. The flags they set decide
 * which toolbar items onPrepareOptionsMenu shows. The recognizer is built on a background thread
 * in onResume and torn down in onPause. It listens for a wake phrase, switches to a command
 * grammar, and returns to the wake phrase when speech ends or a page command is acted on. A socket
 * service starts once Wi-Fi or mobile data is connected; until then a retry runs every 10 s.
 */
package com.drarator.smartdrivingapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.dialogs.ErrorDialog;
import com.drarator.smartdrivingapp.dialogs.VinDialog;
import com.drarator.smartdrivingapp.fragments.dashboards.DashboardMainFragment;
import com.drarator.smartdrivingapp.fragments.dashboards.OneDashFragment;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.network.faye.NewMessagesSocketService;
import com.drarator.smartdrivingapp.services.CarService;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SmartDrivingActivity extends BaseActivity implements RecognitionListener, OneDashFragment.onOneDashFragment, ErrorDialog.OnErrorFragment,
        DashboardMainFragment.onDashboardMainFragment {
    /**
     * Voice state: OPEN means the wake phrase was heard and the command grammar is listening; NONE
     * means only the keyphrase search runs, so onEndOfSpeech does nothing.
     */
    private enum type {
        OPEN, NONE
    }

    /**
     * Compared against each partial hypothesis and also shown in the startup toast.
     */
    private static final String KEYPHRASE = "SCANNER";
    /**
     * Names under which searches are registered in setupRecognizer; switchSearch selects a search
     * by name.
     */
    private static final String KWS_SEARCH = "wakeup";
    private static final String MAIN_SEARCH = "commands";
    private static final String MAIN_SEARCH_2 = "commands2";
    /**
     * Assigned on a background thread by setupRecognizer and set to null again in onPause or when
     * setup finishes after the activity was paused.
     */
    private SpeechRecognizer recognizer;
    /**
     * Created on the main thread in onCreateActivity, so initFaye retries run on the UI thread.
     */
    private Handler hndlInitFaye = null;
    private DashboardMainFragment mMainDashFragment;
    private Toolbar toolbar;
    ActionMode mActionMode;
    BroadcastReceiver mMainReceiver;
    MenuItem mMenuItemInfo;
    MenuItem mMenuItemCheck;
    /**
     * Visibility flags for the VIN and troubles toolbar items; both start false, so both items
     * stay hidden until a broadcast sets them.
     */
    boolean recVinStatus = false;
    boolean recErrSatus = false;
    /**
     * Partial hypotheses that flip dashboard pages; they are checked whichever search is active.
     */
    ArrayList<String> mCommandsShow = new ArrayList<String>(){{add("NEXT");add("BACK");}};
    /**
     * Last partial hypothesis text; resultOpen shows it when command speech ends.
     */
    private String mText;
    private type mTypeCommand;

    @Override
    protected int getContentViewId() {
        return R.layout.main_dash;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        hndlInitFaye = new Handler();
        // Starts the socket now when a network is connected, otherwise queues the initFaye retry
        // to run after 10000 ms.
        if (isOnline())
            startSocket();
        else
            hndlInitFaye.postDelayed(initFaye, 10000);

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMainDashFragment = new DashboardMainFragment();
        // The fragment is created before the receiver below, which calls into it on every
        // broadcast.
        getSupportFragmentManager().beginTransaction().add(R.id.workspace_frame, mMainDashFragment).commit();

        final IntentFilter filter = new IntentFilter("com.drarator.smartdrivingapp.mainAction");

        mMainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service's event code comes in the "command_from_service" extra, with 0 used
                // when it is absent. A failed adapter connection is handled like a car disconnect.
                switch (intent.getIntExtra("command_from_service", 0)) {
                    case CarService.ON_CONNECT_ADAPTER_FAILED:
                        mMainDashFragment.onDisconnectCar();
                        break;
                    case CarService.ON_CONNECT_CAR:
                        mMainDashFragment.onConnectCar();
                        break;
                    case CarService.ON_DISCONNECT_CAR:
                        mMainDashFragment.onDisconnectCar();
                        break;
                    case CarService.ON_RECEIVE_ERR:
                        ArrayList<String> Errors = intent.getStringArrayListExtra("ERR");
                        // A non-empty list stores the codes and shows the troubles item. An empty
                        // list changes state only if codes were shown before: the dialog gets the
                        // empty list and the item is hidden. An empty list with no earlier codes
                        // does nothing.
                        if(Errors.size() != 0) {
                            getError(Errors);
                            recErrSatus = true;
                            invalidateOptionsMenu();
                        } else if (recErrSatus) {   // the codes were cleared
                            getError(Errors);
                            recErrSatus = false;
                            invalidateOptionsMenu();
                        }
                        break;
                    case CarService.ON_RECEIVE_VIN:
                        // Once a VIN arrives, recVinStatus stays true for the life of the
                        // activity.
                        VinDialog.getInstance().setVIN(intent.getStringExtra("VIN"));
                        recVinStatus = true;
                        // Re-runs onPrepareOptionsMenu so the item visibility follows the flag
                        // just set.
                        invalidateOptionsMenu();
                        break;
                }
            }
        };

        // Registered here and unregistered in onDestroy, so it lasts for the activity's whole
        // lifetime, not only while it is resumed.
        registerReceiver(mMainReceiver, filter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_smart_driving, menu);
        // References are kept because onPrepareOptionsMenu toggles these two items.
        mMenuItemInfo = menu.findItem(R.id.menuWorkspaceAttention);
        mMenuItemCheck = menu.findItem(R.id.menuWorkspaceTroubles);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mMenuItemInfo.setVisible(recVinStatus);
        mMenuItemCheck.setVisible(recErrSatus);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Items handled here report true; anything else is passed to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuWorkspaceEditor:
                // The null check stops a second action mode from starting; onDestroyActionMode
                // resets the field.
                if (mActionMode == null) {
                    mActionMode = startSupportActionMode(actionCallback);
                    SmartDrivingApp.setActionModeStatus(true);
                }
                break;
            case R.id.menuWorkspaceAttention:
                VinDialog.getInstance().show(getSupportFragmentManager(), "vinDlg");
                break;
            case R.id.menuWorkspaceTroubles:
                ErrorDialog.getInstance().show(getSupportFragmentManager(), "errDlg");
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    /**
     * Editor mode: the fragment's callback is removed while editing, and when the mode closes it
     * is set again and the fragment shows its alert dialog.
     */
    private ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.editor_menu, menu);
            mMainDashFragment.removeCallback();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuWorkspaceEditorAdd:
                    Log.i("SDA", "Выбрали добавление фрагмента");
                    mMainDashFragment.initAddDashDialog();
                    break;
                case R.id.menuWorkspaceEditorRemove:
                    Log.i("SDA", "Выбрали удаление фрагмента");
                    mMainDashFragment.removeDash();
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode.finish();
            mActionMode = null;
            SmartDrivingApp.setActionModeStatus(false);
            Log.i("SDA", "Закрываем ActionMode: onDestroyActionMode");
            Log.i("SDA", "Запускаем: outData.postDelayed(dashRun, 500)");
            mMainDashFragment.setCallback();
            mMainDashFragment.showAlertDialog();
        }
    };

    /**
     * Registers this activity as the dialog's listener, so the dialog can call onClearErr, and
     * hands it the current code list.
     */
    private void getError(ArrayList<String> errors) {
        ErrorDialog.getInstance().setListener(this);
        ErrorDialog.getInstance().setERR(errors);
    }

    @Override
    public void onClearErr() {
        // Clearing codes is sent to the ELM manager only while the Bluetooth status is connected
        // to the car; otherwise the request is dropped.
        if (BluetoothManager.getInstance().getStatus() == EnumServiceStatus.CONNECTED_TO_CAR) {
            CarServiceHandler.getInstance().getElmManager().clearErr();
        }
    }

    // Retries starting the socket service every 10 s until a network is available
    Runnable initFaye = new Runnable() {
        @Override
        public void run() {
            if (isOnline()) {
                startSocket();
                // Drops any retry still queued, so no later run restarts the socket service.
                hndlInitFaye.removeCallbacks(initFaye);
            } else
                hndlInitFaye.postDelayed(initFaye, 10000);
        }
    };

    private void startSocket() {
        // Stopping first makes the service restart from scratch instead of receiving a second
        // start while it runs.
        stopSocket();
        startService(new Intent(getApplicationContext(), NewMessagesSocketService.class));
    }

    private void stopSocket() {
        stopService(new Intent(getApplicationContext(), NewMessagesSocketService.class));
    }

    @Override
    protected void onResume() {
        // The recognizer is rebuilt on every resume because onPause shuts it down.
        sphinxInit();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Null when setup has not finished or has failed, so there is nothing to release.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.stop();
            recognizer.shutdown();
            recognizer = null;
        }
        super.onPause();
    }
//         ..........................................SPHINX...............................................

    // Sphinx init
    private void sphinxInit() {

        (new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // syncAssets copies the bundled assets to storage and returns their directory;
                    // this is file I/O, so it runs off the main thread.
                    setupRecognizer(new Assets(SmartDrivingActivity.this).syncAssets());
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result != null) {
                    showToast("Failed to init recognizer");
                } else if (SmartDrivingApp.getActivity() != SmartDrivingActivity.this) {
                    // paused while the recognizer was set up: onResume sets up a new one
                    recognizer.shutdown();
                    recognizer = null;
                } else {
                    // On success the keyphrase search starts and the command state resets to NONE.
                    showToast("Say " + KEYPHRASE + " for voice commands");
                    switchSearch(KWS_SEARCH);
                    mTypeCommand = type.NONE;
                }
            }
        }).execute();
    }

    private void setupRecognizer(File assetsDir) throws IOException {
        // The acoustic model, dictionary and grammar are all read from the models folder inside
        // the synced assets.
        File modelsDir = new File(assetsDir, "models");
        try {
            recognizer = SpeechRecognizerSetup.defaultSetup()
                    .setAcousticModel(new File(modelsDir, "hmm/en-us-semi"))
                    .setDictionary(new File(modelsDir, "dict/words.dic"))
                    .setRawLogDir(assetsDir)
                    .setKeywordThreshold(1e-1f)
                    .setBoolean("-remove_noise", false)
                    .setBoolean("-allphone_ci", true)
                    .getRecognizer();
            // Two searches are registered: KWS_SEARCH spots KEYPHRASE, and MAIN_SEARCH matches the
            // grammar file.
            recognizer.addListener(this);
            recognizer.addKeyphraseSearch(KWS_SEARCH, KEYPHRASE);
            recognizer.addGrammarSearch(MAIN_SEARCH, new File(modelsDir, "grammar/command.gram"));
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so doInBackground returns it and onPostExecute shows the failure toast.
            throw e;
        }
    }

    private void switchSearch(String searchName) {
        // The running search is stopped before another starts; the recognizer must already be set
        // up.
        recognizer.stop();
        recognizer.startListening(searchName);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
        // Acts only after the wake phrase set OPEN: listening goes back to the keyphrase, the last
        // text is shown, and the state resets to NONE.
        if (mTypeCommand != type.NONE) {
            switchSearch(KWS_SEARCH);
            if (mTypeCommand == type.OPEN) {
                resultOpen();
            }
            mTypeCommand = type.NONE;
        }

    }

    private void resultOpen() {
        showToast(mText);
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            mText = hypothesis.getHypstr();
            // Example: the partial "SCANNER" shows "Listening...", switches to the commands
            // grammar and sets OPEN; "NEXT" goes to movePager. Any other text is ignored and the
            // current search keeps running.
            if (mText.equals(KEYPHRASE)) {
                showToast("Listening...");
                switchSearch(MAIN_SEARCH);
                mTypeCommand = type.OPEN;
            }
            else
            if (mCommandsShow.contains(mText))
                movePager(mText);

        }
    }

    /**
     * Flips the dashboard page, then returns to the keyphrase search and sets NONE, so the
     * following onEndOfSpeech does nothing.
     */
    private void movePager(String text) {
        showToast(text);
        switch (text){
            case "NEXT":
                mMainDashFragment.nextPage();
                break;
            case "BACK":
                mMainDashFragment.backPage();
                break;
        }
        switchSearch(KWS_SEARCH);
        mTypeCommand = type.NONE;
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            hypothesis.getHypstr();
        }
    }

    @Override
    public void onError(Exception error) {
    }

    @Override
    public void onTimeout() {
    }

    @Override
    protected void onDestroy() {
        // Removes a pending retry so it cannot run after the activity is gone.
        hndlInitFaye.removeCallbacks(initFaye);
        unregisterReceiver(mMainReceiver);
        super.onDestroy();
    }

    //    ................................................FRAGMENTS.....................................
    @Override
    public void onAddPID(int type, int index, int title, ArrayList<String> value) {
        mMainDashFragment.onAddPID(type, index, title, value);
    }

    @Override
    public void clickConnect() {
        // Request code 502; onActivityResult below ignores every result.
        startActivityForResult(new Intent(this, ConnectionToDevice.class), 502);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    //    ..............................END FRAGMENTS...........................
    //    .............................COMMON.................................

    public boolean isOnline() {
        // Scans every network: the first connected Wi-Fi or mobile network returns true. Other
        // network types never count.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if ((ni.getType() == ConnectivityManager.TYPE_WIFI)
                            && ni.isConnected())
                        return true;
                    if ((ni.getType() == ConnectivityManager.TYPE_MOBILE)
                            && ni.isConnected())
                        return true;
                }
            }
        }

        // Also reached when the service or the network list is null.
        return false;
    }
}

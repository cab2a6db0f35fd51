/*
 * Hosts the dashboard workspace fragment under a Toolbar action bar and runs its edit mode. The
 * editor menu item starts a support action mode and raises SmartDrivingApp's action-mode flag.
 * While the mode is open, the fragment's removeCallback has been called, and the mode's add and
 * remove items go to the fragment. When the mode closes, the flag drops, setCallback is called and
 * the fragment's alert dialog is shown. Widget choices from TableViewWidgetData are passed to the
 * fragment.
 */
package com.drarator.smartdrivingapp.activities;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.fragments.custodash.CustoDashMainFragment;
import com.drarator.smartdrivingapp.fragments.custodash.TableViewWidgetData;

/**
 * CustoDash screen: hosts the workspace of dashboard widgets and its editor (action mode).
 */
public class CustoDashActivity extends BaseActivity implements TableViewWidgetData.onAddWidget {

    private CustoDashMainFragment mMainFragment;
    private Toolbar toolbar;
    /**
     * Null whenever no edit mode is open; the editor item checks it before starting one.
     */
    ActionMode mActionMode;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_custo_dash;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // The title is emptied so the toolbar shows no text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The Up arrow arrives as android.R.id.home, which onOptionsItemSelected answers by
        // finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMainFragment = new CustoDashMainFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.workspace_frame, mMainFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_smart_driving, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; all others go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuWorkspaceEditor:
                // Pressing the editor item again while the mode is open does nothing.
                if (mActionMode == null) {
                    // The Toolbar's action bar starts no action mode itself: the activity's own does.
                    mActionMode = startSupportActionMode(actionCallback);
                    SmartDrivingApp.setActionModeStatus(true);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.editor_menu, menu);
            // This runs each time a mode is created, before the user can tap any editor item.
            mMainFragment.removeCallback();
            // Returning true lets the mode start; false would cancel it.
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
                    Log.i("SDA", "CustoDash: добавление страницы");
                    mMainFragment.initAddDashDialog();
                    break;
                case R.id.menuWorkspaceEditorRemove:
                    Log.i("SDA", "CustoDash: удаление страницы");
                    mMainFragment.removeDash();
                    break;
            }
            // The mode is not finished here, so editing goes on after an add or a remove.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing this lets the editor item start a new mode later.
            mActionMode = null;
            SmartDrivingApp.setActionModeStatus(false);
            mMainFragment.setCallback();
            mMainFragment.showAlertDialog();
        }
    };

    //    ................................................FRAGMENTS.....................................
    @Override
    public void onAddWidget(int mainType, int index, String ID, String name) {
        // The widget chosen in the table view goes straight to the workspace fragment.
        mMainFragment.onAddWidget(mainType, index, ID, name);
    }

    @Override
    public void onSelectType(String type, int index) {
        // A type picked for a widget slot is forwarded with its index.
        mMainFragment.onSelectWidgetType(type, index);
    }
}

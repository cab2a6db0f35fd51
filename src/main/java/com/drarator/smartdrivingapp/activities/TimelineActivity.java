/*
 * Shows the user's recorded trips as a list and the car's live track on a map, both kept current
 * by broadcasts from the car service. onCreateActivity sets up the toolbar and drawer, registers a
 * receiver for one action string, loads the trip list from TripLog into the adapter and requests
 * the map; it may also start the trip sync service. The receiver switches the dashboard menu icon,
 * reloads the list and keeps isCarConnect and oldLatLng, which drawMapLine uses to join
 * consecutive coordinates into red segments. startConnect and onActivityResult are linked by
 * request code 501, and the menu and drawer callbacks open other screens.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.dialogs.LoginDialogFragment;
import com.drarator.smartdrivingapp.fragments.NavigationDrawerFragment;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.managers.SdaManager;
import com.drarator.smartdrivingapp.services.CarService;
import com.drarator.smartdrivingapp.services.SynchronizeTripService;
import com.drarator.smartdrivingapp.trips.TripListAdapter;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;

import java.util.ArrayList;

public class TimelineActivity extends BaseActivity
        implements NavigationDrawerFragment.onNavigationDrawerListener, OnMapReadyCallback,
        LoginDialogFragment.OnDialogFragment{

    private Toolbar toolbar;

    /**
     * Last drawn point of the current track; null means the next coordinate only starts a track
     * and draws nothing. The disconnect, adapter-failure and Bluetooth-off broadcasts reset it so
     * a new track is not joined to the old one.
     */
    LatLng oldLatLng = null;

    /**
     * Set by the connect, coordinate and disconnect broadcasts; drawMapLine draws only while it is
     * true.
     */
    boolean isCarConnect = false;

    MapFragment mapFragment;

    /**
     * Both items are assigned in onCreateOptionsMenu, so they are null until the menu exists; the
     * receiver checks mDashItem for null for that reason.
     */
    MenuItem mDashItem;
    MenuItem mCustoDushItem;
    private NavigationDrawerFragment mDrawerFragment;

    ListView timelineEventsLine;
    LinearLayout timelineActionHeader;

    /**
     * Registered at the end of the receiver setup in onCreateActivity and unregistered in
     * onDestroy.
     */
    BroadcastReceiver mMainReceiver;
    TripListAdapter historyArrayAdapter;
    /**
     * Trip list shown by the adapter; the receiver replaces it with a fresh read from TripLog and
     * hands the new list to the adapter.
     */
    ArrayList<TripRecord> allTrips;

    @Override
    protected int getContentViewId(){
        return R.layout.activity_timeline;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        //set custom action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // An empty title keeps the toolbar from showing the activity label.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        //set fragment drawer
        mDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_nav_drawer);
        mDrawerFragment.setUp(R.id.fragment_nav_drawer,
                (DrawerLayout) findViewById(R.id.mainDrawer),
                toolbar);

        // Only broadcasts sent with exactly this action string reach the receiver.
        IntentFilter filter = new IntentFilter( "com.drarator.smartdrivingapp.mainAction" );
        mMainReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent)
            {
                if(intent != null) {
                    // A missing command extra reads as 0; a value that matches no case is ignored.
                    switch (intent.getIntExtra("command_from_service", 0)) {
                        // The connection attempt failed: the dashboard icon goes off, the list is
                        // reloaded from TripLog, and the connection flag and track start are
                        // cleared.
                        case CarService.ON_CONNECT_ADAPTER_FAILED :
                            if(mDashItem != null ) {
                                mDashItem.setIcon(R.drawable.ic_dashboard_off);
                            }
                            if(historyArrayAdapter != null){
                                allTrips = (ArrayList<TripRecord>) TripLog.getInstance().readAllTripRecords();
                                historyArrayAdapter.setAllTrips(allTrips);
                                historyArrayAdapter.notifyDataSetChanged();
                            }
                            isCarConnect = false;
                            oldLatLng = null;
                            break;

                        case CarService.ON_GET_COORDINAT :
                            double lat = intent.getDoubleExtra("latitude", 0);
                            double lon = intent.getDoubleExtra("longitude", 0);
                            // The status extra is read before drawMapLine, so a coordinate
                            // broadcast without it (default false) draws nothing. Missing latitude
                            // or longitude default to 0.
                            isCarConnect = intent.getBooleanExtra("status", false);
                            intent.getFloatExtra("speed", 0);
                            intent.getLongExtra("time", 0);
                            LatLng newLatLng = new LatLng(lat, lon);

                            // Moves the map camera to the new location
                            mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLng(newLatLng));

                            drawMapLine(newLatLng);
                            break;

                        // A finished trip only refreshes the list; connection state and the track
                        // start are left as they are.
                        case CarService.ON_END_TRIP :
                            if(historyArrayAdapter != null){
                                allTrips = (ArrayList<TripRecord>) TripLog.getInstance().readAllTripRecords();
                                historyArrayAdapter.setAllTrips(allTrips);
                                historyArrayAdapter.notifyDataSetChanged();
                            }
                            break;

                        case CarService.ON_CONNECT_CAR:
                            // Once a car is connected, the header that prompts the user to connect
                            // is hidden.
                            timelineActionHeader.setVisibility(View.GONE);
                            if(mDashItem != null ) {
                                mDashItem.setIcon(R.drawable.ic_dashboard_on);
                            }

                            isCarConnect = true;
                            break;

                        // Same steps as ON_CONNECT_ADAPTER_FAILED: icon off, list reloaded, and connection
                        // state and track start reset.
                        case CarService.ON_DISCONNECT_CAR:
                            if(mDashItem != null ) {
                                mDashItem.setIcon(R.drawable.ic_dashboard_off);
                            }
                            if(historyArrayAdapter != null){
                                allTrips = (ArrayList<TripRecord>) TripLog.getInstance().readAllTripRecords();
                                historyArrayAdapter.setAllTrips(allTrips);
                                historyArrayAdapter.notifyDataSetChanged();
                            }
                            isCarConnect = false;
                            oldLatLng = null;
                            break;

                        // Clears the connection state and the track start, as ON_CONNECT_ADAPTER_FAILED and
                        // ON_DISCONNECT_CAR do.
                        case CarService.ON_BT_OFF:
                            if(mDashItem != null ) {
                                mDashItem.setIcon(R.drawable.ic_dashboard_off);
                            }
                            if(historyArrayAdapter != null){
                                allTrips = (ArrayList<TripRecord>) TripLog.getInstance().readAllTripRecords();
                                historyArrayAdapter.setAllTrips(allTrips);
                                historyArrayAdapter.notifyDataSetChanged();
                            }
                            isCarConnect = false;
                            oldLatLng = null;
                            break;
                    }
                }
            }
        };
        // Registered before timelineActionHeader is looked up below; the ON_CONNECT_CAR case uses
        // that field.
        registerReceiver(mMainReceiver, filter);

        findViewById(R.id.timelineUserActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConnect();
            }
        });

        timelineActionHeader = (LinearLayout) findViewById(R.id.timelineActionHeader);

        // The cast requires readAllTripRecords to return an ArrayList at run time; any other List
        // type throws ClassCastException here.
        allTrips = (ArrayList<TripRecord>) TripLog.getInstance().readAllTripRecords();
        SdaManager.getInstance().setDBTripList(allTrips);

        // With at least one stored trip the connect prompt is hidden; with an empty list it stays
        // visible.
        if(allTrips.size() != 0){
            timelineActionHeader.setVisibility(LinearLayout.GONE);
        }

        timelineEventsLine = (ListView) findViewById(R.id.timelineEventsLine);
        historyArrayAdapter = new TripListAdapter(this,allTrips);
        timelineEventsLine.setAdapter(historyArrayAdapter);

        timelineEventsLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The clicked trip is looked up by its list position, and its ID, top speed, top
                // RPM and start date are passed as extras to OneTripActivity.
                Intent oneTripIntent = new Intent(getApplicationContext(), OneTripActivity.class);
                oneTripIntent.putExtra("tripID", historyArrayAdapter.getItem(position).getID());
                oneTripIntent.putExtra("maxSpeed",historyArrayAdapter.getItem(position).getSpeedMax());
                oneTripIntent.putExtra("maxRpm",historyArrayAdapter.getItem(position).getEngineRpmMax());
                oneTripIntent.putExtra("startDate",historyArrayAdapter.getItem(position).getStartDate());
                startActivity(oneTripIntent);
            }

        });

        // create map
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Map setup finishes later in onMapReady.
        mapFragment.getMapAsync(this);

        // The sync service is started only when the car is not connected and the service is not
        // already running, so two instances are never started from here.
        if(BluetoothManager.getInstance().getStatus() != EnumServiceStatus.CONNECTED_TO_CAR
            &&
                !SmartDrivingApp.isMyServiceRunning(SynchronizeTripService.class)){
            Intent intent = new Intent(SmartDrivingApp.getContext(), SynchronizeTripService.class);
            intent.putExtra("START_MODE", 1);
            startService(intent);}
    }

    @Override
    protected void onDestroy(){
        try{
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; it is caught so super.onDestroy still runs.
            unregisterReceiver(mMainReceiver);
        }
        catch(IllegalArgumentException e){
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timeline, menu);
        // Kept so the receiver and onPrepareOptionsMenu can change these items later.
        mDashItem = menu.findItem(R.id.menuTimelineDashboard);
        mCustoDushItem = menu.findItem(R.id.menuCustoDash);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){

        // The dashboard item is shown when a Bluetooth address is known or at least one trip
        // exists, and hidden only when neither holds.
        if (BluetoothManager.getInstance().getAddress() != null) {
            menu.findItem(R.id.menuTimelineDashboard).setVisible(true);
        }
        else
            if(allTrips.size()!=0)
                menu.findItem(R.id.menuTimelineDashboard).setVisible(true);
            else
                menu.findItem(R.id.menuTimelineDashboard).setVisible(false);

        // Only turns the icon on; the off icon is set by the receiver on disconnect, adapter
        // failure or Bluetooth off.
        if (BluetoothManager.getInstance().getStatus() == EnumServiceStatus.CONNECTED_TO_CAR){
            mDashItem.setIcon(R.drawable.ic_dashboard_on);
        }

        // This item is only hidden here, never shown; otherwise its visibility comes from the
        // inflated menu resource.
        if(UserCDStore.getInstance().isUserSetted() == false){
            mCustoDushItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the four items handled here; any other item is passed to the superclass
        // and its result returned.
        boolean retVal = true;
        // обрабатываем выбор пользователя
        switch (item.getItemId()){
            case R.id.menuTimelineDashboard:
                startActivity(new Intent(this, SmartDrivingActivity.class));
                break;
            case R.id.menuCustoDash :
                startActivity(new Intent(this, CustoDashActivity.class));
                break;
            case R.id.menuSynchronize:
                startActivity(SynchronizeActivity.class);
                break;
            case R.id.menuInviteFacebook:
                startActivity(InvaiteFriends.class);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    public void startConnect(){
        // 501 is the request code that onActivityResult checks.
        startActivityForResult(new Intent(this, ConnectionToDevice.class), 501);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Only a RESULT_OK from the connection screen hides the prompt, turns on the drawer
        // indicator and rebuilds the menu, so onPrepareOptionsMenu re-checks dashboard visibility;
        // other results change nothing.
        if (requestCode == 501){
            if(resultCode == RESULT_OK) {
                timelineActionHeader.setVisibility(View.GONE);
                mDrawerFragment.setDrawerIndicator(true);
                this.invalidateOptionsMenu();
                }
            }
    }

    @Override
    public void onProfileClick() {
        Intent userProfileIntent = new Intent(this, ProfileEditActivity.class);
        userProfileIntent.putExtra("user_id", UserStore.getInstance().getUserID());
        startActivity(userProfileIntent);
    }

    @Override
    public void onSectionMessagingClick() {
        startActivity(new Intent(this, MessagingActivity.class));
    }

    @Override
    public void onSectionSettingsClick() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onSectionShareClick() {
        // The share intent carries no text extra, so the chosen app opens with empty content.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share to.."));
    }

    @Override
    public void onSectionInviteClick() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to SmartDrivingApp!");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Download the app and join a community of SDA!");
        // If no app can take the intent, ActivityNotFoundException is caught and a toast is shown
        // instead.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send e-mail to your friends!"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLogoutClick() {
        // Logout stops the Bluetooth work and CarService, resets the Bluetooth status to NONE and
        // clears the app login before opening MainActivity; finish() removes this screen so Back
        // does not return to it.
        UserStore.getInstance().logOut();
        BluetoothManager.getInstance().mainCancel();
        this.stopService(new Intent(this, CarService.class));
        BluetoothManager.getInstance().setStatus(EnumServiceStatus.NONE);
        SmartDrivingApp.logOut();
        SmartDrivingApp.setAvtivityIndex(1);
        this.startActivity(MainActivity.class);
        finish();
    }

    @Override
    public void onDrawerOpened() {

    }

    @Override
    public void onDrawerClosed() {

    }

    //! Implements for LoginCDDialog
    @Override
    public void onLogoutCDClick(boolean stat)
    {
        // true logs out of the UserCDStore account; false opens the login dialog instead. Either
        // way the menu is rebuilt so the custom dashboard item follows the new login state.
        if(stat) {
            UserCDStore.getInstance().logOut();
        }
        else{
            LoginDialogFragment dialogLoginCD = new LoginDialogFragment();
            dialogLoginCD.show(getSupportFragmentManager(), "dlgLoginCD");
        }

        // invalidate option menu
        invalidateOptionsMenu();
    }

    @Override
    public void onAboutClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Stays empty if the package lookup fails, so the dialog then reads just "Version: ".
        String version=new String("");
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Joins the version name and code with a dot: name "1.2" and code 7 give "1.2.7".
            version = new String(pinfo.versionName + "." + pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        builder.setTitle("About").setMessage("Version: "+version)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onLogining() {
        // Rebuilds the menu so items that depend on login, such as the custom dashboard item, are
        // re-checked.
        invalidateOptionsMenu();
    }

    @Override
    public void onMapReady(GoogleMap gm) {
        // Turns on the my-location layer and zoom buttons when the map object is available.
        if (gm != null) {
            gm.setMyLocationEnabled(true);
            gm.getUiSettings().setZoomControlsEnabled(true);
        }
    }

    /**
     * With a connected car, the first coordinate A only sets oldLatLng; the next one, B, draws a
     * red segment A–B and moves oldLatLng to B, and so on. While isCarConnect is false nothing is
     * drawn and oldLatLng is left unchanged.
     */
    private void drawMapLine(LatLng newLatLng) {
        // Draws a segment from the previous position to the new one
        if(isCarConnect) {
            if (oldLatLng != null ) {
                PolylineOptions rectOptions = new PolylineOptions()
                        .add(oldLatLng)
                        .add(newLatLng)
                        .color(Color.RED);

                mapFragment.getMap().addPolyline(rectOptions);
                oldLatLng = newLatLng;
            }
            else{
                oldLatLng = newLatLng;
            }
        }

    }
}

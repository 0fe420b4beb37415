/*
 * Hosts the app's main screen: a navigation drawer that swaps fragments in one container, a
 * floating button whose popup menu creates beacons, and the BeaconActions callbacks that open
 * configuration or the online console. Each resume checks whether Bluetooth is off and, if so,
 * shows a dialog asking to enable it, and onPause dismisses that dialog again. While the activity
 * is started, a local broadcast receiver listens for advertising results from BleService and turns
 * them into analytics events, toasts and error dialogs. Dialogs are kept in fields so that pause
 * and destroy can dismiss them.
 */
package com.cyvoza;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BeaconItem;
import com.cyvoza.beacons.BleService;
import com.cyvoza.beacons.DeviceTlmBeacon;
import com.cyvoza.beacons.IBeacon;
import com.cyvoza.beacons.UidBeacon;
import com.cyvoza.beacons.UrlBeacon;
import com.cyvoza.config.AboutFragment;
import com.cyvoza.config.MyBeaconsFragment;
import com.cyvoza.monitor.BeaconsFragment;

public class MainActivity extends AppCompatActivity
        implements FloatingActionButton.OnClickListener, MenuBuilder.Callback, BeaconActions {
    private DrawerLayout drawerLayout;
    private FloatingActionButton fab;
    private AlertDialog bluetoothDialog = null;
    /**
     * Last dialog shown for an advertising failure or service error; onDestroy dismisses it if it
     * is still open.
     */
    private AlertDialog errorDialog = null;
    private ProgressDialog progressDialog = null;
    private NavigationView navigationView;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so it only receives
     * broadcasts while the activity is started.
     */
    private BroadcastReceiver actionReceiver;

    /**
     * Shows the fragment of the given class in the container, using its simple class name as the
     * back-stack tag, and avoids stacking a second copy of a screen that is already present.
     */
    public final void showFragment(Class<? extends Fragment> fragmentClass) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        final String tag = fragmentClass.getSimpleName();

        // only switch if not already displayed
        if (!fragmentManager.popBackStackImmediate(tag, 0) && (fragmentManager.getBackStackEntryCount() == 0 ||
                !tag.equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()))) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, fragmentClass.getName()))
                    .addToBackStack(tag)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing here keeps the dialog from outliving the visible activity; onResume builds a
        // fresh one if Bluetooth is still disabled.
        if (bluetoothDialog != null) {
            bluetoothDialog.dismiss();
            bluetoothDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing Bluetooth service or adapter skips the prompt entirely; only an adapter that
        // exists but is disabled triggers it.
        final BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

        if (btManager != null) {
            final BluetoothAdapter btAdapter = btManager.getAdapter();

            if (btAdapter != null && !btAdapter.isEnabled()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.enable_bluetooth_title);
                builder.setMessage(R.string.enable_bluetooth_message);
                builder.setIcon(R.mipmap.ic_launcher_2);

                // The dialog is not cancelable, so it closes only through its two buttons; the
                // positive one hands off to the system enable-Bluetooth request with request code
                // 1, whose result onActivityResult only passes to the superclass.
                builder.setCancelable(false)
                        .setPositiveButton(R.string.enable_bluetooth_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                            }
                        });
                // cancel button without a listener
                builder.setNegativeButton(R.string.enable_bluetooth_button_cancel, null);
                bluetoothDialog = builder.show();
            }
        }
    }

    @Override
    public final void editBeacon(final Beacon beacon) {
        // The factory may return null for a beacon it cannot configure, in which case nothing is
        // started.
        final Intent configIntent = ConfigActivity.createBeaconIntent(this, beacon);

        if (configIntent != null) {
            startActivity(configIntent);
        }
    }

    @Override
    public final void openBeaconConsole(final BeaconItem beacon) {
        // The console URL ends with the item's id; if no app can open it, openUrl shows a toast
        // instead.
        MainApp.openUrl(this, "https://beacons.example/console/beacons/" + beacon.id);
    }

    @Override
    public final void createBeacon(final int type) {
        startActivity(ConfigActivity.createTypeIntent(this, type));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With one entry left, popping would leave the container empty, so the activity finishes
        // instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }  else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View view) {
        // Builds the popup menu from the fab_add resource on every tap; setting this activity as
        // the callback routes selections to onMenuItemSelected.
        final MenuBuilder pop = new MenuBuilder(this);

        pop.setCallback(this);

        new android.support.v7.view.SupportMenuInflater(this).inflate(R.menu.fab_add, pop);
        final MenuPopupHelper helper = new MenuPopupHelper(this, pop, view);
        // Popup menus hide item icons by default; this forces them to show.
        helper.setForceShowIcon(true);
        helper.show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // set up the drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Every drawer item, including unknown ids, closes the drawer and reports the selection as
        // handled.
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public final boolean onNavigationItemSelected(MenuItem item) {
                    switch (item.getItemId()) {

                        case R.id.nav_nearby_beacons:
                            showFragment(BeaconsFragment.class);
                            break;

                        case R.id.nav_my_beacons:
                            showFragment(MyBeaconsFragment.class);
                            break;

                        case R.id.nav_action_about:
                            showFragment(AboutFragment.class);
                            break;

                        default:
                            break;
                    }

                    drawerLayout.closeDrawers();
                    return true;
                }
            });
        }

        // Handles BleService.ACTION_BEACONS broadcasts according to the int extra "type"; types
        // other than the four cases below, including a missing type that defaults to 0, are
        // ignored.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context ctx, final Intent intent) {

                switch (intent.getAction()) {

                    case BleService.ACTION_BEACONS:
                        switch (intent.getIntExtra("type", 0)) {

                            // advertising started
                            case 2:
                                // The tracker is static and set in MainApp.onCreate; the null
                                // check skips analytics if it has not been set.
                                if (MainApp.tracker != null) {
                                    MainApp.tracker.send(new HitBuilders.EventBuilder("Beacons", "Start")
                                        .setLabel("Kind " + intent.getIntExtra("kind", 0))
                                        .build());
                                }
                                break;

                            // advertising failed
                            case 4:
                                // The code is compared against the AdvertiseCallback failure
                                // constants; any other code only gets the toast and the analytics
                                // event, with no dialog.
                                final int errorCode = intent.getIntExtra("code", 0);

                                Toast.makeText(MainActivity.this, "Beacon advertising failed!", Toast.LENGTH_SHORT).show();
                                if (MainApp.tracker != null) {
                                    MainApp.tracker.send(new HitBuilders.EventBuilder("Beacons", "Fail")
                                        .setLabel("Error " + errorCode)
                                        .build());
                                }

                                switch (errorCode) {

                                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                                        errorDialog = showError("Data was too large for broadcast. This should never happen, please report this issue.");
                                        break;

                                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                                        errorDialog = showError("Couldn't start a new beacon because there are too many advertisers running. "
                                                + "This is a system limit. Try stopping an existing beacon, to clear a slot.");
                                        break;

                                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                                .setMessage("Couldn't start a new beacon due to a system error. "
                                                + "Usually this is solved by restarting the Bluetooth process. Please tap on 'FORCE STOP' on the "
                                                + "next screen and then hit the Back button, to retry.")
                                                .setTitle("Bluetooth stopped working");
                                        // Opens the system app-details screen of the Bluetooth
                                        // package, where the user can force-stop it as the message
                                        // asks.
                                        builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.parse("package:com.android.bluetooth")));
                                            }
                                        });
                                        errorDialog = builder.setCancelable(false).show();
                                        break;
                                }
                                break;

                            // advertising not supported on this device
                            case 5:
                                // The message is formatted with the device manufacturer and model
                                // taken from Build.
                                errorDialog = new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(getString(R.string.error_message_advertise_unsupported, Build.MANUFACTURER, Build.MODEL))
                                        .setTitle(R.string.unsupported_feature)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();

                                if (MainApp.tracker != null) {
                                    MainApp.tracker.send(new HitBuilders.EventBuilder("Beacons", "Unsupported").build());
                                }
                                break;

                            // service error with a message
                            case 6:
                                // Shows the service's error text; showError stores the dialog in
                                // errorDialog itself.
                                showError(intent.getStringExtra("error"));
                                break;
                        }
                        break;
                }
            }
        };

        // This runs only on first creation; after recreation the fragment manager restores the
        // back stack, and adding here would stack a second copy.
        if (savedInstanceState == null) {
            showFragment(MyBeaconsFragment.class);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops references to the views and the receiver, then dismisses any dialog still showing
        // so it is not left attached to the destroyed activity's window.
        actionReceiver = null;
        drawerLayout = null;
        fab = null;
        navigationView = null;

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows a non-cancelable error dialog with a single OK button, records it in errorDialog so
     * onDestroy can dismiss it, and returns it.
     */
    private AlertDialog showError(final String message) {
        return errorDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(R.string.error)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public final boolean onMenuItemSelected(final MenuBuilder menu, final MenuItem item) {
        // FAB menu clicks
        switch (item.getItemId()) {
            case R.id.nav_create_eddystone_url:
                new UrlBeacon(null, "Tap me to set URL...").start();
                return true;

            case R.id.nav_create_eddystone_uid:
                new UidBeacon(null,"Tap me to configure...").start();
                return true;

            case R.id.nav_create_eddystone_eid:
                startActivity(ConfigActivity.createTypeIntent(this, 4));
                return true;

            case R.id.nav_create_eddystone_gatt:
                startActivity(ConfigActivity.createTypeIntent(this, 6));
                return true;

            case R.id.nav_create_ibeacon:
                new IBeacon(new byte[16], 0, 0, "Tap me to configure...").start();
                return true;

            case R.id.nav_create_eddystone_tlm:
                new DeviceTlmBeacon("Device TLM").start();
                return true;
        }

        return true;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Any item other than the home button goes to the default handling.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        // open the drawer at the start edge
        drawerLayout.openDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        // BeaconManager is set up before super.onStart dispatches the start event to the
        // fragments.
        BeaconManager.initialize(this);
        super.onStart();

        // subscribe for advertising callbacks
        final IntentFilter filter = new IntentFilter(BleService.ACTION_BEACONS);
        // Registers through the in-process LocalBroadcastManager, so only broadcasts sent through
        // it inside this app arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so no failure dialog is shown while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }
}

/*
 * Hosts one beacon configuration fragment, chosen in onCreate from an integer "type" extra. The
 * two static factories build the launch intent either from a type alone or from a beacon's kind
 * plus its id and uuid. Below Lollipop, onCreate shows a blocking dialog and attaches no fragment.
 * onStart initializes BeaconManager before the fragments start. Each onResume checks that
 * Bluetooth is on and that multiple advertisement is supported, showing a blocking dialog when a
 * check fails; onPause dismisses that dialog so the next resume checks again.
 */
package com.cyvoza;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.config.BeaconConfigFragment;
import com.cyvoza.config.EddystoneGattFragment;
import com.cyvoza.config.EddystoneUidFragment;
import com.cyvoza.config.EddystoneUrlFragment;
import com.cyvoza.config.IBeaconFragment;
import com.cyvoza.config.EddystoneEidFragment;
import com.cyvoza.config.CyvozaFragment;

public class ConfigActivity extends AppCompatActivity
{
    /** request code for onActivityResult */
    private static final int REQ_ENABLE_BT = 1;

    /**
     * Public and initially null; this class itself never assigns it.
     */
    public Beacon beacon = null;

    /**
     * Created only below Lollipop and kept until onDestroy, because its OK button is the only way
     * out of the activity.
     */
    private AlertDialog unsupportedDialog;
    /**
     * Rebuilt by onResume whenever a check fails and released in onPause, so at most one is held
     * at a time.
     */
    private AlertDialog bluetoothDialog;

    /**
     * Carries only the type and no id or uuid extras. Any value is accepted; onCreate sends
     * unlisted ones to EddystoneUidFragment.
     */
    public static Intent createTypeIntent(Context context, int type)
    {
        return new Intent(context, ConfigActivity.class)
                .putExtra("type", type)
                ;
    }
    /**
     * Maps a beacon kind to the config type read in onCreate. For example, kind 65536 gives type 1
     * (CyvozaFragment) and kind 3 gives type 5 (EddystoneUrlFragment). Unknown kinds return null,
     * so callers must check. Type 6 can come only from createTypeIntent.
     */
    public static Intent createBeaconIntent(Context context, Beacon beacon)
    {
        final int type;

        switch (beacon.getKind()) {
            case 1:
                type = 2;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                type = 5;
                break;
            case 4:
                type = 4;
                break;
            case 65536:
                type = 1;
                break;
            default:
                return null;
        }

        // The id and uuid travel with the type so that the chosen fragment can identify the
        // beacon.
        return new Intent(context, ConfigActivity.class)
                .putExtra("type", type)
                .putExtra("id", beacon.id)
                .putExtra("uuid", beacon.uuid)
                ;
    }

    /**
     * Resolved in onCreate; it stays 0 when the pre-Lollipop branch returns early.
     */
    private int type;

    /**
     * Always closes with RESULT_OK and attaches no data intent to the result.
     */
    public final void finishWithResult()
    {
        int resultCode;
        Intent calling = getIntent();

        if ( calling.hasExtra(Intent.EXTRA_TEXT)) {
            resultCode = RESULT_OK;
        } else
            resultCode = RESULT_OK;

        setResult(resultCode);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Configure beacon");
        }

        // Below API 21 the dialog cannot be cancelled, and the early return skips fragment setup,
        // so OK, which finishes the activity, is the only way out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            unsupportedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.unsupported_feature)
                    .setMessage(R.string.error_message_android_5_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        Intent spawnedFrom = getIntent();
        // A missing "type" defaults to 5 for shared text, else to 2. Types 2 and any other unlisted
        // value fall to EddystoneUidFragment.
        type = spawnedFrom.getIntExtra("type", spawnedFrom.hasExtra(Intent.EXTRA_TEXT) ? 5 : 2);
        // On recreation the fragment manager restores the attached fragment itself, and replacing
        // it here would discard that restored instance.
        if (savedInstanceState == null) {
            final BeaconConfigFragment containedFrag;
            switch (type) {
                case 1:
                    containedFrag = new CyvozaFragment();
                    break;
                case 3:
                    containedFrag = new IBeaconFragment();
                    break;
                case 4:
                    containedFrag = new EddystoneEidFragment();
                    break;
                case 5:
                    containedFrag = new EddystoneUrlFragment();
                    break;
                case 6:
                    containedFrag = new EddystoneGattFragment();
                    break;
                default:
                    containedFrag = new EddystoneUidFragment();
                    break;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, containedFrag).commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( unsupportedDialog != null) {
            unsupportedDialog.dismiss();
            unsupportedDialog = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (bluetoothDialog != null) {
            bluetoothDialog.dismiss();
            bluetoothDialog = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Same version guard as onCreate, since the unsupported dialog already covers old devices
        // and isMultipleAdvertisementSupported needs API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        // A device with no Bluetooth service or adapter returns silently here, with no dialog.
        if (bluetoothManager == null) return;
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) return;

        // The early return means the advertisement check is not reached while the adapter is off.
        // When the system enable prompt closes, onResume runs again and repeats both checks.
        if ( !bluetoothAdapter.isEnabled() ) {
            bluetoothDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_title_bluetooth_off)
                    .setMessage(R.string.error_message_bluetooth_disabled)
                    .setIcon(R.drawable.ic_bluetooth_searching_black_24dp)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQ_ENABLE_BT);
                        }
                    })
                    .setNegativeButton("Don't enable", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        // The message is formatted with the device manufacturer and model.
        if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
            bluetoothDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_message_advertise_unsupported, Build.MANUFACTURER, Build.MODEL))
                    .setTitle(R.string.unsupported_feature)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onStart()
    {
        // Called before super.onStart so that BeaconManager is ready before the hosted fragments
        // receive their own start callbacks.
        BeaconManager.initialize(this);
        super.onStart();
    }
}

package com.cyvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.cyvoza.beacons.BleService;
import com.cyvoza.beacons.UrlBeacon;
import com.cyvoza.beacons.model.EddystoneBeacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.config.EnabledBeaconsFragment;
import com.cyvoza.config.InactiveItemsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The beacon lists of "My beacons", the advertising service and its notification (issue 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BeaconListsTest {
    private final AppDriver driver = new AppDriver();
    private MainActivity activity;

    // ---- helpers: the user's hands and the radio's view ----

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) driver.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void launch() {
        shadowOf(adapter()).setEnabled(true);
        Intent launch = driver.app().getPackageManager().getLaunchIntentForPackage(driver.app().getPackageName());
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        driver.run();
    }

    /** Opens the FAB's popup menu and clicks the item of that id in its list. */
    private void fab(int itemId) {
        activity.findViewById(R.id.fab).performClick();
        driver.run();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        driver.run();
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list of a "My beacons" tab. */
    private RecyclerView list(Class<? extends Fragment> page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment g : f.getChildFragmentManager().getFragments()) {
                if (page.isInstance(g)) {
                    return (RecyclerView) g.getView().findViewById(R.id.list);
                }
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    private List<String> texts(Class<? extends Fragment> page) {
        RecyclerView list = list(page);
        return list.getVisibility() == View.VISIBLE ? AppDriver.texts(list) : Collections.<String>emptyList();
    }

    private void click(Class<? extends Fragment> page, int row, int viewId) {
        View item = list(page).getChildAt(row);
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
        driver.run();
    }

    private void showStoppedTab() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        driver.run();
    }

    private AdvertiseData advertised() {
        return shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    private byte[] eddystoneFrame() {
        return advertised().getServiceData().get(EddystoneBeacon.EDDYSTONE_SERVICE_UUID);
    }

    /** How many advertisers run on the radio now. */
    private int advertising() {
        return shadowOf(adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private void fireAction(Notification notification, String title) throws Exception {
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        driver.run();
    }

    private Intent nextConfigScreen() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    // ---- one test a job ----

    @Test
    public void fabStartsUrlUidIBeaconAndTlmAndOpensEidAndGattScreens() {
        launch();
        fab(R.id.nav_create_eddystone_url);
        assertEquals(0x10, eddystoneFrame()[0]);
        fab(R.id.nav_create_eddystone_uid);
        assertEquals(0x00, eddystoneFrame()[0]);
        assertEquals(20, eddystoneFrame().length);
        fab(R.id.nav_create_ibeacon);
        byte[] apple = advertised().getManufacturerSpecificData().get(0x004C);
        assertEquals(23, apple.length);
        assertArrayEquals(new byte[]{0x02, 0x15}, Arrays.copyOf(apple, 2));
        fab(R.id.nav_create_eddystone_tlm);
        assertEquals(0x20, eddystoneFrame()[0]);
        assertEquals(4, advertising());
        List<String> rows = texts(EnabledBeaconsFragment.class);
        assertEquals(4, Collections.frequency(rows, "On"));
        assertTrue(rows.containsAll(Arrays.asList("Tap me to set URL...", "Tap me to configure...", "Device TLM")));

        fab(R.id.nav_create_eddystone_eid);
        assertEquals(4, nextConfigScreen().getIntExtra("type", 0));
        fab(R.id.nav_create_eddystone_gatt);
        assertEquals(6, nextConfigScreen().getIntExtra("type", 0));
        assertEquals(4, advertising());
    }

    @Test
    public void enabledRowPausesStartsTunesEditsAndRemoves() {
        launch();
        fab(R.id.nav_create_eddystone_url);
        click(EnabledBeaconsFragment.class, 0, R.id.btnActionSecond);
        assertEquals(0, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("Paused"));

        // a paused beacon keeps a new mode without starting
        View row = list(EnabledBeaconsFragment.class).getChildAt(0);
        row.findViewById(R.id.seekBarAdvMode).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        driver.run();
        assertEquals(0, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("Low latency"));

        click(EnabledBeaconsFragment.class, 0, R.id.btnActionSecond);
        assertEquals(1, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("On"));
        assertEquals(-7, eddystoneFrame()[1]);

        // tx power Medium -> High restarts the advertiser with the new power in the frame
        AdvertiseData before = advertised();
        row = list(EnabledBeaconsFragment.class).getChildAt(0);
        row.findViewById(R.id.seekBarTxPower).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        driver.run();
        assertTrue(before != advertised());
        assertEquals(1, eddystoneFrame()[1]);
        assertEquals(1, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).containsAll(Arrays.asList("High", "Low latency")));

        click(EnabledBeaconsFragment.class, 0, 0);
        Intent edit = nextConfigScreen();
        assertEquals(5, edit.getIntExtra("type", 0));

        click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        assertEquals(0, advertising());
        assertEquals(0, list(EnabledBeaconsFragment.class).getAdapter().getItemCount());
        assertTrue(texts(InactiveItemsFragment.class).containsAll(Arrays.asList("High", "Low latency")));
        assertEquals(edit.getLongExtra("id", 0), list(InactiveItemsFragment.class).getAdapter().getItemId(0));
    }

    @Test
    public void stoppedRowRestartsEditsAndDeletesAfterConfirm() {
        launch();
        fab(R.id.nav_create_ibeacon);
        click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        showStoppedTab();
        assertTrue(texts(InactiveItemsFragment.class).contains("00000000-0000-0000-0000-000000000000"));

        click(InactiveItemsFragment.class, 0, 0);
        assertEquals(3, nextConfigScreen().getIntExtra("type", 0));

        click(InactiveItemsFragment.class, 0, R.id.btnActionSecond);
        assertEquals(1, advertising());
        assertEquals(0, list(InactiveItemsFragment.class).getAdapter().getItemCount());
        assertEquals(1, list(EnabledBeaconsFragment.class).getAdapter().getItemCount());

        click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        click(InactiveItemsFragment.class, 0, R.id.btnActionFirst);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        driver.run();
        assertEquals(1, list(InactiveItemsFragment.class).getAdapter().getItemCount());

        click(InactiveItemsFragment.class, 0, R.id.btnActionFirst);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run();
        assertEquals(0, list(InactiveItemsFragment.class).getAdapter().getItemCount());
        assertEquals(0, list(EnabledBeaconsFragment.class).getAdapter().getItemCount());
        assertEquals(0, advertising());
    }

    @Test
    public void notificationPausesAllAndStopsAll() throws Exception {
        launch();
        fab(R.id.nav_create_eddystone_url);
        fab(R.id.nav_create_eddystone_uid);
        assertEquals(1, notifications().size());
        fireAction(notifications().get(0), "Pause all");
        assertEquals(0, advertising());
        assertEquals(2, Collections.frequency(texts(EnabledBeaconsFragment.class), "Paused"));
        assertEquals(0, notifications().size());

        click(EnabledBeaconsFragment.class, 0, R.id.btnActionSecond);
        click(EnabledBeaconsFragment.class, 1, R.id.btnActionSecond);
        assertEquals(2, advertising());
        // Stop all takes every beacon out of the list it iterates
        fireAction(notifications().get(0), "Stop all");
        assertEquals(0, advertising());
        assertEquals(0, list(EnabledBeaconsFragment.class).getAdapter().getItemCount());
        assertEquals(2, list(InactiveItemsFragment.class).getAdapter().getItemCount());
        assertEquals(0, notifications().size());
    }

    @Test
    public void shutdownFromMenuStopsEverythingAndCloses() {
        launch();
        fab(R.id.nav_create_eddystone_url);
        fab(R.id.nav_create_eddystone_tlm);
        AlarmManager alarms = (AlarmManager) driver.app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_shutdown, 0);
        assertEquals(BleService.class.getName(), shadowOf(driver.app()).getNextStoppedService().getComponent().getClassName());
        driver.run();
        assertEquals(0, advertising());
        assertEquals(0, notifications().size());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void legacyBeaconShowsItsLabelAndRefusesToStart() {
        // a database of the old app's name
        SQLiteDatabase old = driver.app().openOrCreateDatabase("store", 0, null);
        old.execSQL("CREATE TABLE beacons (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, kind INTEGER, state INTEGER,"
                + " name TEXT, url TEXT, uuid TEXT, mode INTEGER DEFAULT 0, txpower INTEGER DEFAULT 0,"
                + " flags INTEGER DEFAULT 0, bytes BLOB, num1 INTEGER, num2 INTEGER, time1 INTEGER, time2 INTEGER)");
        old.execSQL("INSERT INTO beacons (data, kind, state, name, url) VALUES ('My label', 65536, 2, 'Old', 'http://old.example')");
        old.close();
        driver.app().onCreate();
        assertFalse(driver.app().getDatabasePath("store").exists());

        launch();
        showStoppedTab();
        assertTrue(texts(InactiveItemsFragment.class).contains("Redirect to My label"));
        click(InactiveItemsFragment.class, 0, R.id.btnActionSecond);
        assertTrue(AppDriver.screenTexts(activity).contains("Beacon type no longer supported"));
        assertNull(advertised());
        assertTrue(texts(EnabledBeaconsFragment.class).containsAll(Arrays.asList("Redirect to My label", "Paused")));
    }

    // ---- rules ----

    @Test
    public void urlEncodingIsTheInverseOfTheScannersDecoding() {
        for (String url : new String[]{"http://www.example.com/", "https://www.example.org", "http://a.company.com/x",
                "https://goo.gl/Ab1?q=2&r=.gov", "http://", "https://x.info/y.biz/z.edu.net"}) {
            byte[] encoded = UrlBeacon.encodeUrl(url);
            assertEquals(url, BeaconData.decodeUrl(encoded, 0, encoded.length));
        }
        // the scheme and the domain ending take one byte each
        assertEquals(9, UrlBeacon.encodeUrl("http://www.example.com/").length);
        assertNull(UrlBeacon.encodeUrl("ftp://example.com"));
        assertNull(UrlBeacon.encodeUrl("http://a b.com"));
        assertNull(UrlBeacon.encodeUrl("http://caf\u00e9.com"));
    }

    @Test
    public void everyKindIsStoppedAndListedAsItself() {
        launch();
        fab(R.id.nav_create_eddystone_uid);
        byte[] uid = Arrays.copyOfRange(eddystoneFrame(), 2, 18);
        fab(R.id.nav_create_eddystone_url);
        fab(R.id.nav_create_ibeacon);
        fab(R.id.nav_create_eddystone_tlm);
        for (int i = 0; i < 4; i++) {
            click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        }
        showStoppedTab();
        List<String> rows = texts(InactiveItemsFragment.class);
        String hex = com.cyvoza.beacons.BeaconUtils.toHexString(uid, 16);
        assertTrue(rows.toString(), rows.contains(hex.substring(0, 20) + "\nInstance " + hex.substring(20)));
        assertTrue(rows.containsAll(Arrays.asList("<no URL>", "00000000-0000-0000-0000-000000000000",
                "Telemetry update interval: 10")));
        int[] editTypes = {2, 5, 3};
        for (int i = 0; i < 3; i++) {
            click(InactiveItemsFragment.class, i, 0);
            assertEquals(editTypes[i], nextConfigScreen().getIntExtra("type", 0));
        }
    }

    @Test
    public void bluetoothOffShowsBtOffAndOnAdvertisesAgain() {
        launch();
        fab(R.id.nav_create_eddystone_url);
        shadowOf(adapter()).setEnabled(false);
        driver.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        driver.run();
        assertEquals(0, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("BT off"));

        shadowOf(adapter()).setEnabled(true);
        driver.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        driver.run();
        assertEquals(1, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("On"));
    }
}

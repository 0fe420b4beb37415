/*
 * Exercises the "My beacons" lists end to end under Robolectric. Each test switches the shadow
 * Bluetooth adapter on and launches MainActivity through an AppDriver. It then acts as the user
 * would, through the FAB menu, row buttons, tabs, the toolbar menu, notification actions and
 * Bluetooth state broadcasts. After every action driver.run() is called before anything is
 * checked. The radio's side is read through the shadow advertiser's request count and
 * driver.advertised() or driver.eddystoneFrame(), and the screen's side through the row texts of
 * the enabled and stopped lists.
 */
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
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import com.cyvoza.beacons.BleService;
import com.cyvoza.beacons.UrlBeacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.config.EnabledBeaconsFragment;
import com.cyvoza.config.InactiveItemsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The beacon lists of "My beacons", the advertising service and its notification. */
@RunWith(RobolectricTestRunner.class)
public class BeaconListsTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own driver and activity.
     */
    private final AppDriver driver = new AppDriver();
    private MainActivity activity;

    // ---- helpers: the user's hands and the radio's view ----

    private void launch() {
        // Bluetooth is switched on before launch; bluetoothOffShowsBtOffAndOnAdvertisesAgain shows
        // that with it off, a beacon reads "BT off" and nothing advertises.
        shadowOf(driver.adapter()).setEnabled(true);
        activity = driver.launch().get();
    }

    private List<String> texts(Class<? extends Fragment> page) {
        return AppDriver.texts(AppDriver.list(activity, page));
    }

    /**
     * Clicks a child view of the given row, or the whole row when viewId is 0. As the tests below
     * show, a whole-row click opens the beacon's config screen, btnActionFirst stops or deletes,
     * and btnActionSecond pauses, resumes or restarts. Row indexes are child positions of the
     * laid-out list, so they count only rows that have views.
     */
    private void click(Class<? extends Fragment> page, int row, int viewId) {
        View item = AppDriver.list(activity, page).getChildAt(row);
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
        driver.run();
    }

    /**
     * Tab 1 belongs to the stopped list; tests select it before reading some of the stopped list's
     * rows.
     */
    private void showStoppedTab() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        driver.run();
    }

    /** How many advertisers run on the radio now. */
    private int advertising() {
        return shadowOf(driver.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    /**
     * Only notifications still posted are returned, so a cancelled one no longer counts.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * Sends the PendingIntent of every action whose title equals the given text. contentEquals is
     * used because action titles are CharSequences that need not be Strings.
     */
    private void fireAction(Notification notification, String title) throws Exception {
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        driver.run();
    }

    // ---- one test a job ----

    @Test
    public void fabStartsUrlUidIBeaconAndTlmAndOpensEidAndGattScreens() {
        // The first four FAB items start advertising at once. Their frames begin with 0x10, 0x00
        // and 0x20 for the URL, UID and TLM items, the UID frame is 20 bytes long, and the
        // manufacturer data under id 0x004C is 23 bytes starting 0x02 0x15. Each start adds one
        // advertiser and one On row. The EID and GATT items only open a config screen, with types
        // 4 and 6, so the count stays at 4.
        launch();
        driver.fab(activity, R.id.nav_create_eddystone_url);
        assertEquals(0x10, driver.eddystoneFrame()[0]);
        driver.fab(activity, R.id.nav_create_eddystone_uid);
        assertEquals(0x00, driver.eddystoneFrame()[0]);
        assertEquals(20, driver.eddystoneFrame().length);
        driver.fab(activity, R.id.nav_create_ibeacon);
        byte[] apple = driver.advertised().getManufacturerSpecificData().get(0x004C);
        assertEquals(23, apple.length);
        assertArrayEquals(new byte[]{0x02, 0x15}, Arrays.copyOf(apple, 2));
        driver.fab(activity, R.id.nav_create_eddystone_tlm);
        assertEquals(0x20, driver.eddystoneFrame()[0]);
        assertEquals(4, advertising());
        List<String> rows = texts(EnabledBeaconsFragment.class);
        assertEquals(4, Collections.frequency(rows, "On"));
        assertTrue(rows.containsAll(Arrays.asList("Tap me to set URL...", "Tap me to configure...", "Device TLM")));

        driver.fab(activity, R.id.nav_create_eddystone_eid);
        assertEquals(4, AppDriver.startedConfigScreen(activity).getIntExtra("type", 0));
        driver.fab(activity, R.id.nav_create_eddystone_gatt);
        assertEquals(6, AppDriver.startedConfigScreen(activity).getIntExtra("type", 0));
        assertEquals(4, advertising());
    }

    /**
     * btnActionSecond pauses the running URL beacon, dropping the advertiser count to 0, and a
     * second press starts it again. The tx power byte at frame[1] reads -7, then 1 after the tx
     * power seek bar moves one step right. At that step the advertised data becomes a new object
     * while the count stays at 1, so the advertiser was replaced, not added. A row click opens the
     * type 5 editor.
     */
    @Test
    public void enabledRowPausesStartsTunesEditsAndRemoves() {
        launch();
        driver.fab(activity, R.id.nav_create_eddystone_url);
        click(EnabledBeaconsFragment.class, 0, R.id.btnActionSecond);
        assertEquals(0, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("Paused"));

        // a paused beacon keeps a new mode without starting
        View row = AppDriver.list(activity, EnabledBeaconsFragment.class).getChildAt(0);
        row.findViewById(R.id.seekBarAdvMode).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        driver.run();
        assertEquals(0, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("Low latency"));

        click(EnabledBeaconsFragment.class, 0, R.id.btnActionSecond);
        assertEquals(1, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("On"));
        assertEquals(-7, driver.eddystoneFrame()[1]);

        // tx power Medium -> High restarts the advertiser with the new power in the frame
        AdvertiseData before = driver.advertised();
        row = AppDriver.list(activity, EnabledBeaconsFragment.class).getChildAt(0);
        row.findViewById(R.id.seekBarTxPower).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        driver.run();
        assertTrue(before != driver.advertised());
        assertEquals(1, driver.eddystoneFrame()[1]);
        assertEquals(1, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).containsAll(Arrays.asList("High", "Low latency")));

        click(EnabledBeaconsFragment.class, 0, 0);
        Intent edit = AppDriver.startedConfigScreen(activity);
        assertEquals(5, edit.getIntExtra("type", 0));

        click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        assertEquals(0, advertising());
        assertEquals(0, AppDriver.list(activity, EnabledBeaconsFragment.class).getAdapter().getItemCount());
        assertTrue(texts(InactiveItemsFragment.class).containsAll(Arrays.asList("High", "Low latency")));
        // The stopped row's item id equals the "id" extra the editor was opened with, so stopping
        // keeps the same stored beacon with its tx power and mode.
        assertEquals(edit.getLongExtra("id", 0), AppDriver.list(activity, InactiveItemsFragment.class).getAdapter().getItemId(0));
    }

    /**
     * A beacon from the nav_create_ibeacon item, once stopped, shows its UUID in the stopped list.
     * Clicking its row opens the type 3 editor, and btnActionSecond moves it back to the enabled
     * list and the radio. On a stopped row, btnActionFirst asks first: the neutral button leaves
     * the row in place, and the positive Delete button removes the beacon from both lists.
     */
    @Test
    public void stoppedRowRestartsEditsAndDeletesAfterConfirm() {
        launch();
        driver.fab(activity, R.id.nav_create_ibeacon);
        click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        showStoppedTab();
        assertTrue(texts(InactiveItemsFragment.class).contains("00000000-0000-0000-0000-000000000000"));

        click(InactiveItemsFragment.class, 0, 0);
        assertEquals(3, AppDriver.startedConfigScreen(activity).getIntExtra("type", 0));

        click(InactiveItemsFragment.class, 0, R.id.btnActionSecond);
        assertEquals(1, advertising());
        assertEquals(0, AppDriver.list(activity, InactiveItemsFragment.class).getAdapter().getItemCount());
        assertEquals(1, AppDriver.list(activity, EnabledBeaconsFragment.class).getAdapter().getItemCount());

        click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        click(InactiveItemsFragment.class, 0, R.id.btnActionFirst);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        driver.run();
        assertEquals(1, AppDriver.list(activity, InactiveItemsFragment.class).getAdapter().getItemCount());

        click(InactiveItemsFragment.class, 0, R.id.btnActionFirst);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run();
        assertEquals(0, AppDriver.list(activity, InactiveItemsFragment.class).getAdapter().getItemCount());
        assertEquals(0, AppDriver.list(activity, EnabledBeaconsFragment.class).getAdapter().getItemCount());
        assertEquals(0, advertising());
    }

    /**
     * Two running beacons share one notification. Pause all stops both advertisers, marks both
     * rows Paused and removes the notification. Starting both again brings the notification back,
     * which is why notifications().get(0) is valid for Stop all.
     */
    @Test
    public void notificationPausesAllAndStopsAll() throws Exception {
        launch();
        driver.fab(activity, R.id.nav_create_eddystone_url);
        driver.fab(activity, R.id.nav_create_eddystone_uid);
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
        assertEquals(0, AppDriver.list(activity, EnabledBeaconsFragment.class).getAdapter().getItemCount());
        assertEquals(2, AppDriver.list(activity, InactiveItemsFragment.class).getAdapter().getItemCount());
        assertEquals(0, notifications().size());
    }

    @Test
    public void shutdownFromMenuStopsEverythingAndCloses() {
        launch();
        driver.fab(activity, R.id.nav_create_eddystone_url);
        driver.fab(activity, R.id.nav_create_eddystone_tlm);
        // The TLM beacon leaves an alarm scheduled, which the shutdown must cancel.
        AlarmManager alarms = (AlarmManager) driver.app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_shutdown, 0);
        // The stop request for BleService is recorded by the menu action itself, before
        // driver.run(). The advertisers, the notification, the alarm and the finishing activity
        // are checked only after it.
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
        // Builds a database named store in the older table layout with one row of kind 65536 in
        // state 2. The test then calls onCreate on the application again, after which the store
        // file must be gone. The imported row sits in the stopped list, labelled from its data
        // column. Trying to start it shows the no-longer-supported message, advertises nothing and
        // leaves the row Paused in the enabled list.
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
        assertNull(driver.advertised());
        assertTrue(texts(EnabledBeaconsFragment.class).containsAll(Arrays.asList("Redirect to My label", "Paused")));
    }

    // ---- rules ----

    @Test
    public void urlEncodingIsTheInverseOfTheScannersDecoding() {
        // Each URL must come back unchanged through the scanner's BeaconData.decodeUrl, including
        // a bare scheme and paths that hold domain endings.
        for (String url : new String[]{"http://www.example.com/", "https://www.example.org", "http://a.company.com/x",
                "https://goo.gl/Ab1?q=2&r=.gov", "http://", "https://x.info/y.biz/z.edu.net"}) {
            byte[] encoded = UrlBeacon.encodeUrl(url);
            assertEquals(url, BeaconData.decodeUrl(encoded, 0, encoded.length));
        }
        // the scheme and the domain ending take one byte each
        assertEquals(9, UrlBeacon.encodeUrl("http://www.example.com/").length);
        // Another scheme, a space and a non-ASCII character each make encodeUrl return null.
        assertNull(UrlBeacon.encodeUrl("ftp://example.com"));
        assertNull(UrlBeacon.encodeUrl("http://a b.com"));
        assertNull(UrlBeacon.encodeUrl("http://caf\u00e9.com"));
    }

    /**
     * Bytes 2 to 17 of the UID frame are kept to compare with the stopped row. Each btnActionFirst
     * click stops row 0, so four clicks empty the enabled list. The stopped rows follow creation
     * order, so rows 0, 1 and 2 open editor types 2, 5 and 3, and the TLM row shows its update
     * interval without being clicked.
     */
    @Test
    public void everyKindIsStoppedAndListedAsItself() {
        launch();
        driver.fab(activity, R.id.nav_create_eddystone_uid);
        byte[] uid = Arrays.copyOfRange(driver.eddystoneFrame(), 2, 18);
        driver.fab(activity, R.id.nav_create_eddystone_url);
        driver.fab(activity, R.id.nav_create_ibeacon);
        driver.fab(activity, R.id.nav_create_eddystone_tlm);
        for (int i = 0; i < 4; i++) {
            click(EnabledBeaconsFragment.class, 0, R.id.btnActionFirst);
        }
        showStoppedTab();
        List<String> rows = texts(InactiveItemsFragment.class);
        // 16 bytes give 32 hex digits; the row shows the first 20, a line break with "Instance ",
        // then the last 12.
        String hex = com.cyvoza.beacons.BeaconUtils.toHexString(uid, 16);
        assertTrue(rows.toString(), rows.contains(hex.substring(0, 20) + "\nInstance " + hex.substring(20)));
        assertTrue(rows.containsAll(Arrays.asList("<no URL>", "00000000-0000-0000-0000-000000000000",
                "Telemetry update interval: 10")));
        int[] editTypes = {2, 5, 3};
        for (int i = 0; i < 3; i++) {
            click(InactiveItemsFragment.class, i, 0);
            assertEquals(editTypes[i], AppDriver.startedConfigScreen(activity).getIntExtra("type", 0));
        }
    }

    @Test
    public void bluetoothOffShowsBtOffAndOnAdvertisesAgain() {
        launch();
        driver.fab(activity, R.id.nav_create_eddystone_url);
        // Each change of the shadow adapter is paired with the ACTION_STATE_CHANGED broadcast the
        // system would send. With Bluetooth off the row reads BT off with no advertiser, and
        // STATE_ON brings back one advertiser and the On status.
        shadowOf(driver.adapter()).setEnabled(false);
        driver.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        driver.run();
        assertEquals(0, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("BT off"));

        shadowOf(driver.adapter()).setEnabled(true);
        driver.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        driver.run();
        assertEquals(1, advertising());
        assertTrue(texts(EnabledBeaconsFragment.class).contains("On"));
    }
}

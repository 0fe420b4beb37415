/*
 * Drives the whole app under Robolectric to check the nearby-beacons screen, the cloning of
 * detected beacons and the exported scan service. Each test opens the screen through AppDriver and
 * switches monitoring on. It then feeds hand-built advertisement bytes to every scan callback
 * registered on the shadow LE scanner and reads the recycler's rows back as text. run() drains
 * both the main looper's work and the scan service's own looper, so a test must call it after each
 * action and before asserting. setUp resets the scanner's static singletons so that one test's
 * state cannot leak into the next.
 */
package com.cyvoza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.blescan.BeaconManager;
import com.cyvoza.blescan.BeaconsService;
import com.cyvoza.blescan.api.frame.EddystoneUidBeacon;
import com.cyvoza.config.InactiveItemsFragment;
import com.cyvoza.monitor.BeaconMonService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Nearby beacons, cloning detected beacons and the scan service (jobs 13, 14, 16). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h8000dp") // tall enough for every row to be laid out
public class ScannerTest {
    /**
     * Advertisement payloads as hex with spaces allowed; scan() strips the spaces before turning
     * them into bytes, and several tests reuse the same payloads at different addresses.
     */
    private static final String IBEACON = "02 01 06 1A FF 4C 00 02 15 E2C56DB5DFFB48D2B060D0F5A71096E0 0001 0002 C5";
    private static final String UID = "02 01 06 03 03 AA FE 17 16 AA FE 00 E7 00112233445566778899 AABBCCDDEEFF 00 00";
    private static final String URL = "02 01 06 03 03 AA FE 0D 16 AA FE 10 E7 03 676f6f676c65 07";

    /**
     * One driver per test instance. scanService is replaced whenever the service is bound anew,
     * because run() reads that instance's handler to idle its looper.
     */
    private final AppDriver driver = new AppDriver();
    private BluetoothAdapter adapter;
    private MainActivity activity;
    private BeaconsService scanService;

    /**
     * LE support and an enabled adapter are set before anything is bound or launched, so the
     * service and the screens see a working adapter from the start.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(driver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = driver.adapter();
        shadowOf(adapter).setEnabled(true);
        // a new process for each test: the scanner's singletons start afresh
        setStatic(BeaconManager.class, "instance", null);
        setStatic(BeaconManager.class, "initialized", false);
        setStatic(BeaconsService.class, "bleChecked", false);
        // The bind answer is registered here so run() has a service instance whose handler it can
        // idle from the first action on.
        scanService = driver.bindable(BeaconsService.class);
    }

    /**
     * Walks monitoring through on, paused, resumed, off and on again. It checks that the pause
     * item's title follows the state and that only results received while running become rows.
     */
    @Test
    public void monitoringToggleAndPause() {
        openNearby();
        assertFalse(toggleSwitch().isChecked());
        assertFalse(pauseItem().isVisible());

        toggle();
        assertTrue(toggleSwitch().isChecked());
        assertEquals("Pause", pauseItem().getTitle().toString());
        scan("00:11:22:33:44:01", IBEACON, -70);
        assertShows("iBeacon @00:11:22:33:44:01");

        toolbar().getMenu().performIdentifierAction(R.id.action_pause_monitor, 0);
        run();
        assertEquals("Resume", pauseItem().getTitle().toString());
        // While paused, a result for a new address adds no row; after resume the same result
        // shows, and the earlier iBeacon row is kept.
        scan("00:11:22:33:44:03", UID, -70);
        assertFalse(rows().contains("Eddystone @00:11:22:33:44:03"));

        toolbar().getMenu().performIdentifierAction(R.id.action_pause_monitor, 0);
        run();
        assertEquals("Pause", pauseItem().getTitle().toString());
        scan("00:11:22:33:44:03", UID, -70);
        assertShows("Eddystone @00:11:22:33:44:03", "iBeacon @00:11:22:33:44:01");

        toggle();
        assertFalse(toggleSwitch().isChecked());
        assertFalse(pauseItem().isVisible());
        // Switching off empties the list and leaves no callback registered on the LE scanner, so
        // scan() reaches nothing until monitoring starts again.
        assertEquals(0, rows().size());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        scanService = driver.bindable(BeaconsService.class); // the system's bind answer from the new instance
        toggle();   // and on again
        scan("00:11:22:33:44:04", URL, -70);
        assertShows("Eddystone @00:11:22:33:44:04");
    }

    /**
     * Feeds fourteen records at addresses ending 01 to 0E, then the first again at a stronger
     * signal. Each kind must get its own title and fields, while unknown or cut-short records fall
     * back to the address and raw bytes.
     */
    @Test
    public void scanRecordsBecomeRowsOfTheirKind() {
        openNearby();
        toggle();
        String[] records = {
            "01", IBEACON,
            "02", "02 01 06 1B FF 4C 00 BE AC 0102030405060708090A0B0C0D0E0F1011121314 C8 55",
            "03", UID,
            "04", URL,
            "05", "02 01 06 03 03 AA FE 11 16 AA FE 20 00 0BB8 1580 80000001 00000258",
            "06", "02 01 06 03 03 AA FE 11 16 AA FE 20 01 00112233445566778899AABBCCDDEEFF",
            "07", "02 01 06 03 03 AA FE 0D 16 AA FE 30 E7 0102030405060708",
            "08", "02 01 06 0D 16 D8 FE 00 EE 02 676f6f676c65 07",
            // two nearables whose ids differ in their last byte only
            "09", "02 01 04 18 FF 5D 01 01 0102030405060708 00 00 58 51 75 00 00 40 41 42 07 00",
            "0A", "02 01 04 18 FF 5D 01 01 0102030405060709 00 00 58 51 75 00 00 40 41 42 07 00",
            "0B", "0F FF 75 00 42 04 01 80 00 00 11 22 33 44 0B 01",
            "0C", "0A FF 4C 00 0C 0E 00 AA BB CC DD",
            "0D", "02 01 06 05 FF 34 12 AB CD",
            // cut short inside the iBeacon structure: only the address is left to tell it by
            "0E", "02 01 06 1A FF 4C 00 02 15 E2C56DB5DFFB48D2",
        };
        for (int i = 0; i < records.length; i += 2)
            scan("00:11:22:33:44:" + records[i], records[i + 1], -70);
        // This second result for 01 merges into the existing row. With the first at -70, the row
        // shows 2 samples and -65.0 dB, which is (-70 + -60) / 2.
        scan("00:11:22:33:44:01", IBEACON, -60);

        assertShows("iBeacon @00:11:22:33:44:01", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "Major: 1 Minor: 2",
                "Measured Power: -59 dB", "-65.0 dB", "2 samples", "1.8 m", "Near",
                "AltBeacon @00:11:22:33:44:02", "01020304-0506-0708-090A-0B0C0D0E0F10", "Measured Power: -56 dB",
                "Eddystone @00:11:22:33:44:03", "Hex: 00112233445566778899\nBase64: ABEiM0RVZneImQ",
                "Hex: aabbccddeeff\nNumber: 187723572702975\nBase64: qrvM3e7_",
                "Eddystone @00:11:22:33:44:04", "https://google.com", "Measured Power: -66 dB",
                "Telemetry @00:11:22:33:44:05", "3000 mV", "21.5 °C", "2147483649", "1m 0.0s",
                "Encrypted TLM @00:11:22:33:44:06",
                "EID @00:11:22:33:44:07", "Eddystone Ephemeral ID: 01 02 03 04 05 06 07 08",
                "URIBeacon @00:11:22:33:44:08", "http://google.com",
                "Nearable @00:11:22:33:44:09", "Nearable @00:11:22:33:44:0A",
                "Samsung @00:11:22:33:44:0B", "Custom data: 42 04 01 80 00 00 11 22 33 44 0b 01",
                "Apple @00:11:22:33:44:0C", "Data: 00 aa bb cc dd",
                "00:11:22:33:44:0D", "Company ID: 1234 Data: 02 01 06 05 ff 34 12 ab cd",
                "00:11:22:33:44:0E", "Data: 02 01 06 1a ff 4c 00 02 15 e2 c5 6d b5 df fb 48 d2");
        // The nearable row is joined into one string so each field can be checked by containment,
        // whichever text view holds it.
        String nearable = row("Nearable @00:11:22:33:44:09");
        for (String field : new String[] {"ID: 0102030405060708", "Motion duration: 1m (last: 2m)",
                "isMoving: true", "Temperature: 21.5 °C", "Battery level: 2", "TX power: 4 dB"})
            assertTrue(nearable, nearable.contains(field));
        assertTrue(row("Nearable @00:11:22:33:44:0A").contains("ID: 0102030405060709"));
        // Fourteen child views, one per address, show that the repeated 01 result did not add a
        // row.
        assertEquals(14, ((ViewGroup) activity.findViewById(R.id.recycler)).getChildCount());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_beacons, 0);
        run();
        // the nearables' frame loops end with the screen: nothing is left to run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A next scheduled time of zero means the main looper's queue is empty after 60 s of fake
        // time.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void silentBeaconLeavesTheList() {
        openNearby();
        toggle();
        scan("00:11:22:33:44:01", IBEACON, -70);
        scan("00:11:22:33:44:03", UID, -70);
        assertShows("iBeacon @00:11:22:33:44:01", "Eddystone @00:11:22:33:44:03");
        // the UID beacon goes on sending; the iBeacon falls silent for more than 5 minutes
        for (int i = 0; i < 6; i++) {
            // Each pass moves the fake clock by a minute and refreshes only the UID beacon. After
            // six passes the iBeacon's last sighting is 6 minutes old, past the 5-minute cut,
            // while the UID beacon's is fresh.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            scan("00:11:22:33:44:03", UID, -70);
        }
        assertShows("Eddystone @00:11:22:33:44:03");
        assertFalse(rows().contains("iBeacon @00:11:22:33:44:01"));
    }

    /**
     * Clones one row of each of three kinds, and each clone must toast "Beacon created". It then
     * checks that the stopped tab of my beacons lists exactly three clones carrying the detected
     * identifiers.
     */
    @Test
    public void cloneDetectedBeacons() {
        openNearby();
        toggle();
        scan("00:11:22:33:44:01", IBEACON, -70);
        scan("00:11:22:33:44:03", UID, -70);
        scan("00:11:22:33:44:04", URL, -70);
        // The iBeacon title is given as a prefix only, since rowView matches with startsWith.
        for (String title : new String[] {"iBeacon @", "Eddystone @00:11:22:33:44:03", "Eddystone @00:11:22:33:44:04"}) {
            // Reset before each click so that the toast read belongs to this clone and not to the
            // previous one.
            ShadowToast.reset();
            rowView(title).findViewById(R.id.btnClone).performClick();
            run();
            assertEquals("Beacon created", ShadowToast.getTextOfLatestToast());
        }

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_beacons, 0);
        run();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        run();
        View stoppedPage = AppDriver.fragment(activity.getSupportFragmentManager(), InactiveItemsFragment.class).getView();
        String stopped = String.join("\n", AppDriver.texts(stoppedPage));
        // Splitting on "Clone [" with limit -1 yields one more piece than there are matches, even
        // when a match ends the text. Three clones give four pieces, and 4 - 1 = 3.
        assertEquals(stopped, 3, stopped.split("Clone \\[", -1).length - 1);
        for (String text : new String[] {"e2c56db5-dffb-48d2-b060-d0f5a71096e0\nMajor\n1\nMinor\n2",
                "00112233445566778899\nInstance aabbccddeeff", "https://google.com"})
            assertTrue(stopped, stopped.contains(text));
    }

    /**
     * Checks that the service is exported and that a boot broadcast alone starts one LE scan. A
     * client registered by Messenger must then get a reply, and later a beacon update that
     * survives parceling.
     */
    @Test
    public void bootStartsTheScanServiceForOtherApps() throws Exception {
        ComponentName component = new ComponentName(driver.app(), BeaconsService.class);
        assertTrue("other apps can bind", driver.app().getPackageManager().getServiceInfo(component, 0).exported);
        driver.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        final List<Message> got = new ArrayList<>();
        // Each message is copied with Message.obtain because the looper recycles a message once it
        // has been dispatched, which would clear the fields asserted later.
        final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
        driver.app().bindService(new Intent().setComponent(component), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The message named register carries what 1, arg1 1, the client Messenger as
                // replyTo and a package name in its data bundle.
                Message register = Message.obtain(null, 1, 1, 0);
                register.replyTo = client;
                Bundle data = new Bundle();
                data.putString("package", "org.other.app");
                register.setData(data);
                try {
                    new Messenger(binder).send(register);
                } catch (android.os.RemoteException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        run();
        // Exactly one reply, with what 1 and arg1 2, arrives before any scan.
        assertEquals(1, got.size());
        assertEquals(1, got.get(0).what);
        assertEquals(2, got.get(0).arg1);

        scan("C0:FF:EE:0A:0B:0C", UID, -70);
        // Only the last message received is checked, so earlier replies do not matter; it must
        // carry what 4.
        Message update = got.get(got.size() - 1);
        assertEquals(4, update.what);
        // as it crosses to the other process
        Parcel parcel = Parcel.obtain();
        update.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read the message from its start, proving
        // that the beacon in obj can be written and rebuilt.
        parcel.setDataPosition(0);
        EddystoneUidBeacon beacon = (EddystoneUidBeacon) Message.CREATOR.createFromParcel(parcel).obj;
        assertEquals("C0:FF:EE:0A:0B:0C", beacon.getAddress());
        assertEquals("00112233445566778899", beacon.getNamespace());
        // The six instance bytes come back as one long, 0xAABBCCDDEEFF.
        assertEquals(0xAABBCCDDEEFFL, beacon.getInstance());
    }

    // --- helpers

    private void openNearby() {
        // The monitor service's bind answer is registered before launch so the activity can
        // connect when it starts.
        driver.bindable(BeaconMonService.class);
        activity = driver.launch().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_nearby_beacons, 0);
        run();
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private Switch toggleSwitch() {
        // The on/off switch is the action view of the toggle item, so clicks go through the switch
        // itself rather than the menu.
        return (Switch) toolbar().getMenu().findItem(R.id.action_toggle_monitoring).getActionView();
    }

    private MenuItem pauseItem() {
        return toolbar().getMenu().findItem(R.id.action_pause_monitor);
    }

    private void toggle() {
        toggleSwitch().performClick();
        run();
    }

    /** A scan record as Robolectric's LE scanner reports it, run through the scan service. */
    private void scan(String address, String record, int rssi) {
        // Spaces are dropped so the hex reads as one string. The bytes are parsed as Android's
        // ScanRecord would parse them and wrapped with the given address and signal in a
        // ScanResult.
        byte[] bytes = BeaconUtils.hexToBytes(record.replace(" ", ""));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 0);
        // The callback list is copied first, so a callback that starts or stops a scan while
        // handling the result does not change the list being iterated.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(1, result);
        run();
    }

    /** The system's part, and the scan service's own looper thread. */
    private void run() {
        // Four passes let a message travel between the main looper and the service's looper more
        // than once. Each pass drains the driver's part, then the service looper, and a final
        // driver run settles what the last pass queued.
        for (int i = 0; i < 4; i++) {
            driver.run();
            // The handler is read again on each pass because it is null until the service creates
            // it, and a service bound again in a test is a new object.
            Handler handler = get(scanService, "handler");
            try {
                if (handler != null)
                    shadowOf(handler.getLooper()).idle();
            } catch (IllegalStateException quit) {
                // the service was destroyed and its looper has quit
            }
        }
        driver.run();
    }

    private List<String> rows() {
        // The recycler's texts as AppDriver.texts collects them; assertShows matches whole
        // entries, not parts of them.
        return AppDriver.texts(activity.findViewById(R.id.recycler));
    }

    private void assertShows(String... texts) {
        List<String> rows = rows();
        for (String text : texts)
            assertTrue(text + " in " + rows, rows.contains(text));
    }

    private View rowView(String titleStart) {
        ViewGroup recycler = (ViewGroup) activity.findViewById(R.id.recycler);
        // Rows are matched by the first text of each child, taken as its title. The first match
        // wins, and no match fails the test with the rows listed.
        for (int i = 0; i < recycler.getChildCount(); i++)
            if (AppDriver.texts(recycler.getChildAt(i)).get(0).startsWith(titleStart))
                return recycler.getChildAt(i);
        throw new AssertionError("no row " + titleStart + " in " + rows());
    }

    private String row(String titleStart) {
        return String.join("\n", AppDriver.texts(rowView(titleStart)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so the field must be declared
            // there and not in a superclass; a missing field fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // A static field takes null as its target object; the lookup is the same one-class lookup
        // as in get.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}

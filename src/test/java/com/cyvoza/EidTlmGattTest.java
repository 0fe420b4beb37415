/*
 * Covers the EID editor, the device TLM beacon and the GATT configuration screen, each reached
 * from MainActivity's FAB with Bluetooth on. EID frames are checked against an independent
 * computation in matchesEid over every second the save could have used. The scheduled alarm is
 * fired by hand to check EID rotation and TLM refresh. For GATT, Client takes the screen
 * fragment's GattServer by reflection and plays a connected device through the shadow server. The
 * screen field keeps the opened controller so leaveScreen can destroy it.
 */
package com.cyvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.ble.gatt.GattServer;
import com.cyvoza.beacons.model.EddystoneBeacon;
import com.cyvoza.config.EddystoneGattFragment;
import com.cyvoza.config.EnabledBeaconsFragment;
import com.cyvoza.config.EddystoneEidFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The EID editor and rotation, the device TLM beacon, the Eddystone GATT configuration server. */
@RunWith(RobolectricTestRunner.class)
public class EidTlmGattTest {
    /**
     * Identity key for the EID tests: 32 hex digits, that is 16 bytes for AES.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    /**
     * Value written to the GATT URL characteristic; its bytes from index 1 reappear in the
     * advertised URL frame from byte 2.
     */
    private static final byte[] URL_SLOT = {0x10, 0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07};

    private final AppDriver driver = new AppDriver();
    private BluetoothAdapter adapter;
    private MainActivity main;
    private ActivityController<ConfigActivity> screen;

    /** A failed test leaves no GATT server served (one a process) to the next. */
    @After
    public void leaveScreen() {
        // Skips a screen the test has already destroyed itself.
        if (null != screen && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Tx power level 3 must reach frame[1] as EddystoneBeacon.getRangingPower(3). The 10-byte
     * frame holds the type byte, the power byte and the 8-byte EID, which the row also shows in
     * hex.
     */
    @Test
    public void eidEditorSavesBeaconWhoseEidFollowsTheSpecAndRotatesOnAlarm() throws Exception {
        launch();
        ConfigActivity editor = fab(R.id.nav_create_eddystone_eid).get();
        assertNotNull(AppDriver.fragment(editor.getSupportFragmentManager(), EddystoneEidFragment.class));
        ((Spinner) editor.findViewById(R.id.spinnerTxPowerLevel)).setSelection(3);
        // Whole seconds are taken before and after the save, because the EID may be computed for
        // any second in that window.
        long before = System.currentTimeMillis() / 1000;
        byte[] frame = saveEid(editor, KEY, "0", "My EID");
        long after = System.currentTimeMillis() / 1000;

        assertEquals(10, frame.length);
        assertEquals(0x30, frame[0]);
        assertEquals(EddystoneBeacon.getRangingPower(3), frame[1]);
        byte[] eid = Arrays.copyOfRange(frame, 2, 10);
        assertTrue(matchesEid(eid, 0, before, after));
        String rows = String.join("\n", enabledTexts());
        assertTrue(rows, rows.contains("My EID") && rows.contains(BeaconUtils.toHexString(eid, 8)));

        // the alarm at the period's end (1 s) makes BleService advertise the next EID
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // With exponent 0 the period is one second, so a save at second 1000 puts the alarm at
        // 1001000 ms. The test sleeps until that wall-clock time before sending the alarm's
        // PendingIntent, so the next period's EID is computed.
        assertTrue(alarm.triggerAtTime >= (before + 1) * 1000 && alarm.triggerAtTime <= (after + 1) * 1000);
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
        before = System.currentTimeMillis() / 1000;
        alarm.operation.send();
        driver.run();
        byte[] next = Arrays.copyOfRange(driver.eddystoneFrame(), 2, 10);
        // A changed EID that matches a second of the new window shows the rotation.
        assertFalse(Arrays.equals(eid, next));
        assertTrue(matchesEid(next, 0, before, System.currentTimeMillis() / 1000));
    }

    @Test
    public void eidEditorRefusesBadKeyOrExponentAndQuantizesTheTimeByExponent() throws Exception {
        launch();
        ConfigActivity editor = fab(R.id.nav_create_eddystone_eid).get();
        TextInputLayout keyLayout = editor.findViewById(R.id.editIdentityKeyLayout);
        TextInputLayout exponentLayout = editor.findViewById(R.id.editRotationExponentLayout);

        // Each bad input makes saveEid return null because the screen stays open: a key of 30 hex
        // digits, then exponent 16, one beyond the int range, and an empty one. The key error is
        // cleared once the key is right.
        assertNull(saveEid(editor, KEY.substring(2), "3", "x"));
        assertEquals("32 hex characters required", String.valueOf(keyLayout.getError()));
        assertNull(saveEid(editor, KEY, "16", "x"));
        assertNull(keyLayout.getError());
        assertEquals("Enter a value from 0 to 15", String.valueOf(exponentLayout.getError()));
        assertNull(saveEid(editor, KEY, "40000000000", "x"));
        assertEquals("Enter a value from 0 to 15", String.valueOf(exponentLayout.getError()));
        assertNull(saveEid(editor, KEY, "", "x"));
        assertEquals("Enter a value from 0 to 15", String.valueOf(exponentLayout.getError()));
        assertTrue(BeaconManager.getBeacons().isEmpty());

        // exponent 10: the time counter's low 10 bits are cleared, the alarm comes at the period's end
        long before = System.currentTimeMillis() / 1000;
        // A key in upper case is accepted.
        byte[] frame = saveEid(editor, KEY.toUpperCase(), "10", "x");
        long after = System.currentTimeMillis() / 1000;
        assertTrue(matchesEid(Arrays.copyOfRange(frame, 2, 10), 10, before, after));
        long alarm = nextAlarm().triggerAtTime;
        // + binds tighter than <<, so this is ((before >> 10) + 1) << 10, the start of the next
        // 1024-second period. For example, second 5000 gives 5 << 10 = 5120 and an alarm at
        // 5120000 ms. Either end of the window is accepted in case the save crossed a period
        // boundary.
        assertTrue(alarm == ((before >> 10) + 1 << 10) * 1000 || alarm == ((after >> 10) + 1 << 10) * 1000);
    }

    @Test
    public void tlmBeaconAdvertisesBatteryValuesAndCountersMoveOnAtRefresh() throws Exception {
        // Sent sticky before launch, so the values are delivered to any receiver the app registers
        // later.
        battery(3900, 215);
        launch();
        fab(R.id.nav_create_eddystone_tlm);
        ByteBuffer frame = ByteBuffer.wrap(driver.eddystoneFrame());
        // The 14-byte frame read here has 0x20 at byte 0, 0 at byte 1, millivolts at 2,
        // temperature in 8.8 fixed point at 4, an int at 6 and uptime in tenths of a second at 10.
        // 215 tenths is 21.5 C, and 21 * 256 + 128 = 0x1580.
        assertEquals(14, frame.capacity());
        assertEquals(0x20, frame.get(0));
        assertEquals(0, frame.get(1));
        assertEquals(3900, frame.getShort(2));
        assertEquals((short) 0x1580, frame.getShort(4));  // 21.5 C in 8.8 fixed point
        assertEquals(0, frame.getInt(10));
        String rows = String.join("\n", enabledTexts());
        assertTrue(rows, rows.contains("Battery: 3900 mV, 21.5 ℃"));

        battery(3800, -55);
        // Moving the shadow clock 20 s and firing the alarm refreshes the frame. -55 tenths is
        // -5.5 C, which is -1408 or 0xFA80 as 16 bits, and the int at 6 is now above 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        nextAlarm().operation.send();
        driver.run();
        frame = ByteBuffer.wrap(driver.eddystoneFrame());
        assertEquals(3800, frame.getShort(2));
        assertEquals((short) 0xFA80, frame.getShort(4));  // -5.5 C
        assertTrue(frame.getInt(6) > 0);
        assertEquals(200, frame.getInt(10));  // 20 s in 0.1 s
        rows = String.join("\n", enabledTexts());
        assertTrue(rows, rows.contains("Battery: 3800 mV, -5.5 ℃") && rows.contains("uptime 20.0 s"));
    }

    /**
     * The screen log shows the unlock key as two groups of 16 hex digits, joined here into 16
     * bytes. The client reads the challenge from characteristic 7 and writes it back AES-encrypted
     * under that key. A non-null response means the write was accepted, and characteristic 6 then
     * reads 1. After the write to 0x0A, disconnecting leaves a new enabled beacon advertising
     * those bytes, and destroying the screen closes the server.
     */
    @Test
    public void gattClientUnlocksWithTheShownKeyWritesUrlAndLeavesANewBeacon() throws Exception {
        launch();
        fab(R.id.nav_create_eddystone_gatt);
        String log = ((TextView) screen.get().findViewById(R.id.txtGattLog)).getText().toString();
        Matcher shown = Pattern.compile("([0-9a-f]{16})\\s+([0-9a-f]{16})").matcher(log);
        assertTrue(log, log.contains("Unlock Key") && shown.find());
        byte[] unlockKey = BeaconUtils.hexToBytes(shown.group(1) + shown.group(2));

        Client client = new Client(screen.get());
        assertNotNull(client.write(7, aes(unlockKey, client.read(7))));
        assertArrayEquals(new byte[]{1}, client.read(6));
        assertNotNull(client.write(0x0A, URL_SLOT));
        client.server.notifyDisconnection(client.device);
        driver.run();

        byte[] frame = driver.eddystoneFrame();
        assertEquals(0x10, frame[0]);
        assertArrayEquals(Arrays.copyOfRange(URL_SLOT, 1, URL_SLOT.length), Arrays.copyOfRange(frame, 2, frame.length));
        String rows = String.join("\n", enabledTexts());
        assertTrue(rows, rows.contains("New beacon from GATT") && rows.contains("https://example.com"));

        screen.pause().stop().destroy();
        assertTrue(client.server.isClosed());
    }

    @Test
    public void gattWrongUnlockKeepsLockedAndAdapterOffIsReported() throws Exception {
        launch();
        fab(R.id.nav_create_eddystone_gatt);
        Client client = new Client(screen.get());
        byte[] challenge = client.read(7);
        assertNull(client.write(7, aes(new byte[16], challenge)));
        assertNull(client.write(7, aes(client.gatt.service.unlockKey, challenge)));  // one use per challenge
        assertNull(client.write(0x0A, URL_SLOT));
        assertArrayEquals(new byte[]{0}, client.read(6));
        assertNull(client.read(0x0A));
        client.server.notifyDisconnection(client.device);
        driver.run();
        assertTrue(BeaconManager.getBeacons().isEmpty());
        screen.pause().stop().destroy();

        shadowOf(adapter).setEnabled(false);
        ConfigActivity off = fab(R.id.nav_create_eddystone_gatt).get();
        String log = ((TextView) off.findViewById(R.id.txtGattLog)).getText().toString();
        assertTrue(log, log.startsWith("GATT service could not be initialized!"));
    }

    /** A configuring client on the screen's GATT server. */
    private static final class Client {
        /**
         * Taken from the fragment's private gattServer field by reflection, since the tests need
         * its BluetoothGattServer and its unlockKey.
         */
        final GattServer gatt;
        final ShadowBluetoothGattServer server;
        final BluetoothGattService service;
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        /**
         * Counts up from 1 so each request gets its own id.
         */
        private int request;

        /**
         * Notifies the connection before any request; uuid(0) names the configuration service.
         */
        Client(ConfigActivity screen) throws Exception {
            Fragment fragment = AppDriver.fragment(screen.getSupportFragmentManager(), EddystoneGattFragment.class);
            Field field = EddystoneGattFragment.class.getDeclaredField("gattServer");
            field.setAccessible(true);
            gatt = (GattServer) field.get(fragment);
            server = shadowOf(gatt.gattServer);
            service = gatt.gattServer.getService(uuid(0));
            server.notifyConnection(device);
        }

        /**
         * Calls the server's callback directly for a read at offset 0 and returns the value the
         * server answered with.
         */
        byte[] read(int n) {
            server.getGattServerCallback().onCharacteristicReadRequest(device, ++request, 0, service.getCharacteristic(uuid(n)));
            return last();
        }

        /**
         * A write at offset 0 with responseNeeded set; the tests read a null answer as a refused
         * write.
         */
        byte[] write(int n, byte[] value) {
            server.notifyOnCharacteristicWriteRequest(device, ++request, service.getCharacteristic(uuid(n)), false, true, 0, value);
            return last();
        }

        /**
         * The newest response the shadow server recorded.
         */
        private byte[] last() {
            List<byte[]> responses = server.getResponses();
            return responses.get(responses.size() - 1);
        }

        /**
         * UUIDs differ only in the two hex digits formatted from n; for example 7 gives
         * a3c87507-8ed3-4bdf-8a39-a01bebede295.
         */
        private static UUID uuid(int n) {
            return UUID.fromString(String.format("a3c875%02x-8ed3-4bdf-8a39-a01bebede295", n));
        }
    }

    private void launch() {
        adapter = driver.adapter();
        shadowOf(adapter).setEnabled(true);
        main = driver.launch().get();
    }

    /** Picks an item of the FAB's menu; returns the config screen it opened, if any. */
    private ActivityController<ConfigActivity> fab(int item) {
        // peekNextStartedActivity leaves the intent in place for startedConfigScreen. Items that
        // advertise at once start nothing and return null. The opened controller is stored in
        // screen for leaveScreen.
        driver.fab(main, item);
        if (null == shadowOf(main).peekNextStartedActivity()) {
            return null;
        }
        return screen = driver.open(AppDriver.startedConfigScreen(main));
    }

    /** Fills the EID editor and saves; returns the advertised frame, or null if nothing was saved. */
    private byte[] saveEid(ConfigActivity editor, String key, String exponent, String name) {
        ((EditText) editor.findViewById(R.id.editIdentityKey)).setText(key);
        ((EditText) editor.findViewById(R.id.editRotationExponent)).setText(exponent);
        ((EditText) editor.findViewById(R.id.editName)).setText(name);
        // A screen that is finishing counts as a saved beacon.
        editor.findViewById(R.id.fab).performClick();
        driver.run();
        return editor.isFinishing() ? driver.eddystoneFrame() : null;
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        AlarmManager alarms = (AlarmManager) driver.app().getSystemService(Context.ALARM_SERVICE);
        // Peeks without removing, so the same alarm can be read again; asserts that one is
        // scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        return alarm;
    }

    private void battery(int millivolts, int tenthsCelsius) {
        // EXTRA_TEMPERATURE is in tenths of a degree, for example 215 for 21.5 C.
        driver.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius));
    }

    /** The texts of the Enabled list's rows. */
    private List<String> enabledTexts() {
        return AppDriver.texts(AppDriver.list(main, EnabledBeaconsFragment.class));
    }

    /** Whether the EID is the Eddystone-EID of the test key for some second in [from, to]. */
    private static boolean matchesEid(byte[] eid, int exponent, long from, long to) throws Exception {
        // For each second ts, the first block has 0xFF at byte 11 and bits 31 to 16 of ts at bytes
        // 14 and 15, and AES under KEY makes it the temporary key. The second block has the
        // exponent at byte 11 and ts with its low exponent bits cleared at bytes 12 to 15
        // (exponent 10 turns 5000 into 4096). The first 8 bytes of its encryption under the
        // temporary key are the EID.
        for (long ts = from; ts <= to; ts++) {
            byte[] block = new byte[16];
            block[11] = (byte) 0xFF;
            block[14] = (byte) (ts >> 24);
            block[15] = (byte) (ts >> 16);
            byte[] temporaryKey = aes(BeaconUtils.hexToBytes(KEY), block);
            block = new byte[16];
            block[11] = (byte) exponent;
            ByteBuffer.wrap(block).putInt(12, (int) (ts >> exponent << exponent));
            if (Arrays.equals(eid, Arrays.copyOf(aes(temporaryKey, block), 8))) {
                return true;
            }
        }
        return false;
    }

    private static byte[] aes(byte[] key, byte[] block) throws Exception {
        // One raw 16-byte block with no padding, which both steps of matchesEid and the unlock
        // response use.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(block);
    }
}

/*
 * Launches the app and checks two things end to end. The first is URL shortening on the config
 * screen against a local ShortenerServer whose root is passed in through a system property. The
 * second is how stored beacons of the transient and config kinds appear in the my beacons tabs and
 * what they advertise. Each test restores the property and stops the server in finally blocks, so
 * a failure does not leak into other tests. The shortener's reply is awaited by polling the main
 * looper against real time, because it comes from a separate server.
 */
package com.cyvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvoza.beacons.BeaconItem;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.EidBeacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.config.EnabledBeaconsFragment;
import com.cyvoza.config.InactiveItemsFragment;
import com.cyvoza.ext.BeaconConfig;
import com.cyvoza.ext.ConfigBeacon;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import urlshortener.ShortenerServer;

/** Jobs 5 (URL shortener) and 18 (transient and config beacons), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ShortenerAndStoredKindsTest {
    /**
     * System property holding the shortener's root URL; the tests point it at the local server and
     * put the previous value back afterwards.
     */
    private static final String ROOT_URL = "cyvoza.urlshortener.rootUrl";
    private static final String LONG_URL = "https://www.example.com/a/long/path/that/does/not/fit";

    private final AppDriver driver = new AppDriver();
    private BluetoothAdapter adapter;
    private MainActivity main;

    /**
     * The adapter is enabled before launch so the first screen starts with Bluetooth on.
     */
    @Before
    public void startApp() {
        adapter = driver.adapter();
        shadowOf(adapter).setEnabled(true);
        main = driver.launch().get();
    }

    @Test
    public void shortenReplacesUrlLocksFieldAndSavingAdvertisesIt() throws Exception {
        // Port 0 lets the system pick a free port, and rootUrl reports the one chosen.
        ShortenerServer server = ShortenerServer.start(0);
        String saved = System.getProperty(ROOT_URL);
        System.setProperty(ROOT_URL, server.rootUrl());
        try {
            // Creates an Eddystone URL beacon from the floating button, then opens its config
            // screen from the first enabled row.
            driver.fab(main, R.id.nav_create_eddystone_url);
            row(EnabledBeaconsFragment.class, 0).performClick();
            Activity config = driver.open(AppDriver.startedConfigScreen(main)).get();
            EditText url = config.findViewById(R.id.editUrl);
            url.setText(LONG_URL);

            config.findViewById(R.id.btnShorten).performClick();
            // Shortening has ended once the field no longer holds the long URL. The server must
            // then resolve the new text back to LONG_URL, and the field must be locked.
            await(() -> !LONG_URL.equals(url.getText().toString()));
            String shortUrl = url.getText().toString();
            assertEquals(LONG_URL, server.resolve(shortUrl));
            assertFalse(url.isEnabled());

            config.findViewById(R.id.fab).performClick();
            driver.run();
            assertTrue(config.isFinishing());
            // Saving finishes the screen and advertises an Eddystone frame whose first byte, 0x10,
            // is the URL frame type. The URL is decoded from byte 2 to the end of the frame.
            byte[] frame = driver.eddystoneFrame();
            assertEquals(0x10, frame[0]);
            assertEquals(shortUrl, BeaconData.decodeUrl(frame, 2, frame.length - 2));
        } finally {
            restore(saved);
            server.stop();
        }
    }

    @Test
    public void shortenRefusesShortTextAndShowsFailedCallInField() throws Exception {
        ShortenerServer server = ShortenerServer.start(0);
        String saved = System.getProperty(ROOT_URL);
        System.setProperty(ROOT_URL, server.rootUrl());
        // The server is stopped before any click so the later call is refused, while its root
        // stays in the property.
        server.stop();
        try {
            Activity config = driver.open(ConfigActivity.createTypeIntent(main, 5)).get();
            EditText url = config.findViewById(R.id.editUrl);
            View shorten = config.findViewById(R.id.btnShorten);
            // Text this short is refused with a message on screen, and both the text and the
            // enabled button stay as they were.
            url.setText("ab.c");
            shorten.performClick();
            driver.run();
            assertTrue(AppDriver.screenTexts(config).contains("URL too short"));
            assertEquals("ab.c", url.getText().toString());
            assertTrue(shorten.isEnabled());

            url.setText(LONG_URL);
            shorten.performClick();
            TextInputLayout urlLayout = config.findViewById(R.id.editUrlLayout);
            // Waits until the layout shows an error; the refused call must leave the field and the
            // button enabled.
            await(() -> null != urlLayout.getError());
            // the error is shown on the field, and the URL typed in stays
            assertTrue(urlLayout.getError().toString(), urlLayout.getError().toString().contains("Connection refused"));
            assertEquals(LONG_URL, url.getText().toString());
            assertTrue(url.isEnabled());
            assertTrue(shorten.isEnabled());
        } finally {
            restore(saved);
        }
    }

    @Test
    public void transientBeaconListsTokenAndTimesAndOpensConsole() throws Exception {
        byte[] key = BeaconUtils.hexToBytes("000102030405060708090a0b0c0d0e0f");
        // period 1 of 1024 s started 100 s ago
        long start = System.currentTimeMillis() - 1124000L;
        BeaconItem item = new BeaconItem("Lease A", key, start, 10, 0);
        item.create();
        driver.run();
        // The expected token is the first 8 bytes of the EID computed for the key with 10 and
        // 1024, as hex. The row shows it with start + 1024 s, the time its period began, 100 s
        // ago.
        String token = BeaconUtils.toHexString(EidBeacon.computeEid(key, 10, 1024), 0, 8);

        View row = row(InactiveItemsFragment.class, 0);
        assertEquals(Arrays.asList("Lease A", "Token: " + token + "\n[for "
                + new SimpleDateFormat("MMM d, HH:mm:ss", Locale.US).format(new Date(start + 1024000L))
                + "]\nDuration: ~ 1024 seconds"), AppDriver.texts(row).subList(0, 2));
        // The stats button starts a view intent at the console address that ends in the item's id.
        row.findViewById(R.id.btnViewStats).performClick();
        Intent console = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, console.getAction());
        assertEquals("https://beacons.example/console/beacons/" + item.id, console.getDataString());

        // Starting the item advertises a frame of type 0x30, Eddystone's EID frame, whose bytes 2
        // to 9 equal the token.
        row.findViewById(R.id.btnActionSecond).performClick();
        driver.run();
        byte[] frame = driver.eddystoneFrame();
        assertEquals(0x30, frame[0]);
        assertEquals(token, BeaconUtils.toHexString(frame, 2, 8));
        row = row(EnabledBeaconsFragment.class, 0);
        String payload = ((TextView) row.findViewById(R.id.txtPayload)).getText().toString();
        // The enabled row's next update is start + 2048 s, the end of the current period, 924 s
        // from now.
        assertTrue(payload, payload.startsWith("Lease A\nDuration: ~ 1024 seconds\nUpdates: "
                + new SimpleDateFormat("yyyy MMM d, HH:mm:ss", Locale.US).format(new Date(start + 2048000L))));
        row.findViewById(R.id.btnViewStats).performClick();
        assertEquals(console.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void configBeaconAdvertisesItsStoredDataAndKeepsItOnModeEdit() throws Exception {
        String uuid = "0000fe9a-0000-1000-8000-00805f9b34fb";
        // BeaconConfig maps the short JSON keys. The service data id 65194 is 0xFEAA, which is why
        // its bytes are read under the 0000feaa UUID.
        BeaconConfig config = AndroidJsonFactory.getDefaultInstance().fromString(
                "{\"n\":\"Cfg name\",\"d\":{\"s\":\"" + uuid + "\",\"n\":true,\"t\":true,"
                + "\"m\":[{\"i\":76,\"b\":[1,2,3]}],\"d\":[{\"i\":65194,\"b\":[4,5]}]}}", BeaconConfig.class);
        new ConfigBeacon(config).create();
        driver.run();

        row(InactiveItemsFragment.class, 0).findViewById(R.id.btnActionSecond).performClick();
        driver.run();
        AdvertiseData data = driver.advertised();
        assertEquals(Collections.singletonList(ParcelUuid.fromString(uuid)), data.getServiceUuids());
        // the data bytes are stored with the rest and read back
        assertArrayEquals(new byte[] {1, 2, 3}, data.getManufacturerSpecificData().get(76));
        assertArrayEquals(new byte[] {4, 5}, data.getServiceData().get(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")));
        assertTrue(data.getIncludeDeviceName());
        assertTrue(data.getIncludeTxPowerLevel());
        // Starting the item also sets the adapter's name to the stored name.
        assertEquals("Cfg name", adapter.getName());

        View row = row(EnabledBeaconsFragment.class, 0);
        SeekBar mode = row.findViewById(R.id.seekBarAdvMode);
        // One right-arrow press moves the advertise-mode seek bar one step before the item is
        // stopped. The stopped row must then show the third mode name.
        mode.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        row.findViewById(R.id.btnActionFirst).performClick();
        driver.run();
        // The adapter is renamed while the item is stopped, so starting it again must set the
        // stored name back and advertise data equal to the first run's.
        adapter.setName("other");

        row = row(InactiveItemsFragment.class, 0);
        String[] modes = main.getResources().getStringArray(R.array.advertiseModes);
        assertEquals(modes[2], ((TextView) row.findViewById(R.id.txtAdvertiseMode)).getText().toString());
        row.findViewById(R.id.btnActionSecond).performClick();
        driver.run();
        assertEquals(data, driver.advertised());
        assertEquals("Cfg name", adapter.getName());
    }

    /** Row i of the list of the given tab, shown and laid out. */
    private View row(Class<? extends Fragment> tab, int i) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Page 0 holds enabled beacons and page 1 every other tab. driver.run lays out the page
        // before its row is read; getChildAt gives null when the list is shorter than i.
        pager.setCurrentItem(tab == EnabledBeaconsFragment.class ? 0 : 1);
        driver.run();
        return AppDriver.list(main, tab).getChildAt(i);
    }

    /** Runs the main looper until the shortening task has ended as the condition tells (at most 10 s). */
    private static void await(BooleanSupplier ended) throws InterruptedException {
        // Idles the main looper and sleeps 5 ms between checks so the background work can finish.
        // After 10 s of real time, the final check fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!ended.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("the shortening did not end", ended.getAsBoolean());
    }

    private static void restore(String saved) {
        // Clearing is needed when no value was set before, since setProperty cannot take null.
        if (null == saved) {
            System.clearProperty(ROOT_URL);
        } else {
            System.setProperty(ROOT_URL, saved);
        }
    }
}

package com.cyvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.model.EddystoneBeacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.config.EnabledBeaconsFragment;
import com.cyvoza.config.InactiveItemsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 3, 4 and 9: the config screens, a shared URL, and the advertising results' dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
    private final AppDriver driver = new AppDriver();
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void startApp() {
        adapter = ((BluetoothManager) driver.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        Intent launch = driver.app().getPackageManager().getLaunchIntentForPackage(driver.app().getPackageName());
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainController.get();
        driver.run();
    }

    private ConfigActivity open(Intent intent) {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        driver.run();
        return config;
    }

    /** The config screen MainActivity started last. */
    private ConfigActivity openStarted() {
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static void type(ConfigActivity config, int id, String text) {
        ((EditText) config.findViewById(id)).setText(text);
    }

    private static String text(ConfigActivity config, int id) {
        return ((EditText) config.findViewById(id)).getText().toString();
    }

    private static String error(ConfigActivity config, int layoutId) {
        return String.valueOf(((TextInputLayout) config.findViewById(layoutId)).getError());
    }

    private void save(ConfigActivity config) {
        config.findViewById(R.id.fab).performClick();
        driver.run();
    }

    private AdvertiseData advertised() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    private byte[] frame() {
        return advertised().getServiceData().get(EddystoneBeacon.EDDYSTONE_SERVICE_UUID);
    }

    private String advertisedUrl() {
        byte[] frame = frame();
        assertEquals(0x10, frame[0]);
        return BeaconData.decodeUrl(frame, 2, frame.length - 2);
    }

    private void fabItem(int id) {
        MenuBuilder menu = new MenuBuilder(main);
        new SupportMenuInflater(main).inflate(R.menu.fab_add, menu);
        menu.setCallback(main);
        menu.performIdentifierAction(id, 0);
        driver.run();
    }

    /** Row n of the enabled or stopped list, laid out as on the screen. */
    private View row(Class<? extends Fragment> list, int n) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment g : f.getChildFragmentManager().getFragments()) {
                if (list.isInstance(g)) {
                    RecyclerView view = (RecyclerView) g.getView().findViewById(R.id.list);
                    view.measure(1000, 2000);
                    view.layout(0, 0, 1000, 2000);
                    return view.getChildAt(n);
                }
            }
        }
        throw new AssertionError(list);
    }

    /** The texts of the newest dialog, which is then closed. */
    private List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = AppDriver.texts(dialog.getWindow().getDecorView());
        dialog.dismiss();
        return texts;
    }

    @Test
    public void urlScreenCreatesAndEditsBeacon() {
        ConfigActivity config = open(ConfigActivity.createTypeIntent(main, 5));
        assertEquals("https://", text(config, R.id.editUrl));
        // 18 encoded bytes, the most a URL frame holds
        type(config, R.id.editUrl, "https://www.example.com/abcdefghi");
        type(config, R.id.editName, "Shop");
        save(config);
        assertTrue(config.isFinishing());
        assertEquals("https://www.example.com/abcdefghi", advertisedUrl());

        row(EnabledBeaconsFragment.class, 0).performClick();
        config = openStarted();
        assertEquals("https://www.example.com/abcdefghi", text(config, R.id.editUrl));
        assertEquals("Shop", text(config, R.id.editName));
        type(config, R.id.editUrl, "http://x.org");
        save(config);
        assertEquals("http://x.org", advertisedUrl());
        assertEquals(1, BeaconManager.getBeacons().size());
    }

    @Test
    public void uidScreenUsesRandomAndHashedNamespaces() throws Exception {
        ConfigActivity config = open(ConfigActivity.createTypeIntent(main, 2));
        config.findViewById(R.id.btnRandomNamespace).performClick();
        config.findViewById(R.id.btnRandomInstance).performClick();
        String namespace = text(config, R.id.editNamespace).replace("-", "");
        String instance = text(config, R.id.editInstance);
        assertTrue(namespace, namespace.matches("[0-9a-f]{20}"));
        assertTrue(instance, instance.matches("[0-9a-f]{12}"));
        save(config);
        assertEquals(namespace + instance, hex(Arrays.copyOfRange(frame(), 2, 18)));

        row(EnabledBeaconsFragment.class, 0).performClick();
        config = openStarted();
        assertEquals(namespace, text(config, R.id.editNamespace));
        assertEquals(instance, text(config, R.id.editInstance));
        ((Switch) config.findViewById(R.id.switchHashDomain)).setChecked(true);
        assertEquals(View.GONE, config.findViewById(R.id.btnRandomNamespace).getVisibility());
        type(config, R.id.editNamespace, "example.com");
        save(config);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("example.com".getBytes());
        assertEquals(hex(Arrays.copyOf(sha1, 10)) + instance, hex(Arrays.copyOfRange(frame(), 2, 18)));

        row(EnabledBeaconsFragment.class, 0).performClick();
        config = openStarted();
        assertTrue(((Switch) config.findViewById(R.id.switchHashDomain)).isChecked());
        assertEquals("example.com", text(config, R.id.editNamespace));
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    @Test
    public void iBeaconScreenCreatesAndEditsBeacon() {
        ConfigActivity config = open(ConfigActivity.createTypeIntent(main, 3));
        type(config, R.id.editUuid, "F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
        type(config, R.id.editMajor, "65535");
        type(config, R.id.editMinor, "0");
        save(config);
        byte[] data = advertised().getManufacturerSpecificData().get(0x004C);
        assertEquals("0215f7826da64fa24e988024bc5b71e0893effff0000", hex(Arrays.copyOf(data, 22)));

        row(EnabledBeaconsFragment.class, 0).performClick();
        config = openStarted();
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", text(config, R.id.editUuid));
        assertEquals("65535", text(config, R.id.editMajor));
        type(config, R.id.editMinor, "7");
        save(config);
        data = advertised().getManufacturerSpecificData().get(0x004C);
        assertEquals("ffff0007", hex(Arrays.copyOfRange(data, 18, 22)));
        assertEquals(1, BeaconManager.getBeacons().size());
    }

    @Test
    public void fieldChecksShowErrorsAndSaveNothing() {
        ConfigActivity url = open(ConfigActivity.createTypeIntent(main, 5));
        String urlError = "Invalid or too long URL. Use goo.gl to create a short URL.";
        type(url, R.id.editUrl, "https://www.example.com/abcdefghij");
        save(url);
        assertEquals(urlError, error(url, R.id.editUrlLayout));
        type(url, R.id.editUrl, "ftp://example.com");
        ((TextInputLayout) url.findViewById(R.id.editUrlLayout)).setError(null);
        save(url);
        assertEquals(urlError, error(url, R.id.editUrlLayout));

        ConfigActivity uid = open(ConfigActivity.createTypeIntent(main, 2));
        type(uid, R.id.editNamespace, "0123456789-abcdef012");
        type(uid, R.id.editInstance, "0123456789ab");
        save(uid);
        assertEquals("20 hex characters required", error(uid, R.id.editNamespaceLayout));
        type(uid, R.id.editNamespace, "0123456789abcdef0123");
        type(uid, R.id.editInstance, "0123456789abc");
        save(uid);
        assertEquals("12 hex characters required", error(uid, R.id.editInstanceLayout));

        ConfigActivity ibeacon = open(ConfigActivity.createTypeIntent(main, 3));
        type(ibeacon, R.id.editUuid, "f7826da6-4fa2-4e98-8024-bc5b71e0893");
        type(ibeacon, R.id.editMajor, "1");
        type(ibeacon, R.id.editMinor, "1");
        save(ibeacon);
        assertEquals("Invalid UUID", error(ibeacon, R.id.editUuidLayout));
        type(ibeacon, R.id.editUuid, "f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        type(ibeacon, R.id.editMajor, "65536");
        save(ibeacon);
        assertEquals("Enter a value from 0 to 65535", error(ibeacon, R.id.editMajorLayout));
        type(ibeacon, R.id.editMajor, "1");
        type(ibeacon, R.id.editMinor, "");
        save(ibeacon);
        assertEquals("Enter a value from 0 to 65535", error(ibeacon, R.id.editMinorLayout));
        type(ibeacon, R.id.editMinor, "99999999999");
        ((TextInputLayout) ibeacon.findViewById(R.id.editMinorLayout)).setError(null);
        save(ibeacon);
        assertEquals("Enter a value from 0 to 65535", error(ibeacon, R.id.editMinorLayout));

        assertFalse(url.isFinishing() || uid.isFinishing() || ibeacon.isFinishing());
        assertTrue(BeaconManager.getBeacons().isEmpty());
        assertNull(advertised());
    }

    /** A legacy beacon left by an older version of the app, in the stopped list. */
    private void insertLegacy(String label) {
        SQLiteDatabase db = driver.app().openOrCreateDatabase("com.cyvoza.beacons", 0, null);
        db.execSQL("INSERT INTO beacons (data, kind, state, url) VALUES (?, 65536, 2, 'http://old.example')",
                new Object[]{label});
        db.close();
        mainController.pause().resume();
        driver.run();
    }

    @Test
    public void legacyScreenShowsItsLabel() {
        insertLegacy("Old shop");
        row(InactiveItemsFragment.class, 0).performClick();
        ConfigActivity config = openStarted();
        assertEquals("Old shop", text(config, R.id.editUrl));
        save(config);
        assertTrue(config.isFinishing());
    }

    @Test
    public void sharedUrlOpensUrlEditorPrefilled() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/shared");
        share.setClassName(driver.app(), main.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        ConfigActivity config = open(share);
        assertEquals("https://example.org/shared", text(config, R.id.editUrl));
        save(config);
        assertEquals("https://example.org/shared", advertisedUrl());
    }

    @Test
    public void advertisingResultsReachDialogsAndLists() {
        fabItem(R.id.nav_create_eddystone_url);
        Beacon beacon = BeaconManager.getBeacons().get(0);
        beacon.advertiser.onStartSuccess(null);
        driver.run();
        boolean started = false;
        for (Map<String, String> hit : MainApp.tracker.getHits()) {
            started |= "Start".equals(hit.get("&ea")) && "Kind 3".equals(hit.get("&el"));
        }
        assertTrue(started);

        String[][] failures = {
                {"1", "Data was too large for broadcast."},
                {"2", "too many advertisers running"},
                {"4", "Bluetooth stopped working"},
        };
        for (String[] failure : failures) {
            beacon.advertiser.onStartFailure(Integer.parseInt(failure[0]));
            driver.run();
            assertEquals("Beacon advertising failed!", ShadowToast.getTextOfLatestToast());
            assertTrue(failure[1], dialogTexts().toString().contains(failure[1]));
        }
        beacon.advertiser.onStartFailure(3);
        driver.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        fabItem(R.id.nav_create_ibeacon);
        assertTrue(dialogTexts().toString().contains("does not support Bluetooth LE advertising"));
        assertEquals("Paused", ((TextView) row(EnabledBeaconsFragment.class, 1)
                .findViewById(R.id.txtStatus)).getText().toString());

        insertLegacy("Old shop");
        row(InactiveItemsFragment.class, 0).findViewById(R.id.btnActionSecond).performClick();
        driver.run();
        assertTrue(dialogTexts().contains("Beacon type no longer supported"));
    }
}

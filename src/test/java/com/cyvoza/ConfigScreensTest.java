/*
 * Drives the ConfigActivity screens under Robolectric with a MainActivity launched before each
 * test with Bluetooth on. Each screen is opened through AppDriver from a type intent, from the
 * intent MainActivity started after a row click, or from a share intent. Fields are typed into
 * directly and the FAB saves. A save either finishes the screen and changes what is advertised, or
 * leaves it open with an error on the field's TextInputLayout. The last test feeds advertiser
 * callbacks and a legacy database row in directly to check the toast, dialogs and row status they
 * produce.
 */
package com.cyvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.config.EnabledBeaconsFragment;
import com.cyvoza.config.InactiveItemsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/** Jobs 3, 4 and 9: the config screens, a shared URL, and the advertising results' dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
    private final AppDriver driver = new AppDriver();
    /**
     * Kept so insertLegacy can pause and resume MainActivity after writing to the database.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void startApp() {
        shadowOf(driver.adapter()).setEnabled(true);
        mainController = driver.launch();
        main = mainController.get();
    }

    private ConfigActivity open(Intent intent) {
        return driver.open(intent).get();
    }

    /** The config screen MainActivity started last. */
    private ConfigActivity openStarted() {
        return open(AppDriver.startedConfigScreen(main));
    }

    private static void type(ConfigActivity config, int id, String text) {
        ((EditText) config.findViewById(id)).setText(text);
    }

    private static String text(ConfigActivity config, int id) {
        return ((EditText) config.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing error into the text "null", so the assertions compare plain
     * strings.
     */
    private static String error(ConfigActivity config, int layoutId) {
        return String.valueOf(((TextInputLayout) config.findViewById(layoutId)).getError());
    }

    /**
     * The config screen's FAB is its save button; driver.run() follows so the tests read the state
     * after the save.
     */
    private void save(ConfigActivity config) {
        config.findViewById(R.id.fab).performClick();
        driver.run();
    }

    /**
     * Fails unless the current frame starts with 0x10, then decodes the URL from byte 2 to the
     * frame's end with the scanner's decoder.
     */
    private String advertisedUrl() {
        byte[] frame = driver.eddystoneFrame();
        assertEquals(0x10, frame[0]);
        return BeaconData.decodeUrl(frame, 2, frame.length - 2);
    }

    /** Row n of the enabled or stopped list, laid out as on the screen. */
    private View row(Class<? extends Fragment> list, int n) {
        return AppDriver.list(main, list).getChildAt(n);
    }

    /** The texts of the newest dialog, which is then closed. */
    private List<String> dialogTexts() {
        // Dismissing matters: the next call and the isShowing check after failure code 3 then see
        // only a dialog opened later.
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
        assertEquals(namespace + instance, BeaconUtils.toHexString(driver.eddystoneFrame(), 2, 16));

        row(EnabledBeaconsFragment.class, 0).performClick();
        config = openStarted();
        assertEquals(namespace, text(config, R.id.editNamespace));
        assertEquals(instance, text(config, R.id.editInstance));
        ((Switch) config.findViewById(R.id.switchHashDomain)).setChecked(true);
        assertEquals(View.GONE, config.findViewById(R.id.btnRandomNamespace).getVisibility());
        type(config, R.id.editNamespace, "example.com");
        save(config);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("example.com".getBytes());
        assertEquals(BeaconUtils.toHexString(sha1, 10) + instance, BeaconUtils.toHexString(driver.eddystoneFrame(), 2, 16));

        row(EnabledBeaconsFragment.class, 0).performClick();
        config = openStarted();
        assertTrue(((Switch) config.findViewById(R.id.switchHashDomain)).isChecked());
        assertEquals("example.com", text(config, R.id.editNamespace));
    }

    @Test
    public void iBeaconScreenCreatesAndEditsBeacon() {
        ConfigActivity config = open(ConfigActivity.createTypeIntent(main, 3));
        type(config, R.id.editUuid, "F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
        type(config, R.id.editMajor, "65535");
        type(config, R.id.editMinor, "0");
        save(config);
        byte[] data = driver.advertised().getManufacturerSpecificData().get(0x004C);
        // 2 leading bytes, the 16 UUID bytes, then major 65535 as ffff and minor 0 as 0000, both
        // big-endian.
        assertEquals("0215f7826da64fa24e988024bc5b71e0893effff0000", BeaconUtils.toHexString(data, 22));

        row(EnabledBeaconsFragment.class, 0).performClick();
        config = openStarted();
        // The UUID typed in upper case comes back in lower case.
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", text(config, R.id.editUuid));
        assertEquals("65535", text(config, R.id.editMajor));
        type(config, R.id.editMinor, "7");
        save(config);
        data = driver.advertised().getManufacturerSpecificData().get(0x004C);
        // Bytes 18 to 21 hold major then minor, so minor 7 under major 65535 reads ffff0007.
        assertEquals("ffff0007", BeaconUtils.toHexString(data, 18, 4));
        assertEquals(1, BeaconManager.getBeacons().size());
    }

    /**
     * Every refused save leaves its screen open with the error under the field; nothing is stored
     * or advertised.
     */
    @Test
    public void fieldChecksShowErrorsAndSaveNothing() {
        ConfigActivity url = open(ConfigActivity.createTypeIntent(main, 5));
        String urlError = "Invalid or too long URL. Use goo.gl to create a short URL.";
        // One character more than the 18-byte URL of urlScreenCreatesAndEditsBeacon makes 19
        // encoded bytes, which is refused.
        type(url, R.id.editUrl, "https://www.example.com/abcdefghij");
        save(url);
        assertEquals(urlError, error(url, R.id.editUrlLayout));
        type(url, R.id.editUrl, "ftp://example.com");
        ((TextInputLayout) url.findViewById(R.id.editUrlLayout)).setError(null);
        // The old error was cleared first, so the assertion proves this save set it again for the
        // unsupported scheme.
        save(url);
        assertEquals(urlError, error(url, R.id.editUrlLayout));

        ConfigActivity uid = open(ConfigActivity.createTypeIntent(main, 2));
        // 19 hex digits plus a dash fall short of the 20 the namespace needs; the next try has 20
        // digits but a 13-digit instance.
        type(uid, R.id.editNamespace, "0123456789-abcdef012");
        type(uid, R.id.editInstance, "0123456789ab");
        save(uid);
        assertEquals("20 hex characters required", error(uid, R.id.editNamespaceLayout));
        type(uid, R.id.editNamespace, "0123456789abcdef0123");
        type(uid, R.id.editInstance, "0123456789abc");
        save(uid);
        assertEquals("12 hex characters required", error(uid, R.id.editInstanceLayout));

        ConfigActivity ibeacon = open(ConfigActivity.createTypeIntent(main, 3));
        // 31 hex digits make an invalid UUID. Major 65536, an empty minor and a minor beyond the
        // int range then all get the same range error.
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
        // Cleared again, so the error must come from this save of a value too large for an int.
        save(ibeacon);
        assertEquals("Enter a value from 0 to 65535", error(ibeacon, R.id.editMinorLayout));

        assertFalse(url.isFinishing() || uid.isFinishing() || ibeacon.isFinishing());
        assertTrue(BeaconManager.getBeacons().isEmpty());
        assertNull(driver.advertised());
    }

    /** A legacy beacon left by an older version of the app, in the stopped list. */
    private void insertLegacy(String label) {
        // Writes straight into the app's com.cyvoza.beacons database, with the label in the data
        // column, kind 65536 and state 2. The pause and resume then run MainActivity's resume
        // path, after which the tests find the row in the stopped list.
        SQLiteDatabase db = driver.app().openOrCreateDatabase("com.cyvoza.beacons", 0, null);
        db.execSQL("INSERT INTO beacons (data, kind, state, url) VALUES (?, 65536, 2, 'http://old.example')",
                new Object[]{label});
        db.close();
        mainController.pause().resume();
        driver.run();
    }

    @Test
    public void legacyScreenShowsItsLabel() {
        // The legacy row opens an editor whose URL field holds the label, and saving it is
        // accepted.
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
        // resolveActivity finds the activity that takes plain-text shares, and the intent is given
        // that class explicitly. The opened editor is prefilled with the shared text, and saving
        // advertises it.
        share.setClassName(driver.app(), main.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        ConfigActivity config = open(share);
        assertEquals("https://example.org/shared", text(config, R.id.editUrl));
        save(config);
        assertEquals("https://example.org/shared", advertisedUrl());
    }

    @Test
    public void advertisingResultsReachDialogsAndLists() {
        // The created beacon's advertiser callbacks are called directly. Success must leave a hit
        // in MainApp.tracker with action Start and label Kind 3.
        driver.fab(main, R.id.nav_create_eddystone_url);
        Beacon beacon = BeaconManager.getBeacons().get(0);
        beacon.advertiser.onStartSuccess(null);
        driver.run();
        boolean started = false;
        for (Map<String, String> hit : MainApp.tracker.getHits()) {
            started |= "Start".equals(hit.get("&ea")) && "Kind 3".equals(hit.get("&el"));
        }
        assertTrue(started);

        // Failure codes 1, 2 and 4 each show the same toast and a dialog with the matching reason.
        // Code 3 opens no new dialog, which the isShowing check can tell because dialogTexts
        // dismissed the previous one.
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

        // Without multiple-advertisement support, a new beacon brings a not-supported dialog and
        // its row, the second in the list, stays Paused.
        shadowOf(driver.adapter()).setIsMultipleAdvertisementSupported(false);
        driver.fab(main, R.id.nav_create_ibeacon);
        assertTrue(dialogTexts().toString().contains("does not support Bluetooth LE advertising"));
        assertEquals("Paused", ((TextView) row(EnabledBeaconsFragment.class, 1)
                .findViewById(R.id.txtStatus)).getText().toString());

        // Starting the legacy row from the stopped list shows its refusal in a dialog.
        insertLegacy("Old shop");
        row(InactiveItemsFragment.class, 0).findViewById(R.id.btnActionSecond).performClick();
        driver.run();
        assertTrue(dialogTexts().contains("Beacon type no longer supported"));
    }
}

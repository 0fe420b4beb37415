/*
 * Drives MainActivity under Robolectric through its first screen, navigation drawer,
 * floating-button menu, Bluetooth-enable prompt and crash reporting, checking both what the screen
 * shows and which analytics hits MainApp.tracker recorded. Each test launches through start(),
 * which sets the shadow Bluetooth adapter first so the activity sees that state from its first
 * run. clickText and find locate views by their displayed text. openDrawer pumps the main looper
 * until the drawer settles. hasHit scans the recorded hits for one hit type carrying one parameter
 * value.
 */
package com.cyvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoza.monitor.BeaconMonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 1, 15 and 19: the start, the drawer, the FAB menu, the Bluetooth prompt and analytics. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit builds a new StartTest for every test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /** Starts the app as the launcher does, with the Bluetooth adapter on or off. */
    private ActivityController<MainActivity> start(boolean bluetoothOn) {
        // This must come before launch(), otherwise the activity would start with the adapter's
        // previous state.
        shadowOf(driver.adapter()).setEnabled(bluetoothOn);
        return driver.launch();
    }

    /** Clicks the first clickable view that holds (or is) the text view showing text. */
    private static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Labels inside list rows or drawer items are often not clickable themselves, so the click
        // goes to the nearest clickable ancestor, such as the row holding "About".
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        // performClick returns true only when a click listener ran, so this also fails if the row
        // has no listener.
        assertTrue(view.performClick());
    }

    /**
     * This is a depth-first, pre-order search that also tests the root itself. The first exact
     * match of the full text wins, and it returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the hamburger; plays the drawing that moves the drawer (Robolectric draws nothing). */
    private static void openDrawer(Toolbar toolbar, DrawerLayout drawer) {
        // Every ImageButton directly under the toolbar is clicked; the navigation button is one of
        // them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The loop runs at most 50 steps of 20 ms, about 1 s of looper time, and stops as soon as
        // the drawer is open. computeScroll advances the drawer's settle animation because no
        // drawing pass does it. If the drawer is still closed after the loop, the caller's
        // assertion fails.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * "&cd" on a screenview comes from an earlier Tracker.set, because the stub Tracker merges
     * set() parameters into every hit it sends.
     */
    private static boolean hasHit(String type, String key, String value) {
        for (Map<String, String> hit : MainApp.tracker.getHits()) {
            if (type.equals(hit.get("&t")) && value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsOnMyBeaconsAndFabMenuQuickCreates() {
        MainActivity activity = start(true).get();

        List<String> texts = AppDriver.screenTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cyvoza Beacons", "Enabled", "Stopped")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        // A null latest dialog means no dialog was shown at all during this test.
        assertNull("no Bluetooth prompt with the adapter on", ShadowDialog.getLatestDialog());
        assertTrue(hasHit("screenview", "&cd", "Enabled items"));

        ListView menu = driver.fabMenu(activity);
        assertNotNull("the FAB opens its menu", menu);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(menu.getAdapter().getItem(i).toString());
        }
        // The list comparison checks the order as well as the count of the six menu entries.
        assertEquals(Arrays.asList("Eddystone-URL", "Eddystone-UID", "Eddystone-EID", "Eddystone GATT",
                "iBeacon", "Eddystone-TLM"), items);

        // Eddystone-URL starts advertising at once; the advertiser's result comes back as an event
        menu.performItemClick(null, 0, menu.getAdapter().getItemId(0));
        driver.run();
        assertTrue(MainApp.tracker.getHits().toString(), hasHit("event", "&ea", "Start"));
    }

    @Test
    public void drawerSwitchesScreensAndBackFinishes() {
        driver.bindable(BeaconMonService.class);
        MainActivity activity = start(true).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Each pass reopens the drawer and asserts it is open before clicking. The order ends on
        // "My beacons" so that the back check below runs on the first screen.
        for (String item : new String[]{"Nearby beacons", "About", "My beacons"}) {
            openDrawer(toolbar, drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            clickText(activity.findViewById(R.id.nav_view), item);
            driver.run();
            // Only the container's texts are gathered, not the toolbar's or the tabs'.
            List<String> texts = AppDriver.texts(activity.findViewById(R.id.container));
            switch (item) {
                case "Nearby beacons":
                    assertNotNull(activity.findViewById(R.id.container).findViewById(R.id.recycler));
                    assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
                    break;
                case "About":
                    assertTrue(texts.toString(), texts.contains(activity.getString(R.string.about_text)));
                    assertTrue(hasHit("screenview", "&cd", "About"));
                    break;
                default:
                    // This is the "My beacons" case. No beacons exist in this test, so both
                    // empty-list messages show, and the tabs hidden on "Nearby beacons" are
                    // visible again.
                    assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                            activity.getString(R.string.no_enabled_beacons), activity.getString(R.string.no_stopped_beacons))));
                    assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
            }
        }
        // My beacons again went back to the first screen: back finishes
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffPromptsToEnable() {
        // The controller is kept so that the test can pause and resume the activity later.
        ActivityController<MainActivity> controller = start(false);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(AppDriver.screenTexts(controller.get()).contains(controller.get().getString(R.string.enable_bluetooth_message)));

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.run();
        // Robolectric takes the started intent off its queue, so only the Bluetooth request is
        // expected here.
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // back from the system screen with Bluetooth on: no new prompt
        shadowOf(driver.adapter()).setEnabled(true);
        // Pausing and then resuming stands for coming back from the system screen, now with the
        // adapter on.
        controller.pause().resume();
        assertFalse(prompt.isShowing());
        // The latest dialog is still the same object, so no newer dialog was created on resume.
        assertTrue(ShadowDialog.getLatestDialog() == prompt);
    }

    @Test
    public void uncaughtExceptionsAreReported() throws InterruptedException {
        // The crash is raised only after launch, when the exception reporter is expected to be
        // installed as the default handler.
        start(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        }, "crasher");
        thread.start();
        // The default handler runs on the crashing thread before it ends, so after join() the hit
        // is already recorded.
        thread.join();
        // The expected description is the stub's format: the simple class name, then the thread
        // name "crasher".
        assertTrue(MainApp.tracker.getHits().toString(),
                hasHit("exception", "&exd", "IllegalStateException (@crasher)"));
    }
}

/*
 * Test helper that plays the part of the system and the user under Robolectric. Services the app
 * starts are created and sent onStartCommand, services it stops are destroyed, and services it
 * binds answer with their own binder. One controller per service class is kept in services for the
 * whole test. Every action that can post work or start services ends with run, which drains the
 * main looper until no start or stop is pending. The helper also finds popup menus, fragments and
 * lists, lays lists out, collects on-screen texts, and reads what the LE advertiser was last asked
 * to send.
 */
package com.cyvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric, which runs no service by itself: the
 * services the app starts, stops or binds get created, started and destroyed here. Also the user's
 * hands (the launcher, the FAB menu) and the radio's view (the advertiser) that the tests share.
 */
public final class AppDriver {
    /**
     * 0xFEAA, the Eddystone service UUID, written in the full 128-bit Bluetooth base form that
     * service data maps use as keys.
     */
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    /**
     * One controller per service class. service adds it on first use, and run removes and destroys
     * it when it sees that class stopped, so a later start creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** What Robolectric's LE advertiser was last asked to advertise. */
    public AdvertiseData advertised() {
        return shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    /** The Eddystone frame advertised last: the service data of UUID 0xFEAA. */
    public byte[] eddystoneFrame() {
        // Null when the last advertisement had no service data under 0xFEAA.
        return advertised().getServiceData().get(EDDYSTONE);
    }

    /** Starts the app as the launcher does: the manifest's launcher intent, MainActivity. */
    public ActivityController<MainActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Fails the test if the manifest's launcher entry is not MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume and makes the window visible; run then handles any
        // services started along the way.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        run();
        return controller;
    }

    /** Opens the config screen an intent names, as the system would. */
    public ActivityController<ConfigActivity> open(Intent intent) {
        ActivityController<ConfigActivity> screen = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        run();
        return screen;
    }

    /** The intent of the config screen the activity started last. */
    public static Intent startedConfigScreen(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call consumes
        // one started activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Clicks the FAB; returns the list of the popup menu it opened, or null. */
    public ListView fabMenu(Activity activity) {
        activity.findViewById(R.id.fab).performClick();
        run();
        // The popup is its own window, added after the activity's window. The windows are
        // therefore searched from the last one back, and the first ListView found is returned.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView list = find(windows.get(i), ListView.class);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Opens the FAB's popup menu and clicks its item of that id. */
    public void fab(Activity activity, int itemId) {
        ListView menu = fabMenu(activity);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems. The item is found by id, not by position, and is
            // clicked with no row view and id 0; the click must report that it was handled.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                assertTrue(menu.performItemClick(null, i, 0));
                run();
                return;
            }
        }
        throw new AssertionError("no FAB menu item " + itemId);
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // The view itself is checked before its children, so the search is depth-first in child
        // order.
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

    /** The first fragment of that class under the manager or its fragments' child managers. */
    public static <T extends Fragment> T fragment(FragmentManager manager, Class<T> cls) {
        for (Fragment fragment : manager.getFragments()) {
            // A fragment that does not match is searched through its child fragments before its
            // next sibling, so a nested match in an earlier fragment wins over a later top-level
            // one.
            T found = cls.isInstance(fragment) ? cls.cast(fragment) : fragment(fragment.getChildFragmentManager(), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list of a "My beacons" tab, laid out at 1000 x 2000 px so that its rows exist. */
    public static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> tab) {
        Fragment page = fragment(activity.getSupportFragmentManager(), tab);
        assertNotNull("no " + tab.getSimpleName(), page);
        RecyclerView list = page.getView().findViewById(R.id.list);
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // here by hand. Rows that do not fit in 2000 px are never created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Creates a service that the app binds and answers its binds with the service's binder. */
    public <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        Intent intent = new Intent(app(), cls);
        // Must run before the app binds. From then on, a bindService call with an intent equal to
        // this one connects with the binder that onBind returned.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    /** The running instance of a service, created if needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create calls only onCreate; onStartCommand comes later from start, when run sees a
            // start request.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and the services started and stopped meanwhile, until all is still. */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app());
        // Runs at most 100 rounds. Each round idles the looper and then handles one start and one
        // stop. It returns early when neither is pending, and returns without error after the last
        // round.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            Intent stopped = shadowApp.getNextStoppedService();
            if (started == null && stopped == null) {
                return;
            }
            // Intents without a component are skipped, and a start is handled before a stop in the
            // same round.
            if (started != null && started.getComponent() != null) {
                start(started);
            }
            if (stopped != null && stopped.getComponent() != null) {
                // A stopped service that was never created here has no controller and is ignored.
                ServiceController<? extends Service> controller = services.remove(classOf(stopped));
                if (controller != null) {
                    controller.destroy();
                }
            }
        }
    }

    private void start(Intent intent) {
        service(classOf(intent));
        // Every start is delivered with flags 0 and start id 1.
        services.get(classOf(intent)).withIntent(intent).startCommand(0, 1);
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // A missing class is rethrown as an unchecked exception, so callers need no throws
            // clause.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the list holds only text that is actually displayed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts the activity's window and its showing dialog show. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = texts(activity.getWindow().getDecorView());
        // Only the latest dialog is checked, and its texts are added after the window's only while
        // it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must already have a size, because createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

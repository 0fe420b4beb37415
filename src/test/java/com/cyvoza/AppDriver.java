package com.cyvoza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
 * services the app starts, stops or binds get created, started and destroyed here.
 */
public final class AppDriver {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates a service that the app binds and answers its binds with the service's binder. */
    public <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        Intent intent = new Intent(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    /** The running instance of a service, created if needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and the services started and stopped meanwhile, until all is still. */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app());
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            Intent stopped = shadowApp.getNextStoppedService();
            if (started == null && stopped == null) {
                return;
            }
            if (started != null && started.getComponent() != null) {
                start(started);
            }
            if (stopped != null && stopped.getComponent() != null) {
                ServiceController<? extends Service> controller = services.remove(classOf(stopped));
                if (controller != null) {
                    controller.destroy();
                }
            }
        }
    }

    private void start(Intent intent) {
        service(classOf(intent));
        services.get(classOf(intent)).withIntent(intent).startCommand(0, 1);
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

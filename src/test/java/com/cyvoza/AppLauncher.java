package com.cyvoza;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as the launcher would (`mvn test -Dtest=AppLauncher`): MainActivity through the
 * manifest's launcher intent, with MainApp; prints the texts the screen shows and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        Intent launch = driver.app().getPackageManager().getLaunchIntentForPackage(driver.app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        driver.run();

        System.out.println("Application: " + driver.app().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : AppDriver.screenTexts(activity)) {
            System.out.println("  " + text);
        }
        File shot = new File("target", "screenshot.png");
        AppDriver.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}

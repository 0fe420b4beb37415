/*
 * Launches MainActivity together with its application through AppDriver under Robolectric with
 * native graphics. It then prints the application and activity class names and every text on the
 * screen, and saves a screenshot of the activity.
 */
package com.cyvoza;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as the launcher would (`mvn test -Dtest=AppLauncher`): MainActivity through the
 * manifest's launcher intent, with MainApp; prints the texts the screen shows and writes
 * screenshot.png into the build directory (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        Activity activity = driver.launch().get();

        System.out.println("Application: " + driver.app().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : AppDriver.screenTexts(activity)) {
            System.out.println("  " + text);
        }
        // The directory comes from the cyvoza.buildDir system property and falls back to target; a
        // relative path is resolved against the working directory.
        File shot = new File(System.getProperty("cyvoza.buildDir", "target"), "screenshot.png");
        AppDriver.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}

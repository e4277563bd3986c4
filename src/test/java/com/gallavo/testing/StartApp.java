/*
 * A manual run, not part of the normal tests. It launches the app at the position given by the lat
 * and lng system properties, defaulting to the harness's fix, and settles for the settle property
 * in ms, 8000 by default. It then prints each visible text prefixed "screen: " and writes
 * target/screen.png.
 */
package com.gallavo.testing;

import com.gallavo.rider.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn -B test -Pstart` (see README). Not part of the normal test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A property that is not a number makes parsing throw NumberFormatException and fails the
        // run.
        MainActivity activity = AppHarness.launch(Double.parseDouble(System.getProperty("lat", "" + AppHarness.LAT)),
                Double.parseDouble(System.getProperty("lng", "" + AppHarness.LNG))).get();
        // This settle comes after launch's own 3 s, so the screen has more time to fill before it
        // is read.
        AppHarness.settle(Long.parseLong(System.getProperty("settle", "8000")));
        for (String text : AppHarness.texts(activity.getWindow().getDecorView())) {
            System.out.println("screen: " + text);
        }
        AppHarness.screenshot(activity.getWindow().getDecorView(), "target/screen.png");
        System.out.println("screen: picture written to target/screen.png");
    }
}

package com.gallavo.rider.activities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** How far the camera must move before the nearby rides are loaded again. */
@RunWith(RobolectricTestRunner.class)
public class CameraMoveRuleTest {

    @Test
    public void theDistanceNeededShrinksAsTheMapZoomsInAndEachBoundIsStrict() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Method movedEnough = MainActivity.class.getDeclaredMethod("movedEnough", double.class, float.class);
        movedEnough.setAccessible(true);
        // zoom, the distance (km) that is not enough, one just past it
        double[][] cases = {{11.5, 2.0, 2.01}, {12.5, 1.0, 1.01}, {13.5, 0.8, 0.81}, {15, 0.6, 0.61}, {17, 0.5, 0.51}};
        for (double[] c : cases) {
            assertEquals("zoom " + c[0], false, movedEnough.invoke(activity, c[1], (float) c[0]));
            assertEquals("zoom " + c[0], true, movedEnough.invoke(activity, c[2], (float) c[0]));
        }
    }
}

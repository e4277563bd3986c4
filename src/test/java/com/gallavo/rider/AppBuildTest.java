/*
 * Checks that the manifest makes GallaVoApp the application, that its static getInstance() returns
 * that same object, and that activity_main inflates with a DrawerLayout root holding the search
 * bar and the content frame.
 */
package com.gallavo.rider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.gallavo.rider.ui.widgets.ABSearch;
import com.ridescoutapp.android.gallavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {

    @Test
    public void manifestStartsTheAppAndItsMainLayoutInflates() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GallaVoApp);
        assertTrue(GallaVoApp.getInstance() == RuntimeEnvironment.getApplication());

        // Inflating with a null parent builds the layout on its own, so a broken view class or a
        // missing resource fails here.
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_main, null);
        assertTrue(root instanceof DrawerLayout);
        assertTrue(root.findViewById(R.id.absearch) instanceof ABSearch);
        assertNotNull(root.findViewById(R.id.content_frame));
    }
}

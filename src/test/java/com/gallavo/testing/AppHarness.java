/*
 * Test support shared by the suites and by StartApp. It starts one StubServer per JVM, feeds a GPS
 * fix to the shadow LocationManager, answers bindService for EventsService and NotificationService
 * with new instances, and drives MainActivity through a launch. It then runs the main looper in
 * real time so replies from background work arrive. launch calls server, setLocation and
 * hostServices, in that order, before building the activity, so the server, the fix and the
 * service binders are in place when it starts. It also collects visible texts and draws the window
 * to a PNG.
 */
package com.gallavo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.notifications.NotificationService;
import com.gallavo.rider.services.EventsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Does the host's part for tests and the start: the stand-in server, the device's location, the launch. */
public final class AppHarness {
    /**
     * Tests build their URLs from this port, so it must match the port the server listens on.
     */
    public static final int PORT = 8089;
    /**
     * The default fix; EventsServiceTest expects this latitude to appear in the posted location.
     */
    public static final double LAT = 30.2669;
    public static final double LNG = -97.7428;
    /**
     * Set on the first call to server and then reused by every later caller in the same JVM.
     */
    private static StubServer sServer;

    private AppHarness() {
    }

    /**
     * synchronized so two callers cannot both see null and start two servers on the same port.
     */
    public static synchronized StubServer server() {
        if (sServer == null) {
            try {
                sServer = StubServer.start(PORT);
            } catch (IOException e) {
                // An IOException from starting the server is rethrown unchecked, so callers need
                // no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Gives the device a fix from the GPS provider. */
    public static void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Besides the position, the fix gets an accuracy and timestamps on both the wall clock and
        // the elapsed-realtime clock.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The provider is enabled before the fix is simulated.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** Starts the server, places the device and launches MainActivity as the launcher does. */
    public static ActivityController<MainActivity> launch() {
        return launch(LAT, LNG);
    }

    /**
     * Lets StartApp launch at a position other than the default.
     */
    public static ActivityController<MainActivity> launch(double lat, double lng) {
        server();
        setLocation(lat, lng);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        hostServices(EventsService.class, NotificationService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Drives the activity through create, start, postCreate, resume and visible, in the order
        // of a real launch.
        controller.create().start().postCreate(null).resume().visible();
        // Allows about 3 s of real time for startup work to finish before the controller is
        // returned.
        settle(3000);
        return controller;
    }

    /** As Android does on bindService: creates each declared service and hands on its binder. */
    @SafeVarargs
    public static void hostServices(Class<? extends Service>... services) {
        // Each service gets its own instance here, separate from the ones tests build with
        // Robolectric.buildService.
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> c : services) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            // Registers the service's binder for its intent, so a later bindService with a
            // matching intent receives it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
                    service.onBind(intent));
        }
    }

    /** Runs the main looper, letting background HTTP calls come back, for about ms of real time. */
    public static void settle(long ms) {
        // A do-while runs at least one round even for ms of 0; each round advances the main looper
        // 100 ms and then sleeps 50 ms of real time.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and skips the final idle.
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever the final sleep let other threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    /**
     * Depth-first in child order; an invisible view is skipped together with its whole subtree,
     * and empty texts are left out.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(View decor, String file) throws IOException {
        // Measures and lays out at exactly 480 × 800 so the bitmap below, of the same size,
        // receives the whole window.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

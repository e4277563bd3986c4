/*
 * Drives MainActivity's account screens through AppHarness and checks three things: what the
 * drawer and screens show, what lands in SharedPreferences, and which session events reach the
 * bus. Before each test, reflection clears the static session manager, the provider map, the
 * Facebook SDK session and the settings map, and the Events recorder joins the bus. After each
 * test the recorder leaves and the activity is torn down. Logins and restores finish after
 * background HTTP calls, so tests pump the looper with settleUntil until an event arrives. Helpers
 * find drawer rows and list rows by the text they show.
 */
package com.gallavo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavo.auth.AuthProviderType;
import com.gallavo.auth.SessionManager;
import com.gallavo.auth.SessionProviderFactory;
import com.gallavo.auth.events.SessionEnded;
import com.gallavo.auth.events.SessionStarted;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.activities.OAuthActivity;
import com.gallavo.rider.fragments.LoginFragment;
import com.gallavo.rider.fragments.ProfileFragment;
import com.gallavo.rider.fragments.RidePrefsFragment;
import com.gallavo.rider.fragments.RideSettingsFragment;
import com.gallavo.rider.ui.widgets.TriStateButton;
import com.gallavo.settings.AppSettings;
import com.gallavo.testing.AppHarness;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Log in, restore and log out, profile, ride settings, ride preferences, notification settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Records the session events the app posts on its bus. */
    public static class Events {
        /**
         * Filled in bus order; tests read its size to tell whether a login or logout has finished,
         * and its last element for the latest event.
         */
        final List<Object> seen = new ArrayList<Object>();

        /**
         * Otto calls this for each SessionStarted posted while this recorder is registered.
         */
        @Subscribe
        public void started(SessionStarted e) {
            seen.add(e);
        }

        @Subscribe
        public void ended(SessionEnded e) {
            seen.add(e);
        }
    }

    /**
     * Lives across restart(), which clears it so later checks see only events from the new launch.
     */
    private final Events mEvents = new Events();
    /**
     * Null until launch(). end() tears it down only when set, and restart() nulls it after tearing
     * it down itself.
     */
    private ActivityController<MainActivity> mController;

    /**
     * Also called from restart(). That is why restart() unregisters mEvents first: the register
     * here then leaves exactly one subscription.
     */
    @Before
    public void newProcess() throws Exception {
        // A test stands for a new process: the singletons that outlive an activity start empty.
        staticField(SessionManager.class, "sInstance").set(null, null);
        ((Map<?, ?>) staticField(SessionProviderFactory.class, "sProviders").get(null)).clear();
        // The Facebook SDK keeps its own static active session apart from SessionManager, so it
        // has to be cleared as well.
        com.facebook.Session.setActiveSession(null);
        ((Map<?, ?>) staticField(AppSettings.class, "SETTINGS").get(null)).clear();
        BusProvider.getInstance().register(mEvents);
    }

    @After
    public void end() {
        // The bus is process-wide, so without this, this test's recorder would stay subscribed
        // during later tests.
        BusProvider.getInstance().unregister(mEvents);
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Looks fields up by name. A renamed field fails setup with NoSuchFieldException instead of
     * silently leaving state behind.
     */
    private static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** What a Facebook login leaves on the device: the session and the backend uid. */
    private static void savedFacebookSession() {
        // commit() writes synchronously, so the values are stored before the activity launches.
        // The expiry is set 86,400,000 ms (one day) past now, so the saved token has not expired
        // at start.
        prefs("GallaVoApi").edit().putString("uid", "u-saved-session").commit();
        prefs("GallaVo").edit().putString("login_provider", "facebook").putString("access_token", "EAAsaved")
                .putLong("token_expires", System.currentTimeMillis() + 86400000L).commit();
    }

    private MainActivity launch() {
        // Kept so that end() and restart() can tear the activity down.
        mController = AppHarness.launch();
        return mController.get();
    }

    /** Launches with the saved session and waits for its restore to come back from the backend. */
    private MainActivity launchRestored() {
        savedFacebookSession();
        MainActivity a = launch();
        // Any event ends the wait, so the first recorded event is the restore's outcome. The extra
        // 300 ms lets the drawer react to it.
        settleUntil(() -> !mEvents.seen.isEmpty(), 10000);
        AppHarness.settle(300);
        return a;
    }

    /**
     * Simulates a new process on the same test. Unregistering before newProcess() avoids a double
     * registration, and clearing events makes later checks see only the relaunch.
     */
    private void restart() throws Exception {
        mController.pause().stop().destroy();
        mController = null;
        BusProvider.getInstance().unregister(mEvents);
        newProcess();
        mEvents.seen.clear();
    }

    /** Runs the main looper until done holds, for at most ms (background HTTP calls under load). */
    static void settleUntil(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Always runs at least one 100 ms settle, even when done already holds, and may overrun ms
        // by one step. For example, ms 10000 allows about 100 steps.
        do {
            AppHarness.settle(100);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The texts of each drawer row, as the drawer shows them. */
    static List<String> drawerRows(MainActivity a) {
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        List<String> out = new ArrayList<String>();
        // Each row is built from the adapter with no convertView, so rows count even if the
        // ListView has not laid them out. Joining the texts with spaces and flattening newlines
        // lets a label spread over lines or views match one string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" ", AppHarness.texts(list.getAdapter().getView(i, null, list))).replace('\n', ' '));
        }
        return out;
    }

    static void clickDrawer(MainActivity a, String label) {
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        // indexOf takes the first row with exactly this text. A missing label fails with the whole
        // row list in the message.
        int pos = drawerRows(a).indexOf(label);
        assertTrue(label + " in " + drawerRows(a), pos >= 0);
        // A fresh row view, its position and the adapter's id drive the list's item click listener
        // as a tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        AppHarness.settle(500);
    }

    static Fragment shown(MainActivity a) {
        // Drawer screens are fragments in trip_container. Tests compare this value before and
        // after a click to see whether a screen opened.
        return a.getSupportFragmentManager().findFragmentById(R.id.trip_container);
    }

    /** The laid-out row of list that shows text. */
    static View row(ViewGroup list, String text) {
        // Only laid-out children are searched, so the row must be on screen. A row matches when
        // one of its texts equals text exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + AppHarness.texts(list));
    }

    private static String textOf(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void logInWithTwitterThenFacebookFromTheDrawer() {
        MainActivity a = launch();
        // When logged out, the drawer starts with the login row and the preferences row marked as
        // needing login.
        assertEquals(Arrays.asList("Log In", "Ride Preferences (log in required)"), drawerRows(a).subList(0, 2));
        Fragment before = shown(a);
        clickDrawer(a, "Ride Preferences (log in required)");
        // Identity check: the same fragment instance still showing means the inactive row's click
        // was ignored.
        assertTrue("inactive row opens nothing", shown(a) == before);

        clickDrawer(a, "Log In");
        assertTrue(shown(a) instanceof LoginFragment);
        LoginFragment loginScreen = (LoginFragment) shown(a);
        View login = shown(a).getView();
        assertEquals(Arrays.asList("Log in with Facebook", "Log in with Twitter", "Log in with Google+"),
                AppHarness.texts(login));

        // Twitter: the app hands over to its OAuth screen; the user comes back without signing in.
        login.findViewById(R.id.twitter_button).performClick();
        AppHarness.settle(300);
        // The login screen starts OAuthActivity for a result, with the provider named in an extra.
        // The test answers for it with RESULT_CANCELED and no data.
        Intent oauth = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OAuthActivity.class.getName(), oauth.getComponent().getClassName());
        assertEquals("twitter", oauth.getStringExtra(OAuthActivity.OAUTH_PROVIDER));
        shadowOf(a).receiveResult(oauth, Activity.RESULT_CANCELED, null);
        AppHarness.settle(300);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // A cancelled sign-in shows this error dialog; dismissing it keeps the screen clear for
        // the Facebook login.
        assertEquals("Error logging in", shadowOf(error).getTitle().toString());
        error.dismiss();

        login.findViewById(R.id.fb_button).performClick();
        // Waits for the first bus event rather than a fixed delay, since the login ends after
        // backend calls.
        settleUntil(() -> !mEvents.seen.isEmpty(), 10000);
        AppHarness.settle(300);

        assertFalse("login screen closed", shown(a) instanceof LoginFragment);
        List<String> rows = drawerRows(a);
        // The top row shows the signed-in name, whose tail varies, so only the prefix is checked.
        assertTrue(rows.get(0), rows.get(0).startsWith("Facebook User "));
        assertEquals(Arrays.asList("Edit Profile", "Ride Preferences"), rows.subList(1, 3));
        SharedPreferences saved = prefs("GallaVo");
        assertEquals("facebook", saved.getString("login_provider", null));
        // The stored token must match the SDK's live session, which ties the saved login to the
        // active one.
        assertEquals(com.facebook.Session.getActiveSession().getAccessToken(), saved.getString("access_token", null));
        assertTrue(saved.getLong("token_expires", 0) > System.currentTimeMillis());
        // Exactly one event, so the cancelled Twitter attempt posted none.
        assertEquals(1, mEvents.seen.size());
        SessionStarted started = (SessionStarted) mEvents.seen.get(0);
        assertEquals("Facebook", started.getProfile().firstName);
        // Identity check: the activity holds the very profile object the event carried.
        assertTrue(started.getProfile() == a.getProfile());

        // A login error that comes back after the screen has closed is dropped.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        loginScreen.onError(new Exception("late"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == last);
    }

    @Test
    public void savedSessionIsRestoredAndLogoutEndsIt() throws Exception {
        MainActivity a = launchRestored();
        // After a restore, the second row is Edit Profile instead of the preferences row that
        // needs login.
        assertEquals("Edit Profile", drawerRows(a).get(1));
        assertTrue(mEvents.seen.get(0) instanceof SessionStarted);

        clickDrawer(a, "Edit Profile");
        row((ViewGroup) shown(a).getView().findViewById(R.id.profile_items), "Logout").performClick();
        // More than one event means the SessionEnded that follows the restore's SessionStarted has
        // arrived.
        settleUntil(() -> mEvents.seen.size() > 1, 10000);
        AppHarness.settle(300);

        assertTrue(mEvents.seen.get(mEvents.seen.size() - 1) instanceof SessionEnded);
        assertFalse("profile closed", shown(a) instanceof ProfileFragment);
        assertEquals(Arrays.asList("Log In", "Ride Preferences (log in required)"), drawerRows(a).subList(0, 2));
        SharedPreferences saved = prefs("GallaVo");
        // Logout removes the token and expiry keys rather than blanking them, so contains() is
        // false.
        assertFalse(saved.contains("access_token"));
        assertFalse(saved.contains("token_expires"));

        // The next start stays logged out.
        restart();
        a = launch();
        assertEquals("Log In", drawerRows(a).get(0));
        // After restart no session event is posted, so the next start does not log the user back
        // in.
        assertTrue(mEvents.seen.isEmpty());
    }

    @Test
    public void loginGoesOnAfterATypeWithoutProviderAndIgnoresOtherScreensCancels() {
        MainActivity a = launch();
        // Asking for a type no provider handles must not block a later login with a real provider.
        SessionManager.getInstance(a).login(AuthProviderType.PHONE); // no provider signs in by phone
        clickDrawer(a, "Log In");
        shown(a).getView().findViewById(R.id.twitter_button).performClick();
        AppHarness.settle(300);
        assertNotNull("the sign-in screen opens", shadowOf(a).getNextStartedActivityForResult());

        // another screen's result (here a cancelled card scan) is not a failed login
        SessionManager.getInstance(a).onActivityResult(61453, Activity.RESULT_CANCELED, null);
        AppHarness.settle(300);
        // No dialog has been shown in this test, so null proves the stray result raised none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logInAgainAfterLeavingWithBackAndComingBack() throws Exception {
        MainActivity a = launchRestored();
        clickDrawer(a, "Edit Profile");
        row((ViewGroup) shown(a).getView().findViewById(R.id.profile_items), "Logout").performClick();
        settleUntil(() -> mEvents.seen.size() > 1, 10000);
        // Unlike restart(), the statics stay: the SessionManager instance outlives this activity
        // into the next launch.
        a.finish(); // Back on the map leaves the app; the process lives on
        mController.pause().stop().destroy();
        // Cleared so the count below covers only the new login's events.
        mEvents.seen.clear();

        a = launch();
        clickDrawer(a, "Log In");
        shown(a).getView().findViewById(R.id.fb_button).performClick();
        settleUntil(() -> !mEvents.seen.isEmpty(), 10000);
        assertEquals(1, mEvents.seen.size());
        assertTrue(mEvents.seen.get(0) instanceof SessionStarted);
        // Identity check: the manager must hand out the profile the new activity holds, not one
        // tied to the finished activity.
        assertTrue(SessionManager.getInstance(a).getProfile() == a.getProfile());
    }

    @Test
    public void profileShowsTheGoogleUserAndItsMenu() {
        MainActivity a = launch();
        clickDrawer(a, "Log In");
        shown(a).getView().findViewById(R.id.gplus_button).performClick();
        settleUntil(() -> !mEvents.seen.isEmpty(), 10000);
        AppHarness.settle(300);
        // The stored provider name records which service the session came from.
        assertEquals("google", prefs("GallaVo").getString("login_provider", null));

        clickDrawer(a, "Edit Profile");
        // The longer settle gives the profile picture time to load before its drawable is checked.
        AppHarness.settle(1000);
        View profile = shown(a).getView();
        String name = textOf(profile, R.id.profile_name);
        // The name is "Google User " and digits, and it must equal the profile's first and last
        // names joined by a space.
        assertTrue(name, name.matches("Google User \\d+"));
        assertEquals(a.getProfile().firstName + " " + a.getProfile().lastName, name);
        assertNotNull("picture", ((ImageView) profile.findViewById(R.id.profile_image)).getDrawable());
        ListView menu = (ListView) profile.findViewById(R.id.profile_items);
        assertEquals(Arrays.asList("Ride settings", "Logout"), AppHarness.texts(menu));

        row(menu, "Ride settings").performClick();
        AppHarness.settle(500);
        assertTrue(shown(a) instanceof RideSettingsFragment);
    }

    @Test
    public void rideSettingsAreSavedAndShownAgain() {
        MainActivity a = launchRestored();
        clickDrawer(a, "Edit Profile");
        row((ViewGroup) shown(a).getView().findViewById(R.id.profile_items), "Ride settings").performClick();
        AppHarness.settle(500);
        ListView list = (ListView) shown(a).getView().findViewById(R.id.settings);

        // Transit is off, so its distance cannot be edited.
        View transit = row(list, "Public Transit");
        // With transit OFF, tapping the distance button opens no dialog, so the latest dialog
        // stays null.
        assertEquals("OFF", textOf(transit, R.id.toggle_button));
        row(list, "Maximum distance to ride").findViewById(R.id.text_button).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Turning transit on makes the distance button open a picker: a Spinner inside a dialog.
        transit.findViewById(R.id.toggle_button).performClick();
        AppHarness.settle(300);
        row(list, "Maximum distance to ride").findViewById(R.id.text_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Spinner miles = (Spinner) picker.findViewById(R.id.spinner);
        assertEquals("5 miles", miles.getSelectedItem());
        // The default is "5 miles"; position 12, once saved, is shown and stored as "12 mi.".
        miles.setSelection(12);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(300);
        assertEquals("12 mi.", textOf(row(list, "Maximum distance to ride"), R.id.text_button));

        // The file name includes the "package " prefix verbatim; without it the lookup would read
        // an empty file and the checks would fail.
        SharedPreferences saved = prefs("package com.gallavo.settings.RidePrefs");
        assertTrue(saved.getBoolean("ridesettings.global.transit", false));
        assertEquals("12 mi.", saved.getString("ridesettings.global.transit.max_distance_to_ride", null));

        // Back to the profile and in again.
        shown(a).getView().findViewById(R.id.back_button).performClick();
        AppHarness.settle(300);
        row((ViewGroup) shown(a).getView().findViewById(R.id.profile_items), "Ride settings").performClick();
        AppHarness.settle(500);
        list = (ListView) shown(a).getView().findViewById(R.id.settings);
        assertEquals("ON", textOf(row(list, "Public Transit"), R.id.toggle_button));
        assertEquals("12 mi.", textOf(row(list, "Maximum distance to ride"), R.id.text_button));
    }

    @Test
    public void ridePreferencesListTheConfigProvidersByMode() {
        MainActivity a = launchRestored();
        clickDrawer(a, "Ride Preferences");
        assertTrue(shown(a) instanceof RidePrefsFragment);
        ExpandableListView rides = (ExpandableListView) shown(a).getView().findViewById(R.id.rides);
        ExpandableListAdapter ad = rides.getExpandableListAdapter();
        List<String> shownRows = new ArrayList<String>();
        // Walks every group and child through the adapter with no convertView, collapsed or not.
        // This gives each group label followed by its providers, in order.
        for (int g = 0; g < ad.getGroupCount(); g++) {
            shownRows.addAll(AppHarness.texts(ad.getGroupView(g, true, null, rides)));
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                shownRows.addAll(AppHarness.texts(ad.getChildView(g, c, false, null, rides)));
            }
        }
        assertEquals(Arrays.asList("Transit", "Capital Metro", "Driving", "car2go", "Taxi", "Yellow Cab Austin",
                "Parking", "Parking Panda", "Biking", "Austin B-cycle", "Rideshare", "Austin Carpool"), shownRows);

        // Expanding the group lays out its child rows so row() can find them.
        rides.expandGroup(0);
        AppHarness.settle(300);
        TriStateButton button = (TriStateButton) row(rides, "Capital Metro").findViewById(R.id.button);
        // A preference starts NEUTRAL, and one click moves it to another state.
        assertEquals(TriStateButton.State.NEUTRAL, button.getState());
        button.performClick();
        assertTrue(button.getState() != TriStateButton.State.NEUTRAL);

        // A recycled row bound to a provider with no icon shows no icon, not the one shown before.
        com.gallavo.model.Provider metro = (com.gallavo.model.Provider) ad.getChild(0, 0);
        android.graphics.Bitmap icon = metro.iconBitmap;
        // An 8×8 bitmap gives the row a left compound drawable, checked on the next lines.
        metro.iconBitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        View recycled = ad.getChildView(0, 0, false, null, rides);
        TextView label = (TextView) recycled.findViewById(R.id.label);
        assertNotNull(label.getCompoundDrawables()[0]);
        metro.iconBitmap = null;
        // Passing the old view as convertView must return that same view. Binding it to a null
        // bitmap must then clear the left drawable. The original bitmap is put back afterwards.
        assertTrue(ad.getChildView(0, 0, false, recycled, rides) == recycled);
        assertNull(label.getCompoundDrawables()[0]);
        metro.iconBitmap = icon;
    }

    @Test
    public void masterNotificationSwitchTurnsTheOthersOffAndIsSaved() {
        MainActivity a = launch();
        clickDrawer(a, "Settings");
        ListView list = (ListView) shown(a).getView().findViewById(R.id.settings);
        // Each setting shows as a title row followed by its description.
        assertEquals(Arrays.asList("Show Notifications", "Active", "Vibrate", "Vibrate on notifications",
                "Phone LED", "Flash LED on notifications"), AppHarness.texts(list));
        CompoundButton vibrate = (CompoundButton) row(list, "Vibrate").findViewById(R.id.control);
        // Before the master switch is touched, Vibrate is both enabled and checked.
        assertTrue(vibrate.isEnabled() && vibrate.isChecked());

        // Turning the master switch off must disable the others and write false both to the
        // preferences file and to AppSettings' setting.
        row(list, "Show Notifications").findViewById(R.id.control).performClick();
        AppHarness.settle(300);
        assertFalse(((CompoundButton) row(list, "Show Notifications").findViewById(R.id.control)).isChecked());
        assertFalse(row(list, "Vibrate").findViewById(R.id.control).isEnabled());
        assertFalse(row(list, "Phone LED").findViewById(R.id.control).isEnabled());
        SharedPreferences saved = prefs("package com.gallavo.settings.NotificationPrefs");
        assertFalse(saved.getBoolean("notifications.global.active", true));
        assertFalse((Boolean) AppSettings.getNotificationSetting("notifications.global.active").getValue());

        // Turning it back on re-enables the others and saves true.
        row(list, "Show Notifications").findViewById(R.id.control).performClick();
        AppHarness.settle(300);
        assertTrue(row(list, "Vibrate").findViewById(R.id.control).isEnabled());
        assertTrue(saved.getBoolean("notifications.global.active", false));
    }
}

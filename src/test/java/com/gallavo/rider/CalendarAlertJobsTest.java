/*
 * Runs MainActivity under Robolectric against a fake calendar content provider and a shadowed
 * geocoder, then drives the calendar screen, trip planning, trip alerts and the drawer's pages
 * through the views. A test first sets the static fields of DeviceCalendar and DeviceGeocoder,
 * because the app reaches them only through the platform. It then registers the provider, launches
 * through AppHarness, taps the drawer, and waits with AppHarness.settle for asynchronous work.
 * Those static fields live for the whole process, so a test that changes them sets them again at
 * its start or restores them in a finally block.
 */
package com.gallavo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.fragments.RideListFragment;
import com.gallavo.rider.fragments.TutorialFragment;
import com.gallavo.rider.fragments.WebViewFragment;
import com.gallavo.rider.notifications.NotificationHandler;
import com.gallavo.rider.notifications.NotificationService;
import com.gallavo.testing.AppHarness;
import com.ridescoutapp.android.gallavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The calendar, trip alerts and the drawer's web, support and tutorial pages, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarAlertJobsTest.DeviceGeocoder.class)
public class CalendarAlertJobsTest {
    /**
     * One day in milliseconds, 86,400,000; event start and end times are built as offsets of it
     * from the current time.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Of the five events, the past meeting fails the provider's strict dtstart test and the fourth
     * belongs to hidden calendar 2. Lecture, Call and Dinner fall on two distinct days, which the
     * expected page count of 2 reflects. The first day is still expected to list only one row, the
     * Lecture, even though Call also starts one day out.
     */
    @Test
    public void calendarEventTapPlansTheTripToItsPlace() {
        long now = System.currentTimeMillis();
        // Each array follows DeviceCalendar.EVENT_COLUMNS: id, account, calendar id, description,
        // start, end, location, title.
        ActivityController<MainActivity> controller = openCalendar(Arrays.asList(
                new Object[] {1L, "me", 1L, "", now - DAY, now - DAY + 3600000, "Republic Square", "Past meeting"},
                new Object[] {2L, "me", 1L, "", now + DAY, now + DAY + 3600000, "University of Texas Tower", "Lecture"},
                new Object[] {3L, "me", 1L, "", now + DAY + 60000, now + DAY + 120000, "", "Call"},
                new Object[] {4L, "me", 2L, "", now + DAY, now + DAY + 3600000, "Zilker Park", "Hidden calendar"},
                new Object[] {5L, "me", 1L, "", now + 3 * DAY, now + 3 * DAY + 3600000, "Republic Square", "Dinner"}));
        try {
            MainActivity activity = controller.get();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
            assertEquals(2, pager.getAdapter().getCount());
            View row = onlyRowOfTheFirstDay(activity);
            assertTrue(AppHarness.texts(row).containsAll(Arrays.asList("Lecture", "University of Texas Tower")));

            // The start field is expected to hold the reverse-geocoded line for the current fix,
            // from getFromLocation while fixAddresses is true. The end field is expected to hold
            // the name lookup of the event's location; the 8 s settle covers both lookups and the
            // ride search.
            row.performClick();
            AppHarness.settle(8000);
            assertEquals("Congress Ave at 7th St", text(activity, R.id.set_start_location));
            assertEquals("110 Inner Campus Dr", text(activity, R.id.set_end_location));
            Fragment results = activity.getSupportFragmentManager().findFragmentById(R.id.trip_container);
            assertTrue(results instanceof RideListFragment);
            assertTrue(((ListView) results.getView().findViewById(R.id.listView)).getAdapter().getCount() > 0);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /**
     * With reverse geocoding returning no addresses, the test expects the trip to wait for a later
     * fix, still fill the end from the event's location, and show ride results.
     */
    @Test
    public void calendarTapGeocodesOffTheMainThreadAndStartsAtAFixWithNoAddress() {
        long now = System.currentTimeMillis();
        ActivityController<MainActivity> controller = openCalendar(Collections.singletonList(
                new Object[] {2L, "me", 1L, "", now + DAY, now + DAY + 3600000, "University of Texas Tower", "Lecture"}));
        try {
            MainActivity activity = controller.get();
            // Both flags are static and onMainThread only ever gets ORed to true, so it is cleared
            // here before the tap it is meant to observe.
            DeviceGeocoder.fixAddresses = false;
            DeviceGeocoder.onMainThread = false;
            onlyRowOfTheFirstDay(activity).performClick();
            AppHarness.settle(3000);
            AppHarness.setLocation(30.2690, -97.7424); // the next fix, on a street with no address
            AppHarness.settle(8000);
            assertFalse("the geocoder ran on the main thread", DeviceGeocoder.onMainThread);
            assertEquals("110 Inner Campus Dr", text(activity, R.id.set_end_location));
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.trip_container) instanceof RideListFragment);
        } finally {
            // Restored so tests run later in the same process get an address for every fix again.
            DeviceGeocoder.fixAddresses = true;
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void calendarPagesFollowTheCalendarWhileOpen() {
        long now = System.currentTimeMillis();
        // The list is copied into an ArrayList because the list from Arrays.asList throws
        // UnsupportedOperationException on remove, which this test calls.
        ActivityController<MainActivity> controller = openCalendar(new ArrayList<Object[]>(Arrays.asList(
                new Object[] {2L, "me", 1L, "", now + DAY, now + DAY + 3600000, "University of Texas Tower", "Lecture"},
                new Object[] {5L, "me", 1L, "", now + 3 * DAY, now + 3 * DAY + 3600000, "Republic Square", "Dinner"})));
        try {
            MainActivity activity = controller.get();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
            assertEquals(2, pager.getAdapter().getCount());
            DeviceCalendar.events.remove(1); // the dinner is deleted in the calendar app
            // The provider set this URI family as the cursor's notification URI, so this change
            // reaches whatever observes the calendar cursor; the pager is then expected to drop to
            // one page.
            activity.getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
            AppHarness.settle(1500);
            assertEquals(1, pager.getAdapter().getCount());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void transitTripAlertsFireAndOpenTheApp() throws Exception {
        long now = System.currentTimeMillis();
        // One upcoming event on visible calendar 1, registered under the real calendar authority
        // so the app's resolver queries reach DeviceCalendar.
        DeviceCalendar.events = Collections.singletonList(
                new Object[] {2L, "me", 1L, "", now + DAY, now + DAY + 3600000, "University of Texas Tower", "Lecture"});
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        // Sets the static NotificationHandler.sHandler to null by reflection before launch, so no
        // value held there by an earlier test in this process carries over.
        java.lang.reflect.Field handler = NotificationHandler.class.getDeclaredField("sHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        NotificationService service = activity.getNotificationServiceBinding();
        try {
            // The bound service is started by calling onStartCommand directly, with flags 0 and
            // start id 1.
            service.onStartCommand(new Intent(activity, NotificationService.class), 0, 1);
            drawer(activity, "Calendar Events");
            AppHarness.settle(1500);
            onlyRowOfTheFirstDay(activity).performClick();
            View bus = null;
            // Polls up to 30 times, settling one second each, for a trip row whose texts contain
            // "BUS". If none turns up, bus stays null and the click below throws.
            for (int wait = 0; bus == null && wait < 30; wait++) {
                AppHarness.settle(1000);
                ListView trips = (ListView) activity.findViewById(R.id.listView);
                for (int i = 0; bus == null && i < trips.getAdapter().getCount(); i++) {
                    View trip = trips.getAdapter().getView(i, null, trips);
                    // Setting bus to null on a non-matching row does no harm, because both loops
                    // stop as soon as a row has matched.
                    bus = AppHarness.texts(trip).toString().contains("BUS") ? trip : null;
                }
            }
            bus.performClick();
            AppHarness.settle(2000);
            View alerts = activity.findViewById(R.id.notifications_button);
            assertEquals(View.VISIBLE, alerts.getVisibility());
            alerts.performClick();
            AppHarness.settle(1000);
            assertEquals("Notifications enabled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // the rider rides the bus north along Congress Ave and Guadalupe St
            double[][] ride = {{30.2690, -97.7424}, {30.2722, -97.7412}, {30.2775, -97.7431}, {30.2838, -97.7421}};
            // Before each fix the main looper's clock is advanced by 31 seconds. The four fixes
            // then arrive that far apart in simulated time.
            for (double[] fix : ride) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
                AppHarness.setLocation(fix[0], fix[1]);
                AppHarness.settle(300);
            }
            android.app.Notification arriving = shadowOf(nm).getNotification(0x202);
            // The failure message lists the titles of every posted notification, gathered by
            // titles(), so a missing arrival alert shows what was posted instead.
            assertTrue(titles(nm).toString(), arriving.extras.getString(android.app.Notification.EXTRA_TITLE).startsWith("Arriving at "));
            // Firing the notification's content intent is expected to start MainActivity, read
            // back from the application's started-activity queue.
            arriving.contentIntent.send();
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        } finally {
            // The service is destroyed directly because the test started it directly; this runs
            // before the activity is torn down.
            service.onDestroy();
            controller.pause().stop().destroy();
        }
    }

    /**
     * Collects EXTRA_TITLE of every notification the shadow manager recorded, in the order it
     * returns them.
     */
    private static List<String> titles(NotificationManager nm) {
        List<String> out = new ArrayList<String>();
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(n.extras.getString(android.app.Notification.EXTRA_TITLE));
        }
        return out;
    }

    /**
     * Asserts the calendar day list has exactly one item and returns a freshly built view for it,
     * so a click runs that row's handler.
     */
    private static View onlyRowOfTheFirstDay(MainActivity activity) {
        ListView day = (ListView) activity.findViewById(R.id.calendar_items);
        assertEquals(1, day.getAdapter().getCount());
        return day.getAdapter().getView(0, null, day);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * With no events at all, tapping the day button is expected to raise an alert dialog with that
     * title rather than open a day.
     */
    @Test
    public void dayButtonWithNoEventsTellsWhy() {
        DeviceCalendar.events = Collections.emptyList();
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        ActivityController<MainActivity> controller = AppHarness.launch();
        try {
            controller.get().findViewById(R.id.day_button).performClick();
            AppHarness.settle(1500);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals("No valid events", shadowOf(dialog).getTitle().toString());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Each drawer row is expected to swap a WebViewFragment into trip_container; the URL is read
     * from the WebView's shadow, not from the network.
     */
    @Test
    public void safetyAndLegalRowsOpenTheirPages() {
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        drawer(activity, "Safety");
        assertEquals("http://127.0.0.1:8089/safety", shadowOf(webView(activity)).getLastLoadedUrl());
        drawer(activity, "Legal");
        assertEquals("http://127.0.0.1:8089/privacy", shadowOf(webView(activity)).getLastLoadedUrl());
        controller.pause().stop().destroy();
    }

    /**
     * The expected subject embeds Build.VERSION.RELEASE as Robolectric reports it, so it follows
     * the SDK level the test runs under.
     */
    @Test
    public void supportRowOpensTheMailChooserWithTheSubject() {
        ActivityController<MainActivity> controller = AppHarness.launch();
        drawer(controller.get(), "Support");
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("GallaVo Android 1.0 (Android " + android.os.Build.VERSION.RELEASE + "), user 0",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        controller.pause().stop().destroy();
    }

    @Test
    public void tutorialRowShowsTheTutorial() {
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        drawer(activity, "Tutorial");
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.trip_container);
        assertTrue(shown instanceof TutorialFragment);
        assertTrue(AppHarness.texts(shown.getView()).contains("Rides near you"));
        controller.pause().stop().destroy();
    }

    /** Taps the left drawer's row with this label. */
    /** Puts the events in the device's calendar, launches the app and opens the calendar screen. */
    private static ActivityController<MainActivity> openCalendar(List<Object[]> events) {
        // The events are assigned before the provider is set up and the app launched, since the
        // first calendar query can run during launch; 1.5 s of settling lets the calendar screen
        // load.
        DeviceCalendar.events = events;
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        ActivityController<MainActivity> controller = AppHarness.launch();
        drawer(controller.get(), "Calendar Events");
        AppHarness.settle(1500);
        return controller;
    }

    /**
     * Taps the left drawer's row with this label. Each row view is built through the adapter and
     * matched on its texts. On a match, performItemClick gets the row, its position and its item
     * id, and the loop returns after a short settle. If no row has the label, it throws
     * AssertionError.
     */
    static void drawer(MainActivity activity, String label) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppHarness.texts(row).contains(label)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                AppHarness.settle(300);
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    private static android.webkit.WebView webView(MainActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.trip_container);
        assertTrue(shown instanceof WebViewFragment);
        return (android.webkit.WebView) shown.getView().findViewById(R.id.webview);
    }

    /**
     * The device's calendar: calendar 1 visible, calendar 2 hidden, and the events given. It answers
     * the two selections the platform provider gets from the app (visible calendars; events of some
     * calendars starting after a time), in start order.
     */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Events the provider serves; each array holds values in EVENT_COLUMNS order. It is static
         * so tests can set it before the platform creates the provider.
         */
        static List<Object[]> events = Collections.emptyList();
        /**
         * Maps a projection column name to its index in an event array; a column not listed gives
         * indexOf -1 and the copy below would throw.
         */
        private static final List<String> EVENT_COLUMNS = Arrays.asList(CalendarContract.Events._ID,
                CalendarContract.Events.ACCOUNT_NAME, CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.TITLE);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the caller asked for, in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            // A calendars query gets four-value rows for calendar 1, plus hidden calendar 2 unless
            // the selection, spaces removed, is exactly visible=1. A visible-only query thus
            // returns just calendar 1.
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[] {1L, "me", "Personal", "me"});
                if (!selection.replace(" ", "").equals("visible=1")) {
                    cursor.addRow(new Object[] {2L, "me", "Hidden", "me"});
                }
                return cursor;
            }
            // Any other query must use exactly this selection shape, or the assertion fails with
            // the selection as its message. For example, "calendar_id IN (1, 2) AND (dtstart >
            // 5000)" yields ids "1" and "2" and threshold 5000.
            Matcher m = Pattern.compile("calendar_id IN \\(([^)]*)\\) AND \\(dtstart > (\\d+)\\)").matcher(selection);
            assertTrue(selection, m.matches());
            List<String> ids = Arrays.asList(m.group(1).split(", "));
            List<Object[]> rows = new ArrayList<Object[]>();
            for (Object[] e : events) {
                // Calendar ids are compared as strings, so 1L matches "1". Start times must be
                // strictly greater than the threshold, so an event starting exactly at it is
                // dropped.
                if (ids.contains(String.valueOf(e[2])) && (Long) e[4] > Long.parseLong(m.group(2))) {
                    rows.add(e);
                }
            }
            // Matching events are returned in ascending start order whatever sort order the caller
            // passes.
            Collections.sort(rows, (a, b) -> Long.compare((Long) a[4], (Long) b[4]));
            for (Object[] e : rows) {
                // Builds each row in projection order by looking every requested column up in
                // EVENT_COLUMNS.
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = e[EVENT_COLUMNS.indexOf(projection[i])];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true reports the provider ready; it keeps no state of its own beyond the
         * static events.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Type, insert, delete and update are inert: the provider only answers queries, and
            // null or 0 is what callers get.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's geocoder, knowing the places these tests use. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * fixAddresses switches reverse geocoding between one fixed address and none. onMainThread
         * records whether any reverse lookup ran on the main looper from the calendar day screen.
         */
        static boolean fixAddresses = true;
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // It becomes true only when the call is on the main looper and CalendarDayFragment
            // appears in the current stack trace; once true it stays true until a test clears it.
            onMainThread |= android.os.Looper.myLooper() == android.os.Looper.getMainLooper()
                    && Arrays.toString(new Throwable().getStackTrace()).contains("CalendarDayFragment");
            // The reverse lookup ignores the coordinates for its line and max entirely: it returns
            // the fixed street line at the given point, or an empty list.
            return fixAddresses ? Collections.singletonList(address(lat, lng, "Congress Ave at 7th St"))
                    : new ArrayList<Address>();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Name lookups match by substring and return one address at fixed coordinates. Any
            // other name, including an empty location, gets an empty list.
            if (name.contains("Texas Tower")) {
                return Collections.singletonList(address(30.2862, -97.7394, "110 Inner Campus Dr"));
            }
            if (name.contains("Republic Square")) {
                return Collections.singletonList(address(30.2675, -97.7464, "422 Guadalupe St"));
            }
            return new ArrayList<Address>();
        }

        private static Address address(double lat, double lng, String line) {
            Address a = new Address(Locale.US);
            a.setLatitude(lat);
            a.setLongitude(lng);
            a.setAddressLine(0, line);
            return a;
        }
    }
}

/*
 * Runs car2go's OAuth 1.0a sign-in, then drives Car2GoApi through account lookup, booking, listing
 * and cancelling a car, waiting on each step with Answer.await(). The access token is committed to
 * shared preferences, and the Car2GoApi singleton is cleared by reflection so that getInstance
 * builds one that reads those preferences. The car to book comes from GallaVoApi2's provider list,
 * which needs the configuration fetched just before it. The booking is then checked against that
 * marker's VIN and position. Each step uses values produced by the one before it, so they must run
 * in this order.
 */
package com.gallavo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;

import com.gallavo.api.response.ApiResponse;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.car2go.Account;
import com.gallavo.model.car2go.Booking;
import com.gallavo.model.car2go.CancelBooking;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.model.LatLng;
import com.ridescoutapp.android.gallavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** car2go's accounts and bookings answered by the stand-in to Car2GoApi's signed calls. */
@RunWith(RobolectricTestRunner.class)
public class Car2GoServerTest {

    @Test
    public void signedCallsFindTheAccountAndBookListAndCancelACar() throws Exception {
        AppHarness.server();
        Application app = RuntimeEnvironment.getApplication();
        LatLng here = new LatLng(AppHarness.LAT, AppHarness.LNG);
        Token access = signIn(app.getResources());
        // stored as the car2go sign-in stores it, then read by a Car2GoApi made afresh, as at app start
        app.getSharedPreferences("GallaVo", 0).edit().putString("car2go_oauth_token", access.getToken())
                .putString("car2go_oauth_token_secret", access.getSecret()).commit();
        // Setting the private static s_instance to null makes getInstance construct a new
        // Car2GoApi, so the tokens just committed are the ones it loads.
        Field instance = Car2GoApi.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Car2GoApi api = Car2GoApi.getInstance(app);

        Answer<Account> accounts = new Answer<>();
        api.getAccounts(access.getToken(), access.getSecret(), "Austin", accounts);
        // Car2GoApi delivers results as lists through onSuccess(ArrayList), so await is typed as
        // ArrayList<Account> and the first account is used.
        Account account = accounts.<ArrayList<Account>>await().get(0);
        assertTrue(account.accountId > 0);

        // the car the backend shows on the map
        Answer<ApiResponse<Configuration>> config = new Answer<>();
        // No Handler is given here, and the reply still arrives while await() runs the looper.
        GallaVoApi2.getConfig(here, null, config);
        Configuration c = config.<ApiResponse<Configuration>>await().result;
        Answer<ProvidersResponse> cars = new Answer<>();
        // Only ride type 1 (car share) within 1000 m is requested, so the first marker is a car
        // whose details carry a vin.
        GallaVoApi2.getProviders(here.latitude, here.longitude, 1000, new Integer[] {1}, cars, 0, 0);
        MapMarker car = cars.<ProvidersResponse>await().getList(c).get(0);
        // The VIN read from the marker's position details is what bookCar identifies the vehicle
        // by.
        String vin = (String) car.position.details.get("vin");

        Answer<Booking> book = new Answer<>();
        api.bookCar("Austin", vin, account.accountId, book);
        Booking booking = book.<ArrayList<Booking>>await().get(0);
        assertEquals(vin, booking.vehicle.vin);
        assertEquals(account.accountId, booking.account.accountId);
        // The booking position must match the marker exactly, and the reservation time must lie
        // within a minute of now.
        assertEquals(car.position.lat, booking.bookingPosition.lat, 1e-9);
        assertEquals(car.position.lng, booking.bookingPosition.lng, 1e-9);
        assertTrue(Math.abs(System.currentTimeMillis() - booking.reservationTime.timeInMillis) < 60000);

        Answer<Booking> listed = new Answer<>();
        api.getBookings("Austin", listed);
        // The new booking is the first entry getBookings returns.
        assertEquals(booking.bookingId, listed.<ArrayList<Booking>>await().get(0).bookingId);

        Answer<CancelBooking> cancel = new Answer<>();
        api.cancelBooking(booking.bookingId, cancel);
        CancelBooking cancelled = cancel.<ArrayList<CancelBooking>>await().get(0);
        assertFalse(cancelled.cancelFeeExists);
        assertEquals("USD", cancelled.cancelFeeCurrency);

        Answer<Booking> after = new Answer<>();
        api.getBookings("Austin", after);
        // Once cancelled, the booking no longer appears in the list, which leaves it empty.
        assertTrue(after.<ArrayList<Booking>>await().isEmpty());
    }

    /** The OAuth 1.0a sign-in as OAuthActivity does it, the user granting at once on the authorize page. */
    private static Token signIn(Resources res) throws Exception {
        // The scribe service is built from the consumer key and secret in string resources, with
        // Car2GoApi's OAuth provider definition.
        OAuthService service = new ServiceBuilder().provider(Car2GoApi.Car2GoOAuthApi.class)
                .apiKey(res.getString(R.string.car2go_consumer_key))
                .apiSecret(res.getString(R.string.car2go_consumer_secret)).build();
        Token request = service.getRequestToken();
        // Redirects are not followed so that the Location header stays readable. Its
        // oauth_verifier query parameter is what the access-token exchange needs.
        HttpURLConnection page = (HttpURLConnection) new URL(service.getAuthorizationUrl(request)).openConnection();
        page.setInstanceFollowRedirects(false);
        String granted = page.getHeaderField("Location");
        page.disconnect();
        // Exchanges the request token and the verifier for the access token that the caller
        // stores.
        return service.getAccessToken(request, new Verifier(Uri.parse(granted).getQueryParameter("oauth_verifier")));
    }
}

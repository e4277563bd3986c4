/*
 * Stand-in for car2go's OAuth 1.0a endpoints and its v2.1 accounts/bookings API (not reachable
 * here); computes answers from the request and data/city.json (the car2go vehicles), keeps tokens,
 * accounts and bookings in memory. OAuth signatures are not checked; tokens and verifiers are.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.City.num;
import static stubserver.City.str;
import static stubserver.StubServer.list;
import static stubserver.StubServer.obj;

class Car2Go {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    /** Reservations are free for this long; after it, cancelling costs per minute. */
    private static final int FREE_MINUTES = 30;
    private static final double FEE_PER_MINUTE = 0.29;

    private final City mCity;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mRequestTokens = new LinkedHashMap<String, String>();
    private final Map<String, String> mVerifiers = new LinkedHashMap<String, String>();
    private final Map<String, Long> mAccounts = new LinkedHashMap<String, Long>();
    private final Map<Long, Booking> mBookings = new LinkedHashMap<Long, Booking>();
    private long mNextAccount = 4711;
    private long mNextBooking = 100001;

    private static class Booking {
        String token;
        long createdMillis;
        Map<String, Object> json;
    }

    Car2Go(City city) {
        mCity = city;
    }

    synchronized Reply handle(Req r) {
        String path = r.path;
        if (path.equals("/api/reqtoken")) return requestToken();
        if (path.equals("/api/authorize")) return authorize(r);
        if (path.startsWith("/api/authorize/granted")) {
            return Reply.text(200, "text/html; charset=utf-8", "<html><body><p>Access granted. Return to the app.</p></body></html>");
        }
        if (path.equals("/api/accesstoken")) return accessToken(r);
        if (path.equals("/api/v2.1/accounts")) return accounts(r);
        if (path.equals("/api/v2.1/bookings")) return "POST".equals(r.method) ? book(r) : bookings(r);
        if (path.startsWith("/api/v2.1/booking/") && "DELETE".equals(r.method)) {
            return cancel(r, path.substring("/api/v2.1/booking/".length()));
        }
        return null;
    }

    // ---- OAuth 1.0a ----

    private Reply requestToken() {
        // OAuth 1.0a expects the client to send its oauth_callback in this request and confirms
        // that callback. This stub reads no callback from the request and still always answers
        // oauth_callback_confirmed=true.
        String token = random(), secret = random();
        mRequestTokens.put(token, secret);
        return form("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /**
     * The user "grants" at once: redirects to the page the app's OAuth screen waits for
     * (redirect_uri if given, else this server's /api/authorize/granted.jsp) with token and verifier.
     */
    private Reply authorize(Req r) {
        String token = r.param("oauth_token");
        if (token == null || !mRequestTokens.containsKey(token)) {
            return Reply.text(401, "text/html; charset=utf-8", "<html><body><p>Unknown or missing oauth_token.</p></body></html>");
        }
        String verifier = random().substring(0, 8);
        mVerifiers.put(token, verifier);
        // Under OAuth 1.0a the user is sent back to the callback given with the request token.
        // This stub instead takes redirect_uri from the authorize request itself, and falls back
        // to its own granted page when none is given.
        String target = r.param("redirect_uri", r.base() + "/api/authorize/granted.jsp");
        return Reply.redirect(target + (target.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
    }

    private Reply accessToken(Req r) {
        String token = oauth(r, "oauth_token");
        String verifier = oauth(r, "oauth_verifier");
        if (token == null || verifier == null || !verifier.equals(mVerifiers.get(token))) {
            return Reply.text(401, "text/plain", "oauth_problem=token_rejected");
        }
        mRequestTokens.remove(token);
        mVerifiers.remove(token);
        String access = random(), secret = random();
        mAccounts.put(access, mNextAccount++);
        return form("oauth_token=" + access + "&oauth_token_secret=" + secret);
    }

    /** An OAuth parameter from the Authorization header, else from the query or form. */
    private static String oauth(Req r, String name) {
        String header = r.header("Authorization");
        if (header != null) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                if (m.group(1).equals(name)) return StubServer.decode(m.group(2));
            }
        }
        return r.param(name);
    }

    // ---- v2.1 API ----

    private Reply accounts(Req r) {
        Long account = mAccounts.get(String.valueOf(oauth(r, "oauth_token")));
        if (account == null) return result(1, "No valid access token", null, null);
        return result(0, "Operation successful.", "account",
                list(obj("accountId", account, "description", "Stand-in account (" + r.param("loc", mCity.name) + ")")));
    }

    private Reply bookings(Req r) {
        String token = oauth(r, "oauth_token");
        if (!mAccounts.containsKey(String.valueOf(token))) return result(1, "No valid access token", null, null);
        List<Object> mine = new ArrayList<Object>();
        for (Booking b : mBookings.values()) {
            if (b.token.equals(token)) mine.add(b.json);
        }
        return result(0, "Operation successful.", "booking", mine);
    }

    private Reply book(Req r) {
        String token = oauth(r, "oauth_token");
        Long account = mAccounts.get(String.valueOf(token));
        if (account == null) return result(1, "No valid access token", null, null);
        if (!String.valueOf(account).equals(r.param("account"))) return result(2, "Unknown account " + r.param("account"), null, null);
        JsonObject car = null;
        for (JsonObject m : mCity.markers) {
            if ("car2go".equals(str(m, "provider")) && str(m.getAsJsonObject("details"), "vin").equals(r.param("vin"))) car = m;
        }
        if (car == null) return result(3, "Unknown vehicle " + r.param("vin"), null, null);
        for (Booking b : mBookings.values()) {
            if (r.param("vin").equals(((Map<?, ?>) b.json.get("vehicle")).get("vin"))) {
                return result(4, "Vehicle is already booked", null, null);
            }
        }
        JsonObject details = car.getAsJsonObject("details");
        Map<String, Object> position = obj("address", str(details, "address"),
                "latitude", num(car, "lat"), "longitude", num(car, "lng"));
        Booking b = new Booking();
        b.token = token;
        b.createdMillis = System.currentTimeMillis();
        long id = mNextBooking++;
        b.json = obj("bookingId", id,
                "account", obj("accountId", account, "description", "Stand-in account (" + r.param("loc", mCity.name) + ")"),
                "bookingposition", position,
                "reservationTime", time(b.createdMillis),
                "vehicle", obj("vin", str(details, "vin"), "numberPlate", str(details, "name"),
                        "fuel", (int) num(details, "fuel"), "engineType", str(details, "engineType"),
                        "interior", str(details, "interior"), "exterior", str(details, "exterior"), "position", position));
        mBookings.put(id, b);
        return result(0, "Booking created.", "booking", list(b.json));
    }

    private Reply cancel(Req r, String id) {
        String token = oauth(r, "oauth_token");
        Booking b = null;
        try {
            b = mBookings.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // not a booking id
        }
        if (b == null || !b.token.equals(token)) return result(5, "Unknown booking " + id, null, null);
        mBookings.remove(Long.parseLong(id));
        long minutes = (System.currentTimeMillis() - b.createdMillis) / 60000;
        boolean fee = minutes > FREE_MINUTES;
        return result(0, "Booking cancelled.", "cancelBooking", list(obj(
                "cancelFee", String.format(Locale.US, "%.2f", fee ? (minutes - FREE_MINUTES) * FEE_PER_MINUTE : 0.0),
                "cancelFeeExists", fee, "cancelFeeCurrency", "USD")));
    }

    /** A reservation time shaped like the serialized calendar car2go answers with. */
    private Map<String, Object> time(long millis) {
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(mCity.zone);
        TimeZone tz = TimeZone.getTimeZone(mCity.zone);
        return obj("time", t.toOffsetDateTime().toString(), "timeInMillis", millis, "firstDayOfWeek", 1,
                "minimalDaysInFirstWeek", 1, "lenient", true, "gregorianChange", "1582-10-15T00:00:00Z",
                "timeZone", obj("ID", tz.getID(), "DSTSavings", tz.getDSTSavings(), "displayName", tz.getDisplayName(Locale.US),
                        "rawOffset", tz.getRawOffset(), "dirty", false));
    }

    private static Reply result(int code, String description, String node, Object value) {
        Map<String, Object> body = obj("returnValue", obj("code", code, "description", description));
        if (node != null) body.put(node, value);
        return Reply.json(body);
    }

    private static Reply form(String body) {
        return Reply.text(200, "application/x-www-form-urlencoded", body);
    }

    private String random() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) s.append(Integer.toHexString(mRandom.nextInt(16)));
        return s.toString();
    }
}

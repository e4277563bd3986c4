/*
 * Stand-in for the app's own backend at root_domain (not reachable here): config, providers near a
 * point, login sessions and profile, taxi fares and dispatch, transit details, real-time and route
 * data, event upload. Computes answers from the request and data/city.json; keeps uids, sessions,
 * taxi bookings and events in memory.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import stubserver.City.Pattern;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.City.num;
import static stubserver.City.plain;
import static stubserver.City.str;
import static stubserver.StubServer.haversine;
import static stubserver.StubServer.list;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.round;

class Backend {

    /** Taxi dispatch states in the order status calls move through them. */
    private static final String[] TAXI_STATES = {"LocatingDriver", "DriverOnTheWay", "DriverOnSite", "Completed"};
    private static final double METERS_PER_MILE = 1609.344;

    private final City mCity;
    private final Set<String> mUids = new HashSet<String>();
    private final Map<String, Map<String, Object>> mSessions = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, TaxiBooking> mTaxiBookings = new LinkedHashMap<String, TaxiBooking>();
    private final List<Object> mEvents = new ArrayList<Object>();
    private int mNextTaxiBooking = 1;

    Backend(City city) {
        mCity = city;
    }

    synchronized Reply handle(Req r) throws IOException {
        String path = r.path.endsWith("/") || r.path.startsWith("/stub/") ? r.path : r.path + "/";
        if (path.startsWith("/stub/icon/")) return icon(r);
        switch (path) {
            case "/stub/events": return Reply.json(mEvents);
            case "/api/config/": return config(r);
            case "/api/providers/": return providers(r);
            case "/api/auth/login/": return login(r);
            case "/api/auth/logout/": return logout(r);
            case "/api/profile/": return profile(r);
            case "/api/profile/add-credit-card/": return addCard(r);
            case "/api/fare/taxi/": return taxiFare(r);
            case "/api/taxi/hail/":
            case "/api/taxi/book/": return taxiBook(r);
            case "/api/taxi/status/": return taxiStatus(r);
            case "/api/taxi/cancel/": return taxiCancel(r);
            case "/api/taxi/estimate/": return taxiEstimate(r);
            case "/api/taxi/vehicles/": return taxiVehicles(r);
            case "/api/transit/route/get-details/": return routeDetails(r);
            case "/api/transit/real-time/": return realTime(r);
            case "/api/transit/route-data/": return routeData(r);
            case "/api/transit/schedule-info/": return scheduleInfo(r);
            case "/api/transit/schedule-info-today/": return daySchedule(r, mCity.now().toLocalDate());
            case "/api/transit/schedule-info-date/": return daySchedule(r, date(r.param("date")));
            case "/api/events/create/": return events(r);
            default: return null;
        }
    }

    /** The ApiResponse envelope: success, message, mUid, result. */
    private Reply envelope(Req r, boolean success, String message, Object result) {
        return Reply.json(obj("success", success, "message", message, "mUid", r.param("uid"), "result", result));
    }

    private Reply fail(Req r, String message) {
        return envelope(r, false, message, null);
    }

    // ---- config and providers ----

    private Reply config(Req r) {
        String uid = r.param("uid");
        if (uid == null || uid.isEmpty()) {
            uid = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            r.params.put("uid", uid);
        }
        mUids.add(uid);
        List<Object> providers = new ArrayList<Object>();
        for (JsonObject p : mCity.providers) {
            String type = str(p, "type");
            providers.add(obj("id", str(p, "id"), "type", type, "name", str(p, "name"),
                    "icon", r.base() + "/stub/icon/" + type + ".png",
                    "icon_active", r.base() + "/stub/icon/active/" + type + ".png",
                    "price_formula", str(p, "price_formula"), "price_override", nonEmpty(str(p, "price_override")),
                    "active", true, "cache", true, "cache_time", (int) num(p, "cache_time"), "show_on_map", true,
                    "ride_type", (int) num(p, "ride_type"), "travel_mode", str(p, "travel_mode"),
                    "transit", plain(p.get("transit"))));
        }
        Map<String, Object> profile = mSessions.get(uid);
        return envelope(r, true, null, obj("lat", mCity.lat, "lng", mCity.lng, "radius", mCity.radius,
                "providers", providers, "profile_json", profile,
                "ride_types", plain(mCity.data.get("ride_types")),
                "transit_vehicle_types", plain(mCity.data.get("transit_vehicle_types")),
                "is_authenticated", profile != null,
                "screen_ads", plain(mCity.data.get("screen_ads")),
                "taxi_driver", profile != null && Boolean.TRUE.equals(profile.get("taxi_driver")),
                "car2go_auth", false));
    }

    private Reply providers(Req r) {
        if (!r.has("lat") || !r.has("lng")) return fail(r, "lat and lng are required");
        double lat = r.num("lat", 0), lng = r.num("lng", 0);
        double radius = r.num("radius", 1000);
        Set<Integer> rideTypes = null;
        if (r.has("ride_types")) {
            rideTypes = new HashSet<Integer>();
            for (String t : r.param("ride_types").split(",")) {
                if (!t.trim().isEmpty()) rideTypes.add(Integer.parseInt(t.trim()));
            }
        }
        List<Object[]> found = new ArrayList<Object[]>();
        for (JsonObject m : mCity.markers) {
            JsonObject p = mCity.provider(str(m, "provider"));
            if (rideTypes != null && !rideTypes.contains((int) num(p, "ride_type"))) continue;
            double d = haversine(lat, lng, num(m, "lat"), num(m, "lng"));
            if (d <= radius) found.add(new Object[] {d, markerJson(m, p)});
        }
        boolean transit = !"false".equals(r.param("bus")) && (rideTypes == null || rideTypes.contains(0));
        if (transit) {
            LocalDate today = mCity.now().toLocalDate();
            for (JsonObject s : mCity.stops) {
                double d = haversine(lat, lng, num(s, "lat"), num(s, "lng"));
                if (d <= radius) found.add(new Object[] {d, mCity.transitMarker(s, today)});
            }
        }
        Collections.sort(found, (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        List<Object> result = new ArrayList<Object>();
        for (Object[] f : found) result.add(f[1]);
        return envelope(r, true, null, result);
    }

    private Map<String, Object> markerJson(JsonObject m, JsonObject p) {
        String id = str(m, "id");
        String type = str(p, "type");
        return obj("type", type, "marker_id", id, "position_id", id, "provider_id", type,
                "position", City.positionJson(id, "point", num(m, "lat"), num(m, "lng"), plain(m.get("details")),
                        (int) num(p, "cache_time"), 0),
                "provider", obj("id", Long.parseLong(str(p, "id")), "name", str(p, "name"),
                        "price_formula", str(p, "price_formula"), "price_override", nonEmpty(str(p, "price_override")),
                        "android_namespace", str(p, "android_namespace"), "android_download", str(p, "android_download"),
                        "active", true, "show_on_map", true, "provider_color", str(p, "color"),
                        "bounce", plain(p.get("bounce"))));
    }

    /** A round icon in the provider's colour, of the size asked for (?width=&height=). */
    private Reply icon(Req r) throws IOException {
        String file = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".png", "");
        boolean active = r.path.contains("/active/");
        JsonObject p = mCity.provider(file);
        Color color = p != null ? Color.decode(str(p, "color")) : Color.GRAY;
        if (active) color = color.darker();
        int w = (int) r.num("width", 44), h = (int) r.num("height", 44);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillOval(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- sessions and profile ----

    private Reply login(Req r) {
        String backend = r.param("backend"), token = r.param("access_token");
        if (backend == null || token == null || token.isEmpty()) return fail(r, "backend and access_token are required");
        String uid = r.param("uid");
        if (uid == null) {
            uid = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            r.params.put("uid", uid);
        }
        int id = ((backend + ":" + token).hashCode() & 0x7fffffff) % 1000000;
        String name = backend.substring(0, 1).toUpperCase(Locale.US) + backend.substring(1);
        Map<String, Object> profile = obj("id", id, "email", backend + "." + id + "@users.example",
                "first_name", name, "last_name", "User " + id % 10000,
                "phone_number", String.format(Locale.US, "512555%04d", id % 10000),
                "image", r.base() + "/stub/icon/profile.png", "image_src", backend,
                "received_rides", 0, "shared_rides", 0, "following", 0, "followers", 0, "taxi_driver", false,
                "summary", "Signed in with " + name,
                "braintree_profile", obj("customer_id", "cust" + id, "credit_cards", new ArrayList<Object>()));
        mSessions.put(uid, profile);
        mUids.add(uid);
        return envelope(r, true, null, profile);
    }

    private Reply logout(Req r) {
        Map<String, Object> profile = mSessions.remove(r.param("uid", ""));
        return profile == null ? fail(r, "not logged in") : envelope(r, true, null, null);
    }

    private Reply profile(Req r) {
        Map<String, Object> profile = mSessions.get(r.param("uid", ""));
        return profile == null ? fail(r, "not logged in") : envelope(r, true, null, profile);
    }

    /** Adds a card to the session's profile; the app sends no card data, so the card is made up. */
    @SuppressWarnings("unchecked")
    private Reply addCard(Req r) {
        Map<String, Object> profile = mSessions.get(r.param("uid", ""));
        if (profile == null) return fail(r, "not logged in");
        List<Object> cards = (List<Object>) ((Map<String, Object>) profile.get("braintree_profile")).get("credit_cards");
        int n = cards.size() + 1;
        int id = (Integer) profile.get("id");
        Map<String, Object> card = obj("image", r.base() + "/stub/icon/card.png", "type", "Visa",
                "expiration_date", mCity.now().plusYears(3).format(DateTimeFormatter.ofPattern("MM/yyyy")),
                "token", "card" + id + "-" + n,
                "masked_number", String.format(Locale.US, "411111******%04d", (id + n * 1111) % 10000));
        cards.add(card);
        return envelope(r, true, null, card);
    }

    // ---- taxi ----

    /** A metered fare over the road distance (straight line x road factor) between two points. */
    Map<String, Object> fare(double lat, double lng, double endLat, double endLng) {
        JsonObject f = mCity.data.getAsJsonObject("taxi_fare");
        double meters = haversine(lat, lng, endLat, endLng) * num(mCity.data.getAsJsonObject("road_factor"), "driving");
        double miles = meters / METERS_PER_MILE;
        int seconds = (int) Math.round(meters / num(mCity.data.getAsJsonObject("speeds_mps"), "driving"));
        double initial = num(f, "initial");
        double metered = round(miles * num(f, "per_mile"), 2);
        double extras = 0;
        for (JsonElement e : f.getAsJsonArray("extra_charges")) extras += num(e.getAsJsonObject(), "charge");
        double tipPercentage = num(f, "tip_percentage");
        double tip = round((initial + metered + extras) * tipPercentage / 100, 2);
        return obj("duration", seconds, "distance", round(miles, 2), "initial", initial, "metered", metered,
                "extra_charges", plain(f.get("extra_charges")), "tip", tip, "tip_percentage", tipPercentage,
                "total", round(initial + metered + extras + tip, 2), "rate_area", str(f, "rate_area"),
                "flat_rates", plain(f.get("flat_rates")));
    }

    private Reply taxiFare(Req r) {
        if (!r.has("lat") || !r.has("lng") || !r.has("end_lat") || !r.has("end_lng")) {
            return fail(r, "lat, lng, end_lat and end_lng are required");
        }
        return envelope(r, true, null, fare(r.num("lat", 0), r.num("lng", 0), r.num("end_lat", 0), r.num("end_lng", 0)));
    }

    private static class TaxiBooking {
        String id;
        double lat, lng;
        Double endLat, endLng;
        JsonObject cab;
        int state;
        boolean cancelled;
        double finalFare;
    }

    private boolean cabBusy(JsonObject cab) {
        for (TaxiBooking b : mTaxiBookings.values()) {
            if (b.cab == cab && !b.cancelled && b.state < TAXI_STATES.length - 1) return true;
        }
        return false;
    }

    private Reply taxiBook(Req r) {
        if (!r.has("lat") || !r.has("lng")) return fail(r, "lat and lng are required");
        TaxiBooking b = new TaxiBooking();
        b.lat = r.num("lat", 0);
        b.lng = r.num("lng", 0);
        if (r.has("end_lat") && r.has("end_lng")) {
            b.endLat = r.num("end_lat", 0);
            b.endLng = r.num("end_lng", 0);
        }
        double best = Double.MAX_VALUE;
        for (JsonObject m : mCity.markers) {
            if (num(mCity.provider(str(m, "provider")), "ride_type") != 2 || cabBusy(m)) continue;
            double d = haversine(b.lat, b.lng, num(m, "lat"), num(m, "lng"));
            if (d < best) {
                best = d;
                b.cab = m;
            }
        }
        if (b.cab == null) return fail(r, "no taxi available");
        b.id = String.valueOf(mNextTaxiBooking++);
        mTaxiBookings.put(b.id, b);
        return envelope(r, true, null, obj("id", b.id,
                "confirmations", obj("dispatchconfirmation", "YC-" + b.id + "-" + str(b.cab, "id"))));
    }

    /** Answers the booking's current state, then moves it one step on for the next call. */
    private Reply taxiStatus(Req r) {
        TaxiBooking b = mTaxiBookings.get(r.param("id", ""));
        if (b == null) return fail(r, "unknown booking");
        String status = b.cancelled ? "Cancelled" : TAXI_STATES[b.state];
        double cabLat = num(b.cab, "lat"), cabLng = num(b.cab, "lng");
        double vLat, vLng;
        if (b.cancelled || b.state == 0) {
            vLat = cabLat;
            vLng = cabLng;
        } else if (b.state == 1) {
            vLat = (cabLat + b.lat) / 2;
            vLng = (cabLng + b.lng) / 2;
        } else if (b.state == 2) {
            vLat = b.lat;
            vLng = b.lng;
        } else {
            // a hail has no destination: the ride ends where the rider is when it completes
            vLat = b.endLat != null ? b.endLat : r.num("lat", b.lat);
            vLng = b.endLng != null ? b.endLng : r.num("lng", b.lng);
            if (b.finalFare == 0) {
                Map<String, Object> fare = fare(b.lat, b.lng, vLat, vLng);
                b.finalFare = round((Double) fare.get("total") - (Double) fare.get("tip"), 2);
            }
        }
        JsonObject dispatch = mCity.provider(str(b.cab, "provider")).getAsJsonObject("dispatch");
        Map<String, Object> result = obj("status", status, "pickup_location", obj("lat", b.lat, "lng", b.lng),
                "final_fare", b.finalFare, "dispatch", plain(dispatch),
                "driver_name", str(b.cab.getAsJsonObject("details"), "driver"),
                "vehicle", obj("id", str(b.cab, "id"), "lat", round(vLat, 6), "lng", round(vLng, 6)));
        if (!b.cancelled && b.state < TAXI_STATES.length - 1) b.state++;
        return envelope(r, true, null, result);
    }

    private Reply taxiCancel(Req r) {
        TaxiBooking b = mTaxiBookings.get(r.param("id", ""));
        if (b == null) return envelope(r, false, "unknown booking", false);
        if (b.state == TAXI_STATES.length - 1) return envelope(r, false, "ride already completed", false);
        b.cancelled = true;
        return envelope(r, true, null, true);
    }

    private Reply taxiEstimate(Req r) {
        if (!r.has("lat") || !r.has("lng") || !r.has("end_lat") || !r.has("end_lng")) {
            return fail(r, "lat, lng, end_lat and end_lng are required");
        }
        Map<String, Object> fare = fare(r.num("lat", 0), r.num("lng", 0), r.num("end_lat", 0), r.num("end_lng", 0));
        return envelope(r, true, null, obj("estimate", obj("distance", String.valueOf(fare.get("distance")),
                "total", fare.get("total"), "unit", "mi")));
    }

    private Reply taxiVehicles(Req r) {
        if (!r.has("lat") || !r.has("lng")) return fail(r, "lat and lng are required");
        double lat = r.num("lat", 0), lng = r.num("lng", 0), radius = r.num("radius", 2000);
        List<Object> result = new ArrayList<Object>();
        for (JsonObject m : mCity.markers) {
            JsonObject p = mCity.provider(str(m, "provider"));
            if (num(p, "ride_type") != 2 || haversine(lat, lng, num(m, "lat"), num(m, "lng")) > radius) continue;
            double bearing = (Math.toDegrees(Math.atan2(lng - num(m, "lng"), lat - num(m, "lat"))) + 360) % 360;
            String driver = str(m.getAsJsonObject("details"), "driver");
            result.add(obj("type", "taxi", "id", str(m, "id"), "fleet_id", str(p, "type"),
                    "status", cabBusy(m) ? "busy" : "free", "bearing", String.valueOf(Math.round(bearing)),
                    "lat", num(m, "lat"), "lng", num(m, "lng"),
                    "driver", obj("id", "drv-" + str(m, "id"), "name", driver)));
        }
        return envelope(r, true, null, result);
    }

    // ---- transit ----

    private Reply routeDetails(Req r) {
        String key = r.param("route_key_name", "");
        Object[] found = mCity.findKey(key);
        if (found == null) return Reply.json(obj("success", false, "message", "unknown route_key_name " + key));
        Pattern p = (Pattern) found[0];
        int k = (Integer) found[1];
        JsonObject s = p.stops.get(k);
        return Reply.json(obj("success", true, "result", obj("type", "transit", "stop_id", str(s, "stop_id"),
                "position", City.positionJson(str(s, "stop_id"), "transit", num(s, "lat"), num(s, "lng"), null, 3600, 1000),
                "stop", mCity.stopJson(s),
                "routes", list(mCity.routeJson(p, k, mCity.now().toLocalDate(), key)))));
    }

    /** Next departures of every route at the stops named (by stop key name or stop id). */
    private Reply realTime(Req r) {
        ZonedDateTime now = mCity.now();
        int nowSeconds = now.toLocalTime().toSecondOfDay();
        long midnight = now.toLocalDate().atStartOfDay(mCity.zone).toEpochSecond();
        List<Object> result = new ArrayList<Object>();
        for (String id : r.param("position_ids", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            Object[] found = mCity.findKey(id.trim());
            String stopId = found != null ? str(((Pattern) found[0]).stops.get((Integer) found[1]), "stop_id") : id.trim();
            for (Object[] pk : mCity.patternsAt(stopId)) {
                Pattern p = (Pattern) pk[0];
                int k = (Integer) pk[1];
                List<Object> predictions = new ArrayList<Object>();
                String service = p.serviceOn(now.toLocalDate());
                if (service != null) {
                    for (int t : p.departures(service, k)) {
                        if (t < nowSeconds || predictions.size() >= 3) continue;
                        predictions.add(obj("direction_num", String.valueOf(p.dir),
                                "minutes", String.valueOf((t - nowSeconds) / 60),
                                "summary", p.shortName() + " " + p.headsign, "route_id", p.routeId(),
                                "est_time", midnight + t));
                    }
                }
                result.add(obj("stop_key_name", p.keyAt(k), "predictions", predictions));
            }
        }
        return envelope(r, true, null, result);
    }

    private Reply routeData(Req r) {
        List<Object> result = new ArrayList<Object>();
        if (!mCity.agencyName().equalsIgnoreCase(r.param("agency_name", "").trim())) {
            return envelope(r, true, "no routes for agency " + r.param("agency_name"), result);
        }
        Set<String> done = new HashSet<String>();
        for (String number : r.param("route_numbers", "").split(",")) {
            for (Pattern p : mCity.patterns) {
                if (p.dir != 0 || !p.routeId().equals(number.trim()) || !done.add(number.trim())) continue;
                if (p.route.has("route_data") && !p.route.get("route_data").getAsBoolean()) continue; // a route with no line data
                List<Object> stops = new ArrayList<Object>();
                List<double[]> points = new ArrayList<double[]>();
                for (int k = 0; k < p.stops.size(); k++) {
                    JsonObject s = p.stops.get(k);
                    stops.add(obj("stop_id", str(s, "stop_id"), "stop_sequence", k + 1,
                            "lat", num(s, "lat"), "lng", num(s, "lng"), "stop_name", str(s, "stop_name")));
                    points.add(new double[] {num(s, "lat"), num(s, "lng")});
                }
                result.add(obj("route_number", p.routeId(),
                        "route_data", obj("stops", stops, "route", StubServer.encodePolyline(points))));
            }
        }
        return envelope(r, true, null, result);
    }

    /** The whole timetable of one route at one stop, per service with its days (ScheduleInfo). */
    private Reply scheduleInfo(Req r) {
        Object[] found = mCity.findKey(r.param("route_key_name", ""));
        if (found == null) return fail(r, "unknown route_key_name");
        Pattern p = (Pattern) found[0];
        int k = (Integer) found[1];
        List<Object> times = new ArrayList<Object>();
        long start = Long.MAX_VALUE, end = 0;
        for (Map.Entry<String, JsonElement> e : p.route.getAsJsonObject("schedules").entrySet()) {
            JsonObject service = mCity.data.getAsJsonObject("services").getAsJsonObject(e.getKey());
            Map<String, Object> days = new LinkedHashMap<String, Object>();
            for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
                days.put(day, (int) num(service, day));
            }
            start = Math.min(start, (long) num(service, "start_date"));
            end = Math.max(end, (long) num(service, "end_date"));
            for (int t : p.departures(e.getKey(), k)) {
                times.add(obj("arrival_time", City.clock(t), "departure_time", City.clock(t), "days", days));
            }
        }
        return envelope(r, true, null, obj("schedule_start", String.valueOf(start), "schedule_end", String.valueOf(end),
                "schedule_times", times));
    }

    /** One day's departures of one route at one stop (DaySchedule). */
    private Reply daySchedule(Req r, LocalDate date) {
        Object[] found = mCity.findKey(r.param("route_key_name", ""));
        if (found == null) return fail(r, "unknown route_key_name");
        if (date == null) return fail(r, "date must be YYYY-MM-DD");
        Pattern p = (Pattern) found[0];
        String service = p.serviceOn(date);
        List<Object> times = new ArrayList<Object>();
        if (service != null) {
            for (int t : p.departures(service, (Integer) found[1])) {
                times.add(obj("arrival_time", City.clock(t), "departure_time", City.clock(t)));
            }
        }
        return envelope(r, true, null, obj("valid", String.valueOf(service != null), "schedule_times", times));
    }

    private static LocalDate date(String s) {
        if (s == null) return null;
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.length() != 8) return null;
        return LocalDate.of(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)),
                Integer.parseInt(digits.substring(6, 8)));
    }

    // ---- events ----

    private Reply events(Req r) {
        if (!"POST".equals(r.method)) return fail(r, "POST a JSON list");
        JsonElement posted = new JsonParser().parse(r.body);
        if (!posted.isJsonArray()) return fail(r, "POST a JSON list");
        for (JsonElement e : posted.getAsJsonArray()) mEvents.add(plain(e));
        return envelope(r, true, null, posted.getAsJsonArray().size());
    }

    private static String nonEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}

/*
 * Stand-in data for the app's servers (not reachable here): the one city of data/city.json
 * (providers, vehicles, transit stops, routes, schedules, places) and the transit computations
 * the stand-in server answers from (departures per stop and service day, stop key names).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.StubServer.haversine;
import static stubserver.StubServer.list;
import static stubserver.StubServer.obj;

class City {

    final JsonObject data;
    final String name;
    final String state;
    final double lat;
    final double lng;
    final int radius;
    final ZoneId zone;
    final JsonObject agency;
    final List<JsonObject> providers = new ArrayList<JsonObject>();
    final List<JsonObject> markers = new ArrayList<JsonObject>();
    final List<JsonObject> stops = new ArrayList<JsonObject>();
    final List<JsonObject> places = new ArrayList<JsonObject>();
    final List<Pattern> patterns = new ArrayList<Pattern>();
    private final Map<String, JsonObject> mProviderByType = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> mStopById = new LinkedHashMap<String, JsonObject>();

    private City(JsonObject data) {
        this.data = data;
        JsonObject city = data.getAsJsonObject("city");
        name = str(city, "name");
        state = str(city, "state");
        lat = num(city, "lat");
        lng = num(city, "lng");
        radius = (int) num(city, "radius");
        zone = ZoneId.of(str(city, "timezone"));
        agency = data.getAsJsonObject("agency");
        for (JsonElement e : data.getAsJsonArray("providers")) {
            providers.add(e.getAsJsonObject());
            mProviderByType.put(str(e.getAsJsonObject(), "type"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("markers")) markers.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("stops")) {
            stops.add(e.getAsJsonObject());
            mStopById.put(str(e.getAsJsonObject(), "stop_id"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("places")) places.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("routes")) {
            patterns.add(new Pattern(e.getAsJsonObject(), 0));
            patterns.add(new Pattern(e.getAsJsonObject(), 1));
        }
    }

    static City load() throws IOException {
        InputStream in = City.class.getResourceAsStream("/city.json");
        if (in == null) throw new IOException("city.json not on the class path");
        try {
            return new City(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } finally {
            in.close();
        }
    }

    JsonObject provider(String type) {
        return mProviderByType.get(type);
    }

    JsonObject stop(String stopId) {
        return mStopById.get(stopId);
    }

    String agencyName() {
        return str(agency, "agency_name");
    }

    ZonedDateTime now() {
        return ZonedDateTime.now(zone);
    }

    /** The nearest data place within 150 m, or null. */
    JsonObject placeNear(double la, double ln) {
        JsonObject best = null;
        double bestDist = 150;
        for (JsonObject p : places) {
            double d = haversine(la, ln, num(p, "lat"), num(p, "lng"));
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** The address of the data place within 150 m, else the coordinates and the city. */
    String address(double la, double ln) {
        JsonObject place = placeNear(la, ln);
        return place != null ? str(place, "address")
                : String.format(Locale.US, "%.5f,%.5f, %s, %s", la, ln, name, state);
    }

    /**
     * One direction of a route: its stops in travel order, minutes from the first stop, and the
     * headsign. Direction 1 runs the route's stop list backwards.
     */
    class Pattern {
        final JsonObject route;
        final int dir;
        final String headsign;
        final List<JsonObject> stops = new ArrayList<JsonObject>();
        final int[] minutes;

        Pattern(JsonObject route, int dir) {
            this.route = route;
            this.dir = dir;
            headsign = route.getAsJsonArray("headsigns").get(dir).getAsString();
            JsonArray ids = route.getAsJsonArray("stops");
            JsonArray mins = route.getAsJsonArray("minutes");
            int n = ids.size();
            int total = mins.get(n - 1).getAsInt();
            minutes = new int[n];
            for (int k = 0; k < n; k++) {
                int src = dir == 0 ? k : n - 1 - k;
                stops.add(stop(ids.get(src).getAsString()));
                minutes[k] = dir == 0 ? mins.get(src).getAsInt() : total - mins.get(src).getAsInt();
            }
        }

        String routeId() {
            return str(route, "route_id");
        }

        String shortName() {
            return str(route, "short_name");
        }

        int indexOf(String stopId) {
            for (int k = 0; k < stops.size(); k++) {
                if (str(stops.get(k), "stop_id").equals(stopId)) return k;
            }
            return -1;
        }

        /** The key the app builds for a stop of this route: slug of stop, line, headsign, agency. */
        String keyAt(int k) {
            return slug(str(stops.get(k), "stop_name") + shortName() + headsign + agencyName());
        }

        /** Departures from stop k under one service, in seconds after midnight, ascending. */
        List<Integer> departures(String serviceId, int k) {
            List<Integer> times = new ArrayList<Integer>();
            JsonObject schedule = route.getAsJsonObject("schedules").getAsJsonObject(serviceId);
            if (schedule == null || k >= stops.size() - 1) return times;
            int first = minutesOfDay(str(schedule, "first"));
            int last = minutesOfDay(str(schedule, "last"));
            int every = (int) num(schedule, "every");
            for (int t = first; t <= last; t += every) {
                times.add((t + minutes[k]) * 60);
            }
            return times;
        }

        /** The service of this route running on the date, or null when it does not run. */
        String serviceOn(LocalDate date) {
            for (Map.Entry<String, JsonElement> e : route.getAsJsonObject("schedules").entrySet()) {
                if (runsOn(e.getKey(), date)) return e.getKey();
            }
            return null;
        }
    }

    /** Patterns that depart from the stop (the stop is not their last one), with its index. */
    List<Object[]> patternsAt(String stopId) {
        List<Object[]> result = new ArrayList<Object[]>();
        for (Pattern p : patterns) {
            int k = p.indexOf(stopId);
            if (k >= 0 && k < p.stops.size() - 1) result.add(new Object[] {p, k});
        }
        return result;
    }

    /** The pattern and stop index whose key matches, compared on letters and digits only. */
    Object[] findKey(String key) {
        String wanted = normalize(key);
        for (Pattern p : patterns) {
            for (int k = 0; k < p.stops.size() - 1; k++) {
                if (normalize(p.keyAt(k)).equals(wanted)) return new Object[] {p, k};
            }
        }
        return null;
    }

    boolean runsOn(String serviceId, LocalDate date) {
        JsonObject s = data.getAsJsonObject("services").getAsJsonObject(serviceId);
        if (s == null) return false;
        long day = date.getYear() * 10000L + date.getMonthValue() * 100 + date.getDayOfMonth();
        if (day < (long) num(s, "start_date") || day > (long) num(s, "end_date")) return false;
        DayOfWeek dow = date.getDayOfWeek();
        return num(s, dow.name().toLowerCase(Locale.US)) == 1;
    }

    // ---- JSON shapes of the transit feed (Transit, Stop, Route and their parts) ----

    Map<String, Object> stopJson(JsonObject s) {
        return obj("stop_id", str(s, "stop_id"), "stop_code", str(s, "stop_id"), "stop_name", str(s, "stop_name"),
                "stop_desc", str(s, "stop_desc"), "stop_lat", num(s, "lat"), "stop_lon", num(s, "lng"),
                "zone_id", str(s, "zone_id"), "stop_url", str(agency, "agency_url") + "/stops/" + str(s, "stop_id"),
                "location_type", "0", "parent_station", "", "stop_timezone", zone.getId(),
                "wheelchair_boarding", (int) num(s, "wheelchair_boarding"));
    }

    Map<String, Object> agencyJson() {
        Map<String, Object> a = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> e : agency.entrySet()) a.put(e.getKey(), e.getValue().getAsString());
        return a;
    }

    /** One route of a stop as the feed gives it: today's service id, all departure lists, fare. */
    Map<String, Object> routeJson(Pattern p, int k, LocalDate date, String stopKeyName) {
        JsonObject r = p.route;
        Map<String, Object> departures = new LinkedHashMap<String, Object>();
        Map<String, Object> services = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> e : r.getAsJsonObject("schedules").entrySet()) {
            List<Object> times = new ArrayList<Object>();
            for (int t : p.departures(e.getKey(), k)) times.add(clock(t));
            departures.put(e.getKey(), times);
            JsonObject s = data.getAsJsonObject("services").getAsJsonObject(e.getKey());
            Map<String, Object> service = obj("service_id", e.getKey());
            for (Map.Entry<String, JsonElement> f : s.entrySet()) service.put(f.getKey(), f.getValue().getAsLong());
            services.put(e.getKey(), service);
        }
        String serviceId = p.serviceOn(date);
        if (serviceId == null) serviceId = departures.keySet().iterator().next();
        String fareId = str(r, "fare_id");
        JsonObject fare = data.getAsJsonObject("fares").getAsJsonObject(fareId);
        return obj(
                "route", obj("route_id", p.routeId(), "route_short_name", p.shortName(),
                        "route_long_name", str(r, "long_name"), "route_desc", str(r, "long_name") + " towards " + p.headsign,
                        "route_type", String.valueOf((int) num(r, "route_type")),
                        "route_url", str(agency, "agency_url") + "/routes/" + p.routeId(),
                        "route_color", str(r, "color"), "route_text_color", str(r, "text_color"),
                        "agency_id", str(agency, "agency_id"), "stop_sequence", String.valueOf(k + 1)),
                "agency", agencyJson(),
                "route_id", p.routeId(),
                "trip_headsign", p.headsign,
                "trip_short_name", p.shortName(),
                "direction_id", String.valueOf(p.dir),
                "block_id", p.routeId() + "-" + p.dir,
                "shape_id", p.routeId() + "-" + p.dir,
                "wheelchair_accessible", "1",
                "stop_key_name", stopKeyName != null ? stopKeyName : p.keyAt(k),
                "service_id", serviceId,
                "departure_times", departures,
                "service", services,
                "fare", obj("fare_id", fareId, "route_id", p.routeId(), "origin_id", "", "destination_id", "", "contains_id", ""),
                "fare_attributes", obj("fare_id", fareId, "price", num(fare, "price"), "currency_type", str(fare, "currency_type"),
                        "payment_method", str(fare, "payment_method"), "transfers", str(fare, "transfers"),
                        "transfer_duration", str(fare, "transfer_duration")));
    }

    /** A stop as the providers list gives it (a Transit marker). */
    Map<String, Object> transitMarker(JsonObject s, LocalDate date) {
        String stopId = str(s, "stop_id");
        List<Object> routes = new ArrayList<Object>();
        for (Object[] pk : patternsAt(stopId)) routes.add(routeJson((Pattern) pk[0], (Integer) pk[1], date, null));
        String positionId = routes.isEmpty() ? slug(str(s, "stop_name") + agencyName())
                : (String) ((Map<?, ?>) routes.get(0)).get("stop_key_name");
        return obj("type", "transit", "provider_id", "capmetro", "marker_id", "transit-" + stopId,
                "position_id", positionId, "stop_id", stopId,
                "position", positionJson(stopId, "transit", num(s, "lat"), num(s, "lng"), null, 3600, 1000),
                "stop", stopJson(s), "routes", routes);
    }

    static Map<String, Object> positionJson(String id, String type, double la, double ln, Object details, int cacheTime, double radius) {
        return obj("id", id, "type", type, "lat", la, "lng", ln, "details", details, "cache_time", cacheTime, "radius", radius);
    }

    // ---- small helpers ----

    static String slug(String s) {
        String slug = s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
        return slug.replaceAll("^-+|-+$", "");
    }

    static String normalize(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    static int minutesOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Seconds after midnight as the feed's "HH:MM:SS". */
    static String clock(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Seconds after midnight as Google's "5:07pm". */
    static String clock12(int seconds) {
        int h = seconds / 3600 % 24;
        int m = seconds / 60 % 60;
        return String.format(Locale.US, "%d:%02d%s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "am" : "pm");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    /** A data object as plain maps and lists, for copying into answers. */
    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) map.put(f.getKey(), plain(f.getValue()));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> items = list();
            for (JsonElement f : e.getAsJsonArray()) items.add(plain(f));
            return items;
        }
        if (e.getAsJsonPrimitive().isNumber()) {
            return e.getAsString().contains(".") ? (Object) e.getAsDouble() : (Object) e.getAsLong();
        }
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        return e.getAsString();
    }
}

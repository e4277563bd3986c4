/*
 * Stand-in for Google's maps web services (directions, distance matrix, place autocomplete and
 * details) and MapQuest's route matrix (not reachable here); computes answers from the request and
 * data/city.json: straight-line distances times a road factor, durations from a speed per mode,
 * transit itineraries from the data's routes and timetables. Keys and URL signatures are not checked.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.City.num;
import static stubserver.City.str;
import static stubserver.StubServer.haversine;
import static stubserver.StubServer.latLng;
import static stubserver.StubServer.list;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.round;

class Google {

    private static final double METERS_PER_MILE = 1609.344;
    private static final String[] COMPASS = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

    private final City mCity;

    Google(City city) {
        mCity = city;
    }

    Reply handle(Req r) {
        switch (r.path) {
            case "/maps/api/directions/json": return directions(r);
            case "/maps/api/distancematrix/json": return distanceMatrix(r);
            case "/maps/api/place/autocomplete/json": return autocomplete(r);
            case "/maps/api/place/details/json": return placeDetails(r);
            case "/directions/v2/routematrix": return routeMatrix(r);
            default: return null;
        }
    }

    // ---- per-mode travel ----

    /** walking, bicycling or driving; anything else travels as driving. */
    private static String mode(String mode) {
        return "walking".equals(mode) || "bicycling".equals(mode) ? mode : "driving";
    }

    private double meters(String mode, double[] a, double[] b) {
        // Distance in this stub is the straight-line haversine length times a fixed per-mode road
        // factor from the data. This holds for directions, the distance matrix and the MapQuest
        // matrix alike. Google and MapQuest instead measure along an actual road network.
        return haversine(a[0], a[1], b[0], b[1]) * num(mCity.data.getAsJsonObject("road_factor"), mode(mode));
    }

    private int seconds(String mode, double meters) {
        return (int) Math.round(meters / num(mCity.data.getAsJsonObject("speeds_mps"), mode(mode)));
    }

    /** Driving in traffic: slower in the morning and evening peaks, local time. */
    private int inTraffic(int seconds, long epochSeconds) {
        int hour = Instant.ofEpochSecond(epochSeconds).atZone(mCity.zone).getHour();
        // Traffic here is only a fixed multiplier by local hour, 1.35 in the two peaks and 1.1
        // otherwise. Google derives duration_in_traffic from traffic data for the departure time
        // instead.
        boolean peak = (hour >= 7 && hour < 9) || (hour >= 16 && hour < 19);
        return (int) Math.round(seconds * (peak ? 1.35 : 1.1));
    }

    // ---- directions ----

    private Reply directions(Req r) {
        if (!r.has("origin") || !r.has("destination")) {
            return Reply.json(obj("status", "INVALID_REQUEST", "routes", list()));
        }
        double[] origin = latLng(r.param("origin"));
        double[] destination = latLng(r.param("destination"));
        boolean metric = !"imperial".equals(r.param("units"));
        String mode = r.param("mode", "driving");
        long departure = r.has("departure_time") ? Long.parseLong(r.param("departure_time")) : Instant.now().getEpochSecond();
        List<Object> routes = new ArrayList<Object>();
        if ("transit".equals(mode)) {
            routes.addAll(transitRoutes(origin, destination, departure, metric, "true".equals(r.param("alternatives")), r.base()));
        }
        if (routes.isEmpty()) {
            // also transit's answer when no line gets there: walk
            String m = "transit".equals(mode) ? "walking" : mode(mode);
            double meters = meters(m, origin, destination);
            int seconds = seconds(m, meters);
            Integer traffic = "driving".equals(m) && r.has("departure_time") ? inTraffic(seconds, departure) : null;
            List<double[]> line = list2(origin, destination);
            Map<String, Object> step = step(m, "Head <b>" + compass(origin, destination) + "</b> toward <b>"
                    + mCity.address(destination[0], destination[1]) + "</b>", origin, destination, meters, seconds, line, metric);
            Map<String, Object> leg = leg(origin, destination, meters, seconds, list(step), metric);
            if (traffic != null) leg.put("duration_in_traffic", textValue(duration(traffic), traffic));
            routes.add(route(leg, line, m + " to " + mCity.address(destination[0], destination[1])));
        }
        return Reply.json(obj("status", "OK", "routes", routes));
    }

    /**
     * The quickest ride on each line direction (walk to a stop, the next departure there, ride,
     * walk on), earliest arrival first and sooner than walking; one route, or up to three with
     * alternatives.
     */
    private List<Object> transitRoutes(double[] origin, double[] destination, long departure, boolean metric,
                                      boolean alternatives, String base) {
        ZonedDateTime start = Instant.ofEpochSecond(departure).atZone(mCity.zone);
        LocalDate date = start.toLocalDate();
        long midnight = date.atStartOfDay(mCity.zone).toEpochSecond();
        int startSeconds = start.toLocalTime().toSecondOfDay();
        List<double[]> plans = new ArrayList<double[]>();   // {final arrival, pattern index, i, j, departure}
        // Each plan is one ride on a single pattern, with walks before and after. Unlike Google
        // transit directions, which can chain several lines, this stub never builds an itinerary
        // with a transfer.
        for (int pi = 0; pi < mCity.patterns.size(); pi++) {
            City.Pattern p = mCity.patterns.get(pi);
            String service = p.serviceOn(date);
            if (service == null) continue;
            double[] best = null;
            for (int i = 0; i < p.stops.size() - 1; i++) {
                double walk1 = seconds("walking", meters("walking", origin, point(p.stops.get(i))));
                Integer dep = null;
                for (int t : p.departures(service, i)) {
                    if (t >= startSeconds + walk1) {
                        dep = t;
                        break;
                    }
                }
                if (dep == null) continue;
                for (int j = i + 1; j < p.stops.size(); j++) {
                    double walk2 = seconds("walking", meters("walking", point(p.stops.get(j)), destination));
                    double arrival = dep + (p.minutes[j] - p.minutes[i]) * 60 + walk2;
                    if (best == null || arrival < best[0]) best = new double[] {arrival, pi, i, j, dep};
                }
            }
            if (best != null) plans.add(best);
        }
        Collections.sort(plans, (a, b) -> Double.compare(a[0], b[0]));
        double walkAll = startSeconds + seconds("walking", meters("walking", origin, destination));
        List<Object> routes = new ArrayList<Object>();
        for (double[] plan : plans) {
            // a ride that arrives no sooner than walking the whole way is no answer
            if (routes.size() >= (alternatives ? 3 : 1) || plan[0] >= walkAll) break;
            routes.add(transitRoute(origin, destination, mCity.patterns.get((int) plan[1]), (int) plan[2], (int) plan[3],
                    (int) plan[4], midnight, metric, base));
        }
        return routes;
    }

    private Map<String, Object> transitRoute(double[] origin, double[] destination, City.Pattern p, int i, int j,
                                             int dep, long midnight, boolean metric, String base) {
        JsonObject from = p.stops.get(i), to = p.stops.get(j);
        double[] a = point(from), b = point(to);
        List<Object> steps = new ArrayList<Object>();
        List<double[]> overview = new ArrayList<double[]>();

        double walk1 = meters("walking", origin, a);
        int walk1Seconds = seconds("walking", walk1);
        steps.add(step("walking", "Walk to " + str(from, "stop_name"), origin, a, walk1, walk1Seconds, list2(origin, a), metric));
        overview.add(origin);

        List<double[]> ride = new ArrayList<double[]>();
        double rideMeters = 0;
        for (int k = i; k <= j; k++) {
            ride.add(point(p.stops.get(k)));
            if (k > i) rideMeters += haversine(ride.get(k - i - 1)[0], ride.get(k - i - 1)[1], ride.get(k - i)[0], ride.get(k - i)[1]);
        }
        int arr = dep + (p.minutes[j] - p.minutes[i]) * 60;
        JsonObject agency = mCity.agency;
        Map<String, Object> rideStep = step("transit", "Bus towards " + p.headsign, a, b, rideMeters, arr - dep, ride, metric);
        rideStep.put("transit_details", obj(
                "departure_stop", obj("location", location(a), "name", str(from, "stop_name")),
                "arrival_stop", obj("location", location(b), "name", str(to, "stop_name")),
                "departure_time", obj("text", City.clock12(dep), "value", midnight + dep, "time_zone", mCity.zone.getId()),
                "arrival_time", obj("text", City.clock12(arr), "value", midnight + arr, "time_zone", mCity.zone.getId()),
                "headsign", p.headsign,
                "num_stops", j - i,
                "line", obj("agencies", list(obj("name", str(agency, "agency_name"), "phone", str(agency, "agency_phone"),
                                "url", str(agency, "agency_url"))),
                        "color", "#" + str(p.route, "color"), "text_color", "#" + str(p.route, "text_color"),
                        "name", str(p.route, "long_name"), "short_name", p.shortName(),
                        "url", str(agency, "agency_url") + "/routes/" + p.routeId(),
                        "vehicle", obj("icon", base + "/stub/icon/capmetro.png", "name", "Bus", "type", "BUS"))));
        steps.add(rideStep);
        overview.addAll(ride);

        double walk2 = meters("walking", b, destination);
        int walk2Seconds = seconds("walking", walk2);
        steps.add(step("walking", "Walk to " + mCity.address(destination[0], destination[1]), b, destination, walk2,
                walk2Seconds, list2(b, destination), metric));
        overview.add(destination);

        int legStart = dep - walk1Seconds, legEnd = arr + walk2Seconds;
        Map<String, Object> leg = leg(origin, destination, walk1 + rideMeters + walk2, legEnd - legStart, steps, metric);
        leg.put("departure_time", obj("text", City.clock12(legStart), "value", midnight + legStart, "time_zone", mCity.zone.getId()));
        leg.put("arrival_time", obj("text", City.clock12(legEnd), "value", midnight + legEnd, "time_zone", mCity.zone.getId()));
        return route(leg, overview, "");
    }

    private Map<String, Object> step(String mode, String html, double[] a, double[] b, double meters, int seconds,
                                     List<double[]> line, boolean metric) {
        Map<String, Object> step = obj("travel_mode", mode.toUpperCase(Locale.US), "html_instructions", html,
                "distance", textValue(distance(meters, metric), Math.round(meters)),
                "duration", textValue(duration(seconds), seconds),
                "start_location", location(a), "end_location", location(b),
                "polyline", obj("points", StubServer.encodePolyline(line)));
        if ("walking".equals(mode)) {
            Map<String, Object> sub = new LinkedHashMap<String, Object>(step);
            sub.put("html_instructions", "Head <b>" + compass(a, b) + "</b>");
            step.put("steps", list(sub));
        }
        return step;
    }

    private Map<String, Object> leg(double[] a, double[] b, double meters, int seconds, List<Object> steps, boolean metric) {
        return obj("distance", textValue(distance(meters, metric), Math.round(meters)),
                "duration", textValue(duration(seconds), seconds),
                "start_address", mCity.address(a[0], a[1]), "end_address", mCity.address(b[0], b[1]),
                "start_location", location(a), "end_location", location(b), "steps", steps);
    }

    private Map<String, Object> route(Map<String, Object> leg, List<double[]> points, String summary) {
        double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        return obj("bounds", obj("northeast", obj("lat", maxLat, "lng", maxLng), "southwest", obj("lat", minLat, "lng", minLng)),
                "copyrights", "Map data: stand-in", "legs", list(leg),
                "overview_polyline", obj("points", StubServer.encodePolyline(points)),
                "summary", summary, "warnings", list(), "waypoint_order", list());
    }

    // ---- distance matrix ----

    private Reply distanceMatrix(Req r) {
        List<double[]> origins = points(r.param("origins", ""));
        List<double[]> destinations = points(r.param("destinations", ""));
        if (origins.isEmpty() || destinations.isEmpty()) {
            return Reply.json(obj("status", "INVALID_REQUEST", "rows", list()));
        }
        String mode = mode(r.param("mode"));
        boolean metric = !"imperial".equals(r.param("units"));
        List<Object> rows = new ArrayList<Object>();
        for (double[] o : origins) {
            List<Object> elements = new ArrayList<Object>();
            for (double[] d : destinations) {
                double meters = meters(mode, o, d);
                int seconds = seconds(mode, meters);
                // Every element is reported OK here, whatever the points. Google can give an
                // element status such as ZERO_RESULTS or NOT_FOUND when no route or place is
                // found.
                Map<String, Object> e = obj("status", "OK", "distance", textValue(distance(meters, metric), Math.round(meters)),
                        "duration", textValue(duration(seconds), seconds));
                if ("driving".equals(mode) && r.has("departure_time")) {
                    int traffic = inTraffic(seconds, Long.parseLong(r.param("departure_time")));
                    e.put("duration_in_traffic", textValue(duration(traffic), traffic));
                }
                elements.add(e);
            }
            rows.add(obj("elements", elements));
        }
        return Reply.json(obj("status", "OK", "origin_addresses", addresses(origins),
                "destination_addresses", addresses(destinations), "rows", rows));
    }

    /** "lat,lng|lat,lng|" (the app leaves a trailing separator). */
    private static List<double[]> points(String s) {
        List<double[]> points = new ArrayList<double[]>();
        for (String part : s.split("\\|")) {
            if (!part.trim().isEmpty()) points.add(latLng(part));
        }
        return points;
    }

    private List<Object> addresses(List<double[]> points) {
        List<Object> result = new ArrayList<Object>();
        for (double[] p : points) result.add(mCity.address(p[0], p[1]));
        return result;
    }

    // ---- places ----

    private Reply autocomplete(Req r) {
        String input = r.param("input", "").trim().toLowerCase(Locale.US);
        if (input.isEmpty()) return Reply.json(obj("status", "INVALID_REQUEST", "predictions", list()));
        List<Object> predictions = new ArrayList<Object>();
        for (JsonObject p : mCity.places) {
            String name = str(p, "name"), address = str(p, "address");
            if (name.toLowerCase(Locale.US).contains(input) || address.toLowerCase(Locale.US).contains(input)) {
                String id = str(p, "place_id");
                // These predictions come from plain substring matches against the data's places.
                // They carry only these fields plus provider_id, and any location or radius bias
                // in the request is ignored, whereas Google's predictions also include fields such
                // as terms, types and matched_substrings.
                predictions.add(obj("description", name + ", " + address, "place_id", id, "reference", id, "provider_id", id));
            }
        }
        return Reply.json(obj("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions));
    }

    private Reply placeDetails(Req r) {
        // Only the placeid parameter is read, and the result holds just the name, address and
        // location. Google also accepts place_id and returns many more result fields.
        String id = r.param("placeid", "");
        for (JsonObject p : mCity.places) {
            if (id.equals(str(p, "place_id"))) {
                return Reply.json(obj("status", "OK", "html_attributions", list(), "result", obj("place_id", id,
                        "name", str(p, "name"), "formatted_address", str(p, "address"),
                        "geometry", obj("location", obj("lat", num(p, "lat"), "lng", num(p, "lng"))))));
            }
        }
        return Reply.json(obj("status", "NOT_FOUND", "html_attributions", list()));
    }

    // ---- MapQuest route matrix ----

    /**
     * json={locations:[{lat:..,lng:..} or {latLng:{lat:..,lng:..}},...],options:{allToAll|manyToOne:true}}
     * (lenient JSON). Without an option: from the first location to each; manyToOne: from each to
     * the first; allToAll: every pair. Distances in miles, times in seconds, by road.
     */
    private Reply routeMatrix(Req r) {
        JsonObject request = new JsonParser().parse(new JsonReader(new StringReader(r.param("json", "{}")))).getAsJsonObject();
        List<double[]> points = new ArrayList<double[]>();
        if (request.has("locations")) {
            for (JsonElement e : request.getAsJsonArray("locations")) {
                JsonObject l = e.getAsJsonObject();
                if (l.has("latLng")) l = l.getAsJsonObject("latLng");
                points.add(new double[] {num(l, "lat"), num(l, "lng")});
            }
        }
        JsonObject options = request.has("options") ? request.getAsJsonObject("options") : new JsonObject();
        boolean allToAll = options.has("allToAll") && options.get("allToAll").getAsBoolean();
        boolean manyToOne = !allToAll && options.has("manyToOne") && options.get("manyToOne").getAsBoolean();
        Map<String, Object> info = obj("statuscode", 0,
                "copyright", obj("text", "stand-in", "imageUrl", "", "imageAltText", "stand-in"), "messages", list());
        if (points.size() < 2) {
            info.put("statuscode", 400);
            info.put("messages", list("At least two locations are required"));
            return Reply.json(obj("info", info));
        }
        List<Object> distance = new ArrayList<Object>(), time = new ArrayList<Object>(), locations = new ArrayList<Object>();
        for (int i = 0; i < points.size(); i++) {
            locations.add(mapquestLocation(points.get(i)));
            if (allToAll) {
                List<Object> dRow = new ArrayList<Object>(), tRow = new ArrayList<Object>();
                for (double[] other : points) {
                    double meters = meters("driving", points.get(i), other);
                    dRow.add(round(meters / METERS_PER_MILE, 3));
                    tRow.add(seconds("driving", meters));
                }
                distance.add(dRow);
                time.add(tRow);
            } else {
                double meters = manyToOne ? meters("driving", points.get(i), points.get(0)) : meters("driving", points.get(0), points.get(i));
                distance.add(round(meters / METERS_PER_MILE, 3));
                time.add(seconds("driving", meters));
            }
        }
        return Reply.json(obj("allToAll", allToAll, "manyToOne", manyToOne, "info", info, "locations", locations,
                "distance", distance, "time", time));
    }

    private Map<String, Object> mapquestLocation(double[] p) {
        JsonObject place = mCity.placeNear(p[0], p[1]);
        String address = place != null ? str(place, "address") : "";
        Matcher zip = Pattern.compile("(\\d{5})$").matcher(address);
        String street = place != null ? address.substring(0, address.indexOf(',')) : "";
        // Apart from street and postal code, which come from the nearest data place, every field
        // here is fixed. That includes country US, side of street N and the quality code. MapQuest
        // instead reports these from geocoding each location.
        return obj("latLng", obj("lat", p[0], "lng", p[1]), "displayLatLng", obj("lat", p[0], "lng", p[1]),
                "street", street, "postalCode", zip.find() ? zip.group(1) : "",
                "adminArea5", mCity.name, "adminArea5Type", "City", "adminArea3", mCity.state, "adminArea3Type", "State",
                "adminArea1", "US", "adminArea1Type", "Country", "sideOfStreet", "N", "geocodeQuality", "POINT",
                "geocodeQualityCode", "P1AAA", "linkId", 0, "dragPoint", false, "type", "s");
    }

    // ---- small helpers ----

    private static double[] point(JsonObject o) {
        return new double[] {num(o, "lat"), num(o, "lng")};
    }

    private static List<double[]> list2(double[] a, double[] b) {
        List<double[]> l = new ArrayList<double[]>();
        l.add(a);
        l.add(b);
        return l;
    }

    private static Map<String, Object> location(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    private static Map<String, Object> textValue(String text, long value) {
        return obj("text", text, "value", value);
    }

    static String distance(double meters, boolean metric) {
        if (metric) {
            return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000);
        }
        double miles = meters / METERS_PER_MILE;
        return miles < 0.1 ? Math.round(meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
    }

    static String duration(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        if (minutes < 60) return minutes + (minutes == 1 ? " min" : " mins");
        int hours = minutes / 60;
        minutes %= 60;
        return hours + (hours == 1 ? " hour " : " hours ") + minutes + (minutes == 1 ? " min" : " mins");
    }

    private static String compass(double[] a, double[] b) {
        double bearing = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
        return COMPASS[(int) Math.round(((bearing + 360) % 360) / 45) % 8];
    }
}

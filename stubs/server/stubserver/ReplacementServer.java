/*
 * Replacement server: stands in for the app's own backend (api.backend.example and its asset, weather,
 * detail, timeline, emergency, family-group, API-CDN and API-limit hosts) and for the outside services
 * that the jobs call (Google directions and elevation, GSI elevation, Person Finder, the translation
 * proxy, the fluentd telemetry host), none of which can be reached here.
 *
 * It runs in the JVM of the tests and of the start: HTTPS on 127.0.0.1:443 with the certificate that
 * build/server-cert.sh makes, the host names pointed at 127.0.0.1 by the hosts file given with
 * -Djdk.net.hosts.file. Every answer is computed from the request and from the data files under
 * stubs/server/data; what the app posts (area selections, broadcast areas, water-level subscriptions,
 * token enrolments, Person Finder records, telemetry) is kept in memory and shows in later answers.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

    /** One answer: status, content type and body. */
    public static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(JsonElement json) {
            return new Answer(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer html(String title, String body) {
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n<title>" + title + "</title>\n</head><body><h1>"
                    + title + "</h1><p>" + body + "</p></body></html>";
            return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request as the routes see it. */
    public static final class Request {
        final String host;
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;
        Matcher match;

        Request(String host, String method, String path, Map<String, String> query, String body) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String group(int i) {
            return decode(this.match.group(i));
        }
    }

    private interface Route {
        Answer answer(Request request) throws Exception;
    }

    private static ReplacementServer instance;

    private final Path dataDirectory;
    private final Map<String, JsonObject> data = new HashMap<>();
    private final Map<Pattern, Route> routes = new LinkedHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Kept state: what the app posted. */
    private final Map<String, List<String>> localIdsByUuid = new ConcurrentHashMap<>();
    private final Map<String, List<Integer>> psnAreasByToken = new ConcurrentHashMap<>();
    private final Map<String, List<Integer>> observatoriesByUuid = new ConcurrentHashMap<>();
    private final List<String> enrolments = new CopyOnWriteArrayList<>();
    private final List<JsonObject> persons = new CopyOnWriteArrayList<>();
    private final List<String> telemetry = new CopyOnWriteArrayList<>();

    private HttpsServer server;
    private ServerSocket telemetrySocket;

    private ReplacementServer(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    /**
     * Starts the server once for this JVM (loopback only) and returns it. The data folder is
     * stub.server.data, by default stubs/server/data under the working directory.
     */
    public static synchronized ReplacementServer getInstance() {
        if (instance == null) {
            ReplacementServer server = new ReplacementServer(Paths.get(System.getProperty("stub.server.data", "stubs/server/data")));
            try {
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException("replacement server failed to start", e);
            }
            instance = server;
        }
        return instance;
    }

    private void start() throws Exception {
        for (String name : new String[] {"areas", "weather", "timeline", "waterlevel", "shelters", "hazards", "links"}) {
            this.data.put(name, JsonParser.parseString(new String(Files.readAllBytes(this.dataDirectory.resolve(name + ".json")), StandardCharsets.UTF_8)).getAsJsonObject());
        }
        this.moveDatesBeforeToday(this.data.get("timeline"), this.data.get("waterlevel"));
        this.defineRoutes();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/server/keystore.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            this.server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        } catch (BindException e) {
            // another class loader of this JVM (a second Robolectric sandbox) already serves
            return;
        }
        this.server.setHttpsConfigurator(new HttpsConfigurator(context));
        this.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        this.server.createContext("/", this::handle);
        this.server.start();

        this.telemetrySocket = new ServerSocket(24224, 50, loopback);
        Thread receiver = new Thread(this::receiveTelemetry, "replacement-telemetry");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Paths of the requests served so far, as "host path". */
    public List<String> getRequests() {
        return this.requests;
    }

    /** Entries received on the telemetry (fluentd) port, as "tag record". */
    public List<String> getTelemetry() {
        return this.telemetry;
    }

    /** The device-token enrolment paths received so far. */
    public List<String> getEnrolments() {
        return this.enrolments;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").replaceFirst("^test-", "").replaceFirst("^dev-api-limit", "pro-api-limit");
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        Request request = new Request(host, exchange.getRequestMethod(), path, query, new String(body, StandardCharsets.UTF_8));
        this.requests.add(host + " " + path);

        Answer answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        try {
            for (Map.Entry<Pattern, Route> route : this.routes.entrySet()) {
                Matcher m = route.getKey().matcher(host + path);
                if (m.matches()) {
                    request.match = m;
                    answer = route.getValue().answer(request);
                    break;
                }
            }
        } catch (Exception e) {
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private void route(String regex, Route route) {
        this.routes.put(Pattern.compile(regex), route);
    }

    private void defineRoutes() {
        String api = "api\\.backend\\.example";
        // host probes (BootCompletedReceiver, SignificantLocationChangeReceiver)
        route(api + "/?", r -> Answer.html("api", "ok"));

        // --- areas and the UUID (token-api)
        route(api + "/token-api/uuid", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", UUID.randomUUID().toString());
            return Answer.json(o);
        });
        route(api + "/token-api/region", r -> Answer.json(this.array("areas", "regions")));
        route(api + "/token-api/prefecture/(\\d+)", r -> Answer.json(this.filter(this.array("areas", "prefectures"), "region", r.group(1))));
        route(api + "/token-api/local/(\\d+)", r -> {
            JsonArray locals = new JsonArray();
            for (JsonElement city : this.filter(this.array("areas", "cities"), "prefecture", r.group(1))) {
                locals.add(this.local(city.getAsJsonObject()));
            }
            return Answer.json(locals);
        });
        route(api + "/token-api/local_ids/([^/]+)", r -> {
            if ("POST".equals(r.method)) {
                String ids = r.body.trim().replaceFirst("^local_ids=", "");
                List<String> list = new ArrayList<>();
                for (String id : ids.split(",")) {
                    if (!id.isEmpty() && this.city(id) != null) {
                        list.add(id);
                    }
                }
                this.localIdsByUuid.put(r.group(1), list);
            }
            JsonArray locals = new JsonArray();
            for (String id : this.localIdsByUuid.getOrDefault(r.group(1), Collections.emptyList())) {
                locals.add(this.local(this.city(id)));
            }
            return Answer.json(locals);
        });
        route(api + "/token-api/index/v/\\d+/plat_form/android/.*", r -> {
            this.enrolments.add(r.path);
            return Answer.json(new JsonObject());
        });
        route(api + "/token-api/delete", r -> Answer.json(new JsonObject()));
        route(api + "/token-api/links/([^/]+)/([^/]+)", r -> {
            JsonObject city = this.cityByNames(r.group(1), r.group(2));
            JsonObject links = this.data.get("links");
            JsonObject o = new JsonObject();
            o.add("prefecture", city == null ? new JsonArray() : this.orEmpty(links.getAsJsonObject("prefecture").get(city.get("prefecture").getAsString())));
            o.add("local", city == null ? new JsonArray() : this.orEmpty(links.getAsJsonObject("local").get(city.get("id").getAsString())));
            return Answer.json(o);
        });
        route(api + "/token-api/staff/login/([^/]+)", r -> Answer.html("職員ログイン", "端末 " + r.group(1) + " の職員ログイン"));

        // --- broadcast (PSN) areas
        // without a city: the cities that have broadcast areas, as areas to open; with one: its areas
        route(api + "/token-api/psn-area-list/v/1(?:/prefecture_id/(\\d+))?(?:/city_id/(\\d+))?/?", r -> {
            JsonArray areas = this.array("timeline", "psn_areas");
            if (r.match.group(1) != null) {
                areas = this.filter(areas, "prefecture_id", r.group(1));
            }
            if (r.match.group(2) != null) {
                return Answer.json(this.filter(areas, "city_id", r.group(2)));
            }
            Map<String, JsonObject> cities = new LinkedHashMap<>();
            for (JsonElement e : areas) {
                String cityId = e.getAsJsonObject().get("city_id").getAsString();
                JsonObject city = cities.computeIfAbsent(cityId, id -> {
                    JsonObject c = new JsonObject();
                    c.addProperty("id", id);
                    c.add("name", this.city(id).get("name"));
                    c.addProperty("city_id", id);
                    c.addProperty("available", false);
                    return c;
                });
                city.addProperty("available", city.get("available").getAsBoolean() || e.getAsJsonObject().get("available").getAsBoolean());
            }
            JsonArray result = new JsonArray();
            cities.values().forEach(result::add);
            return Answer.json(result);
        });
        route(api + "/token-api/psn-area-settings/v/1/device_token/([^/]+)/platform/android", r -> Answer.json(this.settings(r.group(1))));
        route(api + "/token-api/psn-area-(add|delete)/v/1/device_token/([^/]+)/user_hash/[^/]+/area_id/(\\d+)/platform/android", r -> {
            List<Integer> list = this.psnAreasByToken.computeIfAbsent(r.group(2), k -> new CopyOnWriteArrayList<>());
            Integer id = Integer.valueOf(r.group(3));
            list.remove(id);
            if ("add".equals(r.group(1))) {
                list.add(id);
            }
            return Answer.json(this.settings(r.group(2)));
        });

        // --- location, weather and hazards
        route(api + "/hazard/wrgeo/([-\\d.]+)/([-\\d.]+)", r -> {
            JsonObject city = this.nearestCity(Double.parseDouble(r.group(1)), Double.parseDouble(r.group(2)));
            JsonObject o = new JsonObject();
            o.addProperty("prefecture", this.prefectureName(city));
            o.addProperty("city", city.get("name").getAsString());
            o.addProperty("local_id", city.get("id").getAsString());
            o.addProperty("weather_json", city.get("weather").getAsString());
            return Answer.json(o);
        });
        route(api + "/rgeo/([-\\d.]+)/([-\\d.]+)", r -> {
            JsonObject city = this.nearestCity(Double.parseDouble(r.group(1)), Double.parseDouble(r.group(2)));
            JsonObject o = new JsonObject();
            o.addProperty("prefecture", this.prefectureName(city));
            o.addProperty("city", city.get("name").getAsString());
            return Answer.json(o);
        });
        route("weather\\.example/weather-kihoku-app/([^/]+)", r -> {
            JsonObject w = this.data.get("weather").getAsJsonObject(r.group(1));
            if (w == null) {
                return new Answer(404, "text/plain", new byte[0]);
            }
            JsonObject o = new JsonObject();
            o.add("code", w.get("code"));
            o.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
            JsonObject temperature = new JsonObject();
            temperature.addProperty("high", w.get("high").getAsString());
            temperature.addProperty("low", w.get("low").getAsString());
            o.add("temperature", temperature);
            return Answer.json(o);
        });
        route(api + "/hazard/v/5\\.2/([-\\d.]+)/([-\\d.]+)", r -> Answer.json(this.hazardsAt(Double.parseDouble(r.group(1)), Double.parseDouble(r.group(2)))));
        // hazard tiles (HazardImageProvider): a coloured tile where a feature of the layer lies, else none
        route(api + "/hazard/tile/(.+)/(\\d+)/(\\d+)/(\\d+)\\.png", r -> {
            String layer = r.group(1).substring(r.group(1).lastIndexOf('/') + 1);
            double n = Math.pow(2, Integer.parseInt(r.group(2)));
            int x = Integer.parseInt(r.group(3)), y = Integer.parseInt(r.group(4));
            double west = x / n * 360 - 180, east = (x + 1) / n * 360 - 180;
            double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
            double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
            for (JsonElement e : this.array("hazards", "features")) {
                JsonArray box = e.getAsJsonObject().getAsJsonArray("bbox");
                if (e.getAsJsonObject().getAsJsonObject("properties").get("type").getAsString().contains(layer)
                        && box.get(0).getAsDouble() < north && box.get(2).getAsDouble() > south && box.get(1).getAsDouble() < east && box.get(3).getAsDouble() > west) {
                    return new Answer(200, "image/png", png(0xe6, 0x5c, 0x00));
                }
            }
            return new Answer(204, "image/png", new byte[0]);
        });
        route("emergency\\.example/token-api/disaster/mode", r -> Answer.json(this.data.get("hazards").getAsJsonObject("mode")));
        route("cyberjapandata2\\.gsi\\.go\\.jp/general/dem/scripts/getelevation\\.php", r -> {
            JsonObject o = new JsonObject();
            // A point outside the data's elevation grid gets 0, where GSI's service answers
            // "-----" for a place it has no height for.
            o.addProperty("elevation", this.elevation(Double.parseDouble(r.query.get("lat")), Double.parseDouble(r.query.get("lon"))));
            // The source is the same for every point, where GSI names the data set that each
            // height came from, which varies by place.
            o.addProperty("hsrc", "5m（レーザ）");
            return Answer.json(o);
        });
        route("maps\\.googleapis\\.com/maps/api/elevation/json", r -> {
            JsonArray results = new JsonArray();
            // Only plain "lat,lng" pairs split by "|" are read: the encoded-polyline form that
            // Google's Elevation API also takes ("enc:" then a polyline) has no comma, so it is
            // skipped and the answer is INVALID_REQUEST, and a pair that isn't two numbers ends in
            // a 500 from handle rather than a JSON status.
            for (String point : r.query.getOrDefault("locations", "").split("\\|")) {
                String[] latLng = point.split(",");
                if (latLng.length == 2) {
                    JsonObject e = new JsonObject();
                    // Each result holds only the elevation, where Google's results also carry the
                    // location and the resolution of the height, and a point outside the data's
                    // grid gets 0 rather than its height.
                    e.addProperty("elevation", this.elevation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                    results.add(e);
                }
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            o.addProperty("status", results.size() > 0 ? "OK" : "INVALID_REQUEST");
            return Answer.json(o);
        });
        route("maps\\.google\\.co\\.jp/maps/api/directions/json", r -> Answer.json(this.directions(r.query.get("origin"), r.query.get("destination"))));
        // Every static map is the same 4x4 one-colour PNG, whatever size, centre or markers are
        // asked for, where Google draws the map at the requested size.
        route("maps\\.google\\.co\\.jp/maps/api/staticmap", r -> new Answer(200, "image/png", png(0x4f, 0x8f, 0xd0)));

        // --- shelters
        route(api + "(?:/[a-zA-Z-]+)?/v/3/shelter/index/lat/([-\\d.]+)/lng/([-\\d.]+)/rad/([\\d.]+)/limit/(\\d+)/page/1/(exclude|only)/([\\d,]*)", r -> {
            double lat = Double.parseDouble(r.group(1));
            double lng = Double.parseDouble(r.group(2));
            List<String> ids = r.group(6).isEmpty() ? Collections.emptyList() : Arrays.asList(r.group(6).split(","));
            boolean only = "only".equals(r.group(5));
            List<JsonObject> found = new ArrayList<>();
            double nearest = Double.MAX_VALUE;
            for (JsonElement e : this.array("shelters", "places")) {
                JsonObject place = e.getAsJsonObject();
                if (ids.contains(place.get("filter").getAsString()) != only) {
                    continue;
                }
                double km = distanceKm(lat, lng, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
                nearest = Math.min(nearest, km);
                if (km <= Double.parseDouble(r.group(3))) {
                    JsonObject copy = place.deepCopy();
                    copy.addProperty("distance", String.format(Locale.US, "%.3f", km));
                    found.add(copy);
                }
            }
            found.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
            JsonArray places = new JsonArray();
            for (JsonObject p : found.subList(0, Math.min(found.size(), Integer.parseInt(r.group(4))))) {
                places.add(p);
            }
            JsonObject o = new JsonObject();
            o.add("places", places);
            o.add("sections", this.sections(places));
            o.addProperty("nearBy", found.isEmpty() && nearest < Double.MAX_VALUE ? (int) Math.ceil(nearest) : 0);
            return Answer.json(o);
        });
        route(api + "(?:/[a-zA-Z-]+)?/v/3/local/index/limit/(\\d+)/page/(\\d+)", r -> {
            JsonArray results = new JsonArray();
            for (JsonElement p : this.array("areas", "prefectures")) {
                JsonObject item = new JsonObject();
                item.add("id", p.getAsJsonObject().get("id"));
                item.add("title", p.getAsJsonObject().get("name"));
                item.addProperty("type", "prefecture");
                item.addProperty("href", "https://api.backend.example/v/3/shelter/search/id/" + p.getAsJsonObject().get("id").getAsString() + "/keyword/");
                results.add(item);
            }
            return Answer.json(this.geography("localList", Integer.parseInt(r.group(2)), "都道府県", results));
        });
        route(api + "(?:/[a-zA-Z-]+)?/v/3/shelter/search/id/(\\d+)/keyword/([^/]*)(?:/shelter_sub_type_id/\\d+)?(?:/limit/\\d+/page/(\\d+))?", r -> {
            JsonArray results = new JsonArray();
            for (JsonElement e : this.array("shelters", "places")) {
                JsonObject place = e.getAsJsonObject();
                JsonObject city = this.city(place.get("local").getAsString());
                boolean inArea = city.get("prefecture").getAsString().equals(r.group(1)) || city.get("id").getAsString().equals(r.group(1));
                if (inArea && (place.get("title").getAsString().contains(r.group(2)) || place.get("address").getAsString().contains(r.group(2)))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", place.get("id").getAsInt());
                    item.add("title", place.get("title"));
                    item.addProperty("type", "shelterDetail");
                    item.addProperty("href", "https://api.backend.example/v/3/shelter/show/id/" + place.get("id").getAsString());
                    item.addProperty("shelter_sub_type_id", place.get("facilityType").getAsInt());
                    item.addProperty("providingStatus", place.get("opened").getAsBoolean() ? "開設" : "");
                    item.add("latitude", place.get("latitude"));
                    item.add("longitude", place.get("longitude"));
                    results.add(item);
                }
            }
            int page = r.match.group(3) == null ? 1 : Integer.parseInt(r.group(3));
            return Answer.json(this.geography("shelterList", page, "避難所", page == 1 ? results : new JsonArray()));
        });
        route(api + "(?:/[a-zA-Z-]+)?/v/3/shelter/show/id/(\\d+)", r -> {
            JsonArray places = new JsonArray();
            JsonObject place = this.find(this.array("shelters", "places"), "id", r.group(1));
            if (place != null) {
                places.add(place);
            }
            JsonObject o = new JsonObject();
            o.add("places", places);
            o.add("sections", this.sections(places));
            o.addProperty("nearBy", 0);
            return Answer.json(o);
        });
        route(api + "/opening/information/?", r -> {
            JsonArray opened = new JsonArray();
            for (JsonElement e : this.array("shelters", "places")) {
                JsonObject place = e.getAsJsonObject();
                if (place.get("opened").getAsBoolean()) {
                    JsonObject o = new JsonObject();
                    o.add("id", place.get("id"));
                    o.add("name", place.get("title"));
                    o.add("address", place.get("address"));
                    o.add("tel", place.get("tel"));
                    o.addProperty("lat", place.get("latitude").getAsDouble());
                    o.addProperty("lng", place.get("longitude").getAsDouble());
                    o.add("additionals", place.get("additional"));
                    opened.add(o);
                }
            }
            return Answer.json(opened);
        });

        // --- disaster information
        route(api + "/push-api/v/1/timelines/oita/([^/]+)/prefecture/([^/]+)/city/([^/]+)", r -> {
            JsonArray timeline = new JsonArray();
            JsonObject here = this.cityByNames(r.group(2), r.group(3));
            List<String> ids = new ArrayList<>();
            if (here != null) {
                ids.add(here.get("id").getAsString());
            }
            ids.addAll(this.localIdsByUuid.getOrDefault(r.group(1), Collections.emptyList()));
            for (String id : ids) {
                timeline.add(this.filter(this.array("timeline", "items"), "local", id));
            }
            JsonObject o = new JsonObject();
            o.add("timeline", timeline);
            // each button is the timeline item it names, with the button's name
            JsonObject buttons = new JsonObject();
            JsonObject named = here == null ? null : this.data.get("timeline").getAsJsonObject("buttons").getAsJsonObject(here.get("id").getAsString());
            for (Map.Entry<String, JsonElement> kind : named == null ? Collections.<Map.Entry<String, JsonElement>>emptySet() : named.entrySet()) {
                JsonArray list = new JsonArray();
                for (JsonElement b : kind.getValue().getAsJsonArray()) {
                    JsonObject item = this.find(this.array("timeline", "items"), "id", b.getAsJsonObject().get("item").getAsString()).deepCopy();
                    item.add("name", b.getAsJsonObject().get("name"));
                    list.add(item);
                }
                buttons.add(kind.getKey(), list);
            }
            o.add("buttons", buttons);
            return Answer.json(o);
        });
        route("detail\\.example/push-api/v/1/detail/(\\d+)", r -> {
            JsonObject item = this.find(this.array("timeline", "items"), "id", r.group(1));
            if (item == null) {
                return new Answer(404, "text/plain", new byte[0]);
            }
            JsonObject o = item.deepCopy();
            o.addProperty("sent_at", o.get("created_at").getAsString());
            o.addProperty("feed_label", o.get("pn_title").getAsString());
            o.addProperty("commons_jisX0402", o.get("local").getAsString());
            return Answer.json(o);
        });
        route(api + "/push-api/v/1/label/oita/prefecture/([^/]+)/city/([^/]+)", r -> {
            JsonObject city = this.cityByNames(r.group(1), r.group(2));
            JsonObject label = city == null ? null : this.data.get("timeline").getAsJsonObject("labels").getAsJsonObject(city.get("id").getAsString());
            if (label == null) {
                label = new JsonObject();
                label.add("commons", new JsonArray());
                label.add("jmx", new JsonArray());
            }
            // each label carries its timeline item whole, as the detail screen that it opens reads it
            label = label.deepCopy();
            for (String list : new String[] {"commons", "jmx"}) {
                for (JsonElement entry : label.getAsJsonArray(list)) {
                    JsonObject item = this.find(this.array("timeline", "items"), "id", entry.getAsJsonObject().get("id").getAsString());
                    if (item != null) item.entrySet().forEach(e -> { if (!entry.getAsJsonObject().has(e.getKey())) entry.getAsJsonObject().add(e.getKey(), e.getValue()); });
                }
            }
            return Answer.json(label);
        });
        route(api + "/push-api/v/1/broadcasts/([\\d,]+)", r -> {
            JsonArray result = new JsonArray();
            for (String id : r.group(1).split(",")) {
                if (!id.isEmpty()) {
                    result.addAll(this.filter(this.array("timeline", "broadcasts"), "area", id));
                }
            }
            return Answer.json(result);
        });

        // --- citizen posts: the threads of an area, each with its posts
        route(api + "/disaster/status/local_id/(\\d+)", r -> Answer.json(this.filter(this.array("timeline", "threads"), "local_id", r.group(1))));

        // --- translation proxy: each text through the data's dictionary, unknown texts as they are
        route(api + "/translate/google/v/3\\.0/to/([^/]+)", r -> {
            JsonObject dictionary = this.data.get("links").getAsJsonObject("translations").getAsJsonObject(r.group(1));
            JsonArray result = new JsonArray();
            for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                String text = e.getAsJsonObject().get("Text").getAsString();
                JsonElement translated = dictionary == null ? null : dictionary.get(text);
                JsonObject t = new JsonObject();
                t.addProperty("text", translated == null ? text : translated.getAsString());
                t.addProperty("to", r.group(1));
                JsonArray translations = new JsonArray();
                translations.add(t);
                JsonObject item = new JsonObject();
                item.add("translations", translations);
                result.add(item);
            }
            return Answer.json(result);
        });

        // --- assets, CDN and the API-limit gate
        route("asset\\.example/oita/cms/app/top\\.json", r -> Answer.json(this.data.get("links").get("top")));
        route("asset\\.example/oita/json/fixed_links\\.json", r -> {
            JsonObject o = new JsonObject();
            o.add("contents", this.array("links", "fixed"));
            return Answer.json(o);
        });
        route("asset\\.example/oita/json/twitter\\.json", r -> Answer.json(this.array("links", "twitter")));
        route("asset\\.example/oita/html/([^/]+)/([\\w-]+)\\.html", r -> Answer.html(r.group(2).replace('_', ' '), "言語 " + r.group(1)));
        route("asset\\.example/.*\\.png", r -> new Answer(200, "image/png", png(0x2e, 0x7d, 0x32)));
        // one silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz): its header, then zeros
        route("asset\\.example/.*\\.mp3", r -> {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            return new Answer(200, "audio/mpeg", frame);
        });
        route("api-cdn\\.example/oita/sedimentwarning/mesh\\.csv", r -> {
            JsonObject mesh = this.data.get("hazards").getAsJsonObject("mesh");
            StringBuilder csv = new StringBuilder();
            String[] names = {"year", "month", "day", "hour", "minute"};
            for (int i = 0; i < 5; i++) {
                csv.append(names[i]).append(',').append(mesh.getAsJsonArray("issued").get(i).getAsInt()).append('\n');
            }
            csv.append("area,44\nmesh,level\n");
            for (JsonElement row : mesh.getAsJsonArray("rows")) {
                csv.append(row.getAsJsonArray().get(0).getAsString()).append(',').append(row.getAsJsonArray().get(1).getAsInt()).append('\n');
            }
            return new Answer(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
        });
        route("api-cdn\\.example/oita/roadinfo/bind\\.json", r -> {
            JsonObject o = new JsonObject();
            JsonObject roads = new JsonObject();
            roads.add("Message_Info", this.array("hazards", "roads"));
            o.add("regulation", roads);
            o.add("camera", this.array("hazards", "cameras"));
            return Answer.json(o);
        });
        route("api-cdn\\.example/oita/rainfall_waterlevel/bind\\.json", r -> {
            JsonObject o = new JsonObject();
            JsonObject rainfall = new JsonObject();
            rainfall.add("Message_Info", this.array("hazards", "rainfall"));
            JsonObject waterlevel = new JsonObject();
            waterlevel.add("Message_Info", this.array("hazards", "waterlevel"));
            o.add("rainfallinfo", rainfall);
            o.add("waterlevelinfo", waterlevel);
            return Answer.json(o);
        });
        route("api-cdn\\.example/.*\\.png", r -> new Answer(200, "image/png", png(0x60, 0x60, 0x60)));
        route("api-cdn\\.example/.*\\.html", r -> Answer.html("観測情報", r.path));
        route("pro-api-limit\\.service\\.example/status\\.json", r -> Answer.json(this.data.get("links").get("status")));

        // --- water levels
        route("timeline\\.example/oita/waterlevel/observatories/([^/]+)", r -> Answer.json(this.observatories(r.group(1))));
        route("timeline\\.example/oita/waterlevel/notification/setting/enabled", r -> {
            JsonObject posted = JsonParser.parseString(r.body).getAsJsonObject();
            List<Integer> ids = new ArrayList<>();
            for (JsonElement e : posted.getAsJsonArray("waterlevel_obs_ids")) {
                ids.add(e.getAsInt());
            }
            this.observatoriesByUuid.put(posted.get("uuid").getAsString(), ids);
            return Answer.json(this.observatories(posted.get("uuid").getAsString()));
        });
        route("timeline\\.example/oita/waterlevel/histories/([\\d,]*)", r -> {
            JsonArray result = new JsonArray();
            for (String id : r.group(1).split(",")) {
                if (!id.isEmpty()) {
                    for (JsonElement history : this.filter(this.array("waterlevel", "histories"), "observatory", id)) {
                        result.add(this.history(history.getAsJsonObject()));
                    }
                }
            }
            return Answer.json(result);
        });
        route("timeline\\.example/oita/waterlevel/history/(\\d+)", r -> {
            JsonObject history = this.find(this.array("waterlevel", "histories"), "id", r.group(1));
            if (history == null) {
                return new Answer(404, "text/plain", new byte[0]);
            }
            return Answer.json(this.history(history));
        });
        route("timeline\\.example/oita/index/([^/]+)/([-\\d.]+)/([-\\d.]+)", r -> Answer.html("マイ・タイムライン",
                this.cityNameAt(Double.parseDouble(r.group(2)), Double.parseDouble(r.group(3))) + " のマイ・タイムライン"));
        route("timeline\\.example/oita/show/([^/]+)/(items|action\\d+)", r -> Answer.html("マイ・タイムライン", r.group(2)));

        // --- family group
        route("family-group\\.example/oita/index/([^/]+)", r -> Answer.html("家族グループ", "グループ一覧へようこそ"));
        route("family-group\\.example/oita/group/join/([^/]+)/([^/]+)/([^/]+)", r -> Answer.html("家族グループに参加", "グループ " + r.group(3) + " に参加します"));
        route("family-group\\.example/oita/groups/([^/]+)", r -> Answer.html("家族グループ", "参加しているグループ"));

        // --- Person Finder: records written through the API are found by the search
        route("(?:www\\.)?google\\.org/personfinder/japan/api/write", r -> {
            JsonObject person = new JsonObject();
            person.addProperty("record", r.body);
            this.persons.add(person);
            // The write always reports one record written, whatever the posted body holds, where
            // Person Finder's write API reported how many records it parsed and wrote.
            return new Answer(200, "application/xml", "<?xml version=\"1.0\"?><status:status xmlns:status=\"http://zesty.ca/pfif/1.4/status\"><status:write><status:written>1</status:written></status:write></status:status>".getBytes(StandardCharsets.UTF_8));
        });
        route("(?:www\\.)?google\\.org/personfinder/japan/api/search", r -> {
            String q = r.query.getOrDefault("q", "");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pfif:pfif xmlns:pfif=\"http://zesty.ca/pfif/1.4\">");
            for (JsonObject person : this.persons) {
                String record = person.get("record").getAsString();
                // A record matches when q appears anywhere in its posted XML, tags included, where
                // Person Finder's search matched names; an empty q finds nothing, and only the
                // text from a record's first person start tag to its last person end tag is
                // returned.
                if (!q.isEmpty() && record.contains(q)) {
                    int start = record.indexOf("<pfif:person>");
                    int end = record.lastIndexOf("</pfif:person>");
                    if (start >= 0 && end > start) {
                        xml.append(record, start, end + "</pfif:person>".length());
                    }
                }
            }
            xml.append("</pfif:pfif>");
            return new Answer(200, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        });
        route("(?:www\\.)?google\\.org/personfinder/.*", r -> Answer.html("Person Finder", "安否情報"));
    }

    // ------------------------------------------------------------------ data helpers

    /**
     * The timeline and water-level data are written as of the day after their newest entry. Their
     * dates move by whole days so that day is today: the app's 48-hour unread window then sees
     * them as written, whatever the day the server runs.
     */
    private void moveDatesBeforeToday(JsonObject... files) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<Map.Entry<String, JsonElement>> dates = new ArrayList<>();
        List<JsonElement> pending = new ArrayList<>(Arrays.asList(files));
        while (!pending.isEmpty()) {
            JsonElement element = pending.remove(pending.size() - 1);
            if (element.isJsonArray()) {
                element.getAsJsonArray().forEach(pending::add);
            } else if (element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value.isJsonPrimitive() && value.getAsString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                        dates.add(entry);
                    } else {
                        pending.add(value);
                    }
                }
            }
        }
        LocalDate newest = dates.stream().map(entry -> LocalDate.parse(entry.getValue().getAsString(), format)).max(Comparator.naturalOrder()).orElse(LocalDate.now().minusDays(1));
        long days = ChronoUnit.DAYS.between(newest, LocalDate.now()) - 1;
        for (Map.Entry<String, JsonElement> entry : dates) {
            entry.setValue(new JsonPrimitive(LocalDateTime.parse(entry.getValue().getAsString(), format).plusDays(days).format(format)));
        }
    }

    private JsonArray array(String file, String key) {
        return this.data.get(file).getAsJsonArray(key);
    }

    private JsonArray orEmpty(JsonElement e) {
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }

    private JsonArray filter(JsonArray array, String key, String value) {
        JsonArray result = new JsonArray();
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && v.getAsString().equals(value)) {
                result.add(e);
            }
        }
        return result;
    }

    private JsonObject find(JsonArray array, String key, String value) {
        JsonArray found = this.filter(array, key, value);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private JsonObject city(String id) {
        return this.find(this.array("areas", "cities"), "id", id);
    }

    private String prefectureName(JsonObject city) {
        return this.find(this.array("areas", "prefectures"), "id", city.get("prefecture").getAsString()).get("name").getAsString();
    }

    private JsonObject cityByNames(String prefecture, String city) {
        for (JsonElement e : this.array("areas", "cities")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("name").getAsString().equals(city) && this.prefectureName(c).equals(prefecture)) {
                return c;
            }
        }
        return null;
    }

    /** A city as the app reads a "local": id, name, city, prefecture {id, name}, lat and lng as strings. */
    private JsonObject local(JsonObject city) {
        JsonObject o = new JsonObject();
        o.add("id", city.get("id"));
        o.add("name", city.get("name"));
        o.add("city", city.get("name"));
        JsonObject prefecture = new JsonObject();
        prefecture.add("id", city.get("prefecture"));
        prefecture.addProperty("name", this.prefectureName(city));
        o.add("prefecture", prefecture);
        o.add("lat", city.get("lat"));
        o.add("lng", city.get("lng"));
        return o;
    }

    private JsonObject nearestCity(double lat, double lng) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : this.array("areas", "cities")) {
            JsonObject c = e.getAsJsonObject();
            double km = distanceKm(lat, lng, c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
            if (km < best) {
                best = km;
                nearest = c;
            }
        }
        return nearest;
    }

    private String cityNameAt(double lat, double lng) {
        return this.nearestCity(lat, lng).get("name").getAsString();
    }

    private JsonArray settings(String token) {
        JsonArray result = new JsonArray();
        for (Integer id : this.psnAreasByToken.getOrDefault(token, Collections.emptyList())) {
            JsonObject area = this.find(this.array("timeline", "psn_areas"), "id", String.valueOf(id));
            JsonObject s = new JsonObject();
            s.addProperty("id", id);
            s.add("name", area == null ? null : area.get("name"));
            result.add(s);
        }
        return result;
    }

    private JsonObject observatories(String uuid) {
        List<Integer> selected = this.observatoriesByUuid.getOrDefault(uuid, Collections.emptyList());
        JsonObject result = new JsonObject();
        for (JsonElement e : this.array("waterlevel", "observatories")) {
            JsonObject obs = e.getAsJsonObject().deepCopy();
            obs.addProperty("selected", selected.contains(obs.get("id").getAsInt()));
            obs.addProperty("created_at", "2026-04-01 00:00:00");
            obs.addProperty("updated_at", "2026-04-01 00:00:00");
            String cityName = obs.get("city").getAsString();
            if (!result.has(cityName)) {
                JsonObject group = new JsonObject();
                group.addProperty("city_name", cityName);
                group.add("observatories", new JsonArray());
                result.add(cityName, group);
            }
            result.getAsJsonObject(cityName).getAsJsonArray("observatories").add(obs);
        }
        return result;
    }

    /** A water-level history with its observatory, as the timeline and the push detail read it. */
    private JsonObject history(JsonObject history) {
        JsonObject o = history.deepCopy();
        o.add("oita_waterlevel_observatory", this.find(this.array("waterlevel", "observatories"), "id", history.get("observatory").getAsString()));
        return o;
    }

    private JsonArray sections(JsonArray places) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonElement p : places) {
            counts.merge(p.getAsJsonObject().get("section").getAsString(), 1, Integer::sum);
        }
        JsonArray sections = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("title", e.getKey());
            s.addProperty("count", e.getValue());
            sections.add(s);
        }
        return sections;
    }

    private JsonObject geography(String type, int page, String title, JsonArray results) {
        JsonObject section = new JsonObject();
        section.addProperty("title", title);
        section.add("results", results);
        JsonArray sections = new JsonArray();
        sections.add(section);
        JsonObject o = new JsonObject();
        o.addProperty("responseType", type);
        o.addProperty("page", page);
        o.add("sections", sections);
        return o;
    }

    /** The hazard features whose box holds the point, as a GeoJSON FeatureCollection. */
    private JsonObject hazardsAt(double lat, double lng) {
        JsonArray features = new JsonArray();
        for (JsonElement e : this.array("hazards", "features")) {
            JsonArray box = e.getAsJsonObject().getAsJsonArray("bbox");
            double s = box.get(0).getAsDouble(), w = box.get(1).getAsDouble(), n = box.get(2).getAsDouble(), east = box.get(3).getAsDouble();
            if (lat < s || lat > n || lng < w || lng > east) {
                continue;
            }
            JsonArray ring = new JsonArray();
            double[][] corners = {{w, s}, {east, s}, {east, n}, {w, n}, {w, s}};
            for (double[] c : corners) {
                JsonArray point = new JsonArray();
                point.add(c[0]);
                point.add(c[1]);
                ring.add(point);
            }
            JsonArray rings = new JsonArray();
            rings.add(ring);
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Polygon");
            geometry.add("coordinates", rings);
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("geometry", geometry);
            feature.add("properties", e.getAsJsonObject().get("properties"));
            features.add(feature);
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return collection;
    }

    /** Bilinear interpolation over the data's elevation grid (metres); 0 outside it. */
    private double elevation(double lat, double lng) {
        JsonObject grid = this.data.get("hazards").getAsJsonObject("elevation");
        JsonArray rows = grid.getAsJsonArray("rows");
        double step = grid.get("step").getAsDouble();
        double y = (lat - grid.get("south").getAsDouble()) / step;
        double x = (lng - grid.get("west").getAsDouble()) / step;
        int columns = rows.get(0).getAsJsonArray().size();
        if (y < 0 || x < 0 || y > rows.size() - 1 || x > columns - 1) {
            return 0;
        }
        int y0 = (int) Math.min(Math.floor(y), rows.size() - 2), x0 = (int) Math.min(Math.floor(x), columns - 2);
        double fy = y - y0, fx = x - x0;
        double a = rows.get(y0).getAsJsonArray().get(x0).getAsDouble(), b = rows.get(y0).getAsJsonArray().get(x0 + 1).getAsDouble();
        double c = rows.get(y0 + 1).getAsJsonArray().get(x0).getAsDouble(), d = rows.get(y0 + 1).getAsJsonArray().get(x0 + 1).getAsDouble();
        return Math.round(((a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy) * 10) / 10.0;
    }

    /** A walking route as the Directions API gives it: a straight path cut into legs of at most 500 m. */
    private JsonObject directions(String origin, String destination) {
        JsonObject o = new JsonObject();
        JsonArray routes = new JsonArray();
        // Only "lat,lng" pairs make a route: a place name or address, which Google geocodes, gives
        // no route and INVALID_REQUEST here, text with a comma that isn't two numbers ends in a
        // 500, and the mode, waypoints and other parameters are never read.
        if (origin != null && destination != null && origin.contains(",") && destination.contains(",")) {
            double[] from = {Double.parseDouble(origin.split(",")[0]), Double.parseDouble(origin.split(",")[1])};
            double[] to = {Double.parseDouble(destination.split(",")[0]), Double.parseDouble(destination.split(",")[1])};
            double km = distanceKm(from[0], from[1], to[0], to[1]);
            // The route is the straight line between the two points, not a road path as in
            // Google's answer: 1.2 km, for example, becomes n = ceil(2.4) = 3 equal steps of 400
            // m, and two equal points still give one step of 0 m.
            int n = Math.max(1, (int) Math.ceil(km / 0.5));
            JsonArray steps = new JsonArray();
            List<double[]> points = new ArrayList<>();
            for (int i = 0; i <= n; i++) {
                points.add(new double[] {from[0] + (to[0] - from[0]) * i / n, from[1] + (to[1] - from[1]) * i / n});
            }
            for (int i = 0; i < n; i++) {
                // Steps lack the html_instructions and travel_mode that each step of Google's
                // answer carries.
                JsonObject step = new JsonObject();
                step.add("start_location", latLng(points.get(i)));
                step.add("end_location", latLng(points.get(i + 1)));
                step.add("distance", textValue(Math.round(km * 1000 / n) + " m", Math.round(km * 1000 / n)));
                // Durations assume 12 minutes per km (720 s) whatever travel mode was asked, where
                // Google times the route for its mode, driving by default: the 1.2 km example
                // gives steps of round(4.8) = 5 分 and 288 s, and a leg of round(14.4) = 14 分 and
                // 864 s.
                step.add("duration", textValue(Math.round(km * 12 / n) + " 分", Math.round(km * 720 / n)));
                JsonObject polyline = new JsonObject();
                polyline.addProperty("points", encodePolyline(points.subList(i, i + 2)));
                step.add("polyline", polyline);
                steps.add(step);
            }
            JsonObject leg = new JsonObject();
            leg.add("steps", steps);
            leg.add("distance", textValue(String.format(Locale.US, "%.1f km", km), Math.round(km * 1000)));
            leg.add("duration", textValue(Math.round(km * 12) + " 分", Math.round(km * 720)));
            leg.add("start_location", latLng(from));
            leg.add("end_location", latLng(to));
            JsonArray legs = new JsonArray();
            legs.add(leg);
            JsonObject route = new JsonObject();
            // The summary names the city nearest the destination and the distance, where Google's
            // names the main roads taken.
            route.addProperty("summary", String.format(Locale.US, "%s方面 %.1f km", this.cityNameAt(to[0], to[1]), km));
            route.add("legs", legs);
            JsonObject overview = new JsonObject();
            overview.addProperty("points", encodePolyline(points));
            route.add("overview_polyline", overview);
            routes.add(route);
        }
        o.add("routes", routes);
        o.addProperty("status", routes.size() > 0 ? "OK" : "INVALID_REQUEST");
        return o;
    }

    private static JsonObject latLng(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    /** Google's encoded polyline format. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder s = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[] {lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    s.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                s.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return s.toString();
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A 4x4 PNG of one colour: the images (icons, camera stills, static maps) that the app fetches. */
    static byte[] png(int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 4; y++) {
                raw.write(0);
                for (int x = 0; x < 4; x++) {
                    raw.write(r);
                    raw.write(g);
                    raw.write(b);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", new byte[] {0, 0, 0, 4, 0, 0, 0, 4, 8, 2, 0, 0, 0});
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater())) {
                out.write(raw.toByteArray());
            }
            chunk(png, "IDAT", deflated.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    /** The fluentd forward protocol: each entry is a msgpack array [tag, time, record]. */
    private void receiveTelemetry() {
        MessagePack msgpack = new MessagePack();
        while (!this.telemetrySocket.isClosed()) {
            try (Socket socket = this.telemetrySocket.accept()) {
                Unpacker unpacker = msgpack.createUnpacker(socket.getInputStream());
                while (true) {
                    Value entry = unpacker.readValue();
                    Value[] fields = entry.asArrayValue().getElementArray();
                    // Every entry is read as Message mode: in Forward or PackedForward mode, or
                    // with an options map, the last element is the entry list or the options
                    // rather than a record, and no ack is ever written back, so a logger that asks
                    // for one with the chunk option, as fluentd would answer, gets none.
                    this.telemetry.add(fields[0].asRawValue().getString() + " " + fields[fields.length - 1]);
                }
            } catch (IOException e) {
                // the logger closed its connection; wait for the next one
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** For a look at the server by hand: java ... stubserver.ReplacementServer, then curl with --resolve. */
    public static void main(String[] args) throws Exception {
        getInstance();
        System.out.println("replacement server on 127.0.0.1:443 and :24224");
        Thread.currentThread().join();
    }
}

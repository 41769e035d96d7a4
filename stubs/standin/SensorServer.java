package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the sensor server (the maker's HTTP API and websocket relay, which cannot be had here).
 * A small working server on the loopback address that serves, from one data file, what the app asks of
 * the real one:
 * <ul>
 * <li>GET /server_listers/web_sockets: the websocket list, {@code [["ws://127.0.0.1:<port>/stream"]]}.</li>
 * <li>GET /oauth/authorize/?redirect_uri=..&response_type=token: the plain sign-in stand-in; it signs the
 * one account in at once by redirecting to {@code <redirect_uri>#access_token=<token>}.</li>
 * <li>GET /api/account, /api/devices, /api/devices/available, /api/data?start&end&serials&types: the REST
 * calls of com.mivetec.websocket.MivetecApi (JSON as its class comment says); each needs the header
 * "Authorization: Bearer <token>", any other token gets 401.</li>
 * <li>The websocket: it takes the auth message {"access_token":..,"devices":[serials]}, closes the
 * connection on a bad token, else sends a timestamp frame and then plays the file's live readings to the
 * asked serials, each at its time after the auth, and sends the heartbeat "1" every few seconds.</li>
 * </ul>
 * Data file, one item a line ('#' starts a comment):
 * <pre>
 * account &lt;id&gt; &lt;first name&gt; &lt;surname&gt; &lt;email&gt;
 * device &lt;serial&gt; &lt;name...&gt;          the account's devices
 * available &lt;serial&gt; &lt;name...&gt;       devices the account can add
 * &lt;ms&gt; &lt;TYPE&gt; &lt;values&gt; [&lt;TYPE&gt; &lt;values&gt;]...   timed readings
 * </pre>
 * TYPE is a websocket data type name (GPS_LAT_LONG, COG, SOG, HDG, HDGM, AWA, AWS, ...) and its values
 * come in the order of the frame's keys "1", "2", ... (GPS_LAT_LONG: longitude then latitude; SOG and AWS
 * in km/h). A reading with ms &lt; 0 is history, stamped that long before the server started; a reading
 * with ms &gt;= 0 is live, streamed that long after a connection's auth.
 * <p>
 * Start: {@code java standin.SensorServer <data file> [http port, 0 = any] [token]}, or from Java
 * {@link #start(Path, int, String)}; {@link #address()} is the value for the app's "mivetec.server"
 * setting.
 */
public class SensorServer {

    public static final String DEFAULT_TOKEN = "standintoken";
    static final long HEARTBEAT_MS = 20000;

    /** Field id and number of values of each data type, as the app's websocket client decodes them. */
    private static final Map<String, int[]> TYPES = new HashMap<String, int[]>();

    static {
        String[] names = {"GPS_LAT_LONG", "GPS_QUALITY_INDICATOR", "GPS_QUALITY_SAT_COUNT", "GPS_QUALITY_HDOP",
                "GPS_ALTITUDE", "COG", "HDGM", "HDG", "SOG", "STW", "AWA", "AWS", "ANT_HRM", "ANT_CBST",
                "BATTERY_LEVEL", "FILE_START_END", "QUATERNION", "ACCELERATION", "GYRO", "FORCE", "TORQUE"};
        int[] arity = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 4, 4, 3, 3, 3, 1};
        for (int i = 0; i < names.length; i++)
            TYPES.put(names[i], new int[]{i + 1, arity[i]});
    }

    /** One type's values at one time. */
    static class Reading {
        final long ms;
        final String type;
        final String[] values;

        Reading(long ms, String type, String[] values) {
            this.ms = ms;
            this.type = type;
            this.values = values;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final String token;
    private ObjectNode account;
    private final ArrayNode devices = mapper.createArrayNode();
    private final ArrayNode available = mapper.createArrayNode();
    private final List<Reading> history = new ArrayList<Reading>();
    /** Live readings grouped by time, in time order. */
    private final LinkedHashMap<Long, List<Reading>> live = new LinkedHashMap<Long, List<Reading>>();
    private final long startTime = System.currentTimeMillis();

    private HttpServer http;
    private Relay relay;
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);

    SensorServer(Path dataFile, String token) throws IOException {
        this.token = token;
        List<Reading> liveReadings = new ArrayList<Reading>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields[0].isEmpty())
                continue;
            if (fields[0].equals("account")) {
                account = mapper.createObjectNode().put("id", Integer.parseInt(fields[1])).put("first_name", fields[2])
                        .put("surname", fields[3]).put("email", fields[4]);
            } else if (fields[0].equals("device") || fields[0].equals("available")) {
                String name = String.join(" ", Arrays.copyOfRange(fields, 2, fields.length));
                (fields[0].equals("device") ? devices : available).addObject().put("name", name).put("serial_number", fields[1]);
            } else {
                long ms = Long.parseLong(fields[0]);
                int i = 1;
                while (i < fields.length) {
                    int[] type = TYPES.get(fields[i]);
                    if (type == null)
                        throw new IOException("Unknown data type " + fields[i] + " in: " + line);
                    Reading r = new Reading(ms, fields[i], Arrays.copyOfRange(fields, i + 1, i + 1 + type[1]));
                    (ms < 0 ? history : liveReadings).add(r);
                    i += 1 + type[1];
                }
            }
        }
        liveReadings.sort((a, b) -> Long.compare(a.ms, b.ms));
        for (Reading r : liveReadings) {
            if (!live.containsKey(r.ms))
                live.put(r.ms, new ArrayList<Reading>());
            live.get(r.ms).add(r);
        }
    }

    /** Starts the stand-in on the loopback address; port 0 takes any free port for the HTTP API. */
    public static SensorServer start(Path dataFile, int port, String token) throws Exception {
        SensorServer server = new SensorServer(dataFile, token);
        server.relay = server.new Relay();
        server.relay.setReuseAddr(true);
        server.relay.start();
        server.relay.started.await(10, TimeUnit.SECONDS);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        server.timer.scheduleAtFixedRate(server::heartbeat, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
        System.out.println("Sensor server stand-in at " + server.address() + ", websocket " + server.webSocketAddress());
        return server;
    }

    /** The server address for the app's setting (system property "mivetec.server"). */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    String webSocketAddress() {
        return "ws://127.0.0.1:" + relay.getPort() + "/stream";
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
        try {
            relay.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.SensorServer <data file> [http port, 0 = any] [token]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        start(Paths.get(args[0]), port, args.length > 2 ? args[2] : DEFAULT_TOKEN);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        System.out.println("Sensor server stand-in: GET " + ex.getRequestURI());
        if (path.equals("/server_listers/web_sockets")) {
            send(ex, 200, "[[\"" + webSocketAddress() + "\"]]");
        } else if (path.startsWith("/oauth/authorize")) {
            String redirect = query.get("redirect_uri");
            if (redirect == null || !"token".equals(query.get("response_type"))) {
                send(ex, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            ex.getResponseHeaders().add("Location", redirect + "#access_token=" + token);
            send(ex, 302, "");
        } else if (!path.startsWith("/api/")) {
            send(ex, 404, "{\"error\":\"not found\"}");
        } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error\":\"invalid token\"}");
        } else if (path.equals("/api/account")) {
            send(ex, 200, account.toString());
        } else if (path.equals("/api/devices")) {
            send(ex, 200, devices.toString());
        } else if (path.equals("/api/devices/available")) {
            send(ex, 200, available.toString());
        } else if (path.equals("/api/data")) {
            send(ex, 200, historyJson(query).toString());
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    /** The file's history readings of the asked types whose time lies between start and end; a type with none is left out. */
    private ObjectNode historyJson(Map<String, String> query) {
        long start = Long.parseLong(query.get("start"));
        long end = Long.parseLong(query.get("end"));
        List<String> types = Arrays.asList(query.getOrDefault("types", "").split(","));
        ObjectNode result = mapper.createObjectNode();
        for (String serial : query.getOrDefault("serials", "").split(",")) {
            if (serial.isEmpty())
                continue;
            ObjectNode byType = result.putObject(serial);
            for (Reading r : history) {
                long t = startTime + r.ms;
                if (t < start || t > end || !types.contains(r.type))
                    continue;
                ArrayNode list = byType.has(r.type) ? (ArrayNode) byType.get(r.type) : byType.putArray(r.type);
                ObjectNode item = list.addObject().put("t", t);
                for (int k = 0; k < r.values.length; k++)
                    item.set(String.valueOf(k + 1), value(r.values[k]));
            }
        }
        return result;
    }

    private JsonNode value(String text) {
        try {
            return mapper.getNodeFactory().numberNode(Double.parseDouble(text));
        } catch (NumberFormatException notNumber) {
            return mapper.getNodeFactory().textNode(text);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<String, String>();
        if (raw == null)
            return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    // ---- websocket ----

    /** One frame for the given serials holding the readings of one time. */
    private String frame(List<String> serials, long t, List<Reading> readings) {
        ArrayNode frame = mapper.createArrayNode();
        for (String serial : serials) {
            ObjectNode fields = frame.addObject().putObject(serial);
            for (Reading r : readings) {
                ObjectNode point = fields.putObject(String.valueOf(TYPES.get(r.type)[0]));
                point.putArray("t").add(t);
                for (int k = 0; k < r.values.length; k++)
                    point.putArray(String.valueOf(k + 1)).add(value(r.values[k]));
            }
        }
        return frame.toString();
    }

    private void heartbeat() {
        for (WebSocket conn : relay.getConnections()) {
            if (conn.isOpen() && conn.getAttachment() != null)
                conn.send("1");
        }
    }

    /** What one authenticated connection gets: its serials and its scheduled frames. */
    private static class Session {
        final List<String> serials = new ArrayList<String>();
        final List<ScheduledFuture<?>> frames = new ArrayList<ScheduledFuture<?>>();
    }

    private class Relay extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Relay() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            System.out.println("Sensor server stand-in: websocket opened " + handshake.getResourceDescriptor());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (message.trim().equals("1"))
                return; // the client's heartbeat answer
            JsonNode auth;
            try {
                auth = mapper.readTree(message);
            } catch (IOException e) {
                conn.close(1003, "not an auth message");
                return;
            }
            if (!token.equals(auth.path("access_token").asText())) {
                System.out.println("Sensor server stand-in: bad token refused");
                conn.close(1008, "invalid token");
                return;
            }
            Session session = new Session();
            for (JsonNode serial : auth.path("devices")) {
                if (!serial.isNull())
                    session.serials.add(serial.asText());
            }
            conn.setAttachment(session);
            System.out.println("Sensor server stand-in: streaming to " + session.serials);
            long authTime = System.currentTimeMillis();
            conn.send(String.valueOf(authTime));
            for (Map.Entry<Long, List<Reading>> group : live.entrySet()) {
                final String frame = frame(session.serials, authTime + group.getKey(), group.getValue());
                session.frames.add(timer.schedule(() -> {
                    if (conn.isOpen())
                        conn.send(frame);
                }, group.getKey(), TimeUnit.MILLISECONDS));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Session session = conn.getAttachment();
            if (session != null) {
                for (ScheduledFuture<?> f : session.frames)
                    f.cancel(false);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("Sensor server stand-in: websocket error " + ex);
            started.countDown();
        }
    }
}

/*
 * Stand-in of the Galnerex web service (it can't be had here). It listens on 127.0.0.1; the
 * plug-in reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>), so each request is served by the action at the end of its path,
 * whatever the host. Start: java -cp standin-server.jar standin.StandInService <port> <state.json>
 */
package standin;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StandInService {

    /**
     * What the service knows, set when it starts.
     */
    public static class State {
        public List<Registered> servers = new ArrayList<>();
        public String version = "";
        public int versionId;
        public String versionUrl = "";
        /** A jar offered as the update, served at /download/{updateName}; none when null. */
        public String updateJar;
        public String updateName = "";
        /** Given instead of the offered jar's MD5 when set. */
        public String updateChecksum;
        public int uploadFrequency = 120;
        /** When true, every POST gets a plain text 503, as a service down for maintenance would give. */
        public boolean down;
    }

    /**
     * A server registered on the service.
     */
    public static class Registered {
        public String privateKey;
        public String name;
        public String publicKey;
    }

    private final Gson gson = new Gson();
    private final State state;
    private final File uploads;
    private final HttpServer http;
    private int uploadCount;

    public StandInService(int port, State state, File uploads) throws IOException {
        this.state = state;
        this.uploads = uploads;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            if (state.updateJar != null && path.equals("/download/" + state.updateName)) {
                send(exchange, 200, Files.readAllBytes(new File(state.updateJar).toPath()), "application/java-archive");
            } else {
                send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
            return;
        }
        if (state.down) {
            send(exchange, 503, "Service unavailable".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        JsonObject answer;
        try {
            byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
            String action = path.substring(path.lastIndexOf('/') + 1);
            answer = action.equals("zipuploader") ? upload(body) : request(action, body, exchange.getRequestHeaders().getFirst("Host"));
        } catch (Exception ex) {
            answer = error("Unreadable request: " + ex.getMessage());
        }
        send(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private JsonObject request(String action, byte[] body, String host) throws Exception {
        Registered server = find(parse(new ByteArrayInputStream(body)));
        if (server == null) {
            return error("Unknown server key");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("error", false);
        switch (action) {
            case "verify":
                answer.addProperty("message", "Server " + server.name + " verified");
                break;
            case "info":
                answer.addProperty("message", server.name);
                break;
            case "poll":
                answer.addProperty("version", state.version);
                answer.addProperty("versionId", state.versionId);
                answer.addProperty("versionUrl", state.versionUrl);
                answer.addProperty("publicKey", server.publicKey);
                answer.addProperty("uploadFrequency", state.uploadFrequency);
                if (state.updateJar != null) {
                    byte[] jar = Files.readAllBytes(new File(state.updateJar).toPath());
                    String md5 = BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("MD5").digest(jar));
                    answer.addProperty("updateFile", "http://" + host + "/download/" + state.updateName);
                    answer.addProperty("updateChecksum", state.updateChecksum != null ? state.updateChecksum : md5);
                    answer.addProperty("updateName", state.updateName);
                }
                break;
            default:
                return error("Unknown action " + action);
        }
        return answer;
    }

    /**
     * Reads a zipped upload: the key from privateKey.json, the data from data.json.
     */
    private JsonObject upload(byte[] body) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), ByteStreams.toByteArray(zip));
            }
        }
        if (!entries.containsKey("privateKey.json") || !entries.containsKey("data.json")) {
            return error("Unreadable upload: data.json and privateKey.json are needed");
        }
        Registered server = find(parse(new ByteArrayInputStream(entries.get("privateKey.json"))));
        if (server == null) {
            return error("Unknown server key");
        }
        JsonObject data = parse(new ByteArrayInputStream(entries.get("data.json")));
        uploads.mkdirs();
        Files.write(new File(uploads, System.currentTimeMillis() + "-" + (++uploadCount) + ".json").toPath(), entries.get("data.json"));
        int sessions = 0;
        for (JsonElement player : data.getAsJsonArray("players")) {
            sessions += player.getAsJsonObject().getAsJsonArray("sessions").size();
        }
        System.out.println("[service] upload from " + server.name + ": " + data.getAsJsonArray("players").size() + " players, "
                + sessions + " sessions, " + data.getAsJsonArray("server").size() + " usage samples, "
                + data.getAsJsonArray("plugins").size() + " plugins");
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("error", false);
        answer.addProperty("message", "Upload received");
        return answer;
    }

    private JsonObject parse(ByteArrayInputStream in) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        JsonObject json = gson.fromJson(reader, JsonObject.class);
        if (json == null) {
            throw new IllegalArgumentException("empty body");
        }
        return json;
    }

    private Registered find(JsonObject request) {
        JsonElement key = request.get("privateKey");
        for (Registered server : state.servers) {
            if (key != null && !key.isJsonNull() && key.getAsString().equals(server.privateKey)) {
                return server;
            }
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("error", true);
        answer.addProperty("message", message);
        return answer;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        State state;
        try (Reader reader = Files.newBufferedReader(new File(args[1]).toPath(), StandardCharsets.UTF_8)) {
            state = new Gson().fromJson(reader, State.class);
        }
        StandInService service = new StandInService(Integer.parseInt(args[0]), state, new File("uploads"));
        System.out.println("Galnerex service stand-in on 127.0.0.1:" + service.getPort() + ", " + state.servers.size() + " servers registered");
    }
}

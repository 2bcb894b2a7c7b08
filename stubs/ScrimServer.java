// Stand-in for the scrim server that the screen talks to: not the real PHP server, only its three
// endpoints as the screen calls them, with joins kept in memory while it runs.
// Run from the project root: java stubs/ScrimServer.java 8080   (listens on 127.0.0.1; rules from stubs/rules.json)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ScrimServer {

    private static final Map<String, Set<Integer>> occupied = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/scrim_joiners.php", exchange -> {
            Map<String, String> form = readForm(exchange);
            Set<Integer> taken;
            synchronized (occupied) {
                taken = new TreeSet<>(occupied.getOrDefault(form.get("scrim_id"), Set.of()));
            }
            answer(exchange, "{\"OccupiedSlots\":" + taken.toString().replace(" ", "") + "}");
        });

        server.createContext("/join_scrim.php", exchange -> {
            Map<String, String> form = readForm(exchange);
            Set<Integer> wanted = new TreeSet<>();
            for (String slot : form.getOrDefault("slot_number", "").split(",")) {
                if (!slot.trim().isEmpty()) wanted.add(Integer.parseInt(slot.trim()));
            }
            String reply;
            synchronized (occupied) {
                Set<Integer> taken = occupied.computeIfAbsent(form.get("scrim_id"), id -> new TreeSet<>());
                Integer clash = wanted.stream().filter(taken::contains).findFirst().orElse(null);
                if (clash != null) {
                    reply = "{\"status\":\"error\",\"message\":\"Slot " + clash + " is already taken\"}";
                } else {
                    taken.addAll(wanted);
                    reply = "{\"status\":\"success\",\"message\":\"Joined slots " + wanted + "\"}";
                }
            }
            answer(exchange, reply);
        });

        server.createContext("/rules.php", exchange ->
                answer(exchange, Files.readString(Path.of("stubs", "rules.json"))));

        server.start();
        System.out.println("Scrim server stand-in on http://127.0.0.1:" + port + "/");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

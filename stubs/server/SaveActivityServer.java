/*
 * Stand-in for the ride upload server's saveActivity.php, which can't be had here. A plain Java
 * HTTP server on 127.0.0.1: it takes the form fields of a ride, appends them as one line to the
 * file it is given and answers {"status":"0"}; without email or location it stores nothing and
 * answers status "1" with an "error" text.
 * Run: java stubs/server/SaveActivityServer.java PORT FILE
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class SaveActivityServer {

    public static void main(String[] args) throws IOException {
        Path store = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith("/saveActivity.php")) {
                answer(exchange, 404, "{\"status\":\"1\",\"error\":\"not found\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            if (form.getOrDefault("email", "").isEmpty() || form.getOrDefault("location", "").isEmpty()) {
                answer(exchange, 200, "{\"status\":\"1\",\"error\":\"email and location are required\"}");
                return;
            }
            synchronized (store) {
                Files.writeString(store, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(exchange, 200, "{\"status\":\"0\"}");
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

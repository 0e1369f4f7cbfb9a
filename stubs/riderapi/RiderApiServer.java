/*
 * Stand-in for the rider API server, which is not here: a small working replacement on the JDK's
 * HTTP server. POST /api/Account/RegisterRiderFaceImage with the form fields riderid and
 * base64imagedatastring stores the image as <riderid>.png in its folder and answers
 * {"ResponseCode":0,...}; a missing field answers -3 (MISSINGPARAMETERS), an image that does not
 * decode -1, one that cannot be stored -2; other paths answer 404.
 *
 * Start: java -cp target/classes riderapi.RiderApiServer <port> <folder>
 */
package riderapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class RiderApiServer {
    static final String REGISTER_PATH = "/api/Account/RegisterRiderFaceImage";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Rider API on http://127.0.0.1:" + server.getAddress().getPort() + "/api, images in " + args[1]);
    }

    /** Starts the server on the loopback port, storing images in folder. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if (!REGISTER_PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 404, "{\"ResponseCode\":-4,\"responseMessage\":\"Not found\"}");
                } else {
                    answer(exchange, 200, register(readForm(exchange), folder));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String register(Map<String, String> form, File folder) {
        String riderId = form.get("riderid");
        String image = form.get("base64imagedatastring");
        if (riderId == null || riderId.isEmpty()) {
            return json(-3, "Missing parameter: riderid");
        }
        if (image == null || image.isEmpty()) {
            return json(-3, "Missing parameter: base64imagedatastring");
        }
        BufferedImage decoded;
        try {
            decoded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
        } catch (IllegalArgumentException | IOException e) {
            decoded = null;
        }
        if (decoded == null) {
            return json(-1, "The face image of rider " + riderId + " could not be decoded");
        }
        try {
            if (!ImageIO.write(decoded, "png", new File(folder, riderId + ".png"))) {
                throw new IOException("no PNG writer");
            }
        } catch (IOException e) {
            return json(-2, "The face image of rider " + riderId + " could not be stored: " + e.getMessage());
        }
        return json(0, "Face image registered for rider " + riderId);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(int responseCode, String message) {
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"ResponseCode\":" + responseCode + ",\"responseMessage\":\"" + escaped + "\"}";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

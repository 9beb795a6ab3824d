package roads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google's Roads API server, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that answers GET /v1/snapToRoads?path=LAT,LNG&key=... in the shape of the real
 * answer. It has no road data, so the point asked about is its own snapped point. Runs and tests
 * point the game at it through the system property roads.url.
 */
public final class RoadsServer {

    private RoadsServer() {
    }

    /** Starts the server on a free port and returns its snapToRoads address for roads.url. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/snapToRoads", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String point = "";
                for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
                    if (parameter.startsWith("path=")) {
                        point = URLDecoder.decode(parameter.substring(5), "UTF-8");
                    }
                }
                String[] latLng = point.split(",");
                byte[] body = ("{\"snappedPoints\":[{\"location\":{\"latitude\":"
                        + Double.parseDouble(latLng[0]) + ",\"longitude\":"
                        + Double.parseDouble(latLng[1]) + "},\"originalIndex\":0}]}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/snapToRoads";
    }
}

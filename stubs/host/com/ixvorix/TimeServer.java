package com.ixvorix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's time server (http://timeserver.example/time.php), which isn't here and
 * isn't rebuilt: an HTTP server on 127.0.0.1 that answers /time.php with JSON whose raw is the
 * current Unix time in seconds. It listens on the JVM's http.proxyPort, so that setting, with
 * http.proxyHost=127.0.0.1, points the app's URL here.
 */
public class TimeServer {
    public static HttpServer start() throws IOException {
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/time.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("{\"raw\":" + System.currentTimeMillis() / 1000 + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}

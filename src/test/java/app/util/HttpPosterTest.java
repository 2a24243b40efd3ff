/*
 * Checks that HttpPoster.post returns an empty string when the server answers 500 with no body. A
 * JDK HttpServer on a free loopback port drains the request and sends the status with length -1,
 * which the JDK treats as no body. The server is stopped in finally, so a failed assertion doesn't
 * leave it running.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;

public class HttpPosterTest {

    @Test
    public void anErrorAnswerWithoutABodyGivesAnEmptyResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
            assertEquals("", HttpPoster.post(url, "application/json", "{}", 7000, 7000, null));
        } finally {
            server.stop(0);
        }
    }
}

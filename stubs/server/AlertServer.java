/* Stand-in for the app's alert server: an owner's plans with their drawdowns; 401 for a wrong token. */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.StringJoiner;

public final class AlertServer {
    public static HttpServer start(Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8787), 0);
        server.createContext("/alerts", exchange -> {
            String user = exchange.getRequestURI().getQuery().replaceFirst("^user=", "");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            StringJoiner out = new StringJoiner(",", "[", "]");
            boolean known = false;
            for (String line : Files.readAllLines(data)) {
                String[] f = line.split(" ");
                if (!f[0].equals(user)) continue;
                known = ("Bearer " + f[1]).equals(auth);
                if (!known) break;
                double reference = Double.parseDouble(f[5]);
                out.add(String.format(Locale.ROOT, "{\"code\":\"%s\",\"name\":\"%s\",\"threshold\":%s,\"reference\":%s,"
                        + "\"current\":%s,\"enabled\":%s,\"fired\":%s,\"cycleId\":\"%s\",\"cycleStatus\":\"%s\"}",
                        f[2], f[3], f[4], f[5], (reference - Double.parseDouble(f[6])) / reference * 100,
                        f[7], f[8], f[9], f[10]));
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}

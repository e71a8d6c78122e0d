// Stand-in for the device's web server, which can't be had here. It serves stubs/alarm.jnlp and
// target/AlButton.jar to javaws, and answers the applet's POSTs to any path ending in
// /cgi-bin/devalarm.cgi with the alarm line of its UID in stubs/alarms.properties, read anew at
// each request; a UID with no line there gets 00000000000 (no alarm).
// Run from the project root: java stubs/DeviceServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

public class DeviceServer {
    private static final Map<String, Path> FILES = Map.of(
            "/alarm.jnlp", Path.of("stubs/alarm.jnlp"),
            "/AlButton.jar", Path.of("target/AlButton.jar"));

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", DeviceServer::handle);
        server.start();
        System.out.println("Device stand-in at http://localhost:8080/alarm.jnlp");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = FILES.get(path);
        int status = 200;
        byte[] body;
        if (path.endsWith("/cgi-bin/devalarm.cgi") && exchange.getRequestMethod().equals("POST")) {
            String uid = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (uid.startsWith("UID=")) uid = uid.substring(4);
            Properties alarms = new Properties();
            try (Reader in = Files.newBufferedReader(Path.of("stubs/alarms.properties"))) {
                alarms.load(in);
            }
            body = (alarms.getProperty(uid, "00000000000").trim() + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (file != null && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            status = 404;
            body = "not found\n".getBytes(StandardCharsets.UTF_8);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}

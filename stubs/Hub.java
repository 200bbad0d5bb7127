// Stand-in for the two servers the app calls, the hub (www.hub-service.example) and the push service
// (cloud.apps2push.it): HTTPS on 127.0.0.1:443 with the key store javax.net.ssl.keyStore names,
// answering from a data file of app pages (app.NAME=URL) and sessions (session.TOKEN=USERNAME).
// Usage: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASSWORD stubs/Hub.java DATAFILE
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public class Hub {
    static final Properties data = new Properties();
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session token -> username
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // biometric token -> username
    static final Map<String, String> recipients = new ConcurrentHashMap<>(); // device token -> recipient id

    public static void main(String[] args) throws Exception {
        data.load(new FileReader(args[0]));
        data.stringPropertyNames().stream().filter(k -> k.startsWith("session."))
            .forEach(k -> sessions.put(k.substring(8), data.getProperty(k)));

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/v1/appinfo/", exchange ->
            answer(exchange, "url", data.getProperty("app." + query(exchange).get("name")), 404));
        server.createContext("/api/v1/gettoken", exchange -> {
            String username = sessions.get(String.valueOf(query(exchange).get("sessionToken")));
            answer(exchange, "token", username == null ? null : remember(tokens, username), 401);
        });
        server.createContext("/api/v1/checktoken", exchange -> {
            Map<String, String> query = query(exchange);
            String username = tokens.get(String.valueOf(query.get("token")));
            boolean given = username != null && username.equals(query.get("username"));
            answer(exchange, "token", given ? remember(sessions, username) : null, 401);
        });
        server.createContext("/services/v1/recipients/subscribe", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = field(body, "key");
            answer(exchange, "id", key == null ? null
                : recipients.computeIfAbsent(String.valueOf(field(body, "token")), t -> UUID.randomUUID().toString()), 400);
        });
        server.start();
        System.out.println("Stand-in for the hub and the push service on 127.0.0.1:443");
    }

    /** A new random token for username, kept in tokens. */
    static String remember(Map<String, String> tokens, String username) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return token;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    /** A string field of the flat JSON object that the app posts. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** {"field":"value"}, or an empty answer with errorCode when there is no value. */
    static void answer(HttpExchange exchange, String field, String value, int errorCode) throws IOException {
        byte[] body = value == null ? new byte[0] : ("{\"" + field + "\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(value == null ? errorCode : 200, value == null ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

/*
 * A stand-in for the API server that RenreVelApi.base_url names, which can't be had here: test
 * equipment, JDK only. It answers from its data file (stubs/accounts.properties), never with a
 * fixed reply, and listens on 127.0.0.1 only.
 * Start: java stubs/RenreVelServer.java [port] [data file]   (defaults 8080, stubs/accounts.properties)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RenreVelServer {
    private final Properties data = new Properties();
    /** Checks so far, by "app/ACPin". */
    private final Map<String, Integer> trials = new HashMap<>();
    public final HttpServer server;

    public RenreVelServer(int port, String dataFile) throws IOException {
        try (Reader in = new FileReader(dataFile)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        RenreVelServer s = new RenreVelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/accounts.properties");
        System.out.println("RenreVel stand-in API server at " + s.url());
    }

    private boolean listed(String name, String item) {
        return Arrays.asList(data.getProperty(name, "").split(",")).contains(item);
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String key = "";
        try {
            if (auth.startsWith("Basic ")) {
                key = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", -1)[0];
            }
        } catch (IllegalArgumentException e) {
            // not Base64: no key
        }
        // "", "applications", app, "acpin", pin, "check" or "associate", data
        String[] p = ex.getRequestURI().getRawPath().split("/");
        boolean check = p.length == 6 && p[5].equals("check");
        boolean associate = p.length == 7 && p[5].equals("associate");
        int status = 200;
        String body;
        if (key.isEmpty() || !listed("devkeys", key)) {
            status = 401;
            body = null;
        } else if (!(check || associate) || !p[1].equals("applications") || !p[3].equals("acpin")) {
            status = 404;
            body = null;
        } else if (data.getProperty(p[4] + ".age") == null) {
            body = "{\"rtn\":\"error\",\"rtnmsg\":\"unknown ACPin\",\"data\":{}}";
        } else if (check) {
            String app = p[2], pin = p[4];
            int age = Integer.parseInt(data.getProperty(pin + ".age"));
            String devage = data.getProperty(app + ".devage");
            body = String.format("{\"rtn\":\"ok\",\"rtnmsg\":\"checked\",\"data\":{\"checktype\":%s,"
                            + "\"appauthorized\":%b,\"appblocked\":%b,\"parentverified\":%s,\"under13\":%b,"
                            + "\"under18\":%b,\"underdevage\":%b,\"trials\":%d}}",
                    data.getProperty(pin + ".checktype"), listed(pin + ".authorized", app),
                    listed(pin + ".blocked", app), data.getProperty(pin + ".parentverified"), age < 13,
                    age < 18, devage != null && age < Integer.parseInt(devage),
                    trials.merge(app + "/" + pin, 1, Integer::sum));
        } else {
            String text = URLDecoder.decode(p[6], StandardCharsets.UTF_8);
            body = "{\"rtn\":\"ok\",\"rtnmsg\":\"associated "
                    + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"data\":{}}";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

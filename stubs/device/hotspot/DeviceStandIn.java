// Stand-in for the portable hotspot device, which can't be had here. It serves the device's web
// pages that the app reads at http://jiofi.local.html/, for both device families (model JMR540 and
// every other model), computing each answer from its own state. That state is a data file, such as
// stubs/device/sample-device.properties, that it re-reads whenever the file changes; the block
// lists that the app posts change it in memory until then.
// Start: java stubs/device/hotspot/DeviceStandIn.java PORT DATA_FILE
// The app reaches it through the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
package hotspot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class DeviceStandIn {
    final HttpServer server;
    final Path file;
    String loaded = "";
    Properties state = new Properties();
    List<String[]> clients = new ArrayList<>(), blocked = new ArrayList<>(), posted = new ArrayList<>();
    Set<String> sessions = new HashSet<>(), tokens = new HashSet<>(), rands = new HashSet<>();
    String applyToken = "";

    public static void main(String[] args) throws Exception {
        new DeviceStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Hotspot device stand-in listening on 127.0.0.1:" + args[0]);
    }

    public DeviceStandIn(int port, Path file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The block list as name and MAC pairs. */
    public synchronized List<String[]> blocked() throws IOException {
        reload();
        return new ArrayList<>(blocked);
    }

    /** Entries "name,MAC[,more]" separated by ";", as in the data file and MF_RULES_TABLES. */
    static List<String[]> entries(String text) {
        List<String[]> list = new ArrayList<>();
        for (String entry : text.split(";")) {
            if (entry.trim().length() > 0) list.add(entry.trim().split("\\s*,\\s*"));
        }
        return list;
    }

    void reload() throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (text.equals(loaded)) return;
        loaded = text;
        state = new Properties();
        state.load(new StringReader(text));
        clients = entries(state.getProperty("clients", ""));
        blocked = entries(state.getProperty("blocked", ""));
    }

    boolean isBlocked(String mac) {
        for (String[] entry : blocked) {
            if (entry[1].equalsIgnoreCase(mac)) return true;
        }
        return false;
    }

    List<String[]> connected() {
        List<String[]> list = new ArrayList<>();
        for (String[] client : clients) {
            if (!isBlocked(client[1])) list.add(client);
        }
        return list;
    }

    /** What is left of a lease of the given hours after a client's connected time HH:MM:SS. */
    static String leaseLeft(int hours, String connected) {
        String[] hms = connected.split(":");
        int left = hours * 3600 - (Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]));
        return String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }

    static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    boolean hasSession(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        return cookie != null && sessions.contains(cookie.replaceAll(".*SESSION=([0-9a-f]+).*", "$1"));
    }

    void startSession(HttpExchange ex) {
        String session = fresh();
        sessions.add(session);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
    }

    String home(boolean jmr540) {
        String token = fresh();
        tokens.add(token);
        return "<html><body>"
                + "<input id=\"devicemodel\" value=\"" + state.getProperty("model") + "\">"
                + "<input id=\"batterylevel\" value=\"" + state.getProperty("battery") + "\">"
                + "<input id=\"batterystatus\" value=\"" + state.getProperty("status") + "\">"
                + "<input id=\"noOfClient\" value=\"" + connected().size() + "\">"
                + "<input id=\"" + (jmr540 ? "RequestVerifyToken" : "csrf_token1") + "\" value=\"" + token + "\">"
                + "</body></html>";
    }

    /** Each opening tag is followed by a line break, as on the device. */
    static String tag(String name, String value) {
        return "<" + name + ">\n" + value + "\n</" + name + ">\n";
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String page;
        try {
            reload();
            page = answer(ex, ex.getRequestURI().getPath(), "JMR540".equals(state.getProperty("model")));
        } catch (Exception e) {
            page = "<html><body>" + e + "</body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", page.startsWith("<?xml") ? "text/xml" : "text/html");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    String answer(HttpExchange ex, String path, boolean jmr540) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        String header = ex.getRequestHeaders().getFirst("__RequestVerificationToken");
        Map<String, String> form = form(ex);
        if (jmr540 && path.equals("/cgi-bin/en-jio/login_check.html")) {
            if (tokens.remove(form.get("RequestVerifyToken")) && state.getProperty("user").equals(form.get("act"))
                    && state.getProperty("password").equals(form.get("pwd"))) {
                startSession(ex);
            }
        } else if (jmr540 && path.equals("/cgi-bin/en-jio/mConnected_Devices.html") && hasSession(ex)) {
            List<String> items = new ArrayList<>();
            for (String[] client : connected()) {
                items.add("{\"name\":\"" + client[0] + "\",\"mac\":\"" + client[1] + "\",\"ip\":\"" + client[2]
                        + "\",\"lease\":\"" + leaseLeft(12, client[3]) + "\",\"status\":\"Connected\"}");
            }
            return "<html><head><script>var devices = new Array(" + String.join(",", items) + ");</script></head><body></body></html>";
        } else if (jmr540 && path.equals("/cgi-bin/en-jio/mWMAC.html") && hasSession(ex)) {
            StringBuilder script = new StringBuilder();
            for (int slot = 1; slot <= 16; slot++) {
                String[] entry = slot <= blocked.size() ? blocked.get(slot - 1) : new String[]{"", ""};
                script.append("var wlan_paed_acl_address_").append(slot).append(" = \"").append(entry[1]).append("\";\n")
                        .append("var wlan_paed_acl_name_").append(slot).append(" = \"").append(entry[0]).append("\";\n");
            }
            String token = fresh();
            tokens.add(token);
            return "<html><head><script>" + script + "</script></head><body><form>"
                    + "<input name=\"RequestVerifyToken\" value=\"" + token + "\"></form></body></html>";
        } else if (jmr540 && path.equals("/cgi-bin/en-jio/mWMAC_Apply.html") && hasSession(ex)
                && tokens.remove(form.get("RequestVerifyToken"))) {
            blocked = entries(form.get("MF_RULES_TABLES"));
        } else if (!jmr540 && path.equals("/mark_lang.w.xml")) {
            String rand = String.valueOf(Math.abs(fresh().hashCode()));
            rands.add(rand);
            return xml + "<lang>\n" + tag("rand", rand) + "</lang>\n";
        } else if (!jmr540 && path.equals("/wxml/post_login.xml")) {
            boolean ok = tokens.contains(header) && rands.remove(form.get("rand"))
                    && state.getProperty("user").equals(form.get("Name"))
                    && md5(form.get("rand") + state.getProperty("password")).equals(form.get("password"));
            if (ok) startSession(ex);
            return xml + tag("login", ok ? "OK" : "ERROR");
        } else if (!jmr540 && path.equals("/st_lan.w.xml")) {
            StringBuilder users = new StringBuilder();
            for (String[] client : connected()) {
                users.append("<user>\n").append(tag("name", client[0])).append(tag("ip", client[2])).append(tag("mac", client[1]))
                        .append(tag("leased_time", leaseLeft(8, client[3]))).append(tag("status", "Connected")).append("</user>\n");
            }
            return xml + "<lan>\n" + users + "</lan>\n";
        } else if (!jmr540 && path.equals("/mark_network.w.xml") && hasSession(ex)) {
            StringBuilder list = new StringBuilder();
            for (String[] entry : blocked) {
                list.append("<entry>\n").append(tag("mac", entry[1])).append(tag("comment", entry[0])).append("</entry>\n");
            }
            return xml + "<mac_filter>\n" + list + "</mac_filter>\n";
        } else if (!jmr540 && path.equals("/wxml/set_mac.xml") && hasSession(ex) && tokens.contains(header)) {
            posted = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                String mac = form.getOrDefault("mac" + i, "");
                if (mac.length() > 0) posted.add(new String[]{form.getOrDefault("dsc" + i, ""), mac});
            }
            applyToken = fresh();
            return xml + tag("token", applyToken);
        } else if (!jmr540 && path.equals("/wxml/set_mac_apply.xml") && hasSession(ex) && applyToken.equals(header)) {
            blocked = posted;
            applyToken = "";
            return xml + tag("result", "OK");
        } else if (!jmr540 && path.endsWith(".xml")) {
            return xml + tag("error", "not logged in");
        }
        return home(jmr540);
    }
}

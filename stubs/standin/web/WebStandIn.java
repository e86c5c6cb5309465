/*
 * Stand-in for the outside web the app reads: the weather API (http://api.wunderground.com, current
 * conditions and the 10-day forecast), the cinema listings page (https://www.ecartelera.com), the
 * pharmacy-on-duty page (https://www.diariodelaltoaragon.es) and the images the app loads over https
 * (IMAGE_HOSTS: weather icons and logo, the "Otros" picture, the default profile photo, the sample
 * data's photos). Not part of the app.
 *
 * One small HTTP proxy on loopback that answers those addresses itself, from web-data.json (next to
 * this file), in the structure the app's parsers read; an image address gets the placeholder PNG in
 * images/ named like the address's last file name (its extension and any "-night" or "-weather" left
 * off: one per weather icon of web-data.json, logo-built_white, _dscf4928_1877bea0 the "Otros"
 * picture), else images/default.png (photos, avatars); any other address gets 404. The app's URLs stay
 * as they are: start() points this JVM at the server with the standard settings (http.proxyHost/Port
 * for plain requests with absolute URIs, https.proxyHost/Port for CONNECT, then TLS with the
 * certificate from the keystore named by the system property "web.keystore", which is also set as
 * javax.net.ssl.trustStore), and stop() puts the previous settings back.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class WebStandIn {

    private static final String WEATHER_HOST = "api.wunderground.com";
    private static final String CINEMA_HOST = "www.ecartelera.com";
    private static final String PHARMACY_HOST = "www.diariodelaltoaragon.es";
    private static final List<String> IMAGE_HOSTS = List.of(
            "firebasestorage.googleapis.com", "static01.heraldo.es", "goo.gl", "city-guide.example");

    private static final String STOREPASS = "changeit";
    private static final String PHARMACY_ID = "ctl00_ContentPlaceHolder1_RepGuardia_ctl03_";
    private static final String[] PROPERTIES = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private final JsonObject data;
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "web-standin");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> savedProperties = new HashMap<>();
    private SSLSocketFactory savedHttpsFactory;

    private WebStandIn(JsonObject data, KeyStore ks) throws Exception {
        this.data = data;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        tls = serverContext.getSocketFactory();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the server on a free loopback port with the data file next to this class. */
    public static WebStandIn start() {
        try (InputStream in = WebStandIn.class.getResourceAsStream("web-data.json")) {
            if (in == null) {
                throw new IllegalStateException("standin/web/web-data.json is not on the class path");
            }
            return start(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server with the given data (same structure as web-data.json). */
    public static WebStandIn start(String dataJson) {
        return start(JsonParser.parseString(dataJson).getAsJsonObject());
    }

    private static WebStandIn start(JsonObject data) {
        String keystore = System.getProperty("web.keystore");
        if (keystore == null || keystore.isEmpty()) {
            throw new IllegalStateException("system property web.keystore (the keystore made by keytool) is not set");
        }
        KeyStore ks;
        WebStandIn web;
        try {
            ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, STOREPASS.toCharArray());
            }
            web = new WebStandIn(data, ks);
        } catch (Exception e) {
            throw new IllegalStateException("web stand-in cannot start", e);
        }
        web.workers.execute(web::acceptLoop);
        web.pointJvmHere(keystore, ks);
        return web;
    }

    /** Stops the server and restores the settings start() changed. */
    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
        for (Map.Entry<String, String> p : savedProperties.entrySet()) {
            if (p.getValue() == null) {
                System.clearProperty(p.getKey());
            } else {
                System.setProperty(p.getKey(), p.getValue());
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(savedHttpsFactory);
    }

    private void pointJvmHere(String keystore, KeyStore ks) {
        for (String p : PROPERTIES) {
            savedProperties.put(p, System.getProperty(p));
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        String port = String.valueOf(server.getLocalPort());
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", STOREPASS);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        // The JVM reads javax.net.ssl.trustStore once, when its default TLS context is first made; if
        // that happened before this start, HTTPS connections would not trust this server. So the
        // default factory of HttpsURLConnection is also set to one that trusts the same keystore.
        savedHttpsFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                return;
            }
        }
    }

    /** One request per connection; a CONNECT is answered, then one request is read inside the tunnel. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            // Each connection here ends after one answer, and after 10 seconds with nothing to
            // read, whereas a real HTTP/1.1 server keeps the connection open for further requests.
            s.setSoTimeout(10000);
            Request req = Request.read(s.getInputStream());
            if (req == null) {
                return;
            }
            if (req.method.equals("CONNECT")) {
                String target = req.target.toLowerCase(Locale.ROOT);
                if (!target.equals(CINEMA_HOST + ":443") && !target.equals(PHARMACY_HOST + ":443")
                        && !IMAGE_HOSTS.contains(target.replaceFirst(":443$", ""))) {
                    respond(s.getOutputStream(), 404, "text/plain; charset=UTF-8", "Not Found\n");
                    return;
                }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = target.substring(0, target.indexOf(':'));
                // The handshake runs on the tunnelled socket with this side as the TLS server,
                // using the keystore's certificate rather than the one the real site presents.
                // Clients accept it only because pointJvmHere set the same keystore as their trust
                // store.
                try (SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, s.getPort(), false)) {
                    ssl.setUseClientMode(false);
                    Request inner = Request.read(ssl.getInputStream());
                    if (inner != null) {
                        answer(ssl.getOutputStream(), "https", host, inner);
                    }
                }
            } else if (req.target.startsWith("http://")) {
                URI uri = URI.create(req.target);
                req.target = uri.getRawPath();
                answer(s.getOutputStream(), "http", uri.getHost(), req);
            } else {
                respond(s.getOutputStream(), 404, "text/plain; charset=UTF-8", "Not Found\n");
            }
        } catch (Exception e) {
            // A broken connection only ends that request.
        }
    }

    private void answer(OutputStream out, String scheme, String host, Request req) throws IOException {
        String path = req.target;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        boolean readMethod = req.method.equals("GET") || req.method.equals("POST");
        String json = "application/json; charset=UTF-8";
        String html = "text/html; charset=UTF-8";
        // Any key in the path segment after /api/ gets the data here. The weather API itself
        // answers an unknown key with an error object in the JSON body.
        if (readMethod && scheme.equals("http") && host.equals(WEATHER_HOST)
                && path.matches("/api/[^/]+/conditions/astronomy/q/spain/Huesca\\.json")) {
            respond(out, 200, json, conditionsJson());
        } else if (readMethod && scheme.equals("http") && host.equals(WEATHER_HOST)
                && path.matches("/api/[^/]+/forecast10day/q/spain/Huesca\\.json")) {
            respond(out, 200, json, forecastJson());
        } else if (readMethod && scheme.equals("https") && host.equals(CINEMA_HOST)
                && path.equals("/cines/328,0,1.html")) {
            respond(out, 200, html, cinemaPage());
        } else if (readMethod && scheme.equals("https") && host.equals(PHARMACY_HOST)
                && path.equals("/Farmacias.aspx")) {
            respond(out, 200, html, pharmacyPage());
        } else if (readMethod && scheme.equals("https") && IMAGE_HOSTS.contains(host)) {
            respond(out, 200, "image/png", image(path));
        } else {
            respond(out, 404, "text/plain; charset=UTF-8", "Not Found\n");
        }
    }

    private static void respond(OutputStream out, int status, String type, String body) throws IOException {
        respond(out, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, int status, String type, byte[] bytes) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    // ---- the answers, built from the data file ----

    /** images/<last file name, less its extension and "-night"/"-weather">.png, else images/default.png. */
    private static byte[] image(String path) throws IOException {
        String name = URLDecoder.decode(path, StandardCharsets.UTF_8);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "").replaceAll("-(night|weather)$", "");
        InputStream in = WebStandIn.class.getResourceAsStream("images/" + name + ".png");
        try (InputStream png = in != null ? in : WebStandIn.class.getResourceAsStream("images/default.png")) {
            return png.readAllBytes();
        }
    }

    /** {"current_observation": {...}} as the conditions/astronomy call gives it. */
    private String conditionsJson() {
        JsonObject root = new JsonObject();
        root.add("current_observation", data.getAsJsonObject("weather").getAsJsonObject("current_observation").deepCopy());
        return root.toString();
    }

    /**
     * {"forecast": {"simpleforecast": {"forecastday": [...]}}}: one entry per day of the data file,
     * dated from today on (date.day, date.month), with high/low celsius, icon and qpf_allday.mm.
     */
    private String forecastJson() {
        JsonArray days = new JsonArray();
        LocalDate today = LocalDate.now();
        int offset = 0;
        for (JsonElement e : data.getAsJsonObject("weather").getAsJsonArray("forecastday")) {
            JsonObject day = e.getAsJsonObject();
            LocalDate date = today.plusDays(offset++);
            JsonObject out = new JsonObject();
            JsonObject dateObj = new JsonObject();
            dateObj.addProperty("day", date.getDayOfMonth());
            dateObj.addProperty("month", date.getMonthValue());
            out.add("date", dateObj);
            JsonObject high = new JsonObject();
            high.addProperty("celsius", day.get("high").getAsString());
            out.add("high", high);
            JsonObject low = new JsonObject();
            low.addProperty("celsius", day.get("low").getAsString());
            out.add("low", low);
            out.addProperty("icon", day.get("icon").getAsString());
            JsonObject qpf = new JsonObject();
            qpf.add("mm", day.get("qpf_allday_mm"));
            out.add("qpf_allday", qpf);
            days.add(out);
        }
        JsonObject simple = new JsonObject();
        simple.add("forecastday", days);
        JsonObject forecast = new JsonObject();
        forecast.add("simpleforecast", simple);
        JsonObject root = new JsonObject();
        root.add("forecast", forecast);
        return root.toString();
    }

    /**
     * One div.lfilmbc per film: its title in h4 span, each showtime in a .showtimes p.
     */
    private String cinemaPage() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Cartelera</title></head><body>\n");
        for (JsonElement e : data.getAsJsonArray("cinema")) {
            JsonObject film = e.getAsJsonObject();
            sb.append("<div class=\"lfilmbc\">\n<h4><a href=\"#\"><span>").append(escape(film.get("title").getAsString())).append("</span></a></h4>\n");
            for (JsonElement times : film.getAsJsonArray("showtimes")) {
                sb.append("<div class=\"showtimes\"><p>").append(escape(times.getAsString())).append("</p></div>\n");
            }
            sb.append("</div>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    /** The pharmacy of the day in the page's labelled elements. */
    private String pharmacyPage() {
        JsonObject ph = data.getAsJsonObject("pharmacy");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Farmacias de guardia</title></head><body>\n"
                + "<div><span id=\"" + PHARMACY_ID + "LblNombre\">" + escape(ph.get("name").getAsString()) + "</span><br>\n"
                + "<span id=\"" + PHARMACY_ID + "LblDireccion\">" + escape(ph.get("address").getAsString()) + "</span><br>\n"
                + "<span id=\"" + PHARMACY_ID + "LblTelefono\">Tel\u00e9fono: " + escape(ph.get("phone").getAsString()) + "</span><br>\n"
                + "<span id=\"" + PHARMACY_ID + "LblNomLocalidad\">" + escape(ph.get("town").getAsString()) + "</span></div>\n"
                + "</body></html>\n";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The request line and headers, read byte by byte so nothing after them (a TLS hello) is consumed. */
    private static final class Request {
        String method;
        String target;

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            // A malformed request line gets no answer here and the connection just closes, whereas
            // a real server answers 400 Bad Request.
            if (parts.length < 3) {
                return null;
            }
            Request r = new Request();
            r.method = parts[0];
            r.target = parts[1];
            int contentLength = 0;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    // A Content-Length that is not a number throws here, and serve drops the
                    // connection without a reply; a real server answers 400 Bad Request.
                    contentLength = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }
            // The body is read and dropped: none of the answered addresses depends on it.
            for (int i = 0; i < contentLength && in.read() != -1; i++) {
                // skip
            }
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    break;
                }
                if (c != '\r') {
                    buf.write(c);
                }
            }
            if (c == -1 && buf.size() == 0) {
                return null;
            }
            return buf.toString(StandardCharsets.ISO_8859_1);
        }
    }
}

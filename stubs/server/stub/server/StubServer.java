// Stand-in for the voicemail service's API (not reachable here): HTTPS on 127.0.0.1:443 and HTTP on :80, answering from in-memory state.
package stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The API at api.voicemail-service.example with one seeded account. Each route is a handler under
 * "METHOD /path" (a "*" segment matches any one segment); it returns the object to send as JSON,
 * or bytes for a file, or throws Failure for an error in the API's form.
 */
public class StubServer {
    public static final String API = "https://api.voicemail-service.example";
    public static final String CLIENT = "vvm-android:vvm-android-client";
    public static final String SIM = "89014103211118510720";
    public static final String DEVICE = "358240051111110";
    public static final String USER = "jane@example.com";
    public static final String PASSWORD = "letmein";
    public static final String PHONE = "12125550123";
    public static final String ACCOUNT_ID = "100001";

    public interface Handler {
        Object handle(Request request) throws Failure;
    }

    public static class Failure extends Exception {
        final int status;
        final String error;

        public Failure(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    /** One request: its method, path segments, query and form values. */
    public class Request {
        public final String method;
        public final String[] segments;
        public final Map<String, String> params = new HashMap<>();
        final HttpExchange exchange;

        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            segments = exchange.getRequestURI().getPath().substring(1).split("/");
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The account of the request's accessToken; 401 when the token is missing, unknown or expired. */
        public String account() throws Failure {
            String token = param("accessToken");
            if (token == null || !accessTokens.containsKey(token)) {
                throw new Failure(401, "invalid_token", "Access token is missing, unknown or expired");
            }
            return accessTokens.get(token);
        }
    }

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> entitlements = ConcurrentHashMap.newKeySet();
    private final Set<String> deletedVoicemails = ConcurrentHashMap.newKeySet();
    private final File voicemailFolder;
    private volatile boolean phoneActive = true;
    private volatile boolean orderPaid = false;
    private volatile byte[] greeting;
    private HttpsServer https;
    private HttpServer http;

    /** @param voicemailFolder holds the account's voicemails as {@code <tstamp>_<n>_<phone>.wav} */
    public StubServer(File voicemailFolder) {
        this.voicemailFolder = voicemailFolder;
        entitlements.add("PHONE_PLAN");

        routes.put("POST /auth/token", this::token);
        routes.put("GET /phone/sim/identification", request -> {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : Arrays.asList("iccid1", "iccid2")) {
                String iccid = request.param(key);
                if (iccid != null) {
                    result.put(iccid, map("fpop", SIM.equals(iccid), "networks",
                            SIM.equals(iccid) ? Collections.singletonList("FOGG") : Collections.emptyList()));
                }
            }
            return map("result", result);
        });
        routes.put("GET /phone/identification", request -> map("device_info",
                phoneActive && (DEVICE.equals(request.param("device_meid")) || SIM.equals(request.param("deviceSid")))
                        ? "PHONE_ACCOUNT" : "PHONE_NO_ACCOUNT"));
        routes.put("GET /phone/account/info", request -> {
            request.account();
            return map("accountId", ACCOUNT_ID, "accountName", "Jane Doe", "phoneNumber", PHONE, "useType", "PHONE",
                    "firstName", "Jane", "lastName", "Doe", "email", USER, "country", "US",
                    "accountStatusAndMessage", map("status", phoneActive ? "ACTIVE" : "CANCELLED", "code", 0, "message", ""),
                    "accounts", Collections.singletonList(map("accountId", ACCOUNT_ID, "accountName", "Jane Doe",
                            "phoneNumber", PHONE, "useType", "PHONE")),
                    "entitlements", new TreeSet<>(entitlements));
        });
        routes.put("GET /api/entitlements", request -> {
            request.account();
            return new TreeSet<>(entitlements);
        });
        routes.put("GET /api/phone/vm/summary", request -> {
            request.account();
            if (!entitlements.contains("VOICEMAIL")) {
                throw new Failure(402, "payment_required", "Voicemail is not part of this account's plan");
            }
            List<Object> vmList = new ArrayList<>();
            for (String name : voicemails()) {
                vmList.add(map("vm", map("url", API + "/vmstore/" + name, "tstamp", Long.parseLong(name.split("_")[0]))));
            }
            return map("vmList", vmList);
        });
        routes.put("GET /api/phone/vm/delete", request -> {
            request.account();
            String url = request.param("url");
            String name = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
            if (url == null || !url.equals(API + "/vmstore/" + name) || !voicemails().contains(name)) {
                throw new Failure(404, "not_found", "No voicemail at " + url);
            }
            deletedVoicemails.add(name);
            return map("url", url);
        });
        routes.put("GET /vmstore/*", request -> {
            if (!voicemails().contains(request.segments[1])) {
                throw new Failure(404, "not_found", "No voicemail " + request.segments[1]);
            }
            try {
                return Files.readAllBytes(new File(voicemailFolder, request.segments[1]).toPath());
            } catch (IOException e) {
                throw new Failure(500, "server_error", e.toString());
            }
        });
        routes.put("GET /api/vm/summary", routes.get("GET /api/phone/vm/summary"));
        routes.put("GET /api/vm/delete", routes.get("GET /api/phone/vm/delete"));
        routes.put("GET /api/user/entitled/Voicemail", request -> {
            request.account();
            return map("result", entitlements.contains("VOICEMAIL"));
        });
        routes.put("GET /api/phone/offer/voicemail/1", request -> {
            request.account();
            return map("offers", Collections.singletonList(map("imagePath", "/promo/voicemail.png",
                    "purchasePath", "/api/phone/vm/order", "purchaseType", "API_DIRECT",
                    "queryParams", Collections.emptyMap(), "enabled", true)));
        });
        routes.put("GET /api/phone/vm/order", request -> {
            request.account();
            if (!orderPaid) {
                throw new Failure(402, "payment_required", "The voicemail order is not paid");
            }
            entitlements.add("VOICEMAIL");
            return map("result", true);
        });
        routes.put("POST /api/phone/vmcustom", request -> {
            request.account();
            if (request.param("vmgreeting") == null) {
                throw new Failure(400, "invalid_request", "No vmgreeting");
            }
            greeting = Base64.getMimeDecoder().decode(request.param("vmgreeting"));
            return map("result", true, "bytes", greeting.length);
        });
        routes.put("GET /promo/*", request -> {
            // The promo image (www.promo-host.example on port 80): one solid shape in the offer's colour.
            BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x1565C0));
            g.fillRect(0, 0, 600, 300);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new Failure(500, "server_error", e.toString());
            }
            return png.toByteArray();
        });
    }

    /** Billing: adds an entitlement (such as VOICEMAIL) to the account; only this and a paid order grant one. */
    public void grant(String entitlement) {
        entitlements.add(entitlement);
    }

    /** Billing: the account pays its voicemail order, which then adds VOICEMAIL. */
    public void payOrder() {
        orderPaid = true;
    }

    /** The greeting last uploaded (WAV bytes), or null. */
    public byte[] greeting() {
        return greeting;
    }

    /** Lets every access token issued so far expire; refresh tokens stay valid. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Cancels the account's phone: device sign-in then finds no active phone. */
    public void cancelPhone() {
        phoneActive = false;
    }

    private Object token(Request request) throws Failure {
        String basic = "Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(request.exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Failure(401, "invalid_client", "Unknown client");
        }
        String grant = String.valueOf(request.param("grant_type"));
        if (grant.equals("device_meid_only") && SIM.equals(request.param("deviceSid"))) {
            if (!phoneActive) {
                throw new Failure(400, "no_active_phone_on_account", "The account has no active phone");
            }
            return issue(ACCOUNT_ID, UUID.randomUUID().toString());
        } else if (grant.equals("password") && USER.equals(request.param("username")) && PASSWORD.equals(request.param("password"))) {
            return issue(ACCOUNT_ID, UUID.randomUUID().toString());
        } else if (grant.equals("refresh_token") && refreshTokens.containsKey(String.valueOf(request.param("refresh_token")))) {
            return issue(refreshTokens.get(request.param("refresh_token")), request.param("refresh_token"));
        }
        throw new Failure(400, "invalid_grant", "The " + grant + " grant was refused");
    }

    private Object issue(String account, String refreshToken) {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, account);
        refreshTokens.put(refreshToken, account);
        return map("access_token", accessToken, "refresh_token", refreshToken, "expires_in", 3600);
    }

    private List<String> voicemails() {
        List<String> names = new ArrayList<>();
        String[] files = voicemailFolder == null ? null : voicemailFolder.list();
        for (String name : files == null ? new String[0] : files) {
            if (name.matches("\\d+_\\d+_\\d+\\.wav") && !deletedVoicemails.contains(name)) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Handler route(Request request) {
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] key = route.getKey().split(" /");
            String[] pattern = key[1].split("/");
            boolean match = key[0].equals(request.method) && pattern.length == request.segments.length;
            for (int i = 0; match && i < pattern.length; i++) {
                match = pattern[i].equals("*") || pattern[i].equals(request.segments[i]);
            }
            if (match) {
                return route.getValue();
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            Request request = new Request(exchange, buffer.toByteArray());
            Handler handler = route(request);
            if (handler == null) {
                throw new Failure(404, "not_found", "No such request: " + request.method + " " + exchange.getRequestURI().getPath());
            }
            Object answer = handler.handle(request);
            if (answer instanceof byte[]) {
                exchange.getResponseHeaders().set("Content-Type", request.segments[0].equals("promo") ? "image/png" : "audio/wav");
                body = (byte[]) answer;
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                body = json.writeValueAsBytes(answer);
            }
        } catch (Failure f) {
            status = f.status;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            body = json.writeValueAsBytes(map("error", f.error, "error_description", f.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            body = json.writeValueAsBytes(map("error", "server_error", "error_description", e.toString()));
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Listens on 127.0.0.1:443 (TLS with the build's key, target/stub.p12) and 127.0.0.1:80. */
    public StubServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::serve);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }
}

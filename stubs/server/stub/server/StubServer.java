// Stand-in for the voicemail service's API (not reachable here): HTTPS on 127.0.0.1:443 and HTTP on :80, answering from in-memory state.
package stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The API at api.voicemail-service.example with one seeded account (sign-up by email adds others).
 * Each route is a handler under "METHOD /path" (a "*" segment matches any one segment); it returns
 * the object to send as JSON, or bytes for a file, or throws Failure for an error in the API's form.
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
    public static final String PROMO = "http://www.promo-host.example";
    public static final String LATEST_VERSION = "2.0";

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

    /** One part of a multipart body: its file name (null for a text field), content type and bytes. */
    public static class Part {
        public final String fileName;
        public final String type;
        public final byte[] data;

        Part(String fileName, String type, byte[] data) {
            this.fileName = fileName;
            this.type = type;
            this.data = data;
        }
    }

    /** One request: its method, path segments, query and form values (text parts too), parts and body. */
    public class Request {
        public final String method;
        public final String[] segments;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Part> parts = new HashMap<>();
        public final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
            method = exchange.getRequestMethod();
            segments = exchange.getRequestURI().getPath().substring(1).split("/");
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        /** Splits the body at each boundary; each part's headers end at the first blank line. */
        private void multipart(String boundary) {
            String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
            for (String section : all.split(Pattern.quote("\r\n--" + boundary))) {
                int end = section.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String name = null;
                String fileName = null;
                String type = null;
                for (String header : section.substring(0, end).trim().split("\r\n")) {
                    String lower = header.toLowerCase(Locale.US);
                    if (lower.startsWith("content-disposition:")) {
                        name = attribute(header, "name");
                        fileName = attribute(header, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = header.substring("content-type:".length()).trim();
                    }
                }
                byte[] data = section.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name, new Part(fileName, type, data));
                if (fileName == null) {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
        }

        private String attribute(String header, String key) {
            int start = header.indexOf("; " + key + "=\"");
            return start < 0 ? null : header.substring(start + key.length() + 4, header.indexOf('"', start + key.length() + 4));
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

        /** The value; 400 when the request lacks it. */
        public String required(String name) throws Failure {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Failure(400, "invalid_request", "Missing " + name);
            }
            return value;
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
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Part> media = new ConcurrentHashMap<>();
    private volatile boolean usePV = true;
    private final Map<String, String> sipPasswords = new ConcurrentHashMap<>();
    private final Set<String> blocked = new ConcurrentSkipListSet<>();
    private volatile boolean paid;
    private volatile String bundle = "BUNDLE_BASIC";
    private final Set<String> purchases = new ConcurrentSkipListSet<>();
    private final Map<Long, String> reactivations = new ConcurrentHashMap<>();
    private final List<String> offeredNumbers = new CopyOnWriteArrayList<>();
    private final List<String> orderedNumbers = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> identities = new ConcurrentHashMap<>();
    private final Map<String, String> verificationCodes = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Set<String> invited = new ConcurrentSkipListSet<>();
    /** Bundle plans: sku, then name and whether voice and text are unlimited. */
    private static final Map<String, Object[]> BUNDLES = new LinkedHashMap<>();
    /** Products on offer: sku, then name, product group and the entitlement that holding it means. */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        BUNDLES.put("BUNDLE_BASIC", new Object[]{"Basic", false});
        BUNDLES.put("BUNDLE_UNLIMITED", new Object[]{"Unlimited", true});
        PRODUCTS.put("VVM_MONTHLY", new String[]{"Visual Voicemail", "voicemail", "VOICEMAIL"});
        PRODUCTS.put("PV_100", new String[]{"Premium Voice 100", "premium_voice", "PREMIUM_VOICE"});
        PRODUCTS.put("INTL_MX", new String[]{"International Mexico", "intl_phone_plan", null});
        PRODUCTS.put("INTL_WORLD", new String[]{"International World", "intl_phone_plan", null});
        PRODUCTS.put("OTT_PLAN", new String[]{"App Calling", "ott", null});
    }
    private volatile Boolean offerEnabled = true;
    private volatile byte[] greeting;
    private HttpsServer https;
    private HttpServer http;

    /** @param voicemailFolder holds the account's voicemails as {@code <tstamp>_<n>_<phone>.wav} */
    public StubServer(File voicemailFolder) {
        this.voicemailFolder = voicemailFolder;
        entitlements.add("PHONE_PLAN");
        users.put(ACCOUNT_ID, map("email", USER, "password", PASSWORD, "firstName", "Jane", "lastName", "Doe", "phoneNumber", PHONE));
        for (String area : Arrays.asList("212", "415", "646")) {
            for (int i = 0; i < 4; i++) {
                offeredNumbers.add("1" + area + "555010" + i);
            }
        }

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
                    "firstName", users.get(ACCOUNT_ID).get("firstName"), "lastName", users.get(ACCOUNT_ID).get("lastName"), "email", USER, "country", "US",
                    "accountStatusAndMessage", map("status", phoneActive ? "ACTIVE" : "CANCELLED", "code", 0, "message", "",
                            "buttons", phoneActive ? Collections.emptyList()
                                    : Collections.singletonList(map("text", "Reactivate", "url", API + "/phone/account/reactivate"))),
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

        // SMS: what is sent is kept, with its media, and listed with its read and deleted flags.
        routes.put("POST /phone/sendsms", request -> {
            request.account();
            String id = "m" + ids.incrementAndGet();
            Part file = request.parts.get("media_file");
            String mediaFileUrl = null;
            if (file != null) {
                media.put(id, file);
                mediaFileUrl = API + "/media/" + id + "/" + file.fileName;
            }
            String to = request.required("to_numbers");
            messages.add(map("id", id, "groupId", "g" + id, "date", System.currentTimeMillis(), "from", PHONE, "to", to,
                    "recipients", Arrays.asList(to.split(",")), "body", String.valueOf(request.param("message_body")),
                    "mediaFileUrl", mediaFileUrl, "read", false, "deleted", false));
            return map("messageId", id, "groupId", "g" + id, "mediaFileUrl", mediaFileUrl);
        });
        routes.put("GET /media/*/*", request -> {
            Part file = media.get(request.segments[1]);
            if (file == null || !request.segments[2].equals(file.fileName)) {
                throw new Failure(404, "not_found", "No media " + request.segments[1]);
            }
            request.exchange.getResponseHeaders().set("Content-Type", file.type);
            return file.data;
        });
        routes.put("GET /phone/listsms", request -> map("messages", select(messages, request)));
        routes.put("PUT /phone/sms/read", request -> flag(messages, request, "messageIds", "read", Boolean.parseBoolean(request.required("read"))));
        routes.put("DELETE /phone/sms", request -> flag(messages, request, "messageIds", "deleted", true));
        routes.put("PUT /phone/sms/undelete", request -> flag(messages, request, "messageIds", "deleted", false));

        // Calls: a data call reported for credit joins the call list.
        routes.put("GET /phone/dataCallCredit", request -> {
            request.account();
            String id = "c" + ids.incrementAndGet();
            String time = request.param("time");
            calls.add(map("id", id, "from", request.required("from"), "to", request.required("to"),
                    "date", time == null ? System.currentTimeMillis() : Long.parseLong(time), "read", false, "deleted", false));
            return map("id", id);
        });
        routes.put("GET /phone/calls", request -> map("calls", select(calls, request)));
        routes.put("PUT /phone/call/read", request -> flag(calls, request, "callIds", "read", Boolean.parseBoolean(request.required("read"))));
        routes.put("DELETE /phone/call", request -> flag(calls, request, "callIds", "deleted", true));
        routes.put("PUT /phone/call/undelete", request -> flag(calls, request, "callIds", "deleted", false));
        routes.put("GET /phone/getincomingcallpref", request -> {
            request.account();
            return map("usePV", usePV);
        });
        routes.put("PUT /phone/setincomingcallpref", request -> {
            request.account();
            usePV = Boolean.parseBoolean(request.required("usePV"));
            return map("usePV", usePV);
        });

        // SIP settings of the account's device; the password is made once per device and kept.
        routes.put("GET /phone/device/config", request -> {
            request.account();
            String deviceId = request.param("deviceId");
            String deviceSid = request.param("deviceSid");
            if (!DEVICE.equals(deviceId) && !SIM.equals(deviceSid)) {
                throw new Failure(404, "unknown_device", "The device is not on this account");
            }
            String password = sipPasswords.computeIfAbsent(deviceId + "/" + deviceSid, key -> UUID.randomUUID().toString().replace("-", ""));
            return map("status", "OK", "message", "", "externalId", ACCOUNT_ID, "server", "sip.voicemail-service.example",
                    "username", PHONE, "password", password, "phoneNumber", PHONE, "accountName", "Jane Doe", "country", "US",
                    "clientHandles", Arrays.asList("PHONE_CALLS", "MESSAGES"), "shouldEnablePravala", false,
                    "settings", map("PREMIUM_VOICE_UPSELL_THRESHOLD", 80, "PREMIUM_VOICE_CALL_THRESHOLD", 60));
        });

        // Block list: numbers come and go as comma-separated values.
        routes.put("GET /api/phone/blocklist", request -> {
            request.account();
            return map("blockedNumbers", new ArrayList<>(blocked));
        });
        routes.put("PUT /api/phone/blocklist", request -> {
            request.account();
            blocked.addAll(csv(request.required("phoneNumbersToAdd")));
            return map("blockedNumbers", new ArrayList<>(blocked));
        });
        routes.put("DELETE /api/phone/blocklist", request -> {
            request.account();
            blocked.removeAll(csv(request.required("phoneNumbersToRemove")));
            return map("blockedNumbers", new ArrayList<>(blocked));
        });

        // Plans and purchases: each order is billing, refused with 402 until the account pays.
        routes.put("GET /phone/balance", request -> {
            request.account();
            boolean unlimited = (Boolean) BUNDLES.get(bundle)[1];
            List<Object> plans = new ArrayList<>();
            plans.add(map("type", "VOICE_PLAN", "sku", bundle, "name", BUNDLES.get(bundle)[0], "period", "MONTHLY",
                    "voicePlanType", "MAIN", "baseSeconds", unlimited ? 0 : 6000, "unlimitedVoice", unlimited, "unlimitedText", unlimited,
                    "balance", map("remainingMinutes", unlimited ? 0 : 100, "unlimitedVoice", unlimited, "unlimitedText", unlimited)));
            plans.add(map("type", "DATA_PLAN", "sku", "DATA_1GB", "name", "1 GB", "period", "MONTHLY", "baseData", 1024,
                    "balance", map("remainingData", 1024)));
            for (String sku : purchases) {
                if (PRODUCTS.get(sku)[1].equals("intl_phone_plan")) {
                    plans.add(map("type", "VOICE_PLAN", "sku", sku, "name", PRODUCTS.get(sku)[0], "period", "MONTHLY", "voicePlanType", "GLOBAL"));
                }
            }
            return plans;
        });
        routes.put("GET /api/bundle/plan/current", request -> {
            request.account();
            return bundle(bundle);
        });
        routes.put("GET /api/bundle/plan/available", request -> {
            request.account();
            List<Object> available = new ArrayList<>();
            for (String sku : BUNDLES.keySet()) {
                if (!sku.equals(bundle)) {
                    available.add(bundle(sku));
                }
            }
            return available;
        });
        routes.put("POST /api/bundle/plan/replace/*", request -> {
            request.account();
            String sku = request.segments[4];
            if (!BUNDLES.containsKey(sku)) {
                throw new Failure(404, "not_found", "No bundle " + sku);
            }
            order();
            bundle = sku;
            return map("plan", bundle(sku));
        });
        routes.put("PUT /plan/order/international/*", request -> {
            request.account();
            String sku = request.segments[3];
            if (!PRODUCTS.containsKey(sku) || !PRODUCTS.get(sku)[1].equals("intl_phone_plan")) {
                throw new Failure(404, "not_found", "No international plan " + sku);
            }
            order();
            purchases.add(sku);
            return map("service", product(sku), "timePurchased", System.currentTimeMillis());
        });
        routes.put("GET /phone/plan/initialize-ott", request -> {
            request.account();
            order();
            purchases.add("OTT_PLAN");
            return product("OTT_PLAN");
        });
        routes.put("PUT /phone/account/reactivate", request -> {
            request.account();
            order();
            long timeCreated = System.currentTimeMillis() / 1000 * 1000;
            reactivations.put(timeCreated, "COMPLETE");
            phoneActive = true;
            return map("success", true, "timeCreated", timeCreated);
        });
        routes.put("GET /phone/account/reactivate/status/*", request -> {
            request.account();
            String status;
            try {
                status = reactivations.get(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(request.segments[4]).getTime());
            } catch (ParseException e) {
                throw new Failure(400, "invalid_request", "Not a time: " + request.segments[4]);
            }
            if (status == null) {
                throw new Failure(404, "not_found", "No reactivation order at " + request.segments[4]);
            }
            return map("status", status);
        });

        // Offers: a product's offer is enabled while the account does not hold it.
        routes.put("GET /phone/offer/default", request -> {
            request.account();
            return offer("VVM_MONTHLY");
        });
        routes.put("GET /phone/offer/*/*", request -> {
            request.account();
            List<Object> offers = new ArrayList<>();
            for (Map.Entry<String, String[]> product : PRODUCTS.entrySet()) {
                if (product.getValue()[1].equals(request.segments[2]) && offers.size() < Integer.parseInt(request.segments[3])) {
                    offers.add(offer(product.getKey()));
                }
            }
            return map("offers", offers);
        });
        routes.put("GET /phone/offerLandingPage", request -> {
            List<Object> images = new ArrayList<>();
            for (String sku : PRODUCTS.keySet()) {
                Map<String, Object> offer = offer(sku);
                if (Boolean.TRUE.equals(offer.get("enabled"))) {
                    images.add(map("url", offer.get("imageURL")));
                }
            }
            return map("images", images);
        });

        // Phone numbers: an order takes a number out of those offered.
        routes.put("GET /phone/getnumbers/*", request -> {
            request.account();
            List<String> numbers = new ArrayList<>();
            for (String number : numbers(request.param("area_code"))) {
                if (numbers.size() < Integer.parseInt(request.segments[2])) {
                    numbers.add(number);
                }
            }
            return numbers;
        });
        routes.put("GET /phone/ordernumber", request -> {
            request.account();
            List<String> numbers = numbers(request.required("area_code"));
            if (numbers.isEmpty()) {
                throw new Failure(404, "not_found", "No number left in area " + request.param("area_code"));
            }
            order();
            offeredNumbers.remove(numbers.get(0));
            orderedNumbers.add(numbers.get(0));
            return map("phoneNumber", numbers.get(0), "status", "ACTIVE");
        });

        // Identity and account.
        routes.put("POST /phone/userIdentity2", request -> {
            String account = request.account();
            List<String> files = new ArrayList<>();
            for (String name : Arrays.asList("file1", "file2")) {
                if (request.parts.containsKey(name)) {
                    files.add(request.parts.get(name).fileName);
                }
            }
            if (files.isEmpty()) {
                throw new Failure(400, "invalid_request", "Missing file1");
            }
            Map<String, Object> identity = map("status", "OK", "message", "", "firstName", request.required("firstName"),
                    "lastName", request.required("lastName"), "identityType", request.required("identityType"),
                    "identityNumber", request.required("identityNumber"), "country", request.required("country"), "files", files);
            identities.put(account, identity);
            users.get(account).put("firstName", identity.get("firstName"));
            users.get(account).put("lastName", identity.get("lastName"));
            return identity;
        });
        routes.put("GET /phone/userIdentity/confirmation", request -> map("identityUploadComplete", identities.containsKey(request.account())));
        routes.put("GET /user/info", request -> {
            Map<String, Object> user = users.get(request.account());
            return map("email", user.get("email"), "firstName", user.get("firstName"), "lastName", user.get("lastName"));
        });
        routes.put("GET /phone/supportedCountries", request -> Arrays.asList("US", "MX", "ES"));
        routes.put("POST /phone/email/verify/finalize", request -> {
            client(request);
            String email = request.required("email");
            if (!request.required("verificationCode").equals(verificationCodes.get(email))) {
                throw new Failure(400, "invalid_grant", "Wrong verification code for " + email);
            }
            if (offeredNumbers.isEmpty()) {
                throw new Failure(404, "not_found", "No number left");
            }
            verificationCodes.remove(email);
            String account = String.valueOf(Long.parseLong(ACCOUNT_ID) + users.size());
            String number = offeredNumbers.remove(0);
            users.put(account, map("email", email, "password", request.required("password"), "firstName", "", "lastName", "",
                    "phoneNumber", number, "deviceSerial", request.required("deviceSerial")));
            Map<String, Object> token = issue(account, UUID.randomUUID().toString());
            token.put("phone_number", number);
            return token;
        });

        // Push registration, the app's published version and invites.
        routes.put("GET /phone/push/register/token", request -> {
            request.account();
            request.required("deviceType");
            pushTokens.put(String.valueOf(request.param("deviceId")), request.required("pushToken"));
            return map("registered", true);
        });
        routes.put("GET /phone/market", request -> {
            request.account();
            return map("version", LATEST_VERSION, "features", Collections.singletonList("Voicemail transcription"),
                    "updateType", ("vv." + LATEST_VERSION).equals(request.param("appIdVersion")) ? "NONE" : "SUGGEST");
        });
        routes.put("POST /phone/friends/invites", request -> {
            request.account();
            List<String> numbers;
            try {
                numbers = (List<String>) json.readValue(request.body, Map.class).get("phoneNumbers");
            } catch (IOException e) {
                throw new Failure(400, "invalid_request", e.getMessage());
            }
            if (numbers == null || numbers.isEmpty()) {
                throw new Failure(400, "invalid_request", "Missing phoneNumbers");
            }
            invited.addAll(numbers);
            return map("success", true, "flag", numbers.size() + " invites sent");
        });
        routes.put("GET /api/vm/summary", routes.get("GET /api/phone/vm/summary"));
        routes.put("GET /api/vm/delete", routes.get("GET /api/phone/vm/delete"));
        routes.put("GET /api/user/entitled/Voicemail", request -> {
            request.account();
            return map("result", entitlements.contains("VOICEMAIL"));
        });
        routes.put("GET /api/phone/offer/voicemail/1", request -> {
            request.account();
            return map("offers", offerEnabled == null ? Collections.emptyList() : Collections.singletonList(map("imagePath", "/promo/voicemail.png",
                    "purchasePath", "/api/phone/vm/order", "purchaseType", "API_DIRECT",
                    "queryParams", Collections.emptyMap(), "enabled", offerEnabled)));
        });
        routes.put("GET /api/phone/vm/order", request -> {
            request.account();
            if (!paid) {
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
            g.setColor(new Color(0x00897B));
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

    /** Offers: the voicemail offer is listed enabled (true) or disabled (false), or not listed (null). */
    public void offer(Boolean enabled) {
        offerEnabled = enabled;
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

    /** Billing: the account pays its orders from now on; nothing else does. */
    public void pay() {
        paid = true;
    }

    /** Starts sign-up by email: the code the service mails to the address. */
    public String sendVerificationCode(String email) {
        String code = String.valueOf(100000 + ids.incrementAndGet());
        verificationCodes.put(email, code);
        return code;
    }

    public List<String> orderedNumbers() {
        return new ArrayList<>(orderedNumbers);
    }

    /** Push tokens by device id. */
    public Map<String, String> pushTokens() {
        return new HashMap<>(pushTokens);
    }

    public Set<String> invited() {
        return new TreeSet<>(invited);
    }

    private void order() throws Failure {
        if (!paid) {
            throw new Failure(402, "payment_required", "The account has no payment for this order");
        }
    }

    private void client(Request request) throws Failure {
        String basic = "Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(request.exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Failure(401, "invalid_client", "Unknown client");
        }
    }

    /** The records of the request's account within its date range and include flags (an absent flag includes). */
    private List<Map<String, Object>> select(List<Map<String, Object>> records, Request request) throws Failure {
        request.account();
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> record : records) {
            long date = (Long) record.get("date");
            String direction = PHONE.equals(record.get("from")) ? "includeOutgoing" : "includeIncoming";
            if ((request.param("startDate") == null || date >= Long.parseLong(request.param("startDate")))
                    && (request.param("endDate") == null || date <= Long.parseLong(request.param("endDate")))
                    && !"false".equals(request.param(direction))
                    && (!(Boolean) record.get("deleted") || !"false".equals(request.param("includeDeleted")))
                    && (!(Boolean) record.get("read") || !"false".equals(request.param("includeRead")))) {
                selected.add(record);
            }
        }
        return selected;
    }

    /** Sets a flag on the records named by the comma-separated ids; 404 when one is unknown. */
    private Object flag(List<Map<String, Object>> records, Request request, String idsName, String flag, boolean value) throws Failure {
        request.account();
        List<String> wanted = csv(request.required(idsName));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (wanted.contains(record.get("id"))) {
                found.add(record);
            }
        }
        if (found.size() != wanted.size()) {
            throw new Failure(404, "not_found", "Unknown id among " + wanted);
        }
        for (Map<String, Object> record : found) {
            record.put(flag, value);
        }
        return map(idsName, wanted);
    }

    private static List<String> csv(String values) {
        List<String> list = new ArrayList<>();
        for (String value : values.split(",")) {
            if (!value.trim().isEmpty()) {
                list.add(value.trim());
            }
        }
        return list;
    }

    private static Map<String, Object> bundle(String sku) {
        return map("sku", sku, "name", BUNDLES.get(sku)[0]);
    }

    private static Map<String, Object> product(String sku) {
        return map("sku", sku, "name", PRODUCTS.get(sku)[0]);
    }

    private Map<String, Object> offer(String sku) {
        String entitlement = PRODUCTS.get(sku)[2];
        boolean held = purchases.contains(sku) || (entitlement != null && entitlements.contains(entitlement));
        return map("imagePath", "/promo/" + sku + ".png", "purchasePath", "/service/add/" + sku, "detailsPath", "/promo/" + sku + ".html",
                "enabled", !held, "queryParams", map("sku", sku), "purchaseType", "API_DIRECT", "productSku", sku,
                "imageURL", PROMO + "/promo/" + sku + ".png");
    }

    /** Numbers on offer in the area code; "NA" or none means any area. */
    private List<String> numbers(String areaCode) {
        List<String> numbers = new ArrayList<>();
        for (String number : offeredNumbers) {
            if (areaCode == null || areaCode.equals("NA") || number.startsWith("1" + areaCode)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    private Object token(Request request) throws Failure {
        client(request);
        String grant = String.valueOf(request.param("grant_type"));
        if (grant.equals("device_meid_only") && SIM.equals(request.param("deviceSid"))) {
            if (!phoneActive) {
                throw new Failure(400, "no_active_phone_on_account", "The account has no active phone");
            }
            return issue(ACCOUNT_ID, UUID.randomUUID().toString());
        } else if (grant.equals("password")) {
            for (Map.Entry<String, Map<String, Object>> user : users.entrySet()) {
                if (user.getValue().get("email").equals(request.param("username")) && user.getValue().get("password").equals(request.param("password"))) {
                    return issue(user.getKey(), UUID.randomUUID().toString());
                }
            }
        } else if (grant.equals("refresh_token") && refreshTokens.containsKey(String.valueOf(request.param("refresh_token")))) {
            return issue(refreshTokens.get(request.param("refresh_token")), request.param("refresh_token"));
        }
        throw new Failure(400, "invalid_grant", "The " + grant + " grant was refused");
    }

    private Map<String, Object> issue(String account, String refreshToken) {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, account);
        refreshTokens.put(refreshToken, account);
        // expires_in reports a lifetime of 3600 seconds, but this stub never times a token out. An
        // access token stays valid until expireAccessTokens clears every one at once, unlike an
        // OAuth 2.0 server that honours the lifetime it reports.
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
            Request request = new Request(exchange, ByteStreams.toByteArray(in));
            Handler handler = route(request);
            if (handler == null) {
                throw new Failure(404, "not_found", "No such request: " + request.method + " " + exchange.getRequestURI().getPath());
            }
            Object answer = handler.handle(request);
            if (answer instanceof byte[]) {
                if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
                    exchange.getResponseHeaders().set("Content-Type", request.segments[0].equals("promo") ? "image/png" : "audio/wav");
                }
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

    /** TLS with the build's key, target/stub.p12, which the tests trust. */
    public static SSLContext tls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Listens on 127.0.0.1:443 (TLS with the build's key) and 127.0.0.1:80. */
    public StubServer start() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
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

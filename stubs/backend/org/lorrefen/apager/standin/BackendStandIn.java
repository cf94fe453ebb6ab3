// Stand-in for the project's backend and web services, which cannot be had here: the app backend
// (registration, alarms, feedback, availability, provisioning, test alarm), the availability,
// calendar and subscription services, the position endpoint, the maker webhook, the manufacturer
// list, the water-point service, the frontend pages and a target host for generic webhooks. One
// HTTPS server on 127.0.0.1:443 with in-memory state; it routes by the Host header and records
// every request it receives. It is also the licence server, and it refuses: a device's licence is
// CLIENT with no valid end, alarms are never licence-approved and no purchase is valid.
package org.lorrefen.apager.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldavo.security.EncryptionController;
import com.jaldavo.security.data.PushDeviceEncryptionResults;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilitySource;
import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse;
import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.security.AsymmetricEncryptionData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.model.EAvailabilityState;
import org.lorrefen.apager.android2.model.EDeviceType;
import org.lorrefen.apager.android2.model.ELicenseType;
import org.lorrefen.apager.android2.model.PushDeviceData;

public final class BackendStandIn {

    /** The app backend's default host (BackendMigrationHelper); a version prefix ("v2-dot-") is served too. */
    public static final String BACKEND_HOST = "service-host.example";
    public static final String AVAILABILITY_HOST = "availability-service.backend.example";
    /** Where runs point generic webhooks: every path answers 200 and is recorded. */
    public static final String WEBHOOK_HOST = "webhooks.example";

    // AlarmData's JSON names, as C2DMSender posts and GetMessageFromServer reads them.
    private static final String A_EMAILS = "emailsToAlert", A_TYPES = "typesToAlert", A_DB_ID = "dbId", A_MSG = "msg",
            A_GROUP = "group", A_TIME = "time", A_DATA = "data", A_ENC = "enc", A_ASYMMETRIC = "asymmetricData",
            A_LICENSE = "licenseApproved", A_INFO = "isInfoAlarm", A_EXPIRY = "expiryDate";

    /** One request as received: method, host (without port), decoded path, raw query, headers, body. */
    public static final class Received {
        public final String method, host, path, query, body;
        public final Map<String, List<String>> headers;
        /** The status answered, 0 while the request is being handled. */
        public volatile int status;

        Received(String method, String host, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    private static final class Device {
        final PushDeviceData data = new PushDeviceData();
        String publicKey;
        final List<JsonObject> alarms = new ArrayList<>();
        final List<Map<String, String>> pushes = new ArrayList<>();
        final List<JsonObject> positions = new ArrayList<>();
    }

    private static final class Person {
        final long id, availabilityId;
        String secret, name, email, groups, functions, free;
        EAvailabilityState state = EAvailabilityState.NONE;
        EAvailabilitySource source = EAvailabilitySource.BASE;
        long lastModification = System.currentTimeMillis();
        boolean autoMode;
        final Map<Long, JsonObject> fences = new LinkedHashMap<>();
        final Set<Long> inside = new HashSet<>();

        Person(long id, long availabilityId) {
            this.id = id;
            this.availabilityId = availabilityId;
        }
    }

    private static final class Profile {
        final JsonObject response;
        final long expiresAt;

        Profile(JsonObject response, long expiresAt) {
            this.response = response;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Answer {
        final int code;
        final String type, body;
        final Map<String, String> headers = new HashMap<>();

        Answer(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final String ACCEPTOR = "backend-stand-in";
    private static BackendStandIn instance;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private SSLServerSocket socket;
    private boolean signatureReady;
    private long nextId = 4711;

    // state
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Long, Person> persons = new HashMap<>();
    private final Map<String, Set<Long>> personsOfEmail = new HashMap<>();
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Map<String, List<JsonObject>> feedback = new HashMap<>();
    /** The frontend's feedback pages: overview id -> feedback id and the page's shared secret. */
    private final Map<String, String[]> feedbackPages = new HashMap<>();
    private final Map<String, JsonObject> fe1Availability = new HashMap<>();
    private final List<JsonObject> waterPoints = new ArrayList<>();
    private final Set<String> waterPointKeys = new HashSet<>();
    private final List<JsonObject> vendors = new ArrayList<>();
    private boolean refuseNextFeedback;
    private int failRegistrations;

    private BackendStandIn() {
        reset();
    }

    /**
     * Starts the server once (later calls return the running one). A server that another class
     * loader started (another Robolectric sandbox) is stopped first, since only one can hold the port.
     */
    public static synchronized BackendStandIn start() {
        if (instance != null && !instance.socket.isClosed()) {
            return instance;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(ACCEPTOR)) {
                thread.interrupt();
            }
        }
        try {
            char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            BackendStandIn standIn = new BackendStandIn();
            standIn.socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
            standIn.socket.setReuseAddress(true);
            standIn.socket.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443), 50);
            Thread acceptor = new Thread(standIn::accept, ACCEPTOR) {
                @Override
                public void interrupt() {
                    standIn.close();
                    super.interrupt();
                }
            };
            acceptor.setDaemon(true);
            acceptor.start();
            instance = standIn;
            return standIn;
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in cannot start", e);
        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Forgets all state and all received requests. */
    public synchronized void reset() {
        received.clear();
        devices.clear();
        persons.clear();
        personsOfEmail.clear();
        profiles.clear();
        feedback.clear();
        feedbackPages.clear();
        fe1Availability.clear();
        waterPoints.clear();
        waterPointKeys.clear();
        vendors.clear();
        refuseNextFeedback = false;
        failRegistrations = 0;
        addVendor("Other vendors", "", "<p>Some vendors stop apps that run in the background.</p>",
                "<p>Exclude the app from battery optimisation in the system settings.</p>");
    }

    // ---- requests received ----

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests with this method (null: any) whose path starts with pathPrefix, oldest first. */
    public List<Received> find(String method, String pathPrefix) {
        List<Received> found = new ArrayList<>();
        for (Received r : received) {
            if ((method == null || method.equals(r.method)) && r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Waits until such a request has been answered and returns the latest one, or null after the timeout. */
    public Received await(String method, String pathPrefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            List<Received> found = find(method, pathPrefix);
            if (!found.isEmpty() && found.get(found.size() - 1).status != 0) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    // ---- state the backend holds that the app never posts ----

    /** A person of the organisation (FE2 person id and shared secret), as the FE2 server holds it. */
    public synchronized void addPerson(long personId, String sharedSecret, String name) {
        Person person = new Person(personId, 9000 + persons.size() + 1);
        person.secret = sharedSecret;
        person.name = name;
        persons.put(personId, person);
    }

    /** Lets the account with this e-mail see the person in the availability service (as a login does). */
    public synchronized void linkPerson(String email, long personId) {
        personsOfEmail.computeIfAbsent(email, e -> new HashSet<>()).add(personId);
    }

    public synchronized void setAvailability(long personId, String state) {
        Person person = persons.get(personId);
        person.state = EAvailabilityState.valueOf(state);
        person.source = EAvailabilitySource.MANUAL;
        person.autoMode = false;
        person.lastModification = System.currentTimeMillis();
        pushAvailability(person);
    }

    public synchronized void addGeofence(long personId, long fenceId, String name, double lat, double lng, int distance, boolean active) {
        Person person = persons.get(personId);
        JsonObject fence = new JsonObject();
        fence.addProperty("id", fenceId);
        fence.addProperty("name", name);
        fence.addProperty("personId", person.availabilityId);
        fence.addProperty("lat", lat);
        fence.addProperty("lng", lng);
        fence.addProperty("distance", distance);
        fence.addProperty("active", active);
        person.fences.put(fenceId, fence);
    }

    /**
     * A provisioning profile (a ProvisioningGetResponse or its JSON) behind a link token, valid until
     * expiresAtMillis. Its person (data.personId, data.personSharedSecret) is added when unknown.
     */
    public synchronized void addProvisioningProfile(String token, Object profile, long expiresAtMillis) {
        JsonObject response = profile instanceof JsonObject ? ((JsonObject) profile).deepCopy() : gson.toJsonTree(profile).getAsJsonObject();
        profiles.put(token, new Profile(response, expiresAtMillis));
        JsonObject data = response.getAsJsonObject("data");
        long personId = data == null ? 0 : lng(data, "personId");
        if (personId != 0 && !persons.containsKey(personId)) {
            addPerson(personId, str(data, "personSharedSecret"), "Person " + personId);
        }
    }

    public synchronized void addWaterPointKey(String token) {
        waterPointKeys.add(token);
    }

    public synchronized void addWaterPoint(String name, double lat, double lng, String iconUrl) {
        JsonObject point = new JsonObject();
        point.addProperty("name", name);
        point.addProperty("latitude", lat);
        point.addProperty("longitude", lng);
        point.addProperty("iconUrl", iconUrl);
        waterPoints.add(point);
    }

    /** A vendor of the manufacturer list; manufacturers is a comma-separated list of Build.MANUFACTURER values. */
    public synchronized void addVendor(String name, String manufacturers, String explanation, String userSolution) {
        JsonObject vendor = new JsonObject();
        vendor.addProperty("name", name);
        JsonArray names = new JsonArray();
        for (String m : manufacturers.split(",")) {
            if (!m.trim().isEmpty()) {
                names.add(m.trim());
            }
        }
        vendor.add("manufacturer", names);
        vendor.addProperty("explanation", explanation);
        vendor.addProperty("user_solution", userSolution);
        vendors.add(0, vendor);
    }

    /** The next POST /fe2/feedback is answered 500, as a failing backend would. */
    public synchronized void refuseNextFeedback() {
        refuseNextFeedback = true;
    }

    /** The next count POST or PUT /pushDeviceRegistration are answered 500, as a failing backend would. */
    public synchronized void failRegistrations(int count) {
        failRegistrations = count;
    }

    // ---- state to read ----

    /** The device registered for this e-mail, as the backend holds it, or null. */
    public synchronized PushDeviceData device(String email) {
        Device device = devices.get(email);
        return device == null ? null : device.data;
    }

    public synchronized String publicKey(String email) {
        Device device = devices.get(email);
        return device == null ? null : device.publicKey;
    }

    public synchronized int waitingAlarms(String email) {
        Device device = devices.get(email);
        return device == null ? 0 : device.alarms.size();
    }

    /**
     * The pushes the backend has handed to FCM for this device since the last call: the extras of
     * each com.google.android.c2dm.intent.RECEIVE broadcast ("retrieve" = the alarm's dbId, "info"; or
     * "notificationAlarm" = "1" with a person's new availability).
     */
    public synchronized List<Map<String, String>> takePushes(String email) {
        Device device = devices.get(email);
        if (device == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> pushes = new ArrayList<>(device.pushes);
        device.pushes.clear();
        return pushes;
    }

    public synchronized List<JsonObject> positions(String email) {
        Device device = devices.get(email);
        return device == null ? Collections.emptyList() : new ArrayList<>(device.positions);
    }

    public synchronized AvailabilityStateResponse availability(long personId) {
        Person person = persons.get(personId);
        return person == null ? null : stateOf(person);
    }

    /** The feedback given for a feedback id (the number after "fe2;"). */
    public synchronized List<JsonObject> feedback(String feedbackId) {
        return new ArrayList<>(feedback.getOrDefault(feedbackId, Collections.emptyList()));
    }

    // ---- HTTP ----

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread thread = new Thread(() -> serve(connection), "backend-stand-in-request");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * One request per connection (answered with "Connection: close"). HTTP is spoken here by hand
     * because the JDK's HttpServer rewrites header names ("Numberofunreadalarms"), and the app reads
     * numberOfUnreadAlarms and numberOfDeletedAlarms by their exact names.
     */
    private void serve(Socket connection) {
        try (connection; InputStream in = new BufferedInputStream(connection.getInputStream());
             OutputStream out = connection.getOutputStream()) {
            String[] requestLine = line(in).split(" ");
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.computeIfAbsent(header.substring(0, colon).trim(), k -> new ArrayList<>()).add(header.substring(colon + 1).trim());
            }
            List<String> length = headers.get("Content-Length");
            byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length.get(0)));
            URI uri = new URI(requestLine[1]);
            List<String> host = headers.getOrDefault("Host", Collections.singletonList(""));
            Received r = new Received(requestLine[0], host.get(0).toLowerCase().replaceFirst(":\\d+$", ""), uri.getPath(),
                    uri.getRawQuery(), headers, new String(body, StandardCharsets.UTF_8));
            received.add(r);

            Answer answer;
            try {
                answer = route(r, query(r.query));
            } catch (Exception e) {
                answer = text(e instanceof RuntimeException ? 400 : 500, e.toString());
            }
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            answer.headers.put("Content-Type", answer.type + "; charset=utf-8");
            answer.headers.put("Content-Length", String.valueOf(bytes.length));
            answer.headers.put("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.code + " " + reason(answer.code) + "\r\n");
            answer.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
            r.status = answer.code;
        } catch (Exception e) {
            // the client went away or sent no HTTP request
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 410: return "Gone";
            default: return "Internal Server Error";
        }
    }

    private synchronized Answer route(Received r, Map<String, String> q) throws Exception {
        String m = r.method, p = r.path;
        if (p.equals("/health")) {
            return text(200, "OK");
        }
        if (r.host.endsWith(BACKEND_HOST)) {
            switch (m + " " + p) {
                case "POST /pushDeviceRegistration":
                case "PUT /pushDeviceRegistration":
                    if (failRegistrations > 0) {
                        failRegistrations--;
                        return text(500, "Internal server error");
                    }
                    return m.equals("POST") ? register(obj(r.body)) : updateRegistration(obj(r.body));
                case "GET /pushDevice": return getDevice(q);
                case "POST /pushAlarm": return postAlarm(obj(r.body));
                case "GET /pushAlarm": return getAlarms(q);
                case "DELETE /pushAlarm": return deleteAlarm(q);
                case "POST /testAlert": return testAlert(obj(r.body));
                case "POST /fe2/feedback": return postFeedback(obj(r.body));
                case "GET /fe2/availability": return getAvailabilityFE2(q);
                case "PUT /fe2/availability": return putAvailabilityFE2(obj(r.body));
                case "GET /feedbackAvailability": return getAvailabilityFE1(q);
                case "POST /feedbackAvailability": return postAvailabilityFE1(obj(r.body));
                case "GET /fe2/provisioning/apager": return getProfile(q);
                case "PUT /fe2/provisioning/apager": return putProfile(obj(r.body));
                case "POST /fe2/provisioning2/apager/version": return reportVersion(obj(r.body));
                case "PUT /smartHomeLicenseState": return smartHomeLicenseState(obj(r.body));
                default: return text(404, "Not found");
            }
        }
        switch (r.host) {
            case AVAILABILITY_HOST:
                return availabilityService(m, p.split("/"), r.header("Authorization"), q, r.body);
            case "subscription-service.example":
                if (m.equals("POST") && p.equals("/rest/public/androidPurchase/verify")) {
                    // the licence server refuses every purchase: the receipt comes back not valid
                    JsonObject receipt = obj(r.body);
                    receipt.addProperty("valid", false);
                    return json(200, receipt);
                }
                break;
            case "updates.example":
                if (m.equals("POST") && p.equals("/position")) {
                    return position(obj(r.body));
                }
                break;
            case "maker.ifttt.com":
                String[] s = p.split("/");
                // Any key and any method get the success text here, and nothing is fired, whereas
                // IFTTT's maker service fires an event only for a valid key.
                if (s.length == 6 && s[1].equals("trigger") && s[3].equals("with") && s[4].equals("key")) {
                    return text(200, "Congratulations! You've fired the " + s[2] + " event");
                }
                break;
            case "dontkillmyapp.com":
                // The vendors served are only those addVendor added, newest first, with the
                // catch-all "Other vendors" entry from reset last and an empty manufacturer array;
                // each carries only name, manufacturer, explanation and user_solution, fewer
                // fields than dontkillmyapp.com's own list, which also gives fields such as
                // developer_solution.
                if (m.equals("GET") && p.equals("/api/v1/output.json")) {
                    JsonObject list = new JsonObject();
                    list.add("vendors", gson.toJsonTree(vendors));
                    return json(200, list);
                }
                break;
            case "water-points.example":
                if (m.equals("GET") && p.equals("/rest/waterpoints")) {
                    return waterPoints(q);
                }
                break;
            case "frontend-app.firebaseapp.example":
            case "frontend-app-development.firebaseapp.example":
                return frontend(p, q);
            case WEBHOOK_HOST:
                JsonObject echo = new JsonObject();
                echo.addProperty("method", m);
                echo.add("query", gson.toJsonTree(q));
                echo.addProperty("body", r.body);
                return json(200, echo);
            default:
        }
        return text(404, "Not found");
    }

    // ---- app backend: devices ----

    private Device auth(String email, String authId) {
        Device device = email == null ? null : devices.get(email);
        return device != null && device.data.getAuthentificationId().equals(authId) ? device : null;
    }

    private Device newDevice(String email) {
        Device device = new Device();
        long now = System.currentTimeMillis();
        device.data.setId(nextId++);
        device.data.setEmail(email);
        device.data.setDeviceType(EDeviceType.ANDROID);
        device.data.setLicenseType(ELicenseType.CLIENT);
        device.data.setTimestampEndValidLicense(0);
        device.data.setAuthentificationId(secret());
        device.data.setTimeOfRegistration(now);
        device.data.setTimeOfModification(now);
        devices.put(email, device);
        return device;
    }

    /** A new registration: a new device record with a new authentificationId. */
    private Answer register(JsonObject body) {
        String email = str(body, "email"), token = str(body, "fcmToken");
        if (blank(email) || blank(token)) {
            return text(400, "email and fcmToken are required");
        }
        Device device = newDevice(email);
        device.data.setFcmToken(token);
        return json(200, gson.toJsonTree(device.data));
    }

    /** A token update (SendPushTokenAndEmailToBackend) or the device's public key (PublicKeyTransfer). */
    private Answer updateRegistration(JsonObject body) {
        Device device = auth(str(body, "email"), str(body, "authentificationId"));
        if (device == null) {
            return text(403, "Device not registered");
        }
        if (!blank(str(body, "fcmToken"))) {
            device.data.setFcmToken(str(body, "fcmToken"));
        }
        if (!blank(str(body, "publicKey"))) {
            device.publicKey = str(body, "publicKey");
        }
        device.data.setTimeOfModification(System.currentTimeMillis());
        return json(200, gson.toJsonTree(device.data));
    }

    /** The device as registered; presenting its full authentificationId validates the e-mail. */
    private Answer getDevice(Map<String, String> q) {
        if (blank(q.get("email")) || blank(q.get("authentificationId"))) {
            return text(400, "email and authentificationId are required");
        }
        Device device = auth(q.get("email"), q.get("authentificationId"));
        if (device == null) {
            return text(403, "Device not registered");
        }
        device.data.setAuthentificated(true);
        return json(200, gson.toJsonTree(device.data));
    }

    private Answer smartHomeLicenseState(JsonObject body) {
        return auth(str(body, "aPagerPro"), str(body, "authenticationId")) == null ? text(403, "Device not registered") : text(200, "");
    }

    private Answer position(JsonObject body) {
        Device device = auth(str(body, "deviceId"), str(body, "deviceSharedSecret"));
        if (device == null) {
            return text(403, "Device not registered");
        }
        if (!body.has("lat") || !body.has("lng") || blank(str(body, "timestamp"))) {
            return text(400, "timestamp, lat and lng are required");
        }
        device.positions.add(body);
        return text(200, "");
    }

    // ---- app backend: alarms ----

    /** An alarm for the recipients in emailsToAlert (of the device types in typesToAlert), as C2DMSender sends it. */
    private Answer postAlarm(JsonObject alarm) throws Exception {
        List<String> recipients = new ArrayList<>();
        JsonElement emails = alarm.get(A_EMAILS), types = alarm.get(A_TYPES);
        if (emails != null && emails.isJsonArray()) {
            for (JsonElement e : emails.getAsJsonArray()) {
                Device device = devices.get(e.getAsString());
                if (device != null && (types == null || !types.isJsonArray() || types.getAsJsonArray().size() == 0
                        || types.getAsJsonArray().contains(gson.toJsonTree(device.data.getDeviceType())))) {
                    queue(device, alarm.deepCopy());
                    recipients.add(e.getAsString());
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("status", recipients.isEmpty() ? 404 : 200);
        result.addProperty("message", recipients.isEmpty() ? "No registered device among the recipients" : "Alarm sent to " + recipients);
        return json(200, result);
    }

    /** Keeps the alarm waiting for the device, encrypted for its public key when it sent one, and pushes it. */
    private void queue(Device device, JsonObject alarm) throws Exception {
        String dbId = String.valueOf(nextId++);
        alarm.remove(A_EMAILS);
        alarm.remove(A_TYPES);
        alarm.addProperty(A_DB_ID, dbId);
        alarm.addProperty(A_LICENSE, false);
        JsonObject data = alarm.has(A_DATA) && alarm.get(A_DATA).isJsonObject() ? alarm.getAsJsonObject(A_DATA) : new JsonObject();
        String feedbackId = fe2Id(str(data, "feedbackId")), overviewId = fe2Id(str(data, "feedbackIdUrl"));
        if (feedbackId != null) {
            feedbackPages.put(overviewId != null ? overviewId : feedbackId, new String[]{feedbackId, str(data, "dbId_shared_secret")});
        }
        if (device.publicKey != null && !(alarm.has(A_ENC) && alarm.get(A_ENC).getAsBoolean())) {
            encryptForDevice(device, alarm);
        }
        device.alarms.add(alarm);
        Map<String, String> push = new HashMap<>();
        push.put("retrieve", dbId);
        push.put("info", alarm.has(A_INFO) && alarm.get(A_INFO).getAsBoolean() ? "1" : "0");
        device.pushes.add(push);
    }

    /**
     * The alarm's data map (text values) with its text under "message" is encrypted with a new AES key,
     * and that key with the device's RSA public key, by the project's EncryptionController.
     */
    private void encryptForDevice(Device device, JsonObject alarm) throws Exception {
        JsonObject plain = new JsonObject();
        JsonElement data = alarm.remove(A_DATA);
        if (data != null && data.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    plain.addProperty(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        }
        JsonElement msg = alarm.remove(A_MSG);
        if (msg != null && !msg.isJsonNull()) {
            plain.addProperty("message", msg.getAsString());
        }
        PushDevice pushDevice = new PushDevice(device.data.getEmail());
        pushDevice.setPublicKey(device.publicKey);
        PushDeviceEncryptionResults results = crypto().encryptAsymmetricSymmetric(Collections.singletonList(pushDevice), plain.toString());
        AsymmetricEncryptionData encrypted = results.getAsymmetricEncryptionData();
        JsonObject asymmetric = new JsonObject();
        asymmetric.add("asymmetric", gson.toJsonTree(encrypted.getDevices().get(0)));
        asymmetric.add("symmetric", gson.toJsonTree(encrypted.getEncryptedMessage()));
        alarm.add(A_ASYMMETRIC, asymmetric);
        alarm.addProperty(A_ENC, true);
    }

    private EncryptionController crypto() throws Exception {
        EncryptionController controller = EncryptionController.getInstance();
        controller.init(new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] data) {
                return Base64.getEncoder().encodeToString(data);
            }

            @Override
            public byte[] decode(String data) {
                return Base64.getDecoder().decode(data);
            }
        });
        if (!signatureReady) {
            // the backend signs what it encrypts, with its own key pair
            controller.initSignature(Files.createTempDirectory("standin-signature").toFile());
            signatureReady = true;
        }
        return controller;
    }

    /** The device's waiting alarms; those past their expiryDate are dropped and counted as deleted. */
    private Answer getAlarms(Map<String, String> q) {
        Device device = auth(q.get("email"), q.get("authentificationId"));
        if (device == null) {
            return text(403, "Device not registered");
        }
        int unread = device.alarms.size(), deleted = 0;
        long now = System.currentTimeMillis();
        for (JsonObject alarm : new ArrayList<>(device.alarms)) {
            if (alarm.has(A_EXPIRY) && !alarm.get(A_EXPIRY).isJsonNull() && alarm.get(A_EXPIRY).getAsLong() < now) {
                device.alarms.remove(alarm);
                deleted++;
            }
        }
        Answer answer = json(200, gson.toJsonTree(device.alarms));
        if (!"true".equals(q.get("keepInDb"))) {
            device.alarms.clear();
        }
        answer.headers.put("numberOfUnreadAlarms", String.valueOf(unread));
        answer.headers.put("numberOfDeletedAlarms", String.valueOf(deleted));
        return answer;
    }

    private Answer deleteAlarm(Map<String, String> q) {
        Device device = auth(q.get("email"), q.get("authentificationId"));
        if (device == null) {
            return text(403, "Device not registered");
        }
        boolean removed = device.alarms.removeIf(a -> a.get(A_DB_ID).getAsString().equals(q.get("alarm")));
        return removed ? text(200, "") : text(404, "No such alarm");
    }

    /** Queues the test alarm for the device that asks for it, delivered like any alarm. */
    private Answer testAlert(JsonObject body) throws Exception {
        Device device = auth(str(body, "recipientAddress"), str(body, "authenticationId"));
        if (device == null) {
            return text(403, "Device not registered");
        }
        String text = String.valueOf(str(body, "locale")).startsWith("de") ? "Dies ist ein Testalarm." : "This is a test alarm.";
        JsonObject alarm = new JsonObject();
        alarm.addProperty(A_GROUP, "aPager Test");
        alarm.addProperty(A_MSG, text);
        JsonObject data = new JsonObject();
        data.addProperty("m", text);
        alarm.add(A_DATA, data);
        alarm.addProperty(A_TIME, System.currentTimeMillis());
        alarm.addProperty(A_INFO, body.has("isInfo") && body.get("isInfo").getAsBoolean());
        queue(device, alarm);
        return text(200, "");
    }

    // ---- app backend: feedback and availability ----

    private Person person(String id, String secret) {
        try {
            Person person = persons.get(Long.parseLong(id));
            return person != null && person.secret.equals(secret) ? person : null;
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private Answer postFeedback(JsonObject body) {
        if (refuseNextFeedback) {
            refuseNextFeedback = false;
            return text(500, "Internal server error");
        }
        Person person = person(str(body, "id"), str(body, "sharedSecret"));
        String feedbackId = str(body, "idFeedback");
        // An encrypted alarm's feedback id cannot be read here, so a registered person's feedback
        // is taken for any alarm id.
        if (person == null) {
            return text(404, "Person not found");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("personId", person.id);
        entry.addProperty("name", person.name);
        entry.addProperty("state", str(body, "state"));
        entry.addProperty("free", str(body, "free"));
        entry.addProperty("feedbackEntryId", str(body, "feedbackEntryId"));
        entry.addProperty("time", System.currentTimeMillis());
        // a person's later answer replaces the earlier one; "received" and "read" are kept once each
        boolean answer = !Set.of("RECEIVED", "READ").contains(str(body, "state"));
        List<JsonObject> entries = feedback.computeIfAbsent(feedbackId, k -> new ArrayList<>());
        entries.removeIf(e -> e.get("personId").getAsLong() == person.id && (answer
                ? !Set.of("RECEIVED", "READ").contains(str(e, "state")) : str(e, "state").equals(str(body, "state"))));
        entries.add(entry);
        return text(200, "");
    }

    private JsonElement dataFE2(Person person) {
        AvailabilityDataFE2 data = new AvailabilityDataFE2(person.name, person.email, person.functions, person.groups, person.free, person.state, false);
        data.setId(person.id);
        return gson.toJsonTree(data);
    }

    private Answer getAvailabilityFE2(Map<String, String> q) {
        Person person = person(q.get("idPerson"), q.get("sharedSecret"));
        return person == null ? text(403, "Unknown person or wrong shared secret") : json(200, dataFE2(person));
    }

    private Answer putAvailabilityFE2(JsonObject body) {
        Person person = person(str(body, "id"), str(body, "sharedSecret"));
        if (person == null) {
            return text(403, "Unknown person or wrong shared secret");
        }
        if (body.has("state")) {
            person.state = EAvailabilityState.valueOf(str(body, "state"));
            person.source = EAvailabilitySource.MANUAL;
            person.autoMode = false;
            person.lastModification = System.currentTimeMillis();
            pushAvailability(person);
        }
        if (body.has("completeUpdate") && body.get("completeUpdate").getAsBoolean()) {
            person.name = str(body, "name");
            person.email = str(body, "email");
            person.functions = str(body, "functions");
            person.groups = str(body, "groups");
            person.free = str(body, "free");
        }
        return json(200, dataFE2(person));
    }

    /** FE1 availability, kept per API key and user name. */
    private Answer getAvailabilityFE1(Map<String, String> q) {
        if (blank(q.get("api"))) {
            return text(404, "Unknown API key");
        }
        JsonObject state = fe1Availability.get(q.get("api") + "\n" + q.get("user"));
        if (state == null) {
            state = new JsonObject();
            state.add("status", null);
        }
        return json(200, state);
    }

    private Answer postAvailabilityFE1(JsonObject body) {
        if (blank(str(body, "api"))) {
            return text(404, "Unknown API key");
        }
        JsonObject state = new JsonObject();
        state.addProperty("status", str(body, "status"));
        state.addProperty("groups", str(body, "groups"));
        state.addProperty("functions", str(body, "functions"));
        fe1Availability.put(str(body, "api") + "\n" + str(body, "user"), state);
        return json(200, state);
    }

    // ---- app backend: provisioning ----

    private Answer getProfile(Map<String, String> q) {
        String token = q.get("token");
        Profile profile = token == null ? null : profiles.get(token);
        if (profile == null) {
            return apiError(404, "NOT_FOUND", "No provisioning profile for this link");
        }
        if (profile.expiresAt < System.currentTimeMillis()) {
            return apiError(410, "GONE", "The provisioning profile has expired");
        }
        String secToken = token.length() > 30 ? "" + token.charAt(17) + token.charAt(5) + token.charAt(11) : "";
        if (!secToken.equals(q.get("secToken"))) {
            return apiError(403, "FORBIDDEN", "Wrong secToken");
        }
        JsonObject response = profile.response.deepCopy();
        response.addProperty("token", token);
        if (blank(str(response, "apager"))) {
            response.addProperty("apager", q.get("apager"));
        }
        return json(200, response);
    }

    /** Applies the profile to the device of "apager": the primary one gets (or keeps) its registration. */
    private Answer putProfile(JsonObject body) {
        Profile profile = profiles.get(str(body, "token"));
        String apager = str(body, "apager");
        if (profile == null) {
            return apiError(404, "NOT_FOUND", "No provisioning profile for this token");
        }
        if (profile.expiresAt < System.currentTimeMillis()) {
            return apiError(410, "GONE", "The provisioning profile has expired");
        }
        if (blank(apager)) {
            return apiError(400, "BAD_REQUEST", "apager is required");
        }
        Device device = devices.get(apager);
        String authId = null;
        if ("PRIMARY".equals(str(body, "role"))) {
            Device old = blank(str(body, "oldApager")) ? null : devices.remove(str(body, "oldApager"));
            if (device == null && old != null) {
                device = old;
                device.data.setEmail(apager);
                devices.put(apager, device);
            } else if (device == null || (body.has("brandnew") && body.get("brandnew").getAsBoolean())) {
                device = newDevice(apager);
            }
            authId = device.data.getAuthentificationId();
        }
        JsonObject data = profile.response.has("data") ? profile.response.getAsJsonObject("data").deepCopy() : new JsonObject();
        data.addProperty("pushDeviceDatabaseId", device == null ? 0 : device.data.getId());
        if (lng(data, "personId") != 0) {
            linkPerson(apager, lng(data, "personId"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("apager", apager);
        result.addProperty("authenticationId", authId);
        result.add("data", data);
        return json(200, result);
    }

    private Answer reportVersion(JsonObject body) {
        for (Profile profile : profiles.values()) {
            if (str(body, "fe2ProvisioningDbId") != null && str(body, "fe2ProvisioningDbId").equals(str(profile.response, "provisioningDbId"))) {
                return text(200, "");
            }
        }
        return text(404, "Unknown provisioning profile");
    }

    // ---- availability service (/rest) ----

    private AvailabilityStateResponse stateOf(Person person) {
        return new AvailabilityStateResponse(person.availabilityId, person.id, person.name, person.state, person.source, person.lastModification);
    }

    /** The persons this account sees: those linked to its e-mail, and the fallback person. */
    private List<Person> personsOf(String email, String fallbackPersonId) {
        Set<Long> ids = new HashSet<>(personsOfEmail.getOrDefault(email, Collections.emptySet()));
        try {
            ids.add(Long.parseLong(fallbackPersonId));
        } catch (NumberFormatException e) {
            // no fallback person
        }
        List<Person> list = new ArrayList<>();
        for (Long id : ids) {
            if (persons.containsKey(id)) {
                list.add(persons.get(id));
            }
        }
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    private Person byAvailabilityId(String id) {
        for (Person person : persons.values()) {
            if (String.valueOf(person.availabilityId).equals(id)) {
                return person;
            }
        }
        return null;
    }

    private boolean mayAccess(String authorization, Person person) {
        for (Map.Entry<String, Set<Long>> e : personsOfEmail.entrySet()) {
            if (e.getValue().contains(person.id) && auth(e.getKey(), authorization) != null) {
                return true;
            }
        }
        return false;
    }

    private Answer availabilityService(String m, String[] s, String authorization, Map<String, String> q, String body) {
        // s: "", "rest", ...
        if (s.length < 3 || !s[1].equals("rest")) {
            return text(404, "Not found");
        }
        if (m.equals("PUT") && s.length == 4 && s[2].equals("login") && s[3].equals("v2")) {
            JsonObject login = obj(body);
            if (auth(str(login, "aPagerPro"), str(login, "aPagerProAuthenticationId")) == null) {
                return text(401, "Unknown device");
            }
            Person person = person(str(login, "personId"), str(login, "sharedSecret"));
            if (person == null) {
                return text(403, "Unknown person or wrong shared secret");
            }
            linkPerson(str(login, "aPagerPro"), person.id);
            JsonObject result = new JsonObject();
            result.addProperty("id", String.valueOf(person.availabilityId));
            result.addProperty("name", person.name);
            return json(200, result);
        }
        if (m.equals("GET") && s.length == 5 && s[2].equals("apager")) {
            if (auth(s[3], authorization) == null) {
                return text(401, "Unauthorized");
            }
            List<Person> list = personsOf(s[3], q.get("fallback-os-person-id"));
            JsonArray result = new JsonArray();
            for (Person person : list) {
                if (s[4].equals("availability")) {
                    result.add(gson.toJsonTree(stateOf(person)));
                } else if (s[4].equals("geo")) {
                    person.fences.values().forEach(result::add);
                } else {
                    return text(404, "Not found");
                }
            }
            return json(200, result);
        }
        if (s.length >= 5 && s[2].equals("person")) {
            Person person = byAvailabilityId(s[3]);
            if (person == null) {
                return text(404, "Unknown person");
            }
            if (!mayAccess(authorization, person)) {
                return text(401, "Unauthorized");
            }
            if (m.equals("GET") && s.length == 5 && s[4].equals("automode")) {
                person.autoMode = true;
                applyFences(person);
                return json(200, gson.toJsonTree(stateOf(person)));
            }
            if (m.equals("PUT") && s.length == 6 && s[4].equals("geo") && s[5].equals("availability")) {
                JsonArray transitions = JsonParser.parseString(body).getAsJsonArray();
                for (JsonElement t : transitions) {
                    if (!person.fences.containsKey(t.getAsJsonObject().get("id").getAsLong())) {
                        return text(404, "Unknown geofence " + t);
                    }
                }
                for (JsonElement t : transitions) {
                    long fence = t.getAsJsonObject().get("id").getAsLong();
                    if ("ENTER".equals(str(t.getAsJsonObject(), "direction"))) {
                        person.inside.add(fence);
                    } else {
                        person.inside.remove(fence);
                    }
                }
                person.autoMode = true;
                applyFences(person);
                return json(200, gson.toJsonTree(stateOf(person)));
            }
        }
        return text(404, "Not found");
    }

    /** In auto mode a person with fences is available while inside one of them. */
    private void applyFences(Person person) {
        if (person.autoMode && !person.fences.isEmpty()) {
            person.state = person.inside.isEmpty() ? EAvailabilityState.NOT_AVAILABLE : EAvailabilityState.AVAILABLE;
            person.source = EAvailabilitySource.GEO;
            person.lastModification = System.currentTimeMillis();
            pushAvailability(person);
        }
    }

    /** A person's new state is pushed (notification type AVAILABILITY) to the devices of the accounts that see the person. */
    private void pushAvailability(Person person) {
        for (Map.Entry<String, Set<Long>> e : personsOfEmail.entrySet()) {
            Device device = devices.get(e.getKey());
            if (device != null && e.getValue().contains(person.id)) {
                Map<String, String> push = new HashMap<>();
                push.put("notificationAlarm", "1");
                push.put("notificationType", "AVAILABILITY");
                push.put("notificationTitle", person.name);
                push.put("notificationBody", person.name + ": " + person.state);
                push.put("notificationAvailabilityState", person.state.name());
                push.put("notificationDetectionTimeNanos", String.valueOf(person.lastModification * 1000000L));
                push.put("notificationPersonId", String.valueOf(person.id));
                device.pushes.add(push);
            }
        }
    }

    // ---- other services ----

    /** Water points within range (km) of lat/lng, nearest first, at most count, for a known key. */
    private Answer waterPoints(Map<String, String> q) {
        if (!waterPointKeys.contains(q.get("token"))) {
            return text(401, "Invalid token");
        }
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng")), range = Double.parseDouble(q.get("range"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject point : waterPoints) {
            if (km(lat, lng, point) <= range) {
                found.add(point);
            }
        }
        found.sort((a, b) -> Double.compare(km(lat, lng, a), km(lat, lng, b)));
        JsonObject result = new JsonObject();
        result.add("wasserentnahmestellen", gson.toJsonTree(found.subList(0, Math.min(found.size(), Integer.parseInt(q.get("count"))))));
        return json(200, result);
    }

    private static double km(double lat, double lng, JsonObject point) {
        double dLat = Math.toRadians(point.get("latitude").getAsDouble() - lat), dLng = Math.toRadians(point.get("longitude").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(point.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The frontend's pages: the feedback of an alarm, and the availability of the account's persons. */
    private Answer frontend(String p, Map<String, String> q) {
        StringBuilder rows = new StringBuilder();
        if (p.equals("/feedback")) {
            String[] page = feedbackPages.get(String.valueOf(q.get("dbId")));
            if (page == null || (page[1] != null && !page[1].trim().equals(q.get("sharedSecret")))) {
                return html(page == null ? 404 : 403, "Feedback", "<p>No such feedback</p>");
            }
            for (JsonObject f : feedback(page[0])) {
                rows.append("<p>").append(str(f, "name")).append(": ").append(str(f, "state"))
                        .append(blank(str(f, "free")) ? "" : " " + str(f, "free")).append("</p>");
            }
            return html(200, "Feedback", rows.toString());
        }
        if (p.equals("/") || p.equals("/availability") || p.equals("/calendar")) {
            Person own = person(q.get("personId"), q.get("sharedSecret"));
            if (auth(q.get("aPagerPro"), q.get("aPagerProAuthenticationId")) == null && own == null) {
                return html(403, "Availability", "<p>Not signed in</p>");
            }
            for (Person person : personsOf(String.valueOf(q.get("aPagerPro")), own == null ? null : String.valueOf(own.id))) {
                rows.append("<p>").append(person.name).append(": ").append(person.state).append("</p>");
            }
            return html(200, p.equals("/calendar") ? "Calendar" : "Availability", rows.toString());
        }
        return text(404, "Not found");
    }

    // ---- helpers ----

    private String secret() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            s.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(56)));
        }
        return s.toString();
    }

    private static String fe2Id(String id) {
        return id != null && id.startsWith("fe2;") ? id.substring(4) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static JsonObject obj(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Answer text(int code, String body) {
        return new Answer(code, "text/plain", body);
    }

    private static Answer json(int code, JsonElement body) {
        return new Answer(code, "application/json", body.toString());
    }

    private static Answer html(int code, String title, String content) {
        return new Answer(code, "text/html", "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + content + "</body></html>");
    }

    /** The backend's error body, as HttpRxHelper recognises it (status and timestamp set). */
    private static Answer apiError(int code, String status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("timestamp", Instant.now().toString());
        error.addProperty("message", message);
        error.addProperty("debugMessage", "");
        return json(code, error);
    }
}

// Stand-in server for SwiftLeads' backend, written for this project: the monitor and the calls of the app's DownloadFileService and GetEventEndDate.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, from the server's state (the device ids and tokens it issued) and stubs/data:
 * <ul>
 * <li>POST /monitor: a device's status (PriradexAPI.SendAPICommandMonitor: header AccessToken,
 * the hex of the device id; DeviceId, type and data each encryptIv'd with
 * "GcmCallbackResultPayload").</li>
 * <li>GET /api/gcm/getfile?filename=N: the file N of data/files, Base64 in Result.</li>
 * <li>POST /api/gcm/callbackResult/ID {DeviceId, ResultCode}: the device's result of command ID.</li>
 * <li>POST /api/gcm/qeb/ID, a JSON string (the device id encryptIv'd with "GcmQebPayload"):
 * Result, the e-mail body ID of the token's setup (data/email-bodies.txt).</li>
 * <li>GET /api/gcm/revoke?deviceId=E (E encrypted with "GcmRegisterPayload"): ends the device's
 * push registration; Result true.</li>
 * <li>POST /api/appmisc/GetSponsorLogo, GetScannerIllustration, GetMobileIllustration, body the
 * setup file id: Result the image data/images/ID-Type.png in Base64, Message its file name.</li>
 * <li>POST /api/appmisc/GetEventEndDate {setupfileid}: Result {EndDate, the setup's &lt;EDS&gt;;
 * AccessToken, a new token}.</li>
 * </ul>
 * Calls that carry a token the server did not issue get 401, a reason phrase the app does not
 * take as an answer; the rest of the refusals are the {"Error"} replies the app reads.
 */
public final class DeviceServices {

    /** One status a device sent to the monitor. */
    public static final class Status {
        public final String type;
        public final String data;

        Status(String type, String data) {
            this.type = type;
            this.data = data;
        }
    }

    private static final String PAYLOAD_PASSWORD = "GcmCallbackResultPayload";
    private static final Map<String, String> IMAGES = Map.of("/api/appmisc/GetSponsorLogo", "Sponsor",
            "/api/appmisc/GetScannerIllustration", "ScannerIllustration", "/api/appmisc/GetMobileIllustration", "CameraIllustration");

    private final StubServer server;
    private final Map<String, List<Status>> statuses = new ConcurrentHashMap<>();
    // "device id/command id" -> the result the device reported
    private final Map<String, String> callbackResults = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    DeviceServices(StubServer server) {
        this.server = server;
    }

    public List<Status> statusesOf(String deviceId) {
        return Collections.unmodifiableList(statuses.getOrDefault(deviceId, Collections.emptyList()));
    }

    public String callbackResult(String deviceId, String commandId) {
        return callbackResults.get(deviceId + "/" + commandId);
    }

    public boolean isRevoked(String deviceId) {
        return revoked.contains(deviceId);
    }

    static boolean serves(String path) {
        return path.equals("/monitor") || path.equals("/api/gcm/getfile") || path.equals("/api/gcm/revoke")
                || path.startsWith("/api/gcm/callbackResult/") || path.startsWith("/api/gcm/qeb/")
                || IMAGES.containsKey(path) || path.equals("/api/appmisc/GetEventEndDate");
    }

    StubServer.Reply reply(HttpExchange ex, String path) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        String token = ex.getRequestHeaders().getFirst("AccessToken");
        try {
            if (path.equals("/monitor"))
                return monitor(token, Json.parse(body));
            String device = server.deviceOfToken(token);
            if (device == null)
                return StubServer.Reply.status(401, "Unknown access token");
            if (path.equals("/api/gcm/revoke"))
                return revoke(StubCrypt.decrypt("GcmRegisterPayload", param(query, "deviceId")));
            int setupFileId = server.setupFileIdOfToken(token);
            if (path.equals("/api/gcm/getfile"))
                return file(param(query, "filename"));
            if (path.startsWith("/api/gcm/callbackResult/"))
                return callbackResult(device, path.substring("/api/gcm/callbackResult/".length()), Json.parse(body));
            if (path.startsWith("/api/gcm/qeb/"))
                return emailBody(device, setupFileId, path.substring("/api/gcm/qeb/".length()), (String) Json.parse(body));
            if (path.equals("/api/appmisc/GetEventEndDate"))
                return endDate(device, setupFileId, Json.parse(body));
            return image(body.trim(), IMAGES.get(path));
        } catch (GeneralSecurityException | RuntimeException e) {
            return StubServer.Reply.apiError(-1, "Malformed request");
        }
    }

    private StubServer.Reply monitor(String deviceHex, Object json) throws GeneralSecurityException {
        String device = StubCrypt.decryptIv(PAYLOAD_PASSWORD, Json.stringMember(json, "DeviceId"));
        StringBuilder hex = new StringBuilder();
        for (byte b : device.getBytes(StandardCharsets.UTF_8))
            hex.append(String.format("%02x", b));
        if (!server.isDevice(device) || !hex.toString().equals(deviceHex))
            return StubServer.Reply.apiError(-2, "Unknown device");
        Status s = new Status(StubCrypt.decryptIv(PAYLOAD_PASSWORD, Json.stringMember(json, "type")),
                StubCrypt.decryptIv(PAYLOAD_PASSWORD, Json.stringMember(json, "data")));
        statuses.computeIfAbsent(device, d -> Collections.synchronizedList(new ArrayList<>())).add(s);
        return StubServer.Reply.json("{\"Result\":true}", "status of " + device + ": " + s.type + " " + s.data);
    }

    private StubServer.Reply revoke(String device) {
        if (!server.isDevice(device))
            return StubServer.Reply.apiError(-2, "Unknown device");
        revoked.add(device);
        return StubServer.Reply.json("{\"Result\":true}", "push registration of " + device + " revoked");
    }

    private StubServer.Reply file(String name) throws IOException {
        Path file = StubServer.dataDir().resolve("files").resolve(name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(file))
            return StubServer.Reply.apiError(-2, "No such file");
        return StubServer.Reply.json("{\"Result\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(file)) + "\"}", "file " + name);
    }

    private StubServer.Reply callbackResult(String device, String commandId, Object json) throws GeneralSecurityException {
        if (!device.equals(StubCrypt.decryptIv(PAYLOAD_PASSWORD, Json.stringMember(json, "DeviceId"))))
            return StubServer.Reply.apiError(-3, "The device id is not the token's");
        callbackResults.put(device + "/" + commandId, Json.stringMember(json, "ResultCode"));
        return StubServer.Reply.json("{\"Result\":true}", "result of command " + commandId + " from " + device);
    }

    // data/email-bodies.txt: one body a line, "id | setup file id | text"
    private StubServer.Reply emailBody(String device, int setupFileId, String id, String payload) throws GeneralSecurityException, IOException {
        if (!device.equals(StubCrypt.decryptIv("GcmQebPayload", payload)))
            return StubServer.Reply.apiError(-3, "The device id is not the token's");
        for (String line : Files.readAllLines(StubServer.dataDir().resolve("email-bodies.txt"), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\\|", 3);
            if (!line.startsWith("#") && parts.length == 3 && parts[0].trim().equals(id) && parts[1].trim().equals("" + setupFileId))
                return StubServer.Reply.json("{\"Result\":" + Json.quote(parts[2].trim()) + "}", "e-mail body " + id);
        }
        return StubServer.Reply.apiError(-2, "No e-mail body " + id);
    }

    private StubServer.Reply image(String setupFileId, String type) throws IOException {
        String name = Integer.parseInt(setupFileId) + "-" + type + ".png";
        Path file = StubServer.dataDir().resolve("images").resolve(name);
        if (!Files.isRegularFile(file))
            return StubServer.Reply.apiError(-2, "No " + type + " image for setup file " + setupFileId);
        return StubServer.Reply.json("{\"Result\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(file))
                + "\",\"Message\":" + Json.quote(name) + "}", "image " + name);
    }

    // The show's end as the setup file gives it (<EDS>), and a fresh token for the same device and setup
    private StubServer.Reply endDate(String device, int setupFileId, Object json) {
        Object asked = json instanceof Map ? ((Map<?, ?>) json).get("setupfileid") : null;
        SetupData.Show show = server.data().byIniFileId(setupFileId);
        if (!(asked instanceof Double) || ((Double) asked).intValue() != setupFileId || show == null)
            return StubServer.Reply.apiError(-3, "The access token is not for this setup file");
        String token = server.issueToken(device, setupFileId);
        return StubServer.Reply.json("{\"Result\":{\"EndDate\":" + Json.quote(SetupData.tag(show.setup, "EDS"))
                + ",\"AccessToken\":" + Json.quote(token) + "}}", "end date of " + setupFileId + " and a new token for " + device);
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}

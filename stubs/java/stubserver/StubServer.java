// Stand-in server for SwiftLeads' backend (device setup), written for this project; it is not the real service.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves what the app's setup sends, on localhost:
 * <ul>
 * <li>POST /trans: the transaction server (QRLeadsParams.Url_Co). Body as
 * PriradexAPI.TransServerCommand writes it ("--*****\r\n\r\n" payload "\r\n--*****--\r\n");
 * payload &lt;TYPE&gt;GETDUID | AUTOSETUPWITHDATE | ASWDEMAIL&lt;/TYPE&gt;&lt;TXT&gt;..&lt;/TXT&gt;.</li>
 * <li>POST /api/authorize: {"SetupCode","DeviceId"} encrypted as the app does; {"Token"} or
 * {"Error":{"Code","Message"}}.</li>
 * <li>GET /portal/qualifiers?setupfileid=N: the page the QualifierPrompt link opens.</li>
 * <li>POST /api/appmisc/GetRegistration...: the registrants' download and look-up ({@link Registrants}).</li>
 * <li>The leads the app sends (TWR on /trans, {@link Leads}); the monitor and the calls of the
 * app's DownloadFileService and GetEventEndDate ({@link DeviceServices}); session counts,
 * already-tagged checks and session lists ({@link Sessions}).</li>
 * <li>POST /api/appmisc/GetDeviceGroupUniqueTransaction, GetPagedDeviceGroupTransactions(Search),
 * CheckTransactionModified: the device group's leads ({@link GroupLeads}). Its main also runs the
 * sync websocket ({@link SyncServer}) on the next port.</li>
 * <li>The Experient servers (QRLeadsParams' Experient addresses): the same calls under /exp, where
 * the setup takes the passcode of its code and device id, the transaction server also serves
 * GETLOCALDBPARAMS / GETLOCALDBPAGE ({@link Registrants}), and /exp/lead takes the leads.</li>
 * </ul>
 * Every reply the app should read is 200 "OK"; the state (device ids, nicknames, tokens) lives in
 * memory for the life of the server.
 */
public final class StubServer {
    // Data folder relative to the project root, overridable with -Dstubserver.data=<folder>
    public static final String DATA_PROPERTY = "stubserver.data";

    private static volatile boolean log = false;

    private final HttpServer http;
    private final ExecutorService executor;
    private final SetupData data;
    public final Qualifiers qualifiers;
    private final SecureRandom random = new SecureRandom();
    // device id -> what the device last told the server
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    // token -> device and setup it was issued for
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    public final DeviceNicknames nicknames = new DeviceNicknames();
    private final Registrants registrants;
    private final Leads leads;
    private final DeviceServices services;
    private final Sessions sessions;

    private static final class Device {
        volatile String nickname = "";
        volatile String email = "";
        volatile int setupFileId = -1;
    }

    private static final class Token {
        final String deviceId;
        final int setupFileId;

        Token(String deviceId, int setupFileId) {
            this.deviceId = deviceId;
            this.setupFileId = setupFileId;
        }
    }

    private StubServer(int port, SetupData data) throws IOException {
        this.data = data;
        qualifiers = new Qualifiers(data, this, dataDir());
        registrants = new Registrants(dataDir(), data);
        leads = new Leads(data);
        services = new DeviceServices(this);
        sessions = new Sessions(this);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on localhost (port 0: any free port) with the data of {@link #dataDir()}. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, SetupData.load(dataDir()));
    }

    public static Path dataDir() {
        return Paths.get(System.getProperty(DATA_PROPERTY, "stubs/data"));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Set<String> issuedDeviceIds() {
        return Collections.unmodifiableSet(devices.keySet());
    }

    /** The setup file id a token was issued for, or -1 for a token this server did not issue. */
    public int setupFileIdOfToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null ? -1 : t.setupFileId;
    }

    /** The registrants the look-up calls serve; a test registers a new one there. */
    public Registrants registrants() {
        return registrants;
    }

    /** The leads this server received. */
    public Leads leads() {
        return leads;
    }

    /** The session counts, already-tagged checks and session lists; the already-tagged notices. */
    public Sessions sessions() {
        return sessions;
    }

    /** The monitor's statuses, command results and revoked push registrations. */
    public DeviceServices services() {
        return services;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        log = true;
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("SwiftLeads stand-in server on http://localhost:" + server.getPort() + "/ (data: " + dataDir().toAbsolutePath() + ")");
        SyncServer sync = SyncServer.start(server);
        System.out.println("SwiftLeads stand-in sync server on ws://localhost:" + sync.getPort() + "/");
    }

    //region Dispatch
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            boolean experient = path.startsWith("/exp/");
            if (experient)
                path = path.substring("/exp".length());
            Reply reply;
            if (path.equals("/trans") || experient && path.equals("/lead"))
                reply = method.equals("POST") ? transaction(ex, experient) : Reply.status(405, "POST only");
            else if (path.equals("/api/authorize"))
                reply = method.equals("POST") ? authorize(body(ex, StandardCharsets.UTF_8)) : Reply.status(405, "POST only");
            else if (path.equals("/api/appmisc/SetDeviceNickname"))
                reply = Reply.json(nicknames.set(body(ex, StandardCharsets.UTF_8), setupFileIdOfToken(ex.getRequestHeaders().getFirst("AccessToken")),
                        issuedDeviceIds()), "device nickname");
            else if (path.matches("/api/appmisc/(GetQualifierUpdatesV2|UpdateQualifiers|GetQualifierCategory)"))
                reply = Reply.json(qualifiers.api(path, body(ex, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("AccessToken")), path);
            else if (path.equals("/portal/qualifiers"))
                reply = qualifierPortal(ex.getRequestURI().getQuery());
            else if (path.startsWith("/api/appmisc/GetRegistration"))
                reply = Reply.json(registrants.reply(path, body(ex, StandardCharsets.UTF_8), setupFileIdOfToken(ex.getRequestHeaders().getFirst("AccessToken"))), path);
            else if (GroupLeads.serves(path))
                reply = Reply.json(GroupLeads.reply(this, path, body(ex, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("AccessToken")), path);
            else if (DeviceServices.serves(path))
                reply = services.reply(ex, path);
            else if (Sessions.serves(path))
                reply = sessions.reply(ex, path);
            else
                reply = Reply.status(404, "No such endpoint in this stand-in: " + path);
            if (log)
                System.out.println(method + " " + ex.getRequestURI().getPath() + " -> " + reply.status + " " + reply.summary);
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final String body;
        final String summary;

        Reply(int status, String contentType, String body, String summary) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.summary = summary;
        }

        static Reply trans(String type, String txt, String summary) {
            return trans("<TYPE>" + type + "</TYPE><TXT>" + txt + "</TXT>", summary);
        }

        static Reply trans(String body, String summary) {
            return new Reply(200, "text/plain; charset=utf-8", body, summary);
        }

        static Reply json(String body, String summary) {
            return new Reply(200, "application/json; charset=utf-8", body, summary);
        }

        // REST errors: 200 "OK" with the Error object the app checks for
        static Reply apiError(int code, String message) {
            return json("{\"Error\":{\"Code\":" + code + ",\"Message\":" + Json.quote(message) + "}}", "Error " + code + ": " + message);
        }

        // Anything the app must not take as an answer: its reason phrase is not "OK"
        static Reply status(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message, message);
        }
    }

    private static String body(HttpExchange ex, java.nio.charset.Charset charset) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), charset);
    }
    //endregion

    //region Transaction server
    private Reply transaction(HttpExchange ex, boolean experient) throws IOException {
        // the app writes its transactions as UTF-8
        String payload = payload(body(ex, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("Content-Type"));
        String type = SetupData.tag(payload, "TYPE");
        String txt = SetupData.tag(payload, "TXT");
        switch (type) {
            case "GETDUID":
                return deviceId();
            case "AUTOSETUPWITHDATE":
                return setup(txt, ex, experient);
            case "ASWDEMAIL":
                return showList(txt);
            case "CUSTOMQUAL":
                return Reply.trans(qualifiers.transaction(txt), "custom qualifiers");
            case "TWR":
                String lead = leads.post(txt, new Date(), ex.getRequestURI().getPath());
                return Reply.trans(lead, lead.startsWith("<1>") ? "lead " + SetupData.tag(lead, "SrvId") + " version " + SetupData.tag(lead, "Version") + " stored" : "lead refused");
            case "GETLOCALDBPARAMS":
            case "GETLOCALDBPAGE":
                if (experient)
                    return Reply.trans(registrants.localDatabase(type, txt), type + " " + SetupData.tag(txt, "SN"));
                // only the Experient transaction server serves them
            default:
                return Reply.status(400, "Unknown transaction type '" + type + "'");
        }
    }

    /**
     * The payload between the boundary line plus the empty line that ends the (absent) part
     * headers, and the closing boundary. A body without that framing is taken whole.
     */
    static String payload(String body, String contentType) {
        String boundary = "*****";
        if (contentType != null && contentType.contains("boundary="))
            boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).trim();
        String open = "--" + boundary + "\r\n";
        int start = body.indexOf("\r\n\r\n");
        int end = body.lastIndexOf("\r\n--" + boundary + "--");
        if (body.startsWith(open) && start >= 0 && end >= start + 4)
            return body.substring(start + 4, end);
        return body;
    }

    private Reply deviceId() {
        String id;
        do {
            id = String.format("SL%010X", random.nextLong() & 0xFFFFFFFFFFL);
        } while (devices.putIfAbsent(id, new Device()) != null);
        return Reply.trans("GETDUID", id, "new device id " + id);
    }

    private Reply setup(String txt, HttpExchange ex, boolean experient) {
        // an account code "%<account id>=<code>" sets up the licence of its code
        String code = SetupData.tag(txt, "BRC").trim().replaceFirst("^%[^=]*=", "");
        SetupData.Show show = data.byCode(code);
        if (show == null)
            return Reply.trans("AutoSetupError", "The activation code " + code.replaceAll("[<>&]", "") + " is not valid. Please check the code and try again.",
                    "unknown code " + code);
        // the Experient server's setup comes with the passcode of the code and the device id
        if (experient && !SetupData.tag(txt, "PASSCODE").equals(code + SetupData.tag(txt, "MN")))
            return Reply.trans("AutoSetupError", "The passcode is not valid for this device.", "wrong passcode for " + code);
        Device device = devices.get(SetupData.tag(txt, "MN"));
        if (device != null) {
            device.nickname = SetupData.text(txt, "NICKNAME");
            device.email = SetupData.text(txt, "EM");
            device.setupFileId = show.iniFileId;
        }
        String setup = qualifiers.inSetup(show) + serverTime(new Date());
        if (show.licenceQualifiersToConfigure()) {
            String host = ex.getRequestHeaders().getFirst("Host");
            String link = "http://" + (host != null ? host : "localhost:" + getPort()) + "/portal/qualifiers?setupfileid=" + show.iniFileId;
            return Reply.trans("<TYPE>QualifierPrompt</TYPE>"
                    + "<TXT>Qualifiers are enabled for the licence of " + show.showName + " but are not configured yet.</TXT>"
                    + "<LQL>" + link + "</LQL>"
                    + "<SwiftLeads.SetupData>" + setup + "</SwiftLeads.SetupData>", "qualifier prompt for " + show.iniFileId);
        }
        return Reply.trans("SetupFile", setup, "setup " + show.iniFileId + " (" + show.showName + ")");
    }

    // The server's date, read by QRLeadsParsingRules for the expiry check: <UTC_SD> first, else <DATETIME>
    static String serverTime(Date now) {
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        SimpleDateFormat dateTime = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.ENGLISH);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<UTC_SD>" + date.format(now) + "</UTC_SD><DATETIME>" + dateTime.format(now) + "</DATETIME>";
    }

    // "code|title" entries separated by '`', as QRShowList splits them
    private Reply showList(String txt) {
        List<SetupData.Show> shows = data.byEmail(SetupData.text(txt, "EM"));
        StringBuilder list = new StringBuilder();
        for (SetupData.Show s : shows) {
            if (list.length() > 0)
                list.append('`');
            list.append(s.activationCode).append('|').append(s.showName);
        }
        return Reply.trans("ASWDEMAIL", list.toString(), shows.size() + " show(s)");
    }
    //endregion

    //region REST API
    private Reply authorize(String body) {
        String code;
        String deviceId;
        try {
            Object json = Json.parse(body);
            String codeCipher = Json.stringMember(json, "SetupCode");
            String deviceCipher = Json.stringMember(json, "DeviceId");
            if (codeCipher == null || deviceCipher == null)
                return Reply.apiError(-1, "SetupCode and DeviceId are required");
            code = StubCrypt.decrypt(StubCrypt.AUTHORIZE_PASSWORD, codeCipher);
            deviceId = StubCrypt.decrypt(StubCrypt.AUTHORIZE_PASSWORD, deviceCipher);
        } catch (RuntimeException | GeneralSecurityException e) {
            return Reply.apiError(-1, "Malformed authorization request");
        }
        SetupData.Show show = data.byCode(code);
        if (show == null)
            return Reply.apiError(-2, "Unknown setup code");
        if (!devices.containsKey(deviceId))
            return Reply.apiError(-3, "Unknown device id");
        String token = issueToken(deviceId, show.iniFileId);
        return Reply.json("{\"Token\":" + Json.quote(token) + "}", "token for " + deviceId + " on " + show.iniFileId);
    }

    String issueToken(String deviceId, int setupFileId) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        tokens.put(token.toString(), new Token(deviceId, setupFileId));
        return token.toString();
    }
    //endregion

    //region For the other parts of the stand-in
    SetupData data() {
        return data;
    }

    boolean isDevice(String id) {
        return devices.containsKey(id);
    }

    // The device a token was issued to, or null for a token this server did not issue
    String deviceOfToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null ? null : t.deviceId;
    }
    //endregion

    private Reply qualifierPortal(String query) {
        SetupData.Show show = null;
        if (query != null && query.startsWith("setupfileid=")) {
            try {
                show = data.byIniFileId(Integer.parseInt(query.substring("setupfileid=".length())));
            } catch (NumberFormatException e) {
                show = null;
            }
        }
        if (show == null)
            return Reply.status(404, "Unknown setup file");
        return Reply.trans(show.showName + (show.licenceQualifiersToConfigure()
                ? ": the licence's qualifier questions are not configured yet." : ": the licence's qualifier questions are configured."),
                "portal " + show.iniFileId);
    }
}

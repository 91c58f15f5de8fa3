// Stand-in server for SwiftLeads' backend, written for this project: the device nicknames the app saves.
package stubserver;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /api/appmisc/SetDeviceNickname with {"nickname","deviceId","setupFileId"}: a device this
 * server issued, with a token issued for that setup, keeps its non-blank nickname. The reply is
 * {"Result":true}, or {"Error":{"Code","Message"}} for a refusal.
 */
public final class DeviceNicknames {
    // device id -> nickname
    private final Map<String, String> nicknames = new ConcurrentHashMap<>();

    /** tokenSetupFileId: the setup the request's token was issued for, -1 for an unknown token. */
    public String set(String body, int tokenSetupFileId, Set<String> deviceIds) {
        Object json;
        try {
            json = Json.parse(body);
        } catch (RuntimeException e) {
            return error(-1, "Malformed request");
        }
        String nickname = Json.stringMember(json, "nickname");
        String deviceId = Json.stringMember(json, "deviceId");
        Object setupFileId = json instanceof Map ? ((Map<?, ?>) json).get("setupFileId") : null;
        if (tokenSetupFileId < 0 || !(setupFileId instanceof Number) || ((Number) setupFileId).intValue() != tokenSetupFileId)
            return error(-4, "Access token not valid for this setup");
        if (deviceId == null || !deviceIds.contains(deviceId))
            return error(-3, "Unknown device id");
        if (nickname == null || nickname.trim().isEmpty())
            return error(-1, "The device nickname cannot be empty");
        nicknames.put(deviceId, nickname);
        return "{\"Result\":true}";
    }

    /** The nickname a device last saved, or null. */
    public String nickname(String deviceId) {
        return nicknames.get(deviceId);
    }

    private static String error(int code, String message) {
        return "{\"Error\":{\"Code\":" + code + ",\"Message\":" + Json.quote(message) + "}}";
    }
}

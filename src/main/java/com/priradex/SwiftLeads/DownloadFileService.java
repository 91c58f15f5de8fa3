/*
 * Runs the app's network jobs on a background queue and reports the outcomes to the rest of the
 * app through local broadcasts. Each static start method packs its arguments into an explicit
 * Intent, as an action string plus extras, and passes it to startService. Later, onHandleIntent
 * reads the action, pulls the matching extras and calls one private handler. The handlers send
 * requests through SendAPICommand or a transaction-server command, read a JSON reply that carries
 * either a "Result" or an "Error" member, and broadcast success or failure. Most handlers take the
 * access token and device UID from static QRLeadsParams fields, while the two session updates take
 * the token from their caller.
 */
package com.priradex.SwiftLeads;

import android.accounts.NetworkErrorException;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.security.GeneralSecurityException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests.
 */
public class DownloadFileService extends IntentService {
    // TODO: Rename actions, choose action names that describe tasks that this
    // IntentService can perform, e.g. ACTION_FETCH_NEW_ITEMS
    private static final String ACTION_DOWNLOAD_FILE = "com.manateeworks.cameraDemo.action.downloadfile";
    /**
     * Used as a prefix rather than a full action: startActionDownloadImage appends the image type
     * to it, and onHandleIntent matches it with startsWith.
     */
    private static final String ACTION_DOWNLOAD_SETUP_IMAGE = "com.manateeworks.cameraDemo.action.downloadImage";
    private static final String ACTION_STATUS_UPDATE = "com.manateeworks.cameraDemo.action.gcmCallbackResultMonitor";
    private static final String ACTION_GCM_CALLBACK_RESULT = "com.manateeworks.cameraDemo.action.gcmCallbackResult";
    private static final String ACTION_SETUP_FILE_DOWNLOAD = "com.manateeworks.cameraDemo.action.setupFileDownload";
    private static final String ACTION_QUALIFIER_EMAIL_BODY_DOWNLOAD = "com.manateeworks.cameraDemo.action.qualifierEmailBodyDownload";
    private static final String ACTION_QUALIFIER_DOWNLOAD = "com.manateeworks.cameraDemo.action.qualifierDownload";
    private static final String ACTION_NOTIFY_ALREADY_TAGGED = "com.manateeworks.cameraDemo.action.notifyAlreadyTagged";
    private static final String ACTION_REVOKE_GCM_TOKEN = "com.manateeworks.cameraDemo.action.revokeGcmToken";
    private static final String ACTION_SESSION_UPDATE_DOWNLOAD = "com.manateeworks.cameraDemo.action.sessionUpdateDownload";
    private static final String ACTION_SESSION_CE_UPDATE_DOWNLOAD = "com.manateeworks.cameraDemo.action.sessionCEUpdateDownload";
    // TODO: Rename parameters
    private static final String EXTRA_FILENAME = "com.manateeworks.cameraDemo.extra.filename";
    /**
     * This callback id key and the result key are shared by the callback-result and status-update
     * starters, so both kinds of intent put them under the same names.
     */
    private static final String EXTRA_GCM_CALLBACK_ID = "com.manateeworks.cameraDemo.extra.gcmCallbackId";
    private static final String EXTRA_GCM_CALLBACK_MONITOR_TYPE = "com.manateeworks.cameraDemo.extra.gcmCallbackMonitorType";
    private static final String EXTRA_GCM_CALLBACK_MONITOR_DATA = "com.manateeworks.cameraDemo.extra.gcmCallbackMonitorData";
    private static final String EXTRA_GCM_CALLBACK_RESULT = "com.manateeworks.cameraDemo.extra.gcmCallbackResult";
    private static final String EXTRA_QUALIFIER_EMAIL_BODY_ID = "com.manateeworks.cameraDemo.extra.qualifierEmailBodyID";
    private static final String EXTRA_AUTO_SETUP_CODE = "com.manateeworks.cameraDemo.extra.autoSetupCode";
    private static final String EXTRA_AUTO_SETUP_STATE = "com.manateeworks.cameraDemo.extra.autoSetupState";
    private static final String EXTRA_AUTO_SETUP_NICKNAME = "com.manateeworks.cameraDemo.extra.nickName";
    private static final String EXTRA_QUALIFIER_CODE = "com.manateeworks.cameraDemo.extra.qualifierCode";
    private static final String EXTRA_NTA_SESSION_NAME = "com.manateeworks.cameraDemo.extra.ntaSessionName";
    private static final String EXTRA_NTA_BAGDE_iD = "com.manateeworks.cameraDemo.extra.ntaBadgeId";
    private static final String EXTRA_DSSL_SFID = "com.manateeworks.cameraDemo.extra.dsslSFID";
    private static final String EXTRA_RGT_DEVICE_ID = "com.manateeworks.cameraDemo.extra.rgtDeviceId";
    private static final String EXTRA_SESSION_UPDATE_ACCESS_TOKEN = "com.manateeworks.cameraDemo.extra.sessionUpdateAccessToken";
    private static final String EXTRA_SESSION_CE_UPDATE_ACCESS_TOKEN = "com.manateeworks.cameraDemo.extra.sessionCEUpdateAccessToken";
    private static final String EXTRA_SESSION_CE_UPDATE_SESSION_GUID = "com.manateeworks.cameraDemo.extra.sessionCEUpdateSessionGuid";

    /**
     * IntentService uses the name passed to super for its worker thread, and it handles the queued
     * intents on that thread one at a time, in arrival order.
     */
    public DownloadFileService() {
        super("DownloadFileService");
    }

    public static void startActionDownloadFile(Context context, String filename) {
        // Every starter follows this pattern: an explicit intent aimed at this class, one action
        // and the extras for it. startService then queues the intent, so the caller returns before
        // any network work starts.
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        intent.putExtra(EXTRA_FILENAME, filename);
        context.startService(intent);
    }

    // Async way to get gcm callback result
    public static void startActionGcmCallbackResultAsync(Context context, String result, String id) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_GCM_CALLBACK_RESULT);
        intent.putExtra(EXTRA_GCM_CALLBACK_RESULT, result);
        intent.putExtra(EXTRA_GCM_CALLBACK_ID, id);
        context.startService(intent);
    }

    public static void startStatusUpdate(Context context, String result, String id, String monitorType, String monitorData) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_STATUS_UPDATE);
        intent.putExtra(EXTRA_GCM_CALLBACK_RESULT, result);
        intent.putExtra(EXTRA_GCM_CALLBACK_ID, id);
        intent.putExtra(EXTRA_GCM_CALLBACK_MONITOR_TYPE, monitorType);
        intent.putExtra(EXTRA_GCM_CALLBACK_MONITOR_DATA, monitorData);
        context.startService(intent);
    }

    // Runs synchronously on the calling thread
    public static void startActionGcmCallbackResult(Context context, String result, String id) {
        // Builds the service with new and calls the handler directly, so the POST runs on the
        // caller's thread and bypasses the IntentService queue and its worker thread.
        DownloadFileService service = new DownloadFileService();
        service.handleActionGcmCallbackResult(result, id);
    }

    public static void startActionQualifierEmailBodyDownload(Context context, int id) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_QUALIFIER_EMAIL_BODY_DOWNLOAD);
        intent.putExtra(EXTRA_QUALIFIER_EMAIL_BODY_ID, id);
        context.startService(intent);
    }

    public static void startActionSessionCEUpdate(Context context, String accessToken, String sessionGuid) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_SESSION_CE_UPDATE_DOWNLOAD);
        intent.putExtra(EXTRA_SESSION_CE_UPDATE_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_SESSION_CE_UPDATE_SESSION_GUID, sessionGuid);
        context.startService(intent);
    }

    public static void startActionSessionUpdate(Context context, String accessToken) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_SESSION_UPDATE_DOWNLOAD);
        intent.putExtra(EXTRA_SESSION_UPDATE_ACCESS_TOKEN, accessToken);
        context.startService(intent);
    }

    public static void startActionSetupFileDownload(Context context, String code, String state, String nickname) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_SETUP_FILE_DOWNLOAD);
        intent.putExtra(EXTRA_AUTO_SETUP_CODE, code);
        intent.putExtra(EXTRA_AUTO_SETUP_STATE, state);
        intent.putExtra(EXTRA_AUTO_SETUP_NICKNAME, nickname);
        context.startService(intent);
    }

    public static void startActionQualifierDownload(Context context, String qualifierCode) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_QUALIFIER_DOWNLOAD);
        intent.putExtra(EXTRA_QUALIFIER_CODE, qualifierCode);
        context.startService(intent);
    }

    public static void startActionNotifyAlreadyTagged(Context context, String sessionName, String badgeId) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_NOTIFY_ALREADY_TAGGED);
        intent.putExtra(EXTRA_NTA_SESSION_NAME, sessionName);
        intent.putExtra(EXTRA_NTA_BAGDE_iD, badgeId);
        context.startService(intent);
    }

    /**
     * The type travels in the action itself, so intents for different image types have different
     * actions. For example, type "Sponsor" gives the action ACTION_DOWNLOAD_SETUP_IMAGE followed
     * by "Sponsor".
     */
    public static void startActionDownloadImage(Context context, String type, int sfid) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_DOWNLOAD_SETUP_IMAGE + type);
        intent.putExtra(EXTRA_DSSL_SFID, sfid);
        context.startService(intent);
    }

    public static void startActionRevokeGCMToken(Context context, String deviceId) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_REVOKE_GCM_TOKEN);
        intent.putExtra(EXTRA_RGT_DEVICE_ID, deviceId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action decides the handler, and any action not listed here is ignored without a
        // broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_FILE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleActionDownloadFile(filename);
            } else if (ACTION_GCM_CALLBACK_RESULT.equals(action)) {
                final String result = intent.getStringExtra(EXTRA_GCM_CALLBACK_RESULT);
                final String id = intent.getStringExtra(EXTRA_GCM_CALLBACK_ID);
                handleActionGcmCallbackResult(result, id);
            } else if (ACTION_STATUS_UPDATE.equals(action)) {
                final String type = intent.getStringExtra(EXTRA_GCM_CALLBACK_MONITOR_TYPE);
                final String data = intent.getStringExtra(EXTRA_GCM_CALLBACK_MONITOR_DATA);
                handleActionGcmCallbackResultMonitor(type, data);
            } else if (ACTION_QUALIFIER_EMAIL_BODY_DOWNLOAD.equals(action)) {
                // A missing id comes back as -1, and handleActionQualifierDownloadEmailBody treats
                // any negative id as "do not request" and broadcasts failure.
                final int emailBodyId = intent.getIntExtra(EXTRA_QUALIFIER_EMAIL_BODY_ID, -1);
                handleActionQualifierDownloadEmailBody(emailBodyId);
            } else if (ACTION_SETUP_FILE_DOWNLOAD.equals(action)) {
                final String autoSetupCode = intent.getStringExtra(EXTRA_AUTO_SETUP_CODE);
                final String autoSetupState = intent.getStringExtra(EXTRA_AUTO_SETUP_STATE);
                final String autoSetupNickname = intent.getStringExtra(EXTRA_AUTO_SETUP_NICKNAME);
                handleActionDownloadSetupFile(autoSetupCode, autoSetupState, autoSetupNickname);
            } else if (ACTION_QUALIFIER_DOWNLOAD.equals(action)) {
                final String qualifierCode = intent.getStringExtra(EXTRA_QUALIFIER_CODE);
                handleActionDownloadQualifier(qualifierCode);
            } else if (ACTION_NOTIFY_ALREADY_TAGGED.equals(action)) {
                final String sessionName = intent.getStringExtra(EXTRA_NTA_SESSION_NAME);
                final String badgeId = intent.getStringExtra(EXTRA_NTA_BAGDE_iD);
                handleActionNotifyAlreadyTagged(sessionName, badgeId);
            } else if (action.startsWith(ACTION_DOWNLOAD_SETUP_IMAGE)) {
                final int sfid = intent.getIntExtra(EXTRA_DSSL_SFID, -1);
                final String type = action.replace(ACTION_DOWNLOAD_SETUP_IMAGE, "");
                handleActionDownloadImage(sfid, type);
            } else if (ACTION_REVOKE_GCM_TOKEN.equals(action)) {
                final String deviceId = intent.getStringExtra(EXTRA_RGT_DEVICE_ID);
                handleActionRevokeGcmToken(deviceId);
            } else if (ACTION_SESSION_UPDATE_DOWNLOAD.equals(action)) {
                final String accessToken = intent.getStringExtra(EXTRA_SESSION_UPDATE_ACCESS_TOKEN);
                handleActionSessionUpdate(accessToken);
            } else if (ACTION_SESSION_CE_UPDATE_DOWNLOAD.equals(action)) {
                final String accessToken = intent.getStringExtra(EXTRA_SESSION_CE_UPDATE_ACCESS_TOKEN);
                final String sessionGuid = intent.getStringExtra(EXTRA_SESSION_CE_UPDATE_SESSION_GUID);
                handleActionSessionCEUpdate(accessToken, sessionGuid);
            }
        }
    }

    /**
     * Handle action getfile in the provided background thread with the provided
     * parameters.
     */
    private void handleActionDownloadFile(String filename) {
        // All outcomes end in one broadcast: "appUpdateDownloaded" on a parsed reply, or
        // "appUpdateFailed" when the request, the JSON parsing or the Base64 decoding throws.
        try {
            Log.i("GCM_AppUpdate", "Downloading File");
            // The filename is URL-encoded into the query, and a GET is sent with no body. This
            // call passes an extra 30000 argument that the other SendAPICommand calls here omit.
            String resultData = PriradexAPI.SendAPICommand("GET", "api/gcm/getfile?filename=" + QRLeadsTools.encodeURIComponent(filename), "application/json", null, null, QRLeadsParams.Api_Accesstoken, 30000);

            Log.i("GCM_AppUpdate", "Parsing To Json");
            // Stays null when the reply holds "Error", and the success broadcast still goes out
            // with a null "appUpdateBundle". Receivers must treat null bytes as a failed download.
            byte[] data = null;
            JSONObject returnJson = new JSONObject(resultData);
            if (!returnJson.has("Error")) {
                Log.i("GCM_AppUpdate", "Decoding Base 64");
                // "Result" is expected to be Base64 without line breaks, matching the NO_WRAP
                // flag. A malformed string throws and is caught as a failure.
                data = Base64.decode(returnJson.getString("Result"), Base64.NO_WRAP);
            } else {
                Log.i("GCM_AppUpdate", "There was an error in the json");
            }
            Log.i("GCM_AppUpdate", "Broadcasting file");
            Intent intent = new Intent("appUpdateDownloaded");
            intent.putExtra("appUpdateBundle", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("GCM_AppUpdate", "Exception: " + e.getMessage());
            Intent intent = new Intent("appUpdateFailed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Handle action gcmCallbackResult with the provided parameters.
     */
    private void handleActionGcmCallbackResult(String result, String id) {
        // Sends only. It broadcasts nothing and swallows every listed exception, so the caller
        // never learns whether the server got the result.
        try {
            String urlString = "api/gcm/callbackResult/" + id;
            JSONObject jsonObj = new JSONObject();
            // The device UID goes through AESCrypt.encryptIv before it is placed in "DeviceId",
            // and the result code is sent as given.
            String encryptedDName = AESCrypt.encryptIv("GcmCallbackResultPayload", QRLeadsParams.UID);
            jsonObj.put("DeviceId", encryptedDName);
            jsonObj.put("ResultCode", result);

            PriradexAPI.SendAPICommand("POST", urlString, "application/json",
                    jsonObj.toString(), "application/json", QRLeadsParams.Api_Accesstoken);
        } catch (PriradexAPI.ApiCommand.ApiUnavailableException e) {
        } catch (NetworkErrorException e) {
            e.printStackTrace();
        } catch (JSONException e) {
        } catch (GeneralSecurityException e) { }
    }

    /**
     * Reports a monitor event: the UID, type and data each go through encryptIv separately into
     * their own JSON fields. Errors are swallowed, and nothing is broadcast.
     */
    private void handleActionGcmCallbackResultMonitor(String type, String data) {
        try {
            // UID.getBytes() uses the platform default charset, and the bytesToHex form of those
            // bytes is passed to SendAPICommandMonitor as its last argument, next to the JSON
            // body.
            String deviceNameHexEncoded = AESCrypt.bytesToHex(QRLeadsParams.UID.getBytes());
            JSONObject jsonObj = new JSONObject();
            String encryptedDName = AESCrypt.encryptIv("GcmCallbackResultPayload", QRLeadsParams.UID);
            jsonObj.put("DeviceId", encryptedDName);

            String encryptedData = AESCrypt.encryptIv("GcmCallbackResultPayload", type);
            jsonObj.put("type", encryptedData);
            encryptedData = AESCrypt.encryptIv("GcmCallbackResultPayload", data);
            jsonObj.put("data", encryptedData);

            PriradexAPI.SendAPICommandMonitor("POST", "application/json", jsonObj.toString(), "application/json", deviceNameHexEncoded);
        } catch (NetworkErrorException e) {
        } catch (JSONException e) {
        } catch (GeneralSecurityException e) { }
    }

    private void handleActionQualifierDownloadEmailBody(int emailBodyId) {
        // Starts as the failure intent and is replaced only when the reply parses and has no
        // "Error". The single broadcast after the try therefore sends failure on a skipped id, a
        // caught exception or an error reply.
        Intent intent = new Intent("QualifierEmailBodyFailed");
        try {
            if (emailBodyId > -1) {
                String urlString = "api/gcm/qeb/" + emailBodyId;
                String encryptedData = AESCrypt.encryptIv("GcmQebPayload", QRLeadsParams.UID);
                // The request body is a bare JSON string literal: escapeJson escapes quotes,
                // backslashes and slashes in the encrypted text, and the code then wraps it in
                // double quotes.
                String encodedData = "\"" + StringEscapeUtils.escapeJson(encryptedData) + "\"";
                String resultData = PriradexAPI.SendAPICommand("POST", urlString, "application/json", encodedData, "application/json", QRLeadsParams.Api_Accesstoken);
                JSONObject returnJson = new JSONObject(resultData);
                if (!returnJson.has("Error") && ((resultData != null) && (resultData.length() > 0))) {
                    intent = new Intent("QualifierEmailBodyDownloaded");
                    try {
                        // If "Result" is missing, the success intent is still broadcast, just
                        // without the "QualifierEmailBodyBundle" extra.
                        intent.putExtra("QualifierEmailBodyBundle", returnJson.getString("Result"));
                    } catch (JSONException e) { }
                }
            }
        } catch (PriradexAPI.ApiCommand.ApiUnavailableException e) {
        } catch (GeneralSecurityException e) {
        } catch (NetworkErrorException e) {
        } catch (JSONException e) { }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs the auto-setup transaction and then broadcasts "SetupFileDownloaded" whenever no
     * exception occurs, even for an empty reply. Only a thrown exception leads to
     * "SetupFileDownloadFailed".
     */
    private void handleActionDownloadSetupFile(String code, String state, String nickname) {
        try
        {
            String returnCmd;

            // The anonymous subclass only forwards onProgress to the base class, so progress is
            // handled exactly as in TransServerCommand.
            PriradexAPI.TransServerCommand transServerCommand = new PriradexAPI.TransServerCommand()
            {
                @Override
                public void onProgress(String command)
                {
                    super.onProgress(command);
                }
            };
            String email = "setup@leads.example";

            // The request goes to the URL from QRLeadsTools._GetCurrentUrl(), and the transaction
            // built from the code, a fixed email value, the state and the nickname is sent as the
            // command.
            returnCmd = transServerCommand.SendTransServerCommand(QRLeadsTools._GetCurrentUrl(), PriradexAPI.TransServerCommand.GetAutoSetupTransactionCommand(code, email, state, nickname));
            String setupAccessToken = null;
            // A setup access token is requested only after a non-empty reply, using the same code.
            // Otherwise both extras stay null.
            if(returnCmd != null && returnCmd.length() != 0) {
                // succeed
                setupAccessToken = PriradexAPI.GetSetupAccessToken(code);
            } else {
                returnCmd = null; // Defend empty file case
            }

            // Fire success intent
            Intent intent = new Intent("SetupFileDownloaded");
            intent.putExtra("SetupFileDataBundle", returnCmd);
            intent.putExtra("SetupFileDataToken", setupAccessToken);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch(Exception e)
        {
            // No data, fire static intent
            Intent intent = new Intent("SetupFileDownloadFailed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Downloads qualifier setup data for a scanned code and broadcasts it as
     * "QualifierDownloaded". A null bundle there means an empty reply, and
     * "QualifierDownloadFailed" means an exception.
     */
    private void handleActionDownloadQualifier(final String qualifierCode) {
        try
        {
            String returnCmd;

            PriradexAPI.TransServerCommand transServerCommand = new PriradexAPI.TransServerCommand()
            {
                @Override
                public void onProgress(String command)
                {
                    super.onProgress(command);
                }
            };
            // The tag is whatever QRLeadsTools._ExtractTag returns for the "!!" and "==" markers
            // in the code, and it is sent with the transaction.
            String theTag = QRLeadsTools._ExtractTag("!!", "==", qualifierCode);

            returnCmd = transServerCommand.SendTransServerCommand(QRLeadsTools._GetCurrentUrl(), PriradexAPI.TransServerCommand.GetQualifierSetupTransactionCommand(qualifierCode, theTag));
            if(returnCmd == null || returnCmd.length() == 0) {
                // An empty reply becomes null, so receivers test for null only and never see an
                // empty string or a tag-only suffix.
                returnCmd = null; // Defend empty file case
            } else {
                // include tag for later
                returnCmd += "<TID>" + theTag + "</TID>";
            }

            // Fire success intent
            Intent intent = new Intent("QualifierDownloaded");
            intent.putExtra("QualifierDataBundle", returnCmd);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch(Exception e)
        {
            // No data, fire static intent
            Intent intent = new Intent("QualifierDownloadFailed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Tells the server a badge was scanned again in a session. It sends the badge id, the session
     * name, the setup file id from the parsing rules and the device UID, and it broadcasts
     * nothing.
     */
    private void handleActionNotifyAlreadyTagged(String sessionName, String badgeId) {
        try {
            JSONObject jsonObj = new JSONObject();
            // With Android's JSONObject, putting a null value removes the key, so a null badge id
            // or session name is left out of the body.
            jsonObj.put("BID", badgeId);
            jsonObj.put("SN", sessionName);
            jsonObj.put("SFID", QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
            jsonObj.put("DUID", QRLeadsParams.UID);
            PriradexAPI.SendAPICommand("POST", "api/appmisc/NotifyAlreadyTagged", "application/json", jsonObj.toString(),"application/json", QRLeadsParams.Api_Accesstoken);
        } catch (PriradexAPI.ApiCommand.ApiUnavailableException e) {
        } catch (NetworkErrorException e) {
            e.printStackTrace();
        } catch (JSONException e) { }
    }

    /**
     * Picks the endpoint from the type, and every broadcast name and extra key ends with the type.
     * Receivers therefore listen per type, e.g. "SetupFileImageDownloadSuccessSponsor".
     */
    private void handleActionDownloadImage(int sfid, String type) {
        try {
            // Grab the image from the server
            String urlString = null;
            // The exact, case-sensitive strings "Sponsor", "ScannerIllustration" and
            // "CameraIllustration" map to the three endpoints, and any other type broadcasts the
            // failure intent at once with no request.
            if ("Sponsor".equals(type)) {
                urlString = "api/appmisc/GetSponsorLogo";
            } else if ("ScannerIllustration".equals(type)) {
                urlString = "api/appmisc/GetScannerIllustration";
            } else if ("CameraIllustration".equals(type)) {
                urlString = "api/appmisc/GetMobileIllustration";
            } else {
                // Cannot have a null url
                Log.e("DownloadImage", "Could not determine download type");
                Intent intent = new Intent("SetupFileImageDownloadFailed" + type);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            }

            // The body is the setup file id as plain decimal text, e.g. 42 becomes "42". A missing
            // extra arrives here as -1.
            String resultData = PriradexAPI.SendAPICommand("POST", urlString, "application/json", Integer.toString(sfid), "application/json", QRLeadsParams.Api_Accesstoken);
            JSONObject returnJson = new JSONObject(resultData);
            byte[] data = null;
            String fileName = null;
            // On an "Error" reply, data and fileName stay null but the success intent is still
            // sent. The server's "Message" field supplies the file name.
            if (!returnJson.has("Error")) {
                data = Base64.decode(returnJson.getString("Result"), Base64.NO_WRAP);
                fileName = returnJson.getString("Message");
            }

            // Broadcast the download event
            Intent intent = new Intent("SetupFileImageDownloadSuccess" + type);
            intent.putExtra("SetupFileImageData" + type, data);
            intent.putExtra("SetupFileImageFileName" + type, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch(Exception e) {
            Log.e("GCM_AppUpdate", "Exception: " + e.getMessage());
            Intent intent = new Intent("SetupFileImageDownloadFailed" + type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void handleActionSessionCEUpdate(String accessToken, String sessionGuid) {
        // Holds the failure reason. It stays null only if the failure reaches the broadcast
        // without a message, and it is filled from the server's Error.Message or the exception.
        String message = null;
        try {
            // The access token comes from the caller rather than QRLeadsParams, and the GET is
            // sent with an empty body; the session is named in the query.
            String resultData = PriradexAPI.SendAPICommand("GET", "api/appmisc/GetEventSessionCapacityEnrollment?SessionGuid=" + QRLeadsTools.encodeURIComponent(sessionGuid), "application/json", "", "application/json", accessToken);
            JSONObject returnJson = new JSONObject(resultData);
            // On success, Capacity and Registered are read as ints from "Result" and broadcast.
            // The return skips the failure broadcast below, so exactly one intent is sent either
            // way.
            if (!returnJson.has("Error")) {
                int cap = returnJson.getJSONObject("Result").getInt("Capacity");
                int reg = returnJson.getJSONObject("Result").getInt("Registered");
                Intent intent = new Intent("SESSION_CE_UPDATE_DOWNLOADED");
                intent.putExtra("SESSION_CE_UPDATE_DOWNLOADED_CAPACITY", cap);
                intent.putExtra("SESSION_CE_UPDATE_DOWNLOADED_REGISTERED", reg);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            } else {
                message = returnJson.getJSONObject("Error").getString("Message");
            }
        } catch (Exception e) {
            message = e.getMessage();
            Log.e("SwiftLeads", "RevokeGcmToken", e);
        }
        Intent intent = new Intent("SESSION_CE_UPDATE_DOWNLOAD_FAILED");
        intent.putExtra("SESSION_CE_UPDATE_DOWNLOAD_FAILED_REASON", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the event's sessions, locations and rules with the caller's token, sending either
     * one success intent or one failure intent with a reason.
     */
    private void handleActionSessionUpdate(String accessToken) {
        String message = null;
        try {
            String resultData = PriradexAPI.SendAPICommand("GET", "api/appmisc/GetEventSessions", "application/json", "", "application/json", accessToken);
            JSONObject returnJson = new JSONObject(resultData);
            if (!returnJson.has("Error")) {
                // getString coerces nested JSON values to their text, so receivers get each part
                // as a JSON string to parse themselves, not as objects.
                String locations = returnJson.getJSONObject("Result").getString("Locations");
                String sessions = returnJson.getJSONObject("Result").getString("Sessions");
                String rules = returnJson.getJSONObject("Result").getString("Rules");
                Intent intent = new Intent("SESSION_UPDATE_DOWNLOADED");
                intent.putExtra("SESSION_UPDATE_DOWNLOADED_SESSIONS", sessions);
                intent.putExtra("SESSION_UPDATE_DOWNLOADED_LOCATIONS", locations);
                intent.putExtra("SESSION_UPDATE_DOWNLOADED_RULES", rules);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // Returning here keeps the failure broadcast below from also firing after a
                // success.
                return;
            } else {
                message = returnJson.getJSONObject("Error").getString("Message");
            }
        } catch (Exception e) {
            message = e.getMessage();
            Log.e("SwiftLeads", "RevokeGcmToken", e);
        }
        Intent intent = new Intent("SESSION_UPDATE_DOWNLOAD_FAILED");
        intent.putExtra("SESSION_UPDATE_DOWNLOAD_FAILED_REASON", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * success stays false unless the reply has a boolean "Result", so "gcmRevokeCompleted" is
     * always broadcast, with false for errors, exceptions or a missing field.
     */
    private void handleActionRevokeGcmToken(String deviceId) {
        boolean success = false;
        try {
            // The device id is passed through AESCrypt.encrypt, not encryptIv, and then
            // URL-encoded into the query of a bodiless GET.
            String resultData = PriradexAPI.SendAPICommand("GET", "api/gcm/revoke?deviceId=" + QRLeadsTools.encodeURIComponent(AESCrypt.encrypt("GcmRegisterPayload", deviceId)), "application/json", null, null, QRLeadsParams.Api_Accesstoken);
            JSONObject returnJson = new JSONObject(resultData);
            if (returnJson.has("Result")) {
                // getBoolean also accepts the strings "true" and "false", and any other type
                // throws JSONException, which the catch below logs while leaving success false.
                success = returnJson.getBoolean("Result");
            }
        } catch (Exception e) {
            Log.e("SwiftLeads", "RevokeGcmToken", e);
        }
        Intent intent = new Intent("gcmRevokeCompleted");
        intent.putExtra("gcmRevokeResult", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

package com.priradex.SwiftLeads;

import java.util.Hashtable;

/**
 * Global state shared by the activities and services. Java code reads and assigns these fields
 * directly, and Kotlin imports gQRLeadsParsingRules, so everything stays a plain static.
 */
public class QRLeadsParams {

    //region Activity request and result codes
    // Request codes stay clear of 5 (QRLeadsView -> QRLeadsEdit) and 205/206 (image capture).
    public static final int GET_CAM_SCAN_DATA = 101;
    public static final int GET_SETUP_DATA = 102;

    // Result codes are distinct and never 0 (RESULT_CANCELED) or -1 (RESULT_OK), because the
    // handlers read the data intent without a null check.
    public static final int RESULT_OK_CAM_SCAN = 301;
    public static final int RESULT_OK_SHOW_SELECTED = 302;
    public static final int RESULT_OK_SETUP = 303;
    public static final int RESULT_OK_CQ = 304;
    public static final int RESULT_FAILED_CQ = 305;
    public static final int RESULT_OK_LOOKUP = 306;
    public static final int RESULT_EDIT = 307;
    public static final int RESULT_QUALIFIERS_UPDATED = 308;
    //endregion

    //region Show and device
    public static QRLeadsParsingRules gQRLeadsParsingRules = null;
    /**
     * Per-device flags, one '0'/'1' char per parameter id. Indexes up to 99 are read, so the
     * neutral default is 100 '0' chars.
     */
    public static String SPSetup = new String(new char[100]).replace('\0', '0');
    public static String ShowGUID = null;
    // null means no show is configured
    public static String ShowName = null;
    // Device id; "" until GETDUID has assigned one, never null
    public static String UID = "";
    public static String Api_Accesstoken = null;
    public static String DeviceNickname = null;
    public static String Login = null;
    public static String RegOnlineToken = "";
    // The account id of a "%<account id>=<code>" setup code that selects the Experient server
    public static final String ExperientAccountId = "EXP7001";
    public static String PriradexBluetoothDeviceSignature = "Priradex";
    public static boolean isRooted = false;
    public static String SetupFileData = null;
    public static String SetupType = null;
    //endregion

    //region Servers
    public static boolean UseExperientServer = false;
    public static String Api_Base_Priradex_Co;
    public static String Api_Base_Priradex_Net;
    public static String Url_Co;
    public static String Url_Experient;
    public static String Url_Experient_Send_Lead;
    public static String PriradexMonitorURL;
    public static String PriradexMonitorURLExp;
    public static String SyncServer_WebSocket;
    // Connect timeout in ms for the transaction server and the lead send; 0 would wait forever
    public static int HttpConnectionTimeout = 15000;

    static {
        _SetServerAddress("localhost:8080");
    }

    /**
     * Points every server address at one host, e.g. "localhost:8080". The REST bases end in "/";
     * the transaction server (which also takes the leads outside Experient mode) and the monitor
     * are plain paths on the same host, the Experient servers the same paths under "exp/" with
     * its lead send; the sync socket listens on the next port.
     */
    public static void _SetServerAddress(String hostPort) {
        String base = "http://" + hostPort + "/";
        int colon = hostPort.lastIndexOf(':');
        Api_Base_Priradex_Co = base;
        Api_Base_Priradex_Net = base + "exp/";
        Url_Co = base + "trans";
        Url_Experient = base + "exp/trans";
        Url_Experient_Send_Lead = base + "exp/lead";
        PriradexMonitorURL = base + "monitor";
        PriradexMonitorURLExp = base + "exp/monitor";
        SyncServer_WebSocket = "ws://" + hostPort.substring(0, colon) + ":" + (Integer.parseInt(hostPort.substring(colon + 1)) + 1) + "/";
    }

    public static boolean _Can_Reach_API = true;
    public static long _Can_Reach_API_Failure_Timestamp = 0;
    public static boolean _Can_Send_Leads = true;
    public static long _Can_Send_Leads_Failure_Timestamp = 0;

    // Lifts the one-minute API blackout that follows an IO failure, so the next call is tried.
    public static void _ReconnectToServer() {
        _Can_Reach_API = true;
        _Can_Reach_API_Failure_Timestamp = 0;
    }
    //endregion

    //region Leads and registration
    public static int EditId = -1;
    public static long LastRecordId = -1;
    // -1 means nothing downloaded yet, so the next download is a full one
    public static long LastRegistrationId = -1;
    public static long LastRegistrationImageRow = -1;
    // Seconds before an unformatted lead is queued; SetAutoSendTime replaces it once a setup is parsed
    public static int OldTransDelay = 240;
    public static int SendOldTransactionTimeDiff = 240;
    public static long SendServerLastDateTimeLoop = 0;
    public static boolean SetupExpired = false;
    // Milliseconds between the statuses SendLeadsService has the main send to the monitor; 0 sends none
    public static long MonitorStatusFrequency = 5 * 60 * 1000;
    public static int MobileSignalBarLevel = 0;
    public static int _Minimum_Mobile_Level = 0;
    public static int _Minimum_WiFi_Level = 0;
    public static int leadsRead = 0;
    // first|last|badge and last|first|badge rows, sorted by lower-cased value; null until loaded
    public static String[] fnr = null;
    public static String[] lnr = null;
    public static SessionCountReport _SessionCountReport = null;
    public static Hashtable<String, PriradexSessionInOutCount> _SessionInOutCounts = null;
    //endregion

    //region Sessions and UI
    public static boolean Auto_Schedule = false;
    public static int iCurrentSessionSelection = 0;
    public static boolean Locked_UI = false;
    public static String Locked_UI_Session_Id = null;
    public static long Unlocked_UI_Timestamp = 0;
    public static boolean StartedChildActivity = false;
    //endregion

    //region Scan setup
    public static String ForceAnswerQuestion = null;
    public static String SignalDataNotOnServer = null;
    public static String UseFramework_v_4_0 = "N";
    public static boolean UseNFC = false;
    public static boolean UseScanner = false;
    public static boolean UseCamera = true;
    public static boolean UseQR = true;
    public static boolean UseAztec = false;
    public static boolean UseCode128 = false;
    public static boolean UseCode25 = false;
    public static boolean UseCode39 = false;
    public static boolean UsePDF417 = false;
    public static boolean CHECK_ASK_COMP_BOOTH = false;
    public static boolean DoSetupForExperient = false;
    public static boolean _Disable_Access_Control = false;
    public static boolean _Allow_Session_Filtering = false;
    public static boolean _Vibrate_On_Read = false;
    public static boolean _Allow_Full_Rotation = false;
    public static boolean _NFC_Association_Mode = false;
    public static boolean _Raffle_Mode = false;
    public static boolean _Unique_Booth_Leads_Mode = false;
    //endregion
}

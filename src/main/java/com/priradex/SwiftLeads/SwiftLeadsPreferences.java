/*
 * Holds shared constants only: string names for update, registration, setup file, session, email
 * body, messaging, parameter and Bluetooth values, plus integer parameter ids, access control
 * status texts and integer view ids. Nothing here has behaviour. With String.equals, a value that
 * differs only in case or spacing will not match these.
 */
package com.priradex.SwiftLeads;

public class SwiftLeadsPreferences {

    /**
     * Three distinct download kind values, each a single capitalised word.
     */
    public static final String DOWNLOAD_TYPE_CAMERA_ILLUSTRATION = "CameraIllustration";
    public static final String DOWNLOAD_TYPE_SCANNER_ILLUSTRATION = "ScannerIllustration";
    public static final String DOWNLOAD_TYPE_SPONSOR_LOGO = "Sponsor";

    // Token
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String TOKEN = "token";

    public static final String APP_UPDATE_BUNDLE = "appUpdateBundle";
    public static final String APP_UPDATE_DOWNLOADED = "appUpdateDownloaded";
    public static final String APP_UPDATE_FAILED = "appUpdateFailed";

    // Registration & Lifecycle Event
    public static final String QUALIFIER_DATA_BUNDLE = "QualifierDataBundle";
    public static final String QUALIFIER_DOWNLOADED = "QualifierDownloaded";
    public static final String QUALIFIER_DOWNLOAD_FAILED = "QualifierDownloadFailed";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_DATA_UPDATED = "registrationDataUpdated";
    /**
     * "registrationDataUpdated" is a prefix of this value, and "registrationDataDownloading" is a
     * prefix of the progress value below, so a startsWith test on a base name also matches its
     * extended name.
     */
    public static final String REGISTRATION_DATA_UPDATED_AMOUNT = "registrationDataUpdatedAmount";
    public static final String REGISTRATION_DATA_DOWNLOADING = "registrationDataDownloading";
    public static final String REGISTRATION_DATA_DOWNLOADING_PROGRESS = "registrationDataDownloadingProgress";
    public static final String REGISTRATION_DATA_RELOADED = "registrationDataReLoaded";


    // Setup File Save
    public static final String REG_ID = "regId";
    public static final String DEVICE_NICKNAME = "deviceNickname";
    /**
     * This is DEVICE_NICKNAME with a "Setup." prefix, so the two names never collide under an
     * exact match.
     */
    public static final String SETUP_DEVICE_NICKNAME = "Setup.deviceNickname";

    // Setup File Download File
    public static final String SETUP_FILE_DATA_BUNDLE = "SetupFileDataBundle";
    public static final String SETUP_FILE_DOWNLOADED = "SetupFileDownloaded";
    public static final String SETUP_FILE_DATA_TOKEN = "SetupFileDataToken";
    public static final String SETUP_FILE_IMAGE_DATA = "SetupFileImageData";
    public static final String SETUP_FILE_IMAGE_FILENAME = "SetupFileImageFileName";
    public static final String SETUP_FILE_IMAGE_DOWNLOAD_SUCCESS = "SetupFileImageDownloadSuccess";
    public static final String SETUP_FILE_IMAGE_DOWNLOAD_FAILED = "SetupFileImageDownloadFailed";
    /**
     * "SetupFileImageDownload" is a prefix of both the success and failed values above, so only an
     * exact comparison tells them apart.
     */
    public static final String SETUP_FILE_IMAGE_DOWNLOAD = "SetupFileImageDownload";

    public static final String SETUP_FILE_DOWNLOAD_FAILED = "SetupFileDownloadFailed";

    // Session Cache
    public static final String SESSION_UPDATE_DATA_BUNDLE = "SESSION_UPDATE_DATA_BUNDLE";

    /**
     * Session values are upper case and equal to their constant names, unlike the camelCase values
     * elsewhere; SESSION_UPDATE_DOWNLOADED is also a prefix of the three names that follow it.
     */
    public static final String SESSION_UPDATE_DOWNLOADED = "SESSION_UPDATE_DOWNLOADED";
    public static final String SESSION_UPDATE_DOWNLOADED_RULES = "SESSION_UPDATE_DOWNLOADED_RULES";
    public static final String SESSION_UPDATE_DOWNLOADED_SESSIONS = "SESSION_UPDATE_DOWNLOADED_SESSIONS";
    public static final String SESSION_UPDATE_DOWNLOADED_LOCATIONS = "SESSION_UPDATE_DOWNLOADED_LOCATIONS";


    public static final String SESSION_UPDATE_DOWNLOAD_FAILED = "SESSION_UPDATE_DOWNLOAD_FAILED";
    public static final String SESSION_UPDATE_DOWNLOAD_FAILED_REASON = "SESSION_UPDATE_DOWNLOAD_FAILED_REASON";

    /**
     * The CE update names follow the same pattern, with each value equal to its constant's name.
     */
    public static final String SESSION_CE_UPDATE_DOWNLOADED = "SESSION_CE_UPDATE_DOWNLOADED";
    public static final String SESSION_CE_UPDATE_DOWNLOADED_REGISTERED = "SESSION_CE_UPDATE_DOWNLOADED_REGISTERED";
    public static final String SESSION_CE_UPDATE_DOWNLOADED_CAPACITY = "SESSION_CE_UPDATE_DOWNLOADED_CAPACITY";

    public static final String SESSION_CE_UPDATE_DOWNLOAD_FAILED = "SESSION_CE_UPDATE_DOWNLOAD_FAILED";
    public static final String SESSION_CE_UPDATE_DOWNLOAD_FAILED_REASON = "SESSION_CE_UPDATE_DOWNLOAD_FAILED_REASON";

    // Email Body Download
    public static final String QUALIFIER_EMAIL_BODY_BUNDLE = "QualifierEmailBodyBundle";
    public static final String QUALIFIER_EMAIL_BODY_DOWNLOADED = "QualifierEmailBodyDownloaded";
    public static final String QUALIFIER_EMAIL_BODY_FAILED = "QualifierEmailBodyFailed";


    // Google Cloud Messaging
    public static final String GCM_RECIEVED = "gcmRecieved";
    public static final String GCM_REQUEST_HANDLED = "gcmRequestHandled";
    public static final String GCM_REVOKE_COMPLETED = "gcmRevokeCompleted";
    public static final String GCM_REVOKE_RESULT = "gcmRevokeResult";
    public static final String GCM_COMMAND_COMPLETED = "gcmCompleted";
    public static final String GCM_PACKAGE_FROM = "gcmPackageFrom";
    public static final String GCM_PACKAGE_PID = "gcmPackagePid";
    public static final String GCM_PACKAGE_DATA = "gcmPackageData";

    // GCM Elements
    public static final String GCM_CALLBACK_ID = "CallbackID";
    /**
     * These element names are capitalised words, except GCM_QUITE_MODE, whose value is only the
     * two letters QM.
     */
    public static final String GCM_COMMAND = "Command";
    public static final String GCM_PAYLOAD = "PayLoad";
    public static final String GCM_QUITE_MODE = "QM";

    //Parameter Values
    public static final String PARAMETER_MOBILE_LEVEL = "parameterMobileLevel";
    public static final String PARAMETER_WIFI_LEVEL = "parameterWifiLevel";

    //Parameter IDs
    public static final int PARAMETER_APP_ASSOCIATION_MODE = 69;
    /**
     * The six parameter ids are fixed, non-consecutive numbers from 11 to 74, and no two share a
     * value.
     */
    public static final int PARAMETER_APP_KEYBOARD_WEDGE = 74;

    public static final int PARAMETER_BADGE_ID_LOOKUP_CAPTURE_MODE = 11;
    public static final int PARAMETER_DELAY_DUPLICATE_CAPTURE = 58;
    public static final int PARAMETER_PREVENT_DUPLICATE_CAPTURE = 35;
    public static final int PARAMETER_LOOKUP_CAPTURE_MODE = 59;

    //Access Control Constants
    public static final String ACCESS_DENIED = "ACCESS DENIED";
    /**
     * Unlike the other four plain upper case texts, this one is wrapped in three asterisks and a
     * space on each side.
     */
    public static final String ACCESS_ALREADY_TAGGED = "*** ALREADY TAGGED ***";
    public static final String ACCESS_GRANTED = "ACCESS GRANTED";
    /**
     * ACCESS_GRANTED is a prefix of this text, so a startsWith or contains test for the granted
     * text also matches the override.
     */
    public static final String ACCESS_GRANTED_OVERRIDE = "ACCESS GRANTED OVERRIDE";
    public static final String ACCESS_NO_DATA = "NO ACCESS CONTROL DATA";

    // Bluetooth Registration
    public static final String BTR_DEVICE_ID = "BTR_DEVICE_ID";
    public static final String BTR_DEVICE_NAME = "BTR_DEVICE_NAME";

    //View Types
    public static final int REGULAR_APP_VIEW = 0;
    /**
     * The view ids 0 and 1 and the Smart Show ids 2 to 7 below form one range with no overlap, so
     * a single int can hold any of them.
     */
    public static final int COMPARE_BARCODE_VIEW = 1;

    // Smart Show Views
    public static final int SMART_SHOW_MAIN = 2;
    public static final int SMART_SHOW_INFO = 3;
    public static final int SMART_SHOW_QUESTIONS = 4;
    public static final int SMART_SHOW_KEYBOARD = 5;
    public static final int SMART_SHOW_EDIT_LIST = 6;
    /**
     * Smart Show ids run from 2 to 7 with no gaps.
     */
    public static final int SMART_SHOW_TAKE_PICTURE = 7;



}

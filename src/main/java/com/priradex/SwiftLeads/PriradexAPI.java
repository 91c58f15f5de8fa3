/*
 * Sends the app's requests to a JSON web API and to an XML-tagged transaction server, and turns
 * the replies into plain values or Object[] results. ApiCommand.SendApiCommand is the shared HTTP
 * path. It joins a base URL with a relative path and returns the body of an "OK" reply, throwing
 * NetworkErrorException otherwise. After any IOException it keeps a one-minute fail-fast window in
 * QRLeadsParams. The helpers and AsyncTask classes build JSON bodies from QRLeadsParams state,
 * fold exceptions into numeric codes and hand results to an overridable OnCompleted on the UI
 * thread. Most task constructors call execute() themselves.
 */
package com.priradex.SwiftLeads;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. Every static helper creates its own ApiCommand, so that class's empty
 * onProgress is what runs, and all shared state is read from or written to QRLeadsParams.
 */
public class PriradexAPI {
    /**
     * Uses a 5000 ms timeout, which ApiCommand applies separately to connecting and to reading.
     * ApiUnavailableException is thrown without any network traffic while the one-minute window
     * after an IO failure is open.
     */
    public static String SendAPICommand(String requestMethod, String requestThis, String acceptMime, String postData, String contentType, String AccessToken) throws NetworkErrorException, ApiCommand.ApiUnavailableException {
        return new ApiCommand().SendApiCommand(requestMethod,requestThis,acceptMime,postData,contentType, AccessToken,5000);
    }

    /**
     * Same as the overload above but with a caller-chosen timeout in milliseconds, used for both
     * the connect and the read timeout.
     */
    public static String SendAPICommand(String requestMethod, String requestThis, String acceptMime, String postData, String contentType, String AccessToken,int HttpConnectionTimeoutValue) throws NetworkErrorException, ApiCommand.ApiUnavailableException {
        return new ApiCommand().SendApiCommand(requestMethod,requestThis,acceptMime,postData,contentType, AccessToken,HttpConnectionTimeoutValue);
    }

    /**
     * Returns the token from the reply's "Token" field, or null on any failure, so no exception
     * leaves this method. Failures include a send failure, an unparsable reply, a reply with an
     * "Error" key and a reply without "Token". The AccessToken argument is the empty string, so
     * SendApiCommand still sends that header, only with an empty value. A 20 s timeout is used.
     */
    public static String GetSetupAccessToken(String SetupCode) {
        String ret = null;
        try {
            ApiCommand apiCommand = new ApiCommand();
            JSONObject postData = new JSONObject();
            // Setup code and device UID are each encrypted with AESCrypt.encrypt under the same
            // constant key string before being placed in the body.
            postData.put("SetupCode",AESCrypt.encrypt("PriradexApi.v2.Authorize",SetupCode));
            postData.put("DeviceId",AESCrypt.encrypt("PriradexApi.v2.Authorize",QRLeadsParams.UID));
            QRLeadsParams._ReconnectToServer();
            String httpRes = apiCommand.SendApiCommand("POST", "api/authorize", "application/json", postData.toString(), "application/json", "",20000);
            JSONObject httpResponse = new JSONObject(httpRes);
            // A reply with any "Error" key leaves ret null, even when a token is also present.
            if (!httpResponse.has("Error")) {
                ret = httpResponse.getString("Token");
            }
        }
        catch (NetworkErrorException e) {

        }
        catch (JSONException e) {
            String ex = e.getMessage();
        }
        catch (Exception e) {

            String ex = e.getMessage();
        }
        return ret;
    }

    /**
     * Returns {true, rowVersion, String[] records} for one page. It returns null when the request
     * fails, the reply has an "Error" key, or the zip holds no data.json entry. With
     * UseExperientServer set, only showname, offset and limit go to GetRegistrationSnapShot.
     * Otherwise showguid and the GreatestRowVersion watermark are added and the v3 endpoint is
     * used. The first element is always true when an array is returned, so callers only test for
     * null.
     */
    public static Object[] GetShowSnapShot(
            String ShowName
            , String ShowGUID
            , int Offset
            , int Limit
            , long GreatestRowVersion) {
        Object[] ret = null;
        try {
            ApiCommand apiCommand = new ApiCommand();
            JSONObject postData = new JSONObject();
            postData.put("showname",ShowName);
            // ShowGUID and GreatestRowVersion are not sent when UseExperientServer is set.
            if (!QRLeadsParams.UseExperientServer) {
                postData.put("showguid", ShowGUID);
                postData.put("greatestRowVersion", GreatestRowVersion);
            }
            postData.put("offset",Offset);
            postData.put("limit",Limit);
            String httpRes = apiCommand.SendApiCommand("POST",
                    QRLeadsParams.UseExperientServer?"api/appmisc/GetRegistrationSnapShot": "api/appmisc/GetRegistrationSnapShotv3",
                    "application/json",
                    postData.toString(),
                    "application/json",
                    QRLeadsParams.Api_Accesstoken,25000);
            JSONObject httpResponse = new JSONObject(httpRes);
            if (!httpResponse.has("Error")) {
                JSONArray httpResult = httpResponse.getJSONArray("Result");
                // Result is a two-element JSON array. Index 0 is the row version the caller keeps
                // as its new watermark; index 1 is the zipped page as Base64 text without line
                // breaks.
                long rowVersion = httpResult.getLong(0);
                byte[] zipBytes = Base64.decode(httpResult.getString(1), Base64.NO_WRAP );

                // Stays null unless a data.json entry is parsed. A null here makes the method
                // return null even though the HTTP call succeeded.
                String[] records = null;
                try {
                    InputStream is = new ByteArrayInputStream(zipBytes);
                    ZipInputStream zis = new ZipInputStream(is);

                    ZipEntry ze;
                    // Each file entry is read to its end into memory before its name is tested;
                    // directory entries are passed over.
                    while((ze = zis.getNextEntry()) != null) {
                        if (!ze.isDirectory()) {
                            // Entry names may contain folders, so only the base name is kept
                            int sepIndex = ze.getName().replaceAll("\\\\", "/").lastIndexOf("/");
                            String BaseNameOnly = sepIndex >= 0 ? ze.getName().substring(sepIndex + 1) : ze.getName();
                            byte[] buffer = new byte[2048];
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int len = 0;
                            // ZipInputStream.read returns -1 at the end of the current entry,
                            // which ends this loop; getNextEntry then moves to the following
                            // entry.
                            while ((len = zis.read(buffer)) > 0) {
                                baos.write(buffer, 0, len);
                            }
                            byte[] fileDataNoExtUnencrypted = baos.toByteArray();

                            // indexOf matches any base name that contains "data.json". A later
                            // matching entry replaces the records parsed from an earlier one.
                            if (BaseNameOnly.indexOf("data.json") > -1) {
                                String json = new String(fileDataNoExtUnencrypted,Charset.forName("UTF-8"));
                                JSONArray jSONArray = new JSONArray(json);
                                records = new String[jSONArray.length()];
                                for (int index=0; index<jSONArray.length();index++) {
                                    records[index] = jSONArray.getString(index);
                                }
                            }
                            baos.close();
                        }
                    }
                    zis.close();
                    is.close();
                } catch (Exception ex) {
                    Log.e("SwiftLeads","Error",ex);
                }
                if (records != null) {
                    ret = new Object[]{true, rowVersion, records};
                }
            }
        } catch (NetworkErrorException e) {
        } catch (JSONException e) {
            String ex = e.getMessage();
        } catch (Exception e) {
            String ex = e.getMessage();
        }
        return ret;
    }

    /**
     * Returns the number of rows the server reports for the show after GreatestRowVersion, or -1
     * on any failure. Callers loop while offset < count, so -1 means no page is requested.
     * Endpoint and body follow the same UseExperientServer rule as GetShowSnapShot, with a 10 s
     * timeout.
     */
    public static int GetShowSnapShotCount(
            String ShowName
            , String ShowGUID
            , long GreatestRowVersion) {
        int ret = -1;
        try {
            ApiCommand apiCommand = new ApiCommand();
            JSONObject postData = new JSONObject();
            postData.put("showname",ShowName);
            if (!QRLeadsParams.UseExperientServer) {
                postData.put("showguid", ShowGUID);
                postData.put("greatestRowVersion", GreatestRowVersion);
            }
            String httpRes = apiCommand.SendApiCommand("POST",
                    QRLeadsParams.UseExperientServer?"api/appmisc/GetRegistrationSnapShotCount": "api/appmisc/GetRegistrationSnapShotCountv3",
                    "application/json",
                    postData.toString(),
                    "application/json",
                    QRLeadsParams.Api_Accesstoken,10000);
            JSONObject httpResponse = new JSONObject(httpRes);
            if (!httpResponse.has("Error")) {
                ret = httpResponse.getInt("Result");
            }
        } catch (NetworkErrorException e) {
        } catch (JSONException e) {
            String ex = e.getMessage();
        } catch (Exception e) {
            String ex = e.getMessage();
        }
        return ret;
    }

    /**
     * Defaults the monitor call to a 20 s connect timeout.
     */
    public static String SendAPICommandMonitor(String requestMethod, String acceptMime, String postData, String contentType, String AccessToken) throws NetworkErrorException {
        return SendAPICommandMonitor(requestMethod,acceptMime,postData,contentType, AccessToken,20000);
    }

    /**
     * Differs from ApiCommand in three ways. It posts to a fixed monitor URL chosen by
     * UseExperientServer instead of base URL plus path. It neither reads nor sets the one-minute
     * unavailability window. It sets only a connect timeout. The body is returned when the reason
     * phrase is "OK". A different phrase ends in NetworkErrorException("CANNOT GET RESPONSE"), and
     * any exception ends in NetworkErrorException("EXCEPTION ERROR").
     */
    public static String SendAPICommandMonitor(String requestMethod, String acceptMime, String postData, String contentType, String AccessToken,int HttpConnectionTimeoutValue) throws NetworkErrorException {
        String response = "";
        QRLeadsTools._GetApiBaseUrl();
        boolean isOk = false;
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        try {
            Log.i("Priradex_API","Creating URL");
            URL url = new URL(QRLeadsParams.UseExperientServer?QRLeadsParams.PriradexMonitorURLExp:QRLeadsParams.PriradexMonitorURL);
            Log.i("Priradex_API","Opening Connection");
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(HttpConnectionTimeoutValue);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(requestMethod);
            connection.setRequestProperty("Accept",acceptMime);
            connection.setRequestProperty("AccessToken", AccessToken);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type",String.format("%s; charset=utf-8",contentType));
            }
            // A null postData sends the request without a body. Otherwise output mode is switched
            // on first, which HttpURLConnection needs before getOutputStream, and the UTF-8 bytes
            // are written.
            if (postData != null) {
                connection.setDoOutput(true);
                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(postData.getBytes(Charset.forName("utf-8")));
            }
            Log.i("Priradex_API","Getting Response Message");
            // getResponseMessage sends the request and reads the status line. Success is judged by
            // the reason phrase being exactly "OK", not by the numeric status code.
            if (connection.getResponseMessage().equals("OK")) {
                Log.i("Priradex_API", "Response Message Ok");
                inputStream = new DataInputStream(connection.getInputStream());
                Log.i("Priradex_API", "Input Stream Received");
                byte[] buffer=new byte[1024];
                ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
                int nRC=0;
                // All bytes are collected first and decoded as UTF-8 once, so a multi-byte
                // character split across two 1024-byte reads still decodes correctly.
                while(-1 != (nRC=inputStream.read(buffer)))
                {
                    strBuf.write(buffer,0,nRC);
                }
                response = new String(strBuf.toByteArray(), Charset.forName("utf-8"));
                Log.i("Priradex_API", String.format("Stream Data Downloaded: [%d Bytes]",response.length()));
                isOk = true;
            }
            else {
                response = "CANNOT GET RESPONSE";
                Log.i("Priradex_API","Response Message !OK");
            }
            if (outputStream!=null) {
                outputStream.close();
            }
            if (inputStream!=null) {
                inputStream.close();
            }
        } catch (Exception ex) {
            Log.i("Priradex_API","Throwing Exception: " + ex.getLocalizedMessage());
            if (connection!=null) {
                connection.disconnect();
            }
            Log.i("Priradex_API","Throwing Network Exception");
            // The cause is only logged; callers always see the fixed text "EXCEPTION ERROR".
            throw new NetworkErrorException("EXCEPTION ERROR");
        }
        if (connection!=null) {
            connection.disconnect();
        }
        // Reached after a non-"OK" reply, with response holding "CANNOT GET RESPONSE"; the
        // connection has already been disconnected just above.
        if (!isOk) {
            Log.i("Priradex_API","Throwing Network Exception");
            throw new NetworkErrorException(response);
        }
        return response;
    }
    /**
     * Unlike GetShowSnapShot, the zip is returned as raw bytes and unpacked by the caller. The
     * body always carries setupfileid and the watermark, whatever the UseExperientServer setting.
     * Null is returned on failure or on an "Error" reply; the timeout is 25 s.
     */
    public static Object[] GetShowRegistrationImages( //returns [boolean DownloadOk, long GreatestRowVersion, byte[] dataBytes]
            int SetupFileId
            , int Offset
            , int Limit
            , long GreatestRowVersion) {
        Object[] ret = null;
        try {
            ApiCommand apiCommand = new ApiCommand();
            JSONObject postData = new JSONObject();
            postData.put("setupfileid",SetupFileId);
            postData.put("greatestRowVersion",GreatestRowVersion);
            postData.put("offset",Offset);
            postData.put("limit",Limit);
            String httpRes = apiCommand.SendApiCommand("POST", "api/appmisc/GetRegistrationImagesv2", "application/json", postData.toString(), "application/json", QRLeadsParams.Api_Accesstoken,25000);
            JSONObject httpResponse = new JSONObject(httpRes);
            if (!httpResponse.has("Error")) {
                JSONArray httpResult = httpResponse.getJSONArray("Result");
                long rowVersion = httpResult.getLong(0);
                byte[] zipBytes = Base64.decode( httpResult.getString(1), Base64.NO_WRAP );
                ret = new Object[]{true, rowVersion, zipBytes};
            }
        } catch (NetworkErrorException e) {
        } catch (JSONException e) {
            String ex = e.getMessage();
        } catch (Exception e) {
            String ex = e.getMessage();
        }
        return ret;
    }
    /**
     * Returns the image row count after GreatestRowVersion for the setup file, or -1 on any
     * failure. GetAndProcessRegistrationDataBase starts its image phase only when this is above 0.
     */
    public static int GetShowRegistrationImagesCount(
            int SetupFileId
            , long GreatestRowVersion) {
        int ret = -1;
        try {
            ApiCommand apiCommand = new ApiCommand();
            JSONObject postData = new JSONObject();
            postData.put("setupfileid",SetupFileId);
            postData.put("greatestRowVersion",GreatestRowVersion);
            String httpRes = apiCommand.SendApiCommand("POST", "api/appmisc/GetRegistrationImagesCountv2", "application/json", postData.toString(), "application/json", QRLeadsParams.Api_Accesstoken,10000);
            JSONObject httpResponse = new JSONObject(httpRes);
            if (!httpResponse.has("Error")) {
                ret = httpResponse.getInt("Result");
            }
        } catch (NetworkErrorException e) {
        } catch (JSONException e) {
            String ex = e.getMessage();
        } catch (Exception e) {
            String ex = e.getMessage();
        }
        return ret;
    }

    /**
     * Carries the shared request logic. A new instance is made per call and has no fields, so only
     * the static QRLeadsParams fields link one call to the next. SendApiCommand reports the codes
     * "1", "2", "3", "4", "-1", "-2" and "-3" to onProgress, which does nothing here. A subclass
     * can override it and show them through codeToGenericMessage.
     */
    public static class ApiCommand implements ITransServerCommand {
        public void onProgress(String value) {

        }

        /**
         * Maps a progress code to display text. Any code not listed, "-3" included, gives the
         * empty string.
         */
        public String codeToGenericMessage(String value) {
            String ret = "";
            switch (value){
                case "1":
                    ret = "Connecting ...";
                    break;
                case "2":
                    ret = "Sending Request ...";
                    break;
                case "3":
                    ret = "Successfully Response Received ...";
                    break;
                case "4":
                    ret = "Valid Data Received ...";
                    break;
                case "-1":
                    ret = "Failed Response Received ...";
                    break;
                case "-2":
                    ret = "An Unexpected Error Occurred ...";
                    break;
            }
            return ret;
        }

        // The API is treated as unreachable for the minute following an IO failure
        private static boolean CanReachApi() {
            // The flag is recomputed on every call: set to true, then back to false when a failure
            // time is recorded and fewer than 60000 ms have passed. Minutes come from integer
            // division. A failure at T blocks a call at T+59,999 ms (0 minutes) and lets one
            // through at T+60,000 ms (1 minute). A timestamp of 0 means no failure has been
            // recorded.
            QRLeadsParams._Can_Reach_API = true;
            if (QRLeadsParams._Can_Reach_API_Failure_Timestamp != 0) {
                long minutes = (new Date().getTime() - QRLeadsParams._Can_Reach_API_Failure_Timestamp)/60000;
                if (minutes < 1) {
                    QRLeadsParams._Can_Reach_API = false;
                }
            }
            return QRLeadsParams._Can_Reach_API;
        }

        //region Exceptions
        public class ApiUnavailableException extends Exception {
            /**
             * ApiUnavailableException is an inner, non-static class, so it can only be created
             * from an ApiCommand instance, as SendApiCommand does; callers catch it as
             * ApiCommand.ApiUnavailableException. The text is kept here because super() receives
             * none, and the getMessage override is what exposes it.
             */
            private String _message;

            public ApiUnavailableException() {
                super();
                _message = "";
            }

            public ApiUnavailableException(String message) {
                super();
                _message = message;
            }

            @Override
            public String getMessage() {
                return _message;
            }
        }
        //endregion

        public String SendApiCommand(String requestMethod, String requestThis, String acceptMime, String postData, String contentType, String AccessToken) throws NetworkErrorException, ApiUnavailableException {
            // Defaults the timeout to 5000 ms for both connect and read.
            return SendApiCommand(requestMethod,requestThis,acceptMime,postData,contentType, AccessToken,5000);
        }

        /**
         * Throws ApiUnavailableException before opening any connection while CanReachApi reports
         * false. Otherwise returns the UTF-8 body of a reply whose reason phrase is "OK". An
         * IOException opens the one-minute window and becomes NetworkErrorException("IO EXCEPTION
         * ERROR"). Any other exception becomes NetworkErrorException("EXCEPTION ERROR") without
         * opening the window. A non-"OK" reply becomes NetworkErrorException("CANNOT GET
         * RESPONSE"). Callers usually parse the returned text as a JSON object.
         */
        public String SendApiCommand(String requestMethod, String requestThis, String acceptMime, String postData, String contentType, String AccessToken,int HttpConnectionTimeoutValue) throws NetworkErrorException, ApiUnavailableException {
            if (!CanReachApi()) {
                throw new ApiUnavailableException("Api Unavailable.");
            } else {
                String response = "";
                String baseUrl = QRLeadsTools._GetApiBaseUrl();
                // Starts at 1 and is set to 0 only for a non-"OK" reply; the exception paths throw
                // before it is tested.
                byte isOk = 1;
                HttpURLConnection connection = null;
                DataOutputStream outputStream = null;
                DataInputStream inputStream = null;
                try {
                    Log.i("Priradex_API", "Creating URL");
                    onProgress("1");
                    // Plain concatenation, so requestThis may carry a query string, as
                    // GetSessionCount passes.
                    String connectionUrl = baseUrl + requestThis;
                    URL url = new URL(connectionUrl);
                    Log.i("Priradex_API", "Opening Connection");
                    onProgress("2");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(HttpConnectionTimeoutValue);
                    connection.setReadTimeout(HttpConnectionTimeoutValue);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod(requestMethod);
                    connection.setRequestProperty("Accept", acceptMime);
                    // A null token leaves the header out; an empty string still sends it.
                    if (AccessToken != null) {
                        connection.setRequestProperty("AccessToken", AccessToken);
                    }
                    if (contentType != null) {
                        connection.setRequestProperty("Content-Type", String.format("%s; charset=utf-8", contentType));
                    }
                    // A non-null postData switches output on and writes its UTF-8 bytes. A null
                    // body, as in the GET from GetSessionCount, writes nothing.
                    if (postData != null) {
                        connection.setDoOutput(true);
                        outputStream = new DataOutputStream(connection.getOutputStream());
                        outputStream.write(postData.getBytes(Charset.forName("utf-8")));
                    }
                    Log.i("Priradex_API", "Getting Response Message");
                    // Sends the request and reads the status line; only the exact reason phrase
                    // "OK" counts as success.
                    if (connection.getResponseMessage().equals("OK")) {
                        Log.i("Priradex_API", "Response Message Ok");
                        inputStream = new DataInputStream(connection.getInputStream());
                        Log.i("Priradex_API", "Input Stream Received");
                        byte[] buffer = new byte[1024];
                        ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
                        int nRC = 0;
                        while (-1 != (nRC = inputStream.read(buffer))) {
                            strBuf.write(buffer, 0, nRC);
                        }
                        response = new String(strBuf.toByteArray(), Charset.forName("utf-8"));
                        Log.i("Priradex_API", String.format("Stream Data Downloaded: [%d Bytes]", response.length()));
                        onProgress("3");
                        isOk = 1;
                    } else {
                        response = "CANNOT GET RESPONSE";
                        onProgress("4");
                        Log.i("Priradex_API", "Response Message !OK");
                        isOk = 0;
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ioException) {
                    // CanReachApi reads these two fields. Every new IO failure moves the timestamp
                    // forward and restarts the window for all later calls from any task.
                    QRLeadsParams._Can_Reach_API = false;
                    QRLeadsParams._Can_Reach_API_Failure_Timestamp = (new Date().getTime());
                    onProgress("-3");
                    Log.i("Priradex_API", "Throwing IO Exception: " + ioException.getLocalizedMessage()  + " - " + requestThis);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    onProgress("-2");
                    Log.i("Priradex_API", "Throwing Network Exception");
                    throw new NetworkErrorException("IO EXCEPTION ERROR");
                } catch (Exception ex) {
                    onProgress("-1");
                    Log.i("Priradex_API", "Throwing Exception: " + ex.getLocalizedMessage()  + " - " + requestThis);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    onProgress("-2");
                    Log.i("Priradex_API", "Throwing Network Exception");
                    throw new NetworkErrorException("EXCEPTION ERROR");
                }
                // Disconnects on the normal path before the isOk test, so a non-"OK" reply also
                // releases the connection.
                if (connection != null) {
                    connection.disconnect();
                }
                if (isOk != 1) {
                    onProgress("-2");
                    Log.i("Priradex_API", "Throwing Network Exception");
                    throw new NetworkErrorException(response);
                }
                return response;
            }
        }
    }

    /**
     * Progress callback contract shared by ApiCommand and TransServerCommand. Codes are passed as
     * strings such as "1" or "-2", and codeToGenericMessage turns a code into text.
     */
    public static interface ITransServerCommand {
        void onProgress(String value);
        String codeToGenericMessage(String value);
    }

    /**
     * Builds tag-delimited command strings and posts them to a full URL given by the caller.
     * Unlike ApiCommand, it never throws and reports failure as an empty reply.
     */
    public static class TransServerCommand implements ITransServerCommand {
        /**
         * Empty by default. SendTransServerCommand reports "1" and "2" while sending, "3" and "4"
         * around reading an "OK" reply, "-1" for another reply and "-2" for an exception.
         */
        @Override
        public void onProgress(String value) {

        }

        /**
         * With UseExperientServer set, the code must split on "=" into exactly two parts, or "" is
         * returned. split keeps trailing empty parts, so "AB=12" gives passcode "12" plus the UID,
         * "AB=" gives the UID alone, and "A=B=C" gives "". State and NickName are used only by the
         * other branch, which adds them with SVER 2. Email, State and NickName are XML-escaped;
         * the code and UID are inserted as given.
         */
        public static String GetAutoSetupTransactionCommand(String codeFor1Dor2D,String Email,String State,String NickName){
            String ret = "";
            if (QRLeadsParams.UseExperientServer) {
                String[] barcodeSplit = codeFor1Dor2D.split("=",-1);
                if (barcodeSplit.length ==2) {
                    ret = "<TYPE>AUTOSETUPWITHDATE</TYPE>" +
                            "<TXT><BRC>" + codeFor1Dor2D + "</BRC><MN>" + QRLeadsParams.UID + "</MN>" +
                            "<EM>" + StringEscapeUtils.escapeXml11(Email) + "</EM>" +
                            "<PASSCODE>" + barcodeSplit[1] + QRLeadsParams.UID + "</PASSCODE>" +
                            "</TXT>";
                }
            }
            else {
                ret = "<TYPE>AUTOSETUPWITHDATE</TYPE>" +
                        "<TXT><BRC>" + codeFor1Dor2D + "</BRC><MN>" + QRLeadsParams.UID + "</MN>" +
                        "<EM>" + StringEscapeUtils.escapeXml11(Email) + "</EM>" +
                        "<STATE>" + StringEscapeUtils.escapeXml11(State) + "</STATE>" +
                        "<NICKNAME>" + StringEscapeUtils.escapeXml11(NickName) + "</NICKNAME>" +
                        "</TXT>" +
                        "<SVER>2</SVER>";
            }
            return ret;
        }

        /**
         * The type and text are wrapped in an SC element and the transaction id follows outside
         * it; code and id are inserted as given.
         */
        public static String GetQualifierSetupTransactionCommand(String code, String QualifierTransactionId){
            return "<SC>" +
                    "<TYPE>CUSTOMQUAL</TYPE>" +
                    "<TXT><CQC>" + code + "</CQC><MN>" + QRLeadsParams.UID + "</MN></TXT>" +
                    "</SC>" +
                    "<TID>" + QualifierTransactionId + "</TID>";
        }

        /**
         * Only the email is XML-escaped; the device UID goes in as the MN element.
         */
        public static String GetEmailLicenseShowListCommand(String email){
            return "<TYPE>ASWDEMAIL</TYPE>" +
                    "<TXT><EM>" + StringEscapeUtils.escapeXml11(email)  + "</EM><MN>" + QRLeadsParams.UID + "</MN></TXT>";
        }

        /**
         * Takes no parameters; the TXT element is sent empty.
         */
        public static String GetDuidCommand(){
            return "<TYPE>GETDUID</TYPE>" +
                    "<TXT></TXT>";
        }

        /**
         * Same mapping as ApiCommand.codeToGenericMessage; an unlisted code gives "".
         */
        public String codeToGenericMessage(String value) {
            String ret = "";
            switch (value){
                case "1":
                    ret = "Connecting ...";
                    break;
                case "2":
                    ret = "Sending Request ...";
                    break;
                case "3":
                    ret = "Successfully Response Received ...";
                    break;
                case "4":
                    ret = "Valid Data Received ...";
                    break;
                case "-1":
                    ret = "Failed Response Received ...";
                    break;
                case "-2":
                    ret = "An Unexpected Error Occurred ...";
                    break;
            }
            return ret;
        }

        /**
         * requestThis is a complete URL. The body is framed as one multipart part with no part
         * headers: a boundary line, an empty line, the UTF-8 payload and the closing boundary. The
         * connect timeout comes from QRLeadsParams.HttpConnectionTimeout, and reads wait up to 15
         * s. Returns the reply text for an "OK" reply, and "" for any other reply or any
         * exception.
         */
        public String SendTransServerCommand(String requestThis, String postData) {
            String response = "";
            HttpURLConnection connection = null;
            DataInputStream inputStream = null;
            DataOutputStream outputStream = null;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary =  "*****";
            try {
                URL url = new URL(requestThis);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(QRLeadsParams.HttpConnectionTimeout);
                connection.setReadTimeout(15000);
                connection.setDoInput(true); // Allow Inputs
                connection.setDoOutput(true); // Allow Outputs
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
                onProgress("1");
                outputStream = new DataOutputStream( connection.getOutputStream() );
                onProgress("2");
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write(postData.getBytes(Charset.forName("utf-8")));
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                outputStream.flush();
                if (connection.getResponseMessage().equals("OK")) {
                    onProgress("3");
                    inputStream = new DataInputStream(connection.getInputStream());
                    byte[] buffer=new byte[20000];
                    ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
                    int nRC=0;
                    while(-1 != (nRC=inputStream.read(buffer)))
                    {
                        strBuf.write(buffer,0,nRC);
                    }
                    // ByteArrayOutputStream.toString decodes with the platform default charset,
                    // which is UTF-8 on Android.
                    response = strBuf.toString();
                    onProgress("4");
                }
                else {
                    onProgress("-1");
                }
            } catch (Exception ex) {
                // Exceptions are reported only through onProgress; response keeps its "" value.
                onProgress("-2");
            } finally {
                // The finally block disconnects on every path, including after an exception.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }
    }

    /**
     * The constructor calls execute, so creating the task starts it, and AsyncTask needs that call
     * on the UI thread. Posts the qualifier category and setup file id to UpdateQualifiers with a
     * 20 s timeout and produces {code, message}. On success the code is the server's CategoryId,
     * so a non-error code is not limited to 0 or 1.
     */
    public static class UpdateQualifiers extends AsyncTask<Object, Integer, Object[]> { //<Parameters, Progress, Result>
        public UpdateQualifiers(Activity activityIn, QualifierCategory category) {
            mRef = new WeakReference<>(activityIn);
            execute(category);
        }
        /**
         * Weak so the task does not keep the Activity alive; OnCompleted runs only while the
         * Activity is still reachable.
         */
        public WeakReference<Activity> mRef = null;

        @Override
        protected Object[] doInBackground(Object... args) {
            String responsePayload = "";
            int errorCode = 0;
            try {
                ApiCommand apiCommand = new ApiCommand();
                JSONObject postData = new JSONObject();

                Gson gson = new Gson();
                // Gson serialises the category to a JSON string, which is put as a string value,
                // so the body carries it as quoted text rather than as a nested object.
                String categoryJson = gson.toJson((QualifierCategory)args[0],QualifierCategory.class);
                postData.put("setupfileid",QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                postData.put("category",categoryJson);

                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/UpdateQualifiers",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken,20000);
                JSONObject response = new JSONObject(httpRes);
                if (!response.has("Error")) {
                    JSONObject result = response.getJSONObject("Result");
                    errorCode = result.getInt("CategoryId");
                } else {
                    // On an "Error" reply the server's own code and message are used.
                    // GetErrorMessage later keeps that message only when the code is -3.
                    errorCode = response.getJSONObject("Error").getInt("Code");
                    responsePayload = response.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                // The specific exceptions are caught before Exception, giving -7 for the
                // unavailability window, -4 for network errors, -5 for JSON errors and -6 for
                // anything else.
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, responsePayload};
        }

        /**
         * Runs on the UI thread. result[1] is replaced with display text before OnCompleted sees
         * the array.
         */
        @Override
        protected void onPostExecute(Object[] result) { // result from doInBackground
            super.onPostExecute(result);
            result[1] = GetErrorMessage((int)result[0], (String)result[1]);
            Activity activity = mRef.get();
            if (activity != null) {
                OnCompleted(result);
            }
            // Cleared after delivery so the finished task holds no reference to the Activity.
            mRef = null;
        }

        /**
         * Returns the payload only for -3. The other codes from -7 to -1 map to fixed texts, and 0
         * or any positive code maps to "". Example: a CategoryId of 42 gives "", and a server
         * error with code 17 and message "x" also gives "".
         */
        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Override hook, normally in an anonymous subclass. It receives {code, display message} on
         * the UI thread, and only while the Activity is reachable.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Starts on construction with the category id and uses a 15 s timeout. Result is {code,
     * display message, qualifiers}. The qualifiers string is set only for code 1 and is null
     * otherwise.
     */
    public static class GetQualifierUpdates extends AsyncTask<Integer, String, Object[]> { //<Parameters, Progress, Result>
        public GetQualifierUpdates(Activity activityIn, int qualifierCategoryId) {
            mRef = new WeakReference<>(activityIn);
            execute(qualifierCategoryId);
        }
        public WeakReference<Activity> mRef = null;

        @Override
        protected Object[] doInBackground(Integer... args) {
            String responsePayload = "";
            String responseQualifiers = null;
            int errorCode = 0;
            /*
            Result: ResultCode, ResponsePayload, ResponseQualifiers
            1 = updated, qualifiers returned
            2 = not updated
             */
            try {
                ApiCommand apiCommand = new ApiCommand();
                JSONObject postData = new JSONObject();
                postData.put("setupfileid",QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                postData.put("qualifierCategoryId",args[0]);
                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/GetQualifierUpdatesV2",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken,15000);
                JSONObject response = new JSONObject(httpRes);
                if (!response.has("Error")) {
                    JSONObject result = response.getJSONObject("Result");
                    if (result.getBoolean("Updated")) {
                        errorCode = 1;
                        responseQualifiers = result.getString("Qualifiers");
                    } else {
                        errorCode = 2;
                    }
                } else {
                    // Server errors are always reported as -3 here, so GetErrorMessage keeps the
                    // server's message.
                    errorCode = -3;
                    responsePayload = response.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, responsePayload, responseQualifiers};
        }

        @Override
        protected void onPostExecute(Object[] result) { // result from doInBackground
            super.onPostExecute(result);
            // For codes 1 and 2 the message becomes "".
            result[1] = GetErrorMessage((int)result[0], (String)result[1]);
            Activity activity = mRef.get();
            if (activity != null) {
                OnCompleted(result);
            }
            mRef = null;
        }

        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, display message, qualifiers}; mRef is still set while it runs and is
         * dropped right after.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Holds no Activity reference, so OnCompleted always runs after the request. Uses the 5000 ms
     * default timeout. Result is {code, display message}, with 1 for success.
     */
    public static class SetDeviceNickname extends AsyncTask<String, String, Object[]> { //<Parameters, Progress, Result>
        public SetDeviceNickname(String NickNameIn) {
            execute(NickNameIn);
        }

        @Override
        protected Object[] doInBackground(String... args) {
            String responsePayload = "";
            int errorCode = 0;
            try {
                ApiCommand apiCommand = new ApiCommand();
                JSONObject postData = new JSONObject();
                postData.put("nickname",args[0]);
                postData.put("deviceId",QRLeadsParams.UID);
                postData.put("setupFileId",QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/SetDeviceNickname",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken);
                JSONObject response = new JSONObject(httpRes);
                // Success needs both no "Error" key and a true Result. A false Result with no
                // "Error" key reaches getJSONObject("Error"), whose JSONException turns the code
                // into -5.
                if (!response.has("Error") && response.getBoolean("Result")) {
                    errorCode = 1;
                } else {
                    errorCode = -3;
                    responsePayload = response.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, responsePayload};
        }

        @Override
        protected void onPostExecute(Object[] result) { // result from doInBackground
            super.onPostExecute(result);
            result[1] = GetErrorMessage((int)result[0], (String)result[1]);
            OnCompleted(result);
        }

        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Called on every completion, since this task has no Activity to check.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Started from the constructor with no arguments; the body holds only the setup file id.
     * Result is {code, display message, EndDate text, AccessToken}. The last two stay null unless
     * code is 1, and storing the returned token is left to OnCompleted.
     */
    public static class GetEventEndDate extends AsyncTask<String, String, Object[]> { //<Parameters, Progress, Result>
        public GetEventEndDate(Activity activityIn) {
            mRef = new WeakReference<>(activityIn);
            execute();
        }

        public WeakReference<Activity> mRef = null;

        @Override
        protected Object[] doInBackground(String... args) {
            String responsePayload = "";
            String responseData = null;
            String responseAccessToken = null;
            int errorCode = 0;
            try {
                ApiCommand apiCommand = new ApiCommand();
                JSONObject postData = new JSONObject();
                postData.put("setupfileid",QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/GetEventEndDate",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken);
                JSONObject response = new JSONObject(httpRes);
                if (!response.has("Error")) {
                    JSONObject result = response.getJSONObject("Result");
                    responseData = result.getString("EndDate");
                    responseAccessToken = result.getString("AccessToken");
                    errorCode = 1;
                } else {
                    errorCode = -3;
                    responsePayload = response.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, responsePayload, responseData, responseAccessToken};
        }

        @Override
        protected void onPostExecute(Object[] result) { // result from doInBackground
            super.onPostExecute(result);
            result[1] = GetErrorMessage((int)result[0], (String)result[1]);
            Activity activity = mRef.get();
            if (activity != null) {
                OnCompleted(result);
            }
            mRef = null;
        }

        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, display message, EndDate, AccessToken} while the Activity is reachable.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * The no-argument constructor does not start the task. The others call execute with two or
     * four arguments: API version code, session name, and optionally session GUID and scanned
     * badge id. There is no OnCompleted hook, so a caller reads the result {code, "",
     * sessionUpdated} by overriding onPostExecute.
     */
    public static class GetSessionCount extends AsyncTask<Object, String,
            Object[]> { //<Parameters, Progress, Result>

        public GetSessionCount() {

        }
        public GetSessionCount(int sessionCountApiVersion,
                               String sessionName) {
            execute(sessionCountApiVersion, sessionName);
        }
        public GetSessionCount(int sessionCountApiVersion,
                               String sessionName,
                               String sessionGuid,
                               String scannedBadgeId) {
            execute(sessionCountApiVersion, sessionName, sessionGuid, scannedBadgeId);
        }

        @Override
        protected void onPreExecute() {
        } //before the operation, on UI

        /**
         * Sends a GET with no body, an XML Accept header and a 6 s timeout. Any reply that arrives
         * counts as success (code 1), even without a count tag. The count is written into the
         * shared QRLeadsParams._SessionCountReport as a side effect.
         */
        @Override
        protected Object[] doInBackground(Object... args) {
            String responsePayload = "";
            int errorCode = 0;
            boolean sessionUpdated = false;

            try {

                String api = "api/sessioncount/";
                // Each SessionCountReport constant selects its own endpoint ending in "?"; any
                // other value keeps the bare path. The cast requires args[0] to be an Integer.
                switch ((int)args[0]) {
                    case SessionCountReport.SESSION_COUNT_UNIQUE_COMMAND:
                        api = "api/sessioncount/STv2?";
                        break;
                    case SessionCountReport.SESSION_COUNT_UNIQUE_ACCESS_CONTROL_COMMAND:
                        api = "api/sessioncount/ACv2?";
                        break;
                    case SessionCountReport.SESSION_COUNT_UNIQUE_ACCESS_CONTROL_ALREADY_TAGGED_COMMAND:
                        api = "api/sessioncount/ACATv2?";
                        break;
                    case SessionCountReport.SESSION_COUNT_UNIQUE_ALREADY_TAGGED_COMMAND:
                        api = "api/sessioncount/ATv2?";
                        break;
                }

                // SessionGuid falls back to the session name when no GUID was given, and
                // ScannedBadgeId falls back to "". Example: new GetSessionCount(v, "Hall A") sends
                // SessionGuid=Hall+A&ScannedBadgeId=&SessionName=Hall+A, then the setup file id
                // and device id. URLEncoder encodes spaces as "+".
                String response = SendAPICommand("GET",
                        api + "SessionGuid=" + URLEncoder.encode( (args.length < 3 || args[2] == null) ? ((String) args[1]) : ((String) args[2]), "UTF-8")
                                + "&ScannedBadgeId=" + URLEncoder.encode((args.length < 4 || args[3] == null) ? "" : ((String) args[3]), "UTF-8")
                                + "&SessionName=" + URLEncoder.encode( (String) args[1], "UTF-8")
                                + "&SetupFileID=" + QRLeadsParams.gQRLeadsParsingRules.gIniFileId
                                + "&DeviceID=" + URLEncoder.encode(QRLeadsParams.UID, "UTF-8"),
                        "application/xml", null, null, QRLeadsParams.Api_Accesstoken,6000);

                // Created on first use so the counter below has a target.
                if (QRLeadsParams._SessionCountReport == null) {
                    QRLeadsParams._SessionCountReport = new SessionCountReport();
                }
                // The reply is lowercased before tag extraction, so tags match whatever case the
                // server uses. A missing or empty count leaves the report unchanged.
                String count = QRLeadsTools._ExtractTag("<count>", "</count>", response.toLowerCase());
                if (count != null && count.length() > 0) {
                    QRLeadsParams._SessionCountReport.SetSessionCounter((String) args[1], new Counter(0, Integer.parseInt(count)));
                }

                // Capacity and enrollment are refreshed only when sessions are loaded and a GUID
                // was passed.
                if (QRLeadsParams.gQRLeadsParsingRules._Sessions != null && args.length >= 3 && args[2] != null) {
                    PriradexSetupSession session = QRLeadsParams.gQRLeadsParsingRules.GetSessionByGuid((String) args[2]);
                    if (session != null) {
                        try {
                            // A -1 keeps the stored figure, and sessionUpdated becomes true only
                            // when a figure actually changes. Example: stored capacity 80 with
                            // reply capacity 100 and registered -1 sets capacity to 100, keeps
                            // enrollment and marks the session updated. A value that does not
                            // parse as an integer makes parseInt throw, and the inner catch
                            // absorbs it.
                            int capacity = Integer.parseInt(QRLeadsTools._ExtractTag("<capacity>", "</capacity>", response.toLowerCase()));
                            int enrollment = Integer.parseInt(QRLeadsTools._ExtractTag("<registered>", "</registered>", response.toLowerCase()));
                            if ((capacity != -1 && session._Capacity != capacity) || (enrollment != -1 && session._CurrentEnrollment != enrollment)) {
                                session._Capacity = (capacity == -1) ? session._Capacity : capacity;
                                session._CurrentEnrollment = (enrollment == -1) ? session._CurrentEnrollment : enrollment;
                                sessionUpdated = true;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                errorCode = 1;
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch(Exception e) {
                errorCode = -6;
            }
            // Index 1 is always the empty string. There is no JSONException branch because the
            // reply is not parsed as JSON.
            return new Object[]{errorCode, responsePayload, sessionUpdated};
        }

        /**
         * Adds nothing to the base behaviour; override it to receive the result.
         */
        @Override
        protected void onPostExecute(Object[] result) { // result from doInBackground
            super.onPostExecute(result);

        }

        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }
    }

    /**
     * The constructor does not start the task; the caller runs execute(). With UseExperientServer
     * set, records are paged 500 at a time from the transaction server. Otherwise JSON snapshots
     * are paged 10000 at a time, then registrant images 50 at a time. Each record is encrypted and
     * stored as "badgeId|encrypted" for the current setup file. The Integer result is broadcast as
     * "registrationDataUpdated".
     */
    public static class GetAndProcessRegistrationDataBase extends AsyncTask<String, String, Integer> {
        private boolean cancelled = false;
        /**
         * The Activity is used as the Context for DBAdapter, file storage and broadcasts. It must
         * stay alive while the task runs, because mRef.get() is passed on without a null test.
         */
        public WeakReference<Activity> mRef = null;
        public GetAndProcessRegistrationDataBase(Activity activityIn) {
            cancelled = false;
            mRef = new WeakReference<>(activityIn);
        }
        @Override
        protected Integer doInBackground(String... params) {
            int Result = 0;
            ArrayList<String> lastFirstRows = new ArrayList<>();
            ArrayList<String> firstLastRows = new ArrayList<>();

            if (QRLeadsParams.UseExperientServer) {
                // substring(0, 6) needs a ShowName of at least six characters; a shorter one
                // throws StringIndexOutOfBoundsException.
                String ShowName = (QRLeadsParams.UseExperientServer)?QRLeadsParams.ShowName.substring(0,6):QRLeadsParams.ShowName;
                String dbCountCommand = "<TYPE>GETLOCALDBPARAMS</TYPE>" +
                        "<TXT><SN>" + ShowName + "</SN></TXT>";
                // The first command asks only for the record count, which comes back in a COUNT
                // tag.
                String dbCountResponse = new TransServerCommand().SendTransServerCommand(QRLeadsTools._GetCurrentUrlForRecords(), dbCountCommand);

                // IsErrorResponse compares the reply against four fixed failure texts.
                if (!IsErrorResponse(dbCountResponse)) {

                    // Existing tags for this setup file and the EDB files are deleted before
                    // paging starts, so each run on this path is a full download.
                    DBAdapter myDb;
                    myDb = new DBAdapter(mRef.get());
                    myDb.open();
                    myDb.deleteEventRegistrationTags(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);//delete all data from last download
                    myDb.close();

                    // From API level 30 the EDB folder under the app's files directory is cleared;
                    // below that, the one under external storage.
                    String externalDir = Environment.getExternalStorageDirectory().toString();
                    QRLeadsActivity.DeletePersistentDirectoryFiles((Build.VERSION.SDK_INT >= 30
                            ? mRef.get().getFilesDir().toString() : externalDir) + "/SwiftLeads/EDB/", null);
                    // Uidi is the field index of the badge id. A negative value skips the download
                    // without any progress message.
                    if (QRLeadsParams.gQRLeadsParsingRules.Uidi >= 0) {
                        String countStr = QRLeadsTools._ExtractTag("<COUNT>","</COUNT>",dbCountResponse);
                        // An empty COUNT leads to the "Invalid Index or Offset" message below.
                        if (countStr.length() > 0) {
                            int myCount = Integer.parseInt(countStr);
                            int from = 0;
                            int countlocal = 0;
                            boolean downLoaded = false;
                            do {
                                // from advances by 500 per page, whatever the page held. The loop
                                // stops once the processed count reaches COUNT, on cancellation,
                                // or on a reply without an ID tag. Example: COUNT 1234 asks for
                                // pages from 0, 500 and 1000.
                                int count = 500;
                                String dBCommand = "<TYPE>GETLOCALDBPAGE</TYPE>" +
                                        "<TXT><SN>" + ShowName + "</SN><FROM>" + from + "</FROM><COUNT>" + count + "</COUNT></TXT>";
                                String dBCommandReply = new TransServerCommand().SendTransServerCommand(QRLeadsTools._GetCurrentUrlForRecords(), dBCommand);

                                String recordsText = QRLeadsTools._ExtractTag("<AT>", "</AT>", dBCommandReply);
                                // Records are separated by the "!>`" sequence. The -1 limit keeps
                                // empty trailing parts, which the length test below skips.
                                String[] records = recordsText.split("!>`",-1);
                                if (records.length > 0) {
                                    from += 500;
                                    // A page reply with an empty or missing ID tag is taken as the
                                    // end of the data.
                                    if (QRLeadsTools._ExtractTag("<ID>", "</ID>", dBCommandReply).length() <= 0) {
                                        break;
                                    }
                                    ArrayList<String> tagsToInsert = new ArrayList<>();
                                    String badgeId = null;
                                    String encTag = null;
                                    for (int r = 0; r < records.length; r++) {
                                        if (records[r].length() > 0) {
                                            // Pattern.quote makes the delimiter literal, so a
                                            // character such as "|" is not read as regex syntax.
                                            // The -1 limit keeps trailing empty fields so that
                                            // positions stay aligned.
                                            String[] fields = records[r].split(Pattern.quote(""+QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter),-1);
                                            if (fields.length > 0) {
                                                try {
                                                    // The whole record is encrypted with encryptIv under
                                                    // a key built from a constant string and the setup
                                                    // file id. GetRegistrationData decrypts with the
                                                    // same key, so both places must change together.
                                                    encTag = AESCrypt.encryptIv("Swift*Leads&App7222016" + Integer.toString(QRLeadsParams.gQRLeadsParsingRules.gIniFileId), records[r]);
                                                    // Records with too few fields to hold the badge id
                                                    // are counted below but not stored.
                                                    if (fields.length > QRLeadsParams.gQRLeadsParsingRules.Uidi) {
                                                        badgeId = fields[QRLeadsParams.gQRLeadsParsingRules.Uidi];
                                                        ///region Full Name
                                                        if (QRLeadsParams.SPSetup.charAt(59) == '1') {//SPSetup @59
                                                            // These lookup rows are built only when character 59
                                                            // of SPSetup is '1'. A name index of -1, or one
                                                            // beyond the field count, gives "". Example: fields
                                                            // [B1, Ann, Lee] with Uidi 0, FirstNameIndex 1 and
                                                            // LastNameIndex 2 give "Lee|Ann|B1" and
                                                            // "Ann|Lee|B1".
                                                            String fname = (fields.length > QRLeadsParams.gQRLeadsParsingRules.FirstNameIndex && QRLeadsParams.gQRLeadsParsingRules.FirstNameIndex > -1) ? fields[QRLeadsParams.gQRLeadsParsingRules.FirstNameIndex] : "";
                                                            String lname = (fields.length > QRLeadsParams.gQRLeadsParsingRules.LastNameIndex && QRLeadsParams.gQRLeadsParsingRules.LastNameIndex > -1) ? fields[QRLeadsParams.gQRLeadsParsingRules.LastNameIndex] : "";
                                                            lastFirstRows.add(lname + "|" + fname + "|" + badgeId);
                                                            firstLastRows.add(fname + "|" + lname + "|" + badgeId);
                                                        }
                                                        ///endregion
                                                        tagsToInsert.add(badgeId+"|"+encTag);
                                                    }
                                                } catch (Exception ex) {
                                                }
                                                // Counted for every non-empty record, even when
                                                // encryption threw or the record was too short; the
                                                // loop ends once this reaches the server's COUNT.
                                                countlocal++;
                                                Result++;
                                                downLoaded = true;
                                            }
                                        }
                                    }

                                    // Each page is written in its own open, insert and close
                                    // cycle, so pages already stored survive a later failure or a
                                    // cancellation.
                                    if (tagsToInsert.size() > 0) {
                                        //region SaveDataToDB
                                        myDb = new DBAdapter(mRef.get());
                                        myDb.open();
                                        myDb.insertRegistrationTags(tagsToInsert.toArray(new String[tagsToInsert.size()]), QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                                        myDb.close();
                                        tagsToInsert.clear();
                                        //endregion
                                    }
                                } else {
                                    break;
                                }

                                // Example: after the first full page of 1234 records the message
                                // reads "Downloaded 500/1234".
                                publishProgress("Downloaded " + countlocal + "/" + myCount);
                            } while (countlocal < myCount && !isCancelled());


                            try {
                                if (downLoaded) {
                                    // The lookup lists are loaded once, after all pages. Any
                                    // exception here is reported with the encryption warning text.
                                    QRLeadsActivity.LoadLookUpSearchTerms(mRef.get(), firstLastRows, lastFirstRows);
                                    publishProgress("Database downloaded");
                                }
                                else {
                                    publishProgress("Nothing was downloaded");
                                }
                            } catch (Exception ex) {
                                publishProgress("Warning: Failed To Encrypt Local Database.");
                            }
                        } else {
                            publishProgress("Invalid Index or Offset");
                        }
                    }
                } else {
                    // The failure text itself is passed on as the progress message.
                    publishProgress("" + dbCountResponse);
                }
            } else {
                // A LastRegistrationId of -1 means no earlier snapshot: database rows and local
                // files for the setup file are cleared and the full snapshot is fetched. Otherwise
                // existing rows are kept and only rows after that watermark are fetched. The
                // delete helpers then receive the current ShowGUID as their second argument.
                if (QRLeadsParams.LastRegistrationId > -1) {
                    QRLeadsActivity.DeletePersistentDirectoryFiles(mRef.get().getFilesDir() + "/SwiftLeads/EDB/",
                            new String[]{QRLeadsParams.ShowGUID});
                    QRLeadsActivity.DeletePersistentDirectories(mRef.get().getFilesDir() + "/SwiftLeads/RIMGS/",
                            new String[]{QRLeadsParams.ShowGUID});
                } else {
                    DBAdapter db = new DBAdapter(mRef.get());
                    db.open();
                    db.deleteEventRegistrationTags(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);//delete all data from last download
                    db.deleteEventRegistrantImages(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);//delete all images from last download
                    db.close();

                    QRLeadsActivity.DeletePersistentDirectories(mRef.get().getFilesDir() + "/SwiftLeads/RIMGS/"
                            + QRLeadsParams.ShowGUID, null);
                    QRLeadsActivity.DeletePersistentDirectoryFiles(mRef.get().getFilesDir() + "/SwiftLeads/EDB/", null);
                }
                if (QRLeadsParams.gQRLeadsParsingRules.Uidi >= 0) {
                    // The count covers rows after the stored watermark. On failure it is -1, so
                    // the loop below does not run and "Nothing was downloaded" follows.
                    int snapShotCount = PriradexAPI.GetShowSnapShotCount(
                            QRLeadsParams.ShowName
                            , QRLeadsParams.ShowGUID
                            , QRLeadsParams.LastRegistrationId);
                    // At most 200 pages of 10000 records, so one run fetches at most 2,000,000
                    // records.
                    final int iterationLimit = 200;
                    int offset = 0;
                    int iterationCount = 0;
                    // Tracks the highest row version over all pages; it becomes the new watermark
                    // only when at least one record arrived.
                    long greatestRowVersion = -1;
                    while (offset < snapShotCount && iterationCount < iterationLimit && !isCancelled()) {
                        iterationCount++;
                        // Every page is requested relative to the stored watermark, not the
                        // running maximum, so the offsets page through one fixed set of rows.
                        Object[] _tuple = PriradexAPI.GetShowSnapShot(
                                QRLeadsParams.ShowName
                                , QRLeadsParams.ShowGUID
                                , offset
                                , 10000
                                , QRLeadsParams.LastRegistrationId);
                        if (_tuple != null) {
                            ArrayList<String> tagsToInsert = new ArrayList<>();
                            String badgeId = null;
                            String encTag = null;
                            String[] records = (String[])_tuple[2];
                            if (((long)_tuple[1]) > greatestRowVersion) {
                                greatestRowVersion = ((long)_tuple[1]);
                            }
                            // offset advances by the page size whatever the page held. Example: a
                            // count of 25000 fetches offsets 0, 10000 and 20000.
                            offset += 10000;
                            // Counts every record of the page, including ones that could not be
                            // stored.
                            Result += records.length;
                            for (int r = 0; r < records.length; r++) {
                                try {
                                    String[] fields = records[r].split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter),-1);
                                    encTag = AESCrypt.encryptIv("Swift*Leads&App7222016" + Integer.toString(QRLeadsParams.gQRLeadsParsingRules.gIniFileId), records[r]);
                                    if (fields.length > QRLeadsParams.gQRLeadsParsingRules.Uidi) {
                                        badgeId = fields[QRLeadsParams.gQRLeadsParsingRules.Uidi];
                                        ///region Full Name
                                        if (QRLeadsParams.SPSetup.charAt(59) == '1') {//SPSetup @59
                                            // Same SPSetup character 59 rule and name-index bounds
                                            // as in the transaction-server branch.
                                            String fname = (fields.length > QRLeadsParams.gQRLeadsParsingRules.FirstNameIndex && QRLeadsParams.gQRLeadsParsingRules.FirstNameIndex > -1) ? fields[QRLeadsParams.gQRLeadsParsingRules.FirstNameIndex] : "";
                                            String lname = (fields.length > QRLeadsParams.gQRLeadsParsingRules.LastNameIndex && QRLeadsParams.gQRLeadsParsingRules.LastNameIndex > -1) ? fields[QRLeadsParams.gQRLeadsParsingRules.LastNameIndex] : "";
                                            lastFirstRows.add(lname + "|" + fname + "|" + badgeId);
                                            firstLastRows.add(fname + "|" + lname + "|" + badgeId);
                                        }
                                        ///endregion
                                        tagsToInsert.add(new String(badgeId+"|"+encTag));
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            if (tagsToInsert.size() > 0) {
                                //region SaveDataToDB
                                DBAdapter db = new DBAdapter(mRef.get());
                                db.open();
                                db.insertRegistrationTags(tagsToInsert.toArray(new String[tagsToInsert.size()]), QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                                db.close();
                                tagsToInsert.clear();
                                //endregion
                            }
                        } else {
                            // Any failed page ends paging; pages already inserted stay in the
                            // database.
                            publishProgress("Nothing was downloaded (1)");
                            break;
                        }
                        publishProgress("Downloaded " + Result + "/" + snapShotCount);
                    }
                    // Lookup lists are loaded and the watermark saved only when at least one
                    // record arrived.
                    if (Result > 0) {
                        // first|last list first, last|first list second
                        QRLeadsActivity.LoadLookUpSearchTerms(mRef.get(), firstLastRows, lastFirstRows);
                        // Setting this sends the next run down the incremental branch above,
                        // fetching only rows after this version.
                        QRLeadsParams.LastRegistrationId = greatestRowVersion;
                        QRLeadsTools._SetPersistentParamKeyLong(mRef.get(), greatestRowVersion, "QRLeadsLastRegIdKey");

                        publishProgress("Snapshot downloaded");

                        // The image phase runs only when the field list is loaded.
                        if (QRLeadsParams.gQRLeadsParsingRules._Fields != null) {
                            int rowCount = PriradexAPI.GetShowRegistrationImagesCount(QRLeadsParams.gQRLeadsParsingRules.gIniFileId,QRLeadsParams.LastRegistrationImageRow);
                            if (rowCount > 0) {
                                publishProgress("Downloading Snapshot Images");
                                offset = 0;
                                iterationCount = 0;
                                greatestRowVersion = -1;
                                // from here on the result counts the downloaded images
                                Result = 0;
                                // At most 2000 pages of 50 images, so one run handles at most
                                // 100000 images.
                                while (offset < rowCount && iterationCount < 2000 && !isCancelled()) {
                                    iterationCount++;
                                    // As with records, every page is relative to the stored image
                                    // watermark.
                                    Object[] _tuple = PriradexAPI.GetShowRegistrationImages(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, offset, 50, QRLeadsParams.LastRegistrationImageRow);
                                    if (_tuple != null) {
                                        byte[] zipBytes = (byte[])_tuple[2];
                                        if (((long)_tuple[1]) > greatestRowVersion) {
                                            greatestRowVersion = ((long)_tuple[1]);
                                        }
                                        offset += 50;
                                        String EOR = "<EOR>";
                                        try {
                                            InputStream is = new ByteArrayInputStream(zipBytes);
                                            ZipInputStream zis = new ZipInputStream(is);
                                            ZipEntry ze;
                                            while ((ze = zis.getNextEntry()) != null) {
                                                byte[] fileDataNoExtUnencrypted;
                                                byte[] buffer = new byte[2048];
                                                ByteArrayOutputStream baosNoExt = new ByteArrayOutputStream();
                                                int len = 0;
                                                while ((len = zis.read(buffer)) > 0) {
                                                    baosNoExt.write(buffer, 0, len);
                                                }
                                                fileDataNoExtUnencrypted = baosNoExt.toByteArray();

                                                // Each entry starts with "<record><EOR>"; grow the prefix until the marker is found
                                                String OneRecord = null;
                                                boolean recordFound = false;
                                                int indexFound = 0;
                                                // Finds the first '>' byte, then widens the decoded
                                                // prefix by one byte per pass until it contains
                                                // "<EOR>", and on the next pass saves what follows.
                                                // Example: in "B12<EOR>..." the first '>' is at
                                                // index 7. The 7-byte prefix "B12<EOR" has no
                                                // marker, while the 8-byte prefix does, giving
                                                // OneRecord "B12" and an 8-byte header. If no marker
                                                // appears, the copy runs past the array, and the
                                                // exception ends this zip page.
                                                while (true) {
                                                    if (recordFound && indexFound < fileDataNoExtUnencrypted.length - 1) {
                                                        if (OneRecord != null) {
                                                            String FileName = ze.getName();

                                                            // Measured in UTF-8 bytes, so a record id with
                                                            // multi-byte characters still gives the right offset
                                                            // into the byte array.
                                                            int headerLength = (OneRecord + EOR).getBytes(Charset.forName("UTF-8")).length;
                                                            byte[] fileData = new byte[fileDataNoExtUnencrypted.length - headerLength];
                                                            System.arraycopy(fileDataNoExtUnencrypted, headerLength, fileData, 0, fileData.length);

                                                            // The image is re-encrypted with the record text
                                                            // plus AESCrypt.ImageZipPassword as its key.
                                                            // GetRegistrationData decrypts with the badge id
                                                            // plus the same password, so reading it back only
                                                            // works when the record text before "<EOR>" equals
                                                            // that badge id.
                                                            fileData = AESCrypt.encryptBytes(OneRecord + AESCrypt.ImageZipPassword, fileData);

                                                            // Saved under the zip entry name in a folder per
                                                            // ShowGUID; the same name is recorded in the
                                                            // database just below.
                                                            QRLeadsActivity.SaveFilePrivateStorage(
                                                                mRef.get(),
                                                                fileData,
                                                                FileName,
                                                                "/SwiftLeads/RIMGS/" + QRLeadsParams.ShowGUID);

                                                            DBAdapter myDb;
                                                            myDb = new DBAdapter(mRef.get());
                                                            myDb.open();
                                                            myDb.insertRegistrantImage(FileName, QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                                                            myDb.close();
                                                            fileData = null;
                                                        }
                                                        baosNoExt.close();
                                                        // Counts only entries whose header was found.
                                                        Result++;
                                                        publishProgress("Image Download Progress: " + Result + "/" + rowCount);
                                                        break;
                                                    }
                                                    // An entry whose first '>' is at index 0, or that
                                                    // has none, is left without being saved or counted.
                                                    if (indexFound <= 0) {
                                                        for (int ii = indexFound; ii < fileDataNoExtUnencrypted.length; ii++) {
                                                            if (fileDataNoExtUnencrypted[ii] == '>') {
                                                                indexFound = ii;
                                                                break;
                                                            }
                                                        }
                                                        if (indexFound <= 0) {
                                                            break;
                                                        }
                                                    } else {
                                                        indexFound++;
                                                    }
                                                    // tmp is one byte longer than the copied prefix, so
                                                    // the decoded header ends in a zero character. This
                                                    // does not affect the marker search.
                                                    byte[] tmp = new byte[indexFound + 1];
                                                    System.arraycopy(fileDataNoExtUnencrypted, 0, tmp, 0, indexFound);
                                                    String header = new String(tmp, Charset.forName("UTF-8"));
                                                    if (header.indexOf(EOR) > -1) {
                                                        OneRecord = header.substring(0, header.indexOf(EOR));
                                                        recordFound = true;
                                                    }
                                                }
                                            }
                                            zis.close();
                                            is.close();
                                        } catch (Exception ex) {
                                            Log.e("SwiftLeads", "Error", ex);
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                publishProgress("Image Download Completed");
                                // Stored even when no image succeeded. If the first page already
                                // failed, greatestRowVersion is still -1, and -1 is what gets
                                // stored.
                                QRLeadsParams.LastRegistrationImageRow = greatestRowVersion;
                                QRLeadsTools._SetPersistentParamKeyLong(mRef.get(), greatestRowVersion, "QRLeadsLastRegImgRowKey");
                            } else {
                                // With no image rows (count 0, or -1 on failure) the returned
                                // amount becomes 0, although records were stored.
                                Result = 0;
                            }
                        }
                    } else {
                        publishProgress("Nothing was downloaded");
                    }
                }
            }
            return Result;
        }

        /**
         * Broadcasts each message as the "registrationDataDownloadingProgress" extra of a
         * "registrationDataDownloading" intent; only the first message of a call is sent.
         */
        @Override
        protected void onProgressUpdate(String... messages) {
            super.onProgressUpdate(messages);
            Intent intent = new Intent("registrationDataDownloading");
            intent.putExtra("registrationDataDownloadingProgress", messages[0]);
            LocalBroadcastManager.getInstance(mRef.get()).sendBroadcast(intent);
        }

        /**
         * Sends the final amount, then clears the reference.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            Intent intent = new Intent("registrationDataUpdated");
            intent.putExtra("registrationDataUpdatedAmount", result);
            LocalBroadcastManager.getInstance(mRef.get()).sendBroadcast(intent);
            mRef.clear();
            mRef = null;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancellation, so listeners get no
         * "registrationDataUpdated" intent. The paging loops test isCancelled() between pages, so
         * the current page finishes first.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mRef.clear();
            mRef = null;
            cancelled = true;
        }

        /**
         * Exact, case-sensitive comparison against four fixed texts. Any other reply, the empty
         * string included, is treated as valid.
         */
        private boolean IsErrorResponse(String dbCountResponse) {
            String msg = "";
            if (dbCountResponse.equals("EXCEPTION ERROR")) {
                msg = "Cannot send data to server. Exception error";
            } else if (dbCountResponse.equals("NO NETWORK")) {
                msg = "Cannot send data to server. No Network";
            } else if (dbCountResponse.equals("CANNOT SEND COMMAND")) {
                msg = "Cannot send data server";
            } else if (dbCountResponse.equals("CANNOT GET RESPONSE")) {
                msg = "Cannot get response from server";
            }
            return msg.length() > 0;
        }
    }

    /**
     * With an Activity, the badge is recorded locally in onPreExecute and OnCompleted receives the
     * result. The doNotAddLocal constructor leaves mRef null, so neither happens and only the
     * server call is made. Result is {code, display message, already-tagged field value}, where 0
     * means already tagged and 1 means not tagged.
     */
    public static class CheckAlreadyTagged extends AsyncTask<String, String, Object[]>  { //<Parameters, Progress, Result>
        public WeakReference<Activity> mRef = null;

        public CheckAlreadyTagged() {}

        /**
         * The fields are set before execute because execute runs onPreExecute at once on the
         * calling thread, and onPreExecute reads them.
         */
        public CheckAlreadyTagged(String badgeId, String sessionName, String alreadyTaggedFieldValue, String sessionGuid, Activity activityToCallBackIn) {
            _badgeId = badgeId;
            _sessionName = sessionName;
            _sessionGuid = sessionGuid;
            _alreadyTaggedFieldValue = alreadyTaggedFieldValue;
            _doNotAddLocal = false;
            mRef = new WeakReference<>(activityToCallBackIn);
            execute(badgeId, sessionName, alreadyTaggedFieldValue, sessionGuid);
        }

        public CheckAlreadyTagged(String badgeId, String sessionName, String alreadyTaggedFieldValue, String sessionGuid, boolean doNotAddLocal) {
            _badgeId = badgeId;
            _sessionName = sessionName;
            _sessionGuid = sessionGuid;
            _alreadyTaggedFieldValue = alreadyTaggedFieldValue;
            _doNotAddLocal = doNotAddLocal;
            execute(badgeId, sessionName, alreadyTaggedFieldValue, sessionGuid);
        }

        private String _badgeId;
        private String _sessionName;
        private String _sessionGuid;
        private String _alreadyTaggedFieldValue;
        private boolean _doNotAddLocal;

        /**
         * Records the field value and session GUID locally before the request is sent, unless told
         * not to or no Activity is available.
         */
        @Override
        protected void onPreExecute() { //before the operation, on UI
            if (!_doNotAddLocal) {
                Activity mainActivity = mRef != null ? mRef.get() : null;
                if (mainActivity != null) {
                    QRLeadsTools.AddAlreadyTaggedBadgeId(
                            mainActivity.getApplicationContext(), _alreadyTaggedFieldValue, _sessionGuid, null);
                }
            }
        }

        @Override
        protected Object[] doInBackground(String... args) {
            String responsePayload = "";
            int errorCode = 0;
            String checkAlreadyTaggedFieldValue = null;

            try {
                ApiCommand apiCommand = new ApiCommand();
                JSONObject postData = new JSONObject();
                postData.put("setupFileId", QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                postData.put("badgeId", args[0]);
                postData.put("isAccessControl", QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl);
                postData.put("sessionName", args[1]);
                // "delimitter", "isBagdeIdFirstField" and "atfv" are the keys the body carries; a
                // changed spelling sends a different key.
                postData.put("delimitter", Character.toString(QRLeadsParams.gQRLeadsParsingRules.gDelim));
                // True when the badge id is the first field of a record.
                postData.put("isBagdeIdFirstField", QRLeadsParams.gQRLeadsParsingRules.Uidi == 0);
                postData.put("atfv", args[2]);
                postData.put("sessionGuid", args[3]);

                // checkalreadytagged is used with UseExperientServer and the _v3 endpoint
                // otherwise; both use the 5000 ms default timeout.
                String httpRes = apiCommand.SendApiCommand("POST",
                        QRLeadsParams.UseExperientServer ?
                                "api/appmisc/checkalreadytagged" :
                                "api/appmisc/checkalreadytagged_v3",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken);
                JSONObject response = new JSONObject(httpRes);
                if (!response.has("Error")) {
                    if (!QRLeadsParams.UseExperientServer) {
                        // The flag is inverted into the code: AlreadyTaggedResult true gives 0,
                        // false gives 1.
                        errorCode = response.getJSONObject("Result").getBoolean("AlreadyTaggedResult") ? 0 : 1;
                        checkAlreadyTaggedFieldValue = response.getJSONObject("Result").getString("AlreadyTaggedFieldValue");
                    } else {
                        // This endpoint returns a bare boolean Result and no field value, so index
                        // 2 stays null.
                        errorCode = response.getBoolean("Result")? 0 : 1;
                    }
                } else {
                    errorCode = -3;
                    responsePayload = response.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, responsePayload, checkAlreadyTaggedFieldValue};
        }

        /**
         * mRef is null for the doNotAddLocal constructor, which is why it is tested before get().
         */
        @Override
        protected void onPostExecute(Object[] result) { // result is returned from doInBackground
            super.onPostExecute(result);
            result[1] = GetErrorMessage((int)result[0], (String)result[1]);
            Activity activity = mRef != null ? mRef.get() : null;
            if (activity != null) {
                OnCompleted(result);
            }
            mRef = null;
        }

        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, display message, field value} while the Activity is reachable.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Same two modes as CheckAlreadyTagged, always using the _v3 endpoint with the default
     * timeout. Result is {code, TicketsScanned, display message, already-tagged field value}. The
     * message sits at index 2 here, not 1, and code 1 means success.
     */
    public static class GetAlreadyTaggedTicketCount extends AsyncTask<String, String, Object[]>
    {
        private WeakReference<Activity> mRef = null;

        public GetAlreadyTaggedTicketCount() {
        }

        /**
         * The fields are set before execute, which runs onPreExecute immediately.
         */
        public GetAlreadyTaggedTicketCount(String badgeId, String sessionName, String alreadyTaggedFieldValue, String sessionGuid, Activity activityToCallBackIn)
        {
            _badgeId = badgeId;
            _sessionName = sessionName;
            _doNotAddLocal = false;
            _alreadyTaggedFieldValue = alreadyTaggedFieldValue;
            _sessionGuid = sessionGuid;
            mRef = new WeakReference<>(activityToCallBackIn);
            execute(badgeId, sessionName, alreadyTaggedFieldValue, sessionGuid);
        }

        /**
         * Runs without an activity to call back.
         * @param badgeId Scanned badge id
         * @param sessionName
         * @param alreadyTaggedFieldValue already tagged field value
         * @param sessionGuid
         * @param doNotAddLocal skips recording the badge locally
         */
        public GetAlreadyTaggedTicketCount(String badgeId, String sessionName, String alreadyTaggedFieldValue, String sessionGuid, boolean doNotAddLocal) {
            _badgeId = badgeId;
            _sessionName = sessionName;
            _doNotAddLocal = doNotAddLocal;
            _alreadyTaggedFieldValue = alreadyTaggedFieldValue;
            _sessionGuid = sessionGuid;
            execute(badgeId, sessionName, alreadyTaggedFieldValue, sessionGuid);
        }

        private String _badgeId;
        private String _sessionName;
        private String _sessionGuid;
        private String _alreadyTaggedFieldValue;
        private boolean _doNotAddLocal;

        /**
         * Same local recording rule as CheckAlreadyTagged.
         */
        @Override
        protected void onPreExecute() {
            if (!_doNotAddLocal) {
                Activity mainActivity = mRef != null ? mRef.get() : null;
                if (mainActivity != null) {
                    QRLeadsTools.AddAlreadyTaggedBadgeId(
                            mainActivity.getApplicationContext(), _alreadyTaggedFieldValue, _sessionGuid, null);
                }
            }
        }

        @Override
        protected Object[] doInBackground(String... args) {
            String responsePayload = "";
            int errorCode = 0;
            int resultInt = 0;
            String checkAlreadyTaggedFieldValue = null;

            try {
                ApiCommand apiCommand = new ApiCommand();
                JSONObject postData = new JSONObject();
                postData.put("setupFileId", QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                postData.put("badgeId", args[0]);
                postData.put("isAccessControl",QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl);
                postData.put("sessionName", args[1]);
                postData.put("delimitter",Character.toString(QRLeadsParams.gQRLeadsParsingRules.gDelim));

                postData.put("isBagdeIdFirstField",QRLeadsParams.gQRLeadsParsingRules.Uidi==0);
                postData.put("atfv",args[2]);
                postData.put("sessionGuid",args[3]);

                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/GetAlreadyTaggedTickets_v3",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken);
                JSONObject response = new JSONObject(httpRes);
                if (!response.has("Error")) {
                    resultInt = response.getJSONObject("Result").getInt("TicketsScanned");
                    checkAlreadyTaggedFieldValue = response.getJSONObject("Result").getString("AlreadyTaggedFieldValue");
                    errorCode = 1;
                } else {
                    errorCode = -3;
                    responsePayload = response.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, resultInt, responsePayload, checkAlreadyTaggedFieldValue};
        }

        /**
         * Rewrites index 2, the message slot of this result layout.
         */
        @Override
        protected void onPostExecute(Object[] result) { // result is returned from doInBackground
            super.onPostExecute(result);
            result[2] = GetErrorMessage((int)result[0], (String)result[2]);
            Activity activity = mRef != null ? mRef.get() : null;
            if (activity != null) {
                OnCompleted(result);
            }
            mRef = null;
        }

        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, TicketsScanned, display message, field value}.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Event-wide variant without a session: only badge id and field value are posted, and the
     * local record uses "" as the session GUID. The result layout matches
     * GetAlreadyTaggedTicketCount. Only the four-argument constructor starts the task and sets
     * mRef.
     */
    public static class GetAlreadyTaggedEventCount extends AsyncTask<String, String, Object[]>  { //<Parameters, Progress, Result>
        private WeakReference<Activity> mRef = null;

        public GetAlreadyTaggedEventCount() {
        }

        public GetAlreadyTaggedEventCount(String badgeId, String alreadyTaggedFieldValue, boolean doNotAddLocal, Activity activityToCallBackIn) {
            _badgeId = badgeId;
            _alreadyTaggedFieldValue = alreadyTaggedFieldValue;
            _doNotAddLocal = doNotAddLocal;
            mRef = new WeakReference<>(activityToCallBackIn);
            execute(badgeId, alreadyTaggedFieldValue);
        }

        private String _badgeId;
        private String _alreadyTaggedFieldValue;
        private boolean _doNotAddLocal;

        /**
         * mRef is dereferenced without a null test, here and in onPostExecute, so the constructor
         * that sets it must have run.
         */
        @Override
        protected void onPreExecute() { //before the operation, on UI
            if (!_doNotAddLocal) {
                Activity mainActivity = mRef.get();
                if (mainActivity != null) {
                    QRLeadsTools.AddAlreadyTaggedBadgeId(
                            mainActivity.getApplicationContext(), _alreadyTaggedFieldValue, "", null);
                }
            }
        }

        @Override
        protected Object[] doInBackground(String... args) {
            String responsePayload = "";
            int errorCode = 0;
            int resultInt = 0;
            String checkAlreadyTaggedFieldValue = null;

            try {
                ApiCommand apiCommand = new ApiCommand();
                JSONObject postData = new JSONObject();
                postData.put("setupFileId", QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                postData.put("badgeId", args[0]);
                postData.put("isAccessControl", QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl);
                postData.put("delimitter", Character.toString(QRLeadsParams.gQRLeadsParsingRules.gDelim));
                postData.put("isBagdeIdFirstField", QRLeadsParams.gQRLeadsParsingRules.Uidi == 0);
                postData.put("atfv", args[1]);

                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/GetAlreadyTaggedEvent_v3",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken);
                JSONObject response = new JSONObject(httpRes);
                if (!response.has("Error")) {
                    resultInt = response.getJSONObject("Result").getInt("TicketsScanned");
                    checkAlreadyTaggedFieldValue = response.getJSONObject("Result").getString("AlreadyTaggedFieldValue");
                    errorCode = 1;
                } else {
                    errorCode = -3;
                    responsePayload = response.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, resultInt, responsePayload, checkAlreadyTaggedFieldValue};
        }

        @Override
        protected void onPostExecute(Object[] result) { // result is returned from doInBackground
            super.onPostExecute(result);
            result[2] = GetErrorMessage((int)result[0], (String)result[2]);
            Activity activity = mRef.get();
            if (activity != null) {
                OnCompleted(result);
            }
            mRef = null;
        }

        private String GetErrorMessage(int errorCode, String payload) {
            String ret = payload;
            switch (errorCode){
                case -7:
                    ret = "Api Unavailable";
                    break;
                case -6:
                    ret = "Unhandled Exception Occurred";
                    break;
                case -5:
                    ret = "API Response Error";
                    break;
                case -4:
                    ret = "Network Error Occurred";
                    break;
                case -3:
                    ret = payload;
                    break;
                case -2:
                    ret = "Network Unavailable";
                    break;
                case -1:
                    ret = "Unknown Error Occurred";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, TicketsScanned, display message, field value} while the Activity is
         * reachable.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Fetches one registration record for a scanned tag; the Activity-only constructor does not
     * start the task. Result is {code, tag, server message}. Codes: 1 found, 0 not found (server
     * code -2), -1 reply zip without data.json, -3 other server error, -4 to -7 as in the other
     * tasks. When nothing is found, tag keeps the value passed in.
     */
    public static class GetRegistrationData extends AsyncTask<String, String, Object[]>  { //<Parameters, Progress, Result>
        public int _asyncId;
        public WeakReference<Activity> mRef = null;

        public GetRegistrationData(Activity activityToCallBackIn) {
            mRef = new WeakReference<>(activityToCallBackIn);
        }

        public GetRegistrationData(String tagName, Activity activityToCallBackIn) {
            mRef = new WeakReference<>(activityToCallBackIn);
            execute(tagName);
        }

        @Override
        protected void onPostExecute(Object[] result) { // result is returned from doInBackground
            super.onPostExecute(result);
            Activity activity = mRef.get();
            if (activity != null) {
                // Only a found record (code 1) is saved, and only while the Activity is alive;
                // result[1] then holds the record text.
                if ((int)result[0] == 1) {
                    QRLeadsTools.AddRecordToLocalDatabase(activity.getApplicationContext(), (String)result[1]); //keep the found record in the local DB
                }
                OnCompleted(result);
                mRef.clear();
            }
            mRef = null;
        }

        @Override
        protected Object[] doInBackground(String... args) {
            String tagName = args[0];
            int errorCode = 0;
            String tag = tagName;
            String responseMessage = null;
            try {
                if (QRLeadsParams.UseExperientServer) {
                    ApiCommand apiCommand = new ApiCommand();
                    JSONObject postData = new JSONObject();
                    // substring(0, 6) needs a ShowName of at least six characters.
                    postData.put("showname", QRLeadsParams.ShowName.substring(0,6));
                    postData.put("badgeid", QRLeadsTools.GetDataBadgeId(args[0]));

                    String httpRes = apiCommand.SendApiCommand(
                            "POST",
                            "api/appmisc/GetRegistrationTag",
                            "application/json",
                            postData.toString(),
                            "application/json",
                            QRLeadsParams.Api_Accesstoken,10000);
                    JSONObject httpResponse = new JSONObject(httpRes);
                    if (!httpResponse.has("Error")) {
                        tag = httpResponse.getJSONObject("Result").getString("Data");
                        // When the record delimiter is not '|', every '|' in the returned data is
                        // replaced by it, so later splits on RealFieldDelimiter work.
                        if (QRLeadsParams.UseExperientServer && QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter != '|') {
                            tag = tag.replace('|', QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter);
                        }
                        errorCode = 1;
                    } else {
                        int cErrCode = httpResponse.getJSONObject("Error").getInt("Code");
                        // Server code -2 counts as not found (0) rather than as an error, and no
                        // message is kept.
                        if (cErrCode == -2) {
                            errorCode = 0;
                        } else {
                            errorCode = -3;
                            responseMessage = httpResponse.getJSONObject("Error").getString("Message");
                        }
                    }
                } else {
                    // Without UseExperientServer, the collected hashes go to the server as
                    // imageHashes alongside the lookup.
                    String badgeId = QRLeadsTools.GetDataBadgeId(args[0]);
                    ArrayList<String> images = null;
                    if (badgeId != null) {
                        DBAdapter myDb = new DBAdapter(mRef.get().getApplicationContext());
                        myDb.open();
                        // Null when the badge is not in the local database, and then no hashes are
                        // collected.
                        String encryptedVal = myDb.getRegistrationTag(badgeId, QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                        myDb.close();
                        if (encryptedVal != null) {
                            myDb = null;
                            // Hashes of the locally stored images; a failure only stops collecting them
                            try {
                                String[] fields = null;
                                // Decrypts with the same key GetAndProcessRegistrationDataBase
                                // used for records; fields are matched to _Fields by position.
                                fields = AESCrypt.decryptIv("Swift*Leads&App7222016" + Integer.toString(QRLeadsParams.gQRLeadsParsingRules.gIniFileId), encryptedVal).split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);
                                int iFld = 0;
                                for (PriradexSetupFileField fld : QRLeadsParams.gQRLeadsParsingRules._Fields) {
                                    String fldVal = null;
                                    if (fields.length > iFld) {
                                        fldVal = fields[iFld];
                                    }
                                    iFld++;
                                    // Values of two characters or fewer are skipped. For an image
                                    // field the first and last characters are dropped to get the
                                    // stored file name, so "x1234y" looks up "1234".
                                    if (fldVal != null && fldVal.length() > 2) {
                                        if (fld.getMeta() != null && fld.getMeta().getIsImageField()) {
                                            if (images == null) {
                                                images = new ArrayList<>();
                                            }
                                            try {
                                                File f = QRLeadsActivity.GetFilePrivateStorageNoExtension(
                                                    mRef.get().getApplicationContext(),
                                                    fldVal.substring(1,fldVal.length() - 1),
                                                    "/RIMGS/" + QRLeadsParams.ShowGUID);

                                                byte[] res = QRLeadsActivity.ReadFilePrivateStorageBytes(mRef.get().getApplicationContext(), f.getName(), "/RIMGS/" + QRLeadsParams.ShowGUID);
                                                if (res != null) {
                                                    // The stored bytes are decrypted with the badge id
                                                    // plus ImageZipPassword and hashed, and the hex of
                                                    // the hash is kept.
                                                    images.add(AESCrypt.bytesToHex(AESCrypt.SHA256_HASH(AESCrypt.decryptBytes(badgeId + AESCrypt.ImageZipPassword, res))));
                                                }
                                            } catch (Exception ex) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // the request is sent with the hashes collected so far
                            }
                        }
                    }

                    JSONObject postData = new JSONObject();
                    postData.put("showguid", QRLeadsParams.ShowGUID);
                    // When character 81 of SPSetup is '1', the raw scanned value is sent instead
                    // of the id from GetDataBadgeId.
                    postData.put("badgeid", QRLeadsParams.SPSetup.charAt(81)=='1'?args[0]:QRLeadsTools.GetDataBadgeId(args[0]));//SPSetup @81
                    postData.put("imageHashes", new JSONArray(images));

                    images = null;

                    ApiCommand apiCommand = new ApiCommand();
                    String httpRes = apiCommand.SendApiCommand(
                            "POST",
                            "api/appmisc/GetRegistrationTagv3",
                            "application/json",
                            postData.toString(),
                            "application/json",
                            QRLeadsParams.Api_Accesstoken,10000);
                    JSONObject httpResponse = new JSONObject(httpRes);
                    if (!httpResponse.has("Error")) {

                        // Result[0] is the Base64 text of a zip holding data.json and any image
                        // entries.
                        byte[] zipBytes = Base64.decode( httpResponse.getJSONArray("Result").getString(0), Base64.NO_WRAP );
                        // Stays -1 when the zip has no data.json entry; image entries alone do not
                        // change it.
                        errorCode = -1;
                        try {
                            InputStream is = new ByteArrayInputStream(zipBytes);
                            ZipInputStream zis = new ZipInputStream(is);
                            ZipEntry ze;
                            while((ze = zis.getNextEntry()) != null) {
                                if (!ze.isDirectory()) {
                                    // Entry names may contain folders, so only the base name is kept
                                    int sepIndex = ze.getName().replaceAll("\\\\", "/").lastIndexOf("/");
                                    String BaseNameOnly = sepIndex >= 0 ? ze.getName().substring(sepIndex + 1) : ze.getName();
                                    byte[] buffer = new byte[2048];
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    int len = 0;
                                    while ((len = zis.read(buffer)) > 0) {
                                        baos.write(buffer, 0, len);
                                    }
                                    byte[] fileDataNoExtUnencrypted = baos.toByteArray();
                                    if (BaseNameOnly.indexOf("data.json") > -1) {
                                        String json = new String(fileDataNoExtUnencrypted, Charset.forName("UTF-8"));
                                        // data.json is a JSON object whose "Data" string becomes
                                        // the record text.
                                        tag = new JSONObject(json).getString("Data");
                                        errorCode = 1;
                                    }
                                    else {
                                        // Each image starts with "<record><EOR>"; grow the prefix until the marker is found
                                        String EOR = "<EOR>";
                                        String OneRecord = null;
                                        boolean recordFound = false;
                                        int indexFound = 0;
                                        while (true) {
                                            if (recordFound && indexFound < fileDataNoExtUnencrypted.length - 1) {
                                                if (OneRecord != null) {
                                                    // Same header parsing as the image download loop.
                                                    // The bytes after "<EOR>" are re-encrypted with the
                                                    // record text plus ImageZipPassword and saved under
                                                    // the entry's base name. Unlike that loop, no
                                                    // database row is written here.
                                                    int headerLength = (OneRecord + EOR).getBytes(Charset.forName("UTF-8")).length;
                                                    byte[] fileData = new byte[fileDataNoExtUnencrypted.length - headerLength];
                                                    System.arraycopy(fileDataNoExtUnencrypted, headerLength, fileData, 0, fileData.length);

                                                    fileData = AESCrypt.encryptBytes(OneRecord + AESCrypt.ImageZipPassword, fileData);

                                                    QRLeadsActivity.SaveFilePrivateStorage(
                                                            mRef.get(),
                                                            fileData,
                                                            BaseNameOnly,
                                                            "/SwiftLeads/RIMGS/" + QRLeadsParams.ShowGUID);

                                                    fileData = null;
                                                }
                                                break;
                                            }
                                            if (indexFound <= 0) {
                                                for (int ii = indexFound; ii < fileDataNoExtUnencrypted.length; ii++) {
                                                    if (fileDataNoExtUnencrypted[ii] == '>') {
                                                        indexFound = ii;
                                                        break;
                                                    }
                                                }
                                                if (indexFound <= 0) {
                                                    break;
                                                }
                                            } else {
                                                indexFound++;
                                            }
                                            byte[] tmp = new byte[indexFound + 1];
                                            System.arraycopy(fileDataNoExtUnencrypted, 0, tmp, 0, indexFound);
                                            String header = new String(tmp, Charset.forName("UTF-8"));
                                            if (header.indexOf(EOR) > -1) {
                                                OneRecord = header.substring(0, header.indexOf(EOR));
                                                recordFound = true;
                                            }
                                        }
                                    }
                                    baos.close();
                                }
                            }
                            zis.close();
                            is.close();
                        } catch (Exception ex) {
                            Log.e("SwiftLeads","Error",ex);
                        }
                        if (QRLeadsParams.UseExperientServer && QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter != '|') {
                            tag = tag.replace('|', QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter);
                        }
                    } else {
                        int cErrCode = httpResponse.getJSONObject("Error").getInt("Code");
                        if (cErrCode == -2) {
                            errorCode = 0;
                        } else {
                            errorCode = -3;
                            responseMessage = httpResponse.getJSONObject("Error").getString("Message");
                        }
                    }
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            finally {
                // For any code other than 1, the first 23 characters of its text are logged; code
                // 0, for example, logs "No Registration Data Av". The inner catch keeps logging
                // from affecting the result.
                if (errorCode != 1) {
                    try {
                        Log.i("SwiftLeads", ErrorCodeToMessage(errorCode).substring(0,Math.min(ErrorCodeToMessage(errorCode).length(),23)));
                    } catch(Exception ex) {
                    }
                }
            }
            return new Object[]{errorCode, tag, responseMessage};
        }

        /**
         * Public so an OnCompleted override can turn result[0] into text. -7 is not listed and
         * maps to "".
         */
        public String ErrorCodeToMessage(int errorCode) {
            String ret = "";
            switch (errorCode){
                case -6:
                    ret = "Unknown Exception Occurred.";
                    break;
                case -5:
                    ret = "Json Error Occurred.";
                    break;
                case -4:
                    ret = "Network error Occurred.";
                    break;
                case -3:
                    ret = "Api Error. Check response.";
                    break;
                case -2:
                    ret = "No network available.";
                    break;
                case -1:
                    ret = "Unhandled code.";
                    break;
                case 0:
                    ret = "No Registration Data Available.";
                    break;
                case 1:
                    ret = "Successfully Downloaded Registration Data";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, tag, server message} on the UI thread, after a found record has been
         * saved locally.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Asks the server whether a device in the group holds a transaction for the badge; the
     * Activity-only constructor does not start the task. Result is {code, badge id, transaction,
     * server message}. Codes: 1 found, 2 none found with the server's reason, 0 for server code
     * -2, -3 other server error, -4 to -7 for exceptions.
     */
    public static class GetDeviceGroupUniqueTransaction extends AsyncTask<String, String, Object[]> { //<Parameters, Progress, Result>
        public int _asyncId;
        public WeakReference<Activity> mRef = null;

        public GetDeviceGroupUniqueTransaction(Activity newActivity) {
            mRef = new WeakReference<>(newActivity);
        }

        @Override
        protected void onPostExecute(Object[] result) { // result is returned from doInBackground
            super.onPostExecute(result);
            Activity activity = mRef.get();
            if (activity != null) {
                OnCompleted(result);
                mRef.clear();
            }
            mRef = null;
        }

        public GetDeviceGroupUniqueTransaction(String badgeId, Activity newActivity) {
            mRef = new WeakReference<>(newActivity);
            execute(badgeId);
        }

        @Override
        protected Object[] doInBackground(String... args) {
            int errorCode = 0;
            String transaction = null;
            String responseMessage = null;
            try {
                JSONObject postData = new JSONObject();
                postData.put("setupFileId", QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                postData.put("delimitter", Character.toString(QRLeadsParams.gQRLeadsParsingRules.gDelim));
                postData.put("badgeId", args[0]);
                postData.put("deviceId", QRLeadsParams.UID);
                postData.put("isBagdeIdFirstField", QRLeadsParams.gQRLeadsParsingRules.Uidi==0);
                ApiCommand apiCommand = new ApiCommand();
                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/GetDeviceGroupUniqueTransaction",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken,10000);
                JSONObject httpResponse = new JSONObject(httpRes);
                if (!httpResponse.has("Error")) {
                    JSONArray httpResult = httpResponse.getJSONArray("Result");
                    if (httpResult.getBoolean(0)) {
                        // When found, Result is [true, [server id, version, transaction text]];
                        // otherwise it is [false, reason].
                        JSONArray httpResultSub = httpResult.getJSONArray(1);
                        // Example: "<A>1</A><SrvId>7</SrvId>" with server id 12 and version 3
                        // becomes "<A>1</A><SrvId>12</SrvId><Version>3</Version>". String.replace
                        // changes every copy of the old tag text.
                        transaction = httpResultSub.getString(2);
                        //Replace or append the server id and version tags
                        if (transaction.indexOf("<SrvId>") > -1) {
                            transaction = transaction.replace("<SrvId>" + QRLeadsTools._ExtractTag("<SrvId>", "</SrvId>", transaction) + "</SrvId>", "<SrvId>" + httpResultSub.getInt(0) + "</SrvId>");
                        } else {
                            transaction += "<SrvId>" + httpResultSub.getInt(0) + "</SrvId>";
                        }
                        if (transaction.indexOf("<Version>") > -1) {
                            transaction = transaction.replace("<Version>" + QRLeadsTools._ExtractTag("<Version>", "</Version>", transaction) + "</Version>", "<Version>" + httpResultSub.getInt(1) + "</Version>");
                        } else {
                            transaction += "<Version>" + httpResultSub.getInt(1) + "</Version>";
                        }
                        errorCode = 1;
                    } else {
                        responseMessage = httpResult.getString(1);
                        errorCode = 2;
                    }
                } else {
                    int cErrCode = httpResponse.getJSONObject("Error").getInt("Code");
                    if (cErrCode == -2) {
                        errorCode = 0;
                    } else {
                        errorCode = -3;
                        responseMessage = httpResponse.getJSONObject("Error").getString("Message");
                    }
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, args[0], transaction, responseMessage};
        }

        /**
         * Public so an OnCompleted override can turn result[0] into text; -7 maps to "".
         */
        public String ErrorCodeToMessage(int errorCode) {
            String ret = "";
            switch (errorCode){
                case -6:
                    ret = "Unknown Exception Occurred.";
                    break;
                case -5:
                    ret = "Json Error Occurred.";
                    break;
                case -4:
                    ret = "Network error Occurred.";
                    break;
                case -3:
                    ret = "Api Error. Check response.";
                    break;
                case -2:
                    ret = "No network available.";
                    break;
                case -1:
                    ret = "Unhandled code.";
                    break;
                case 0:
                    ret = "No Registration Data Available.";
                    break;
                case 1:
                    ret = "Successfully Found A Transaction";
                    break;
                case 2:
                    ret = "No Transaction Found";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, badge id, transaction, message}; mRef is still set while it runs and is
         * cleared right after.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Pages group transactions by offset, optional search text and server id bounds. A non-null
     * search adds the "search" key and switches to the Search endpoint. Result is {code,
     * GroupTransaction[], server message}, with 1 for success.
     */
    public static class GetPagedDeviceGroupTransactions extends AsyncTask<Object, String, Object[]> { //<Parameters, Progress, Result>
        public int _asyncId;
        public WeakReference<Activity> mRef = null;

        public GetPagedDeviceGroupTransactions(Activity newActivity) {
            mRef = new WeakReference<>(newActivity);
        }

        @Override
        protected void onPostExecute(Object[] result) { // result is returned from doInBackground
            super.onPostExecute(result);
            Activity activity = mRef.get();
            if (activity != null) {
                OnCompleted(result);
                mRef.clear();
            }
            mRef = null;
        }

        public GetPagedDeviceGroupTransactions(int offset, String search, int maxServerId, int minServerId, Activity newActivity) {
            mRef = new WeakReference<>(newActivity);
            execute(offset, search, maxServerId, minServerId);
        }

        @Override
        protected Object[] doInBackground(Object... args) {
            int errorCode = 0;
            GroupTransaction[] transactions = null;
            String responseMessage = null;

            try {
                JSONObject postData = new JSONObject();
                postData.put("setupFileId", QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                postData.put("deviceId", QRLeadsParams.UID);
                // The casts unbox Integer arguments; the constructor's int parameters arrive boxed
                // as Integer.
                postData.put("offset", (int)args[0]);
                postData.put("maxServerId", (int)args[2]);
                postData.put("minServerId", (int)args[3]);
                if (args.length > 1 && args[1] != null) {
                    postData.put("search", (String)args[1]);
                }
                ApiCommand apiCommand = new ApiCommand();
                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        args.length > 1 && args[1] != null ? "api/appmisc/GetPagedDeviceGroupTransactionsSearch" : "api/appmisc/GetPagedDeviceGroupTransactions",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken,10000);
                JSONObject httpResponse = new JSONObject(httpRes);
                if (!httpResponse.has("Error")) {
                    JSONArray httpResult = httpResponse.getJSONArray("Result");

                    // Dates must match "yyyy-MM-dd'T'HH:mm:ss" exactly. A Gson parse failure, such
                    // as a date in another form, throws the runtime JsonSyntaxException rather
                    // than a JSONException, so it ends up as -6.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    transactions = gson.fromJson(httpResult.toString(), new TypeToken<GroupTransaction[]>(){}.getType());
                    errorCode = 1;
                } else {
                    errorCode = -3;
                    responseMessage = httpResponse.getJSONObject("Error").getString("Message");
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, transactions, responseMessage};
        }

        public String ErrorCodeToMessage(int errorCode) {
            String ret = "";
            switch (errorCode){
                case -6:
                    ret = "Unknown Exception Occurred.";
                    break;
                case -5:
                    ret = "Json Error Occurred.";
                    break;
                case -4:
                    ret = "Network error Occurred.";
                    break;
                case -3:
                    ret = "Api Error. Check response.";
                    break;
                case -2:
                    ret = "No network available.";
                    break;
                case -1:
                    ret = "Unhandled code.";
                    break;
                case 0:
                    ret = "No Registration Data Available.";
                    break;
                case 1:
                    ret = "Successfully Found A Transaction";
                    break;
                case 2:
                    ret = "No Transaction Found";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, GroupTransaction[], message} while the Activity is reachable.
         */
        protected void OnCompleted(Object[] result) {

        }
    }

    /**
     * Asks whether a transaction changed since a given row version. Result is [ok, modified,
     * server id, version, transaction, optional qualifiers], returned as {code, transaction,
     * server message, qualifiers}. Codes: 1 changed with the new text, 2 unchanged, 0 for server
     * code -2, -3 other server error, -4 to -7 for exceptions.
     */
    public static class CheckTransactionModified extends AsyncTask<Object, String, Object[]> { //<Parameters, Progress, Result>
        public int _asyncId;
        public WeakReference<Activity> mRef = null;

        public CheckTransactionModified(Activity newActivity) {
            mRef = new WeakReference<>(newActivity);
        }

        @Override
        protected void onPostExecute(Object[] result) { // result is returned from doInBackground
            super.onPostExecute(result);
            Activity activity = mRef.get();
            if (activity != null) {
                OnCompleted(result);
                mRef.clear();
            }
            mRef = null;
        }

        public CheckTransactionModified(int MasterCardholderId, long MasterCardholderRowVersion, boolean getQualifierSet, Activity newActivity) {
            mRef = new WeakReference<>(newActivity);
            execute(MasterCardholderId, MasterCardholderRowVersion, getQualifierSet);
        }

        @Override
        protected Object[] doInBackground(Object... args) {
            // Kept when the reply has no "Error" key but Result[0] is false, so that case is
            // reported as -2.
            int errorCode = -2;
            String transaction = null;
            String responseMessage = null;
            String qualifiers = null;
            try {
                JSONObject postData = new JSONObject();
                postData.put("setupFileId", QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                // args[1] arrives as a boxed Long and is written as a JSON number.
                postData.put("serverId", args[0]);
                postData.put("serverRowVersion", args[1]);
                postData.put("includeQualifierSet", args[2]);
                ApiCommand apiCommand = new ApiCommand();
                String httpRes = apiCommand.SendApiCommand(
                        "POST",
                        "api/appmisc/CheckTransactionModified",
                        "application/json",
                        postData.toString(),
                        "application/json",
                        QRLeadsParams.Api_Accesstoken,10000);
                JSONObject httpResponse = new JSONObject(httpRes);
                if (!httpResponse.has("Error")) {
                    JSONArray httpResult = httpResponse.getJSONArray("Result");
                    if (httpResult.getBoolean(0)) {
                        if (httpResult.getBoolean(1)) {

                            // Server id and version come from indexes 2 and 3 and go through the
                            // same SrvId and Version tag step as GetDeviceGroupUniqueTransaction.
                            transaction = httpResult.getString(4);

                            // Qualifiers are read only when requested and when the array has a
                            // sixth element; the cast unboxes the Boolean passed by the
                            // constructor.
                            if ((boolean)args[2] && httpResult.length() >= 6) {
                                qualifiers = httpResult.getString(5);
                            }

                            //Replace or append the server id and version tags
                            if (transaction.indexOf("<SrvId>") > -1) {
                                transaction = transaction.replace("<SrvId>" + QRLeadsTools._ExtractTag("<SrvId>", "</SrvId>", transaction) + "</SrvId>", "<SrvId>" + httpResult.getInt(2) + "</SrvId>");
                            } else {
                                transaction += "<SrvId>" + httpResult.getInt(2) + "</SrvId>";
                            }
                            if (transaction.indexOf("<Version>") > -1) {
                                transaction = transaction.replace("<Version>" + QRLeadsTools._ExtractTag("<Version>", "</Version>", transaction) + "</Version>", "<Version>" + httpResult.getInt(3) + "</Version>");
                            } else {
                                transaction += "<Version>" + httpResult.getInt(3) + "</Version>";
                            }
                            errorCode = 1;
                        } else {
                            errorCode = 2;
                        }
                    }
                } else {
                    int cErrCode = httpResponse.getJSONObject("Error").getInt("Code");
                    if (cErrCode == -2) {
                        errorCode = 0;
                    } else {
                        errorCode = -3;
                        responseMessage = httpResponse.getJSONObject("Error").getString("Message");
                    }
                }
            } catch (ApiCommand.ApiUnavailableException ex) {
                errorCode = -7;
            } catch (NetworkErrorException e) {
                errorCode = -4;
            } catch (JSONException e) {
                errorCode = -5;
            } catch (Exception e) {
                errorCode = -6;
            }
            return new Object[]{errorCode, transaction, responseMessage, qualifiers};
        }

        public String ErrorCodeToMessage(int errorCode) {
            String ret = "";
            switch (errorCode){
                case -6:
                    ret = "Unknown Exception Occurred.";
                    break;
                case -5:
                    ret = "Json Error Occurred.";
                    break;
                case -4:
                    ret = "Network error Occurred.";
                    break;
                case -3:
                    ret = "Api Error. Check response.";
                    break;
                case -2:
                    ret = "No network available.";
                    break;
                case -1:
                    ret = "Unhandled code.";
                    break;
                case 0:
                    ret = "No Registration Data Available.";
                    break;
                case 1:
                    ret = "Successfully Found A Transaction";
                    break;
                case 2:
                    ret = "No Transaction Found";
                    break;
                default:
                    ret = "";
                    break;
            }
            return ret;
        }

        /**
         * Receives {code, transaction, message, qualifiers}; mRef is cleared right after it
         * returns.
         */
        protected void OnCompleted(Object[] result) {

        }
    }
}

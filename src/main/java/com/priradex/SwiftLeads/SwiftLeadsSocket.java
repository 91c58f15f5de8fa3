/*
 * Runs a bound Android service that keeps one WebSocket connection to the sync server and relays
 * between it and one registered client through Messengers. The client registers with
 * MSG_REGISTER_CLIENT and then posts scanned records, which queue on the worker thread's safeList.
 * The worker loop sends each record as a JSON array once the server has granted a bearer token,
 * reopens the socket after a close, and times out pending capture requests after 4 seconds. Server
 * pushes with occupancy counts or capture status arrive in SwiftLeadsClient.onMessage, update
 * shared QRLeadsParams state, and become handler messages that the main-thread handler forwards to
 * the client. SERVICE_STATE is written from the main, worker and socket threads, and it drives
 * both the reconnect path and the state reported to the client.
 */
package com.priradex.SwiftLeads;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class SwiftLeadsSocket extends Service {
    /**
     * Codes shared with the bound client. The worker and socket threads post the same codes to
     * incomingHandler, which forwards them to the client under the same what value.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_SEND_TO_UI = 2;
    public static final int MSG_UNREGISTER_CLIENT = 3;
    public static final int MSG_SESSION_COUNT_UPDATE = 4;
    public static final int MSG_REONNECT = 5;
    public static final int MSG_SCANNED_RECORD = 6;
    public static final int MSG_CONNECTION_STATE_CHANGE = 7;
    public static final int MSG_CAPTURE_RESPONSE = 8;
    public static final int MSG_CAPTURE_SENT = 9;
    public static final int MSG_CAPTURE_NO_RESPONSE = 10;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The socket is created in onCreate, so binding is what brings the service up. If the
        // process is killed, the system does not restart it for a pending start.
        return Service.START_NOT_STICKY;
    }

    /**
     * Two handlers on the main looper run the same handleMessage. mMessenger receives from the
     * bound client and incomingHandler receives posts from the worker and socket threads, so every
     * case runs on the main thread.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
    /**
     * Only one client is kept: a second registration replaces the first, and an unregister from
     * any sender clears it.
     */
    public Messenger mClients = null;

    private IncomingHandler incomingHandler = new IncomingHandler(Looper.getMainLooper());

    /**
     * The worker that owns the socket; onMessage also reaches its capture fields through this
     * reference.
     */
    private SocketThread _mThread = null;

    // 0 = disconnected, 1 = connected, 2 = connecting
    static public volatile int SERVICE_STATE;

    @Override
    public IBinder onBind(Intent intent) {
        // The client talks to the service only through this Messenger's binder, so every request
        // arrives as a Message.
        return mMessenger.getBinder();
    }

    class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Keeps the reply Messenger and then posts the current SERVICE_STATE as a
                    // string through the MSG_CONNECTION_STATE_CHANGE case. A newly bound client
                    // therefore gets the state without waiting for the next change; only obj is
                    // read, and arg1 and arg2 just repeat the code.
                    mClients = msg.replyTo;
                    incomingHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, SERVICE_STATE + "").sendToTarget();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients = null;
                    break;
                case MSG_SCANNED_RECORD:
                    Bundle mBundle = msg.getData();
                    // The record is the string array under key "0". The worker prefixes it with
                    // SCAN, the token and the UID, so record element 0 lands at index 3 and
                    // element 2 at index 5 of the sent message.
                    String[] mData = mBundle.getStringArray("0");
                    // Locks the same list the worker holds while sending; the break inside the
                    // block releases the lock on exit.
                    synchronized (_mThread.safeList) {
                        _mThread.safeList.add(mData);
                        break;
                    }
                case MSG_CONNECTION_STATE_CHANGE:
                    try {
                        Bundle resBundle = new Bundle();
                        // The state string "0", "1" or "2" goes in the bundle under key "0". With
                        // no client registered the change is dropped, and a later registration
                        // gets only the current value.
                        resBundle.putString("0", (String) msg.obj);
                        Message resMsg = Message.obtain(null, MSG_CONNECTION_STATE_CHANGE);
                        resMsg.setData(resBundle);
                        if (mClients != null)
                            mClients.send(resMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REONNECT:
                    // reconnect only closes the socket; the worker loop does the reopening.
                    if (_mThread != null)
                        _mThread.reconnect();
                    break;
                case MSG_SESSION_COUNT_UPDATE:
                    try {
                        // No data is attached; onMessage has already stored the new counts in
                        // QRLeadsParams._SessionInOutCounts before posting.
                        Message resMsg = Message.obtain(null, MSG_SESSION_COUNT_UPDATE);
                        if (mClients != null)
                            mClients.send(resMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_CAPTURE_SENT:
                    try {
                        Message resMsg = Message.obtain(null, MSG_CAPTURE_SENT);
                        if (mClients != null)
                            mClients.send(resMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_CAPTURE_RESPONSE:
                    try {
                        Bundle resBundle = new Bundle();
                        // Forwards the server's status text for the latest record under key "0".
                        resBundle.putString("0", (String) msg.obj);
                        Message resMsg = Message.obtain(null, MSG_CAPTURE_RESPONSE);
                        resMsg.setData(resBundle);
                        if (mClients != null)
                            mClients.send(resMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_CAPTURE_NO_RESPONSE:
                    try {
                        // Only signals the timeout; the record id posted in obj is not forwarded.
                        Message resMsg = Message.obtain(null, MSG_CAPTURE_NO_RESPONSE);
                        if (mClients != null)
                            mClients.send(resMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        try {
            // Set to connecting before the thread starts, so a client that registers during the
            // first connect sees 2. If construction or start throws, the state falls back to 0.
            SERVICE_STATE = 2;
            _mThread = new SocketThread();
            _mThread.start();
        } catch (Exception e) {
            SERVICE_STATE = 0;
        }
    }

    @Override
    public void onDestroy() {
        if (_mThread != null) {
            // close() asks for close code 4000 and nulls _client, which ends the run loop.
            _mThread.close();
            _mThread = null;
        }
    }

    class SocketThread extends Thread {
        /**
         * Created with the thread, so records can be queued before it has started. Synchronize
         * on it for every access.
         */
        public List<String[]> safeList = new ArrayList<>();

        /**
         * Read by the run loop, the main thread's close and reconnect, and the socket callbacks;
         * setting it to null is what stops the loop.
         */
        private volatile SwiftLeadsClient _client;

        /**
         * Send time in ms of a pending capture, with 0 meaning none. The loop clears it after 4000
         * ms, and onMessage clears it when the matching status arrives.
         */
        public volatile long _captureSent = 0;
        public volatile String _captureSentSqlLiteId = null;

        private SocketThread() {
            // Runs on the constructing thread, so the connecting state reaches the client before
            // run() starts.
            incomingHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, "2").sendToTarget();
        }

        @Override
        public void run() {

            try {
                // Connect timeout of 6000 ms. A malformed URI throws into the outer catch, which
                // sets state 0 and ends the thread.
                _client = new SwiftLeadsClient(new URI(QRLeadsParams.SyncServer_WebSocket), 6000);

                // The library checks the connection every 30 seconds and closes it when the peer
                // stops answering, which sends control into onClose.
                _client.setConnectionLostTimeout(30);

                // connect() returns at once, so the loop starts before the socket is open. Scans
                // still wait for Bearer_Token, which only comes after the server answers the OPEN
                // message.
                _client.connect();
                long threadId = Thread.currentThread().getId();
                System.out.println("Thread: " + threadId + " - Open");

                while (_client != null) {
                    // Example: a capture sent at t=10000 ms passes the check from t=14001 on. The
                    // loop then posts MSG_CAPTURE_NO_RESPONSE with the stored id and resets both
                    // fields, so the timeout fires once.
                    if (_captureSent > 0 && System.currentTimeMillis() - _captureSent > 4000) {
                        incomingHandler.obtainMessage(MSG_CAPTURE_NO_RESPONSE, MSG_CAPTURE_NO_RESPONSE, MSG_CAPTURE_NO_RESPONSE, _captureSentSqlLiteId).sendToTarget();
                        _captureSentSqlLiteId = null;
                        _captureSent = 0;
                    }
                    // Reopens only after something has set state 0 (onClose, reconnect or a failed
                    // OPEN) and the socket is closed. The 1 s sleep spaces out attempts, and the
                    // null check covers close() running during the sleep. The token is dropped so
                    // no scan goes out until the server grants a new one.
                    if (SERVICE_STATE == 0 && _client.isClosed()) {
                        System.out.println("Thread: " + threadId + " - Reconnect Sleep");

                        incomingHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, "2").sendToTarget();

                        Thread.sleep(1000);
                        if (_client != null) {
                            SERVICE_STATE = 2;
                            _client.Bearer_Token = null;
                            System.out.println("Thread: " + threadId + " - Reconnecting");
                            _client.reconnectBlocking();
                        }
                    } else if (_client.Bearer_Token != null && safeList != null)
                        synchronized (safeList) {
                            // Sends only while the socket is open and a token is held; otherwise
                            // records stay queued.
                            if (safeList.size() > 0 && _client.isOpen()) {
                                System.out.println("Thread: " + threadId + " - Processed Scans");
                                List<String[]> unsent = new ArrayList<>();

                                for (String[] qrScanRecord : safeList) {
                                    try {
                                        List<String> messageList = new ArrayList<String>(Arrays.asList("SCAN", _client.Bearer_Token, QRLeadsParams.UID));
                                        messageList.addAll(Arrays.asList(qrScanRecord));

                                        // Capture tracking applies only to the newest local
                                        // record, whose id at index 5 must equal LastRecordId as a
                                        // string.
                                        if (Long.toString(QRLeadsParams.LastRecordId).compareTo(messageList.get(5)) == 0) {
                                            // SPSetup must be at least 100 characters. Character
                                            // 80 of '0' tracks the record; '1' tracks it unless
                                            // record element 0 is IN or OUT; any other character
                                            // tracks nothing. Example: with '1' and a record
                                            // starting with "IN", the scan is sent without a
                                            // timeout.
                                            if (QRLeadsParams.SPSetup != null && QRLeadsParams.SPSetup.length() >= 100 &&
                                                    (QRLeadsParams.SPSetup.charAt(80) == '0' ||
                                                            (QRLeadsParams.SPSetup.charAt(80) == '1' && (0 != messageList.get(3).compareTo("IN") && 0 != messageList.get(3).compareTo("OUT"))))) {
                                                _captureSent = System.currentTimeMillis();
                                                _captureSentSqlLiteId = messageList.get(5);
                                                incomingHandler.obtainMessage(MSG_CAPTURE_SENT, MSG_CAPTURE_SENT, MSG_CAPTURE_SENT, messageList.get(5)).sendToTarget();
                                            }
                                        }

                                        Gson gson = new GsonBuilder().create();
                                        _client.send(gson.toJson(messageList));
                                    } catch (WebsocketNotConnectedException e) {
                                        // The socket closed since the check: sent again once it is open
                                        unsent.add(qrScanRecord);
                                    } catch (Exception e) {
                                        // Any other exception drops the record, since it is not
                                        // added to unsent.
                                        System.out.println("GSON Error");
                                    }
                                }
                                // Cleared under the same lock as the sends, so no record can be
                                // added in between and then lost; the unsent ones stay queued.
                                safeList.clear();
                                safeList.addAll(unsent);
                            }
                        }
                    // A 5 ms pause between passes keeps the loop from spinning.
                    Thread.sleep(5);
                }
            } catch (Exception ex) {
                // Any exception, including an interrupt during a sleep, ends the thread with state
                // 0.
                SERVICE_STATE = 0;
            }
        }

        /**
         * Called from onDestroy and from onClose for code 4000; a second call finds _client null
         * and does nothing.
         */
        public void close() {
            if (_client != null) {
                // onClose treats code 4000 (a private-use close code) as a final close and stops
                // the thread instead of reconnecting.
                _client.close(4000, "System");
                _client = null;
            }
        }

        /**
         * State 0 is set before the close, so once the socket reports closed the run loop takes
         * the reopen branch. A plain close() does not use code 4000, so onClose leaves the thread
         * running.
         */
        public void reconnect() {
            SERVICE_STATE = 0;
            _client.Bearer_Token = null;
            _client.close();
        }
    }

    class SwiftLeadsClient extends WebSocketClient {
        /**
         * Counts the OPEN message sent and every message received; nothing here reads it.
         */
        public long Total_Messages = 0;
        /**
         * Set by onMessage on "Client Connected" and cleared on close and reconnect; the worker
         * sends scans only while it is non-null.
         */
        public volatile String Bearer_Token = null;

        public SwiftLeadsClient(URI serverUri, Draft draft) {
            super(serverUri, draft);
        }

        public SwiftLeadsClient(URI serverUri, Map<String, String> httpHeaders) {
            super(serverUri, httpHeaders);
        }

        public SwiftLeadsClient(URI serverUri, int connectTimeout) {
            // Uses the RFC 6455 draft with no extra headers; connectTimeout is in milliseconds.
            super(serverUri, new Draft_6455(), null, connectTimeout);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // With no parsing rules loaded, nothing is sent on open. No token then arrives, so
            // scans stay queued.
            if (QRLeadsParams.gQRLeadsParsingRules != null) {
                try {
                    // OPEN carries the setup file id, the device UID and the API access token.
                    String[] messageList = {"OPEN", QRLeadsParams.gQRLeadsParsingRules.gIniFileId + "", QRLeadsParams.UID, QRLeadsParams.Api_Accesstoken};

                    Gson gson = new GsonBuilder().create();
                    send(gson.toJson(messageList));
                    Total_Messages++;

                    long threadId = Thread.currentThread().getId();
                    System.out.println("Thread: " + threadId + " Opened connection");

                    // Reports "1" to the client, while SERVICE_STATE stays 2 until the server
                    // answers "Client Connected".
                    incomingHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, "1").sendToTarget();
                } catch (Exception e) {
                    long threadId = Thread.currentThread().getId();
                    System.out.println("Thread: " + threadId + " - Didn't Open");
                    SERVICE_STATE = 0;
                }
            }
        }

        @Override
        public void onMessage(String msg) {
            Total_Messages++;
            try {
                // Expects {"result": bool, "response": "<JSON array>"}. Element 0 of the array is
                // a success flag, element 1 the channel, element 2 the kind or the token, and
                // element 3 a JSON payload string.
                JSONObject jObject = new JSONObject(msg);
                Boolean result = jObject.getBoolean("result");

                if (result) {
                    Gson gson = new GsonBuilder().create();
                    Object[] serverData = gson.fromJson(jObject.getString("response"), Object[].class);

                    // An unexpected shape throws in these casts; the catch below only logs the
                    // message.
                    if ((Boolean) serverData[0]) {
                        if (((String) serverData[1]).equals("inout")) {
                            if (((String) serverData[2]).equals("Occupancy Update")) {
                                Gson gson2 = new GsonBuilder().create();
                                PriradexSessionInOutCount[] sessionCountsList = gson2.fromJson((String) serverData[3], PriradexSessionInOutCount[].class);

                                if (sessionCountsList != null && sessionCountsList.length > 0) {
                                    long threadId = Thread.currentThread().getId();
                                    System.out.println("Thread: " + threadId);

                                    // The table is created on first use and entries are replaced
                                    // per GUID, so a session missing from an update keeps its old
                                    // counts.
                                    if (QRLeadsParams._SessionInOutCounts == null)
                                        QRLeadsParams._SessionInOutCounts = new Hashtable<String, PriradexSessionInOutCount>();

                                    for (PriradexSessionInOutCount sCounts : sessionCountsList) {
                                        QRLeadsParams._SessionInOutCounts.put(sCounts.getSessionGuid(), sCounts);
                                    }
                                    incomingHandler.obtainMessage(MSG_SESSION_COUNT_UPDATE, MSG_SESSION_COUNT_UPDATE, MSG_SESSION_COUNT_UPDATE, "1").sendToTarget();
                                }
                            } else if (((String) serverData[2]).equals("Status Response")) {
                                Gson gson2 = new GsonBuilder().create();
                                String[] statusResponseParts = gson2.fromJson((String) serverData[3], String[].class);
                                if (statusResponseParts != null && statusResponseParts.length > 0) {
                                    // Only a status for the newest record counts: it clears the
                                    // pending timeout and forwards element 1. A status for an
                                    // older record is ignored.
                                    if (Long.toString(QRLeadsParams.LastRecordId).compareTo(statusResponseParts[0]) == 0) {
                                        _mThread._captureSent = 0;
                                        _mThread._captureSentSqlLiteId = null;
                                        incomingHandler.obtainMessage(MSG_CAPTURE_RESPONSE, MSG_CAPTURE_RESPONSE, MSG_CAPTURE_RESPONSE, statusResponseParts[1]).sendToTarget();
                                    }
                                }
                            }
                        } else if (((String) serverData[1]).equals("Client Connected")) {
                            // Storing the token and state 1 lets the worker loop start sending
                            // queued scans.
                            Bearer_Token = (String) serverData[2];
                            SERVICE_STATE = 1;
                        }
                    }
                } else {
                    System.out.println(msg);
                }
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            long threadId = Thread.currentThread().getId();
            System.out.println("Thread: " + threadId + " Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code + " Reason: " + reason);
            // No scan goes out until the server issues a new token.
            Bearer_Token = null;
            // Code 4000 comes from SocketThread.close() and also stops the run loop.
            if (code == 4000 && _mThread != null)
                _mThread.close();
            // Set after the 4000 check, so any other code leads the run loop to reopen the socket.
            SERVICE_STATE = 0;
            incomingHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, MSG_CONNECTION_STATE_CHANGE, "0").sendToTarget();
        }

        @Override
        public void onError(Exception ex) {
            long threadId = Thread.currentThread().getId();
            System.out.println("Thread: " + threadId + " - Error");
            // Errors are only logged; the reconnect path depends on onClose setting state 0.
            ex.printStackTrace();
        }
    }
}

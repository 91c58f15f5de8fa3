/*
 * Runs a bound Android service that keeps one Bluetooth RFCOMM link open to a paired device,
 * either listening as a server or connecting as a client, depending on flags in
 * QRLeadsParams.SPSetup. A bound client drives it through Messenger messages handled by
 * IncomingHandler, and every register, reconnect or device-name message starts a fresh
 * ServiceManagerThread. Every five seconds that thread checks serviceCurrentState and, when no
 * link is up or pending, closes the old worker threads and starts a ConnectServerThread or
 * ConnectThread. A successful connect hands the socket to ConnectedThread, which exchanges ping
 * bytes, sends or parses "<SOF>length,payload" frames and reports battery level. State changes go
 * to the client as MSG_SERVICE_STATE_CHANGE, and captures travel outward through safeList or back
 * to the client as MSG_CAPTURE_RECEIVED.
 */
package com.priradex.SwiftLeads;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class BluetoothRouter extends Service {
    /**
     * Volatile because the manager thread reads it at the end of its run to learn whether
     * StartService has replaced it.
     */
    private volatile ServiceManagerThread managerThread;
    /**
     * Written by ConnectThread or ConnectServerThread once a socket is open, and read by
     * ForwardCapture on the handler thread; null until the first connection.
     */
    ConnectedThread connectedBlueTooth = null;
    ConnectServerThread connectBlueToothServer;
    ConnectThread connectBlueTooth;
    BluetoothAdapter btAdapter;
    /**
     * Written by both connect threads; ConnectedThread keeps its own copy of the socket in a field
     * of the same name.
     */
    BluetoothSocket mmSocket;
    BluetoothServerSocket mmServerSocket;
    Set<BluetoothDevice> devicesArray;
    KeepScreenOn screenWatch = null;
    /**
     * A bonded device is chosen when its name starts with this text; set from the bind intent or
     * from MSG_SET_DEVICE_NAME.
     */
    private String selectedDeviceName = null;
    /**
     * Holds a single client; a new registration replaces the previous one. While it is null, state
     * updates and received captures are dropped.
     */
    Messenger mClients = null;

    @Override
    public void onCreate(){
        super.onCreate();
        // No client can be registered yet, so this only records STOPPED in the static field.
        serviceCurrentState = SERVICE_STATE_STOPPED;
        ServiceStatusUpdate();
    }

    /**
     * Built in a field initializer while the service is constructed, so it handles messages on the
     * service's main thread.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Each registration restarts the manager, so a client that rebinds gets a
                    // fresh connection cycle.
                    mClients = msg.replyTo;
                    SignalClientRegistered();
                    ServiceStatusUpdate();
                    StartService();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Cleared before stopping, so the STOPPED report that the manager sends when
                    // it ends never reaches this client.
                    mClients = null;
                    StopService();
                    break;
                case MSG_TRY_RECONNECT_ROUTER:
                    StartService();
                    break;
                case MSG_SET_DEVICE_NAME:
                    Bundle extras = msg.getData();
                    // A null or empty name makes the client-mode manager report NO_DEVICE_SET on
                    // every cycle instead of connecting.
                    selectedDeviceName = extras.getString("device", null);
                    StartService();
                    break;
                case MSG_GET_BONDED_DEVICES:
                    SendBondedDevicesToUI();
                    break;
                case MSG_FORWARD_CAPTURE:
                    final Bundle capBundle = msg.getData();
                    final String captureData = capBundle.getString("capture");
                    // The capture is queued only while a ConnectedThread is alive; otherwise it is
                    // dropped without notice.
                    ForwardCapture(captureData);
                    break;
                case MSG_SERVICE_STATE_CHANGE:
                    ServiceStatusUpdate();
                    break;
                case MSG_SERVICE_STOP:
                    StopService();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    /**
     * Locks safeList as ConnectedThread does while sending, so an add cannot interleave with that
     * loop's iteration and clear.
     */
    private void ForwardCapture(String captureData){
        if(connectedBlueTooth != null && connectedBlueTooth.isAlive()){
            if(connectedBlueTooth.safeList != null){
                synchronized (connectedBlueTooth.safeList){
                    connectedBlueTooth.safeList.add(captureData);
                }
            }
        }
    }
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Codes 5, 7, 8 and 10 are sent to the client; code 8 is also accepted from it to request the
     * current state, and the rest are received only.
     */
    public static final int MSG_REGISTER_CLIENT = 0;
    public static final int MSG_UNREGISTER_CLIENT = 1;
    public static final int MSG_TRY_RECONNECT_ROUTER = 2;
    public static final int MSG_SET_DEVICE_NAME = 3;
    public static final int MSG_GET_BONDED_DEVICES = 4;
    public static final int MSG_BONDED_DEVICES = 5;
    public static final int MSG_FORWARD_CAPTURE = 6;
    public static final int MSG_CAPTURE_RECEIVED = 7;
    public static final int MSG_SERVICE_STATE_CHANGE = 8;
    public static final int MSG_SERVICE_STOP = 9;
    public static final int MSG_CLIENT_REGISTERED = 10;

    public static final int SERVICE_STATE_CONNECTING = 0;
    public static final int SERVICE_STATE_CONNECTED = 1;
    public static final int SERVICE_STATE_BLUETOOTH_DISABLED = 2;
    public static final int SERVICE_STATE_BLUETOOTH_ADAPTER_UNAVAILABLE = 3;
    public static final int SERVICE_STATE_STARTING = 4;
    public static final int SERVICE_STATE_DISCONNECTED = 5;
    public static final int SERVICE_STATE_STOPPED = 6;
    public static final int SERVICE_STATE_WAITING_FOR_CLIENT = 7;
    public static final int SERVICE_STATE_STOPPING = 8;
    public static final int SERVICE_STATE_NO_DEVICE_SET = 9;
    /**
     * Static and written from the handler and from every worker thread without locking, so the
     * last writer's value is what the next status update sends.
     */
    public static int serviceCurrentState = SERVICE_STATE_STARTING;
    /**
     * Stays -1 until a BATTERY command frame arrives while in server mode.
     */
    public static int transmitterBatteryPercent = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // Lets the binding intent select a device before any MSG_SET_DEVICE_NAME is sent.
        if(intent.hasExtra("device")){ selectedDeviceName = intent.getStringExtra("device");}
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy(){
        // Only flags the manager; it ends after its current sleep of up to 5 s and then closes the
        // connections itself.
        if(managerThread != null){ managerThread.cancel(); }
        super.onDestroy();
    }

    /**
     * Wraps the bytes under key dataName; a RemoteException, raised when the client's Messenger
     * can no longer be reached, is ignored.
     */
    private void sendBytesToUI(byte[] captureData, String dataName, int msgType){
        if (mClients != null) {
            try {
                Bundle b = new Bundle();
                b.putByteArray(dataName, captureData);
                Message msg = Message.obtain(null, msgType);
                msg.setData(b);
                mClients.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    private void ServiceStatusUpdate (){
        ServiceStatusUpdate(serviceCurrentState);
    }

    private void ServiceStatusUpdate (int state){
        // The state is stored before the client check, so it is recorded even when nobody is
        // listening.
        serviceCurrentState = state;
        if (mClients != null) {
            try {
                Bundle b = new Bundle();
                b.putInt("state", serviceCurrentState);
                Message msg = Message.obtain(null, MSG_SERVICE_STATE_CHANGE);
                msg.setData(b);
                mClients.send(msg);
            } catch (RemoteException e) { }
        }
    }

    private void SignalClientRegistered(){
        if (mClients != null) {
            try {
                Message msg = Message.obtain(null, MSG_CLIENT_REGISTERED);
                mClients.send(msg);
            } catch (RemoteException e) { }
        }
    }

    /**
     * Called on register, reconnect and device-name change. A running manager is only flagged to
     * stop, not joined; it ends after its current sleep, and its own shutdown is skipped since the
     * new manager has taken over the connections.
     */
    private void StartService(){
        // From STOPPED the STOPPING report is skipped and the manager starts straight away.
        if(serviceCurrentState != SERVICE_STATE_STOPPED){
            serviceCurrentState = SERVICE_STATE_STOPPING;
            ServiceStatusUpdate();
            if(managerThread != null){
                if(managerThread.isAlive()){ managerThread.cancel(); }
                managerThread = null;
            }
        }
        serviceCurrentState = SERVICE_STATE_STARTING;
        ServiceStatusUpdate();
        managerThread = new ServiceManagerThread();
        managerThread.start();
    }

    private void StopService(){
        if(managerThread != null){
            if(managerThread.isAlive()){ managerThread.cancel(); }
            managerThread = null;
        }
    }

    private class ServiceManagerThread extends Thread{
        private boolean isRunning = false;
        public void cancel(){ isRunning = false; }

        /**
         * Returns true when a listen or connect thread was started; run ignores the result and
         * relies on serviceCurrentState to decide whether to retry.
         */
        private boolean InitConnection()
        {
            boolean rvValue = false;
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null)
            {
                serviceCurrentState = SERVICE_STATE_BLUETOOTH_ADAPTER_UNAVAILABLE;
                ServiceStatusUpdate();
                Log.i("SwiftLeads.BTR", "InitConnection: BlueTooth Adapter is unavailable");
            }
            else
            {
                btAdapter.cancelDiscovery();
                if (!btAdapter.isEnabled())
                {
                    serviceCurrentState = SERVICE_STATE_BLUETOOTH_DISABLED;
                    ServiceStatusUpdate();
                    Log.i("SwiftLeads.BTR", "InitConnection: BlueTooth Radio is disabled");
                }
                else
                {
                    // Server mode: any old link is torn down before a new listening socket is
                    // opened.
                    if(QRLeadsParams.SPSetup.charAt(84) == '1') {
                        CloseExistingConnections();

                        serviceCurrentState = SERVICE_STATE_WAITING_FOR_CLIENT;
                        ServiceStatusUpdate();
                        connectBlueToothServer = new ConnectServerThread();
                        connectBlueToothServer.start();
                        rvValue = true;
                    }
                    else{
                        // Client mode connects only when some bonded device's name starts with
                        // selectedDeviceName.
                        if(IsSelectedDevicePaired()){
                            serviceCurrentState = SERVICE_STATE_CONNECTING;
                            ServiceStatusUpdate();
                            rvValue = ConnectClientToServer();
                        }
                        else{
                            // No matching device leaves the state unchanged, so run tries again on
                            // its next cycle.
                            btAdapter.cancelDiscovery();
                        }
                    }

                }
            }
            return rvValue;
        }

        private boolean ConnectClientToServer(){
            boolean rvValue = false;
            // GetSelectedDevice applies the same prefix rule as IsSelectedDevicePaired, so it
            // returns null only if the bonded set changed between the two calls.
            BluetoothDevice device = GetSelectedDevice();
            if(device != null) {
                CloseExistingConnections();
                connectBlueTooth = new ConnectThread(device); //Connecting
                connectBlueTooth.start();
                rvValue = true;
            }
            return rvValue;
        }

        /**
         * Each worker is cancelled and then joined before its field is nulled, so no old thread is
         * still writing shared fields when a new one starts. Cancelling the connect threads closes
         * their sockets, which makes a blocked connect or accept throw, and also sets the state to
         * DISCONNECTED. A single catch covers all steps, so an exception stops the remaining
         * closes.
         */
        private void CloseExistingConnections(){
            Log.i("SwiftLeads.BTR", "Close Existing Connections");
            try {
                if(connectedBlueTooth != null){
                    if(connectedBlueTooth.isAlive()) {
                        connectedBlueTooth.cancel();
                        connectedBlueTooth.join();
                    }
                    connectedBlueTooth = null;
                }
                if(connectBlueTooth != null) { //if connectBlueTooth is not null
                    if (connectBlueTooth.isAlive()) {
                        connectBlueTooth.cancel();
                        connectBlueTooth.join();
                    }
                    connectBlueTooth = null;
                }
                if(connectBlueToothServer != null){
                    if(connectBlueToothServer.isAlive()){
                        connectBlueToothServer.cancel();
                        connectBlueToothServer.join();
                    }
                    connectBlueToothServer = null;
                }
                if(screenWatch != null){
                    if(screenWatch.isAlive()) {
                        screenWatch.cancel();
                        screenWatch.join();
                    }
                    screenWatch = null;
                }
                // Pauses half a second before the caller opens a new socket.
                sleep( 500);
            } catch(Exception e) {
                e.printStackTrace();
            }
            Log.i("SwiftLeads.BTR", "Completed - Close Existing Connections");
        }

        @Override
        public void run() {
            super.run();
            isRunning = true;
            while(isRunning){
                if(QRLeadsParams.SPSetup.charAt(84) == '1') {
                    // Because accept times out after 15 s and sets DISCONNECTED, this check
                    // reopens the listening socket on the next cycle.
                    if(serviceCurrentState != SERVICE_STATE_WAITING_FOR_CLIENT &&
                            serviceCurrentState != SERVICE_STATE_CONNECTED &&
                            serviceCurrentState != SERVICE_STATE_CONNECTING) {
                        Log.i("SwiftLeads.BTR", "Init Server Connection");
                        InitConnection();
                    }
                }
                else if(QRLeadsParams.SPSetup.charAt(83) == '1'){
                    if(selectedDeviceName != null && selectedDeviceName.length() > 0){
                        // CONNECTING is set before the connect thread starts, and a failed connect
                        // sets DISCONNECTED, which lets the next cycle retry.
                        if(serviceCurrentState != SERVICE_STATE_CONNECTED && serviceCurrentState != SERVICE_STATE_CONNECTING) {
                            Log.i("SwiftLeads.BTR", "Init Client Connection");
                            InitConnection();
                        }
                    }
                    else{
                        // Sent on every 5 s cycle for as long as no device name is set; when
                        // neither mode flag is set, the loop only sleeps.
                        ServiceStatusUpdate(SERVICE_STATE_NO_DEVICE_SET);
                    }
                }
                try {
                    sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs on the manager thread once the loop ends, so STOPPED is reported only after
            // CloseExistingConnections returns. A manager that StartService replaced leaves the
            // connections and the state to the new one.
            if(managerThread != null && managerThread != this){ return; }
            CloseExistingConnections();
            serviceCurrentState = SERVICE_STATE_STOPPED;
            ServiceStatusUpdate();
        }
    }

    /**
     * Owns one open socket until cancel, a ping timeout, a lost connection or any I/O exception
     * ends its loop; it then closes the streams and socket and reports DISCONNECTED.
     */
    private class ConnectedThread extends Thread { //ConnectedThread thread
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final BluetoothSocket mmSocket;
        private boolean isRunning = true;
        /**
         * Queue of outgoing strings, guarded by synchronizing on the list itself; filled by
         * ForwardCapture and by the battery report.
         */
        public List<String> safeList = null;

        public ConnectedThread(BluetoothSocket socket, boolean isServer) {
            safeList = new ArrayList<String>();
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                // A stream that cannot be obtained stays null, and the first use in run then
                // throws into the catch that ends the loop.
                tmpIn = socket.getInputStream();
            } catch (Exception e) {
            }
            try {
                tmpOut = socket.getOutputStream();
            } catch (Exception e) {
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void cancel() {
            isRunning = false;
        }

        @Override
        public void run() {
            String commandText;
            // Reaching CONNECTED here stops the manager from starting another connection while
            // this thread runs.
            serviceCurrentState = SERVICE_STATE_CONNECTED;
            ServiceStatusUpdate();
            Log.i("SwiftLeads.BTR", "Connected Thread: Connected");
            byte[] buffer = new byte[4096];  // buffer store for the stream
            int bytes = 0; // current write position in buffer
            // Both ping clocks start at connection time, so the 10 s receive timeout counts from
            // the moment of connecting.
            long lastPingSent = System.currentTimeMillis();
            long lastPingReceived = System.currentTimeMillis();
            // Starting at 0 makes the first battery report happen on the first pass of the loop.
            long lastBatteryReport = 0;
            boolean documentStarted = false;
            int documentSize = -1;
            int documentOffset = -1; // index of the ',' that ends the length prefix
            while (isRunning) {
                try {
                    if(QRLeadsParams.SPSetup.charAt(84) == '1'){
                        // Server: incoming messages are framed as "<SOF>length,payload"
                        if(mmInStream.available() > 0) {
                            // Restarts from empty once 4096 bytes have gathered without a
                            // completed frame.
                            if (bytes >= buffer.length) {
                                Log.i("SwiftLeads.BTR", "Message exceeds buffer, discarding.");
                                buffer = new byte[4096];
                                bytes = 0;
                                documentStarted = false;
                                documentSize = -1;
                            }
                            // Reads one byte into position bytes; commandText is built from the
                            // bytes before it, so "<SOF>" is seen on the pass after its last
                            // character arrived.
                            int read = mmInStream.read(buffer, bytes, 1);
                            Log.i("SwiftLeads.BTR", "Byte Read");
                            commandText = new String(Arrays.copyOfRange(buffer, 0, bytes), "UTF-8");
                            // indexOf returns -1 when the marker is absent, giving 4, so sofMarker
                            // >= 5 means "<SOF>" is present and points just past it.
                            int sofMarker = commandText.indexOf("<SOF>") + 5;
                            if (documentStarted) {// if documentStarted
                                // 44 is the ASCII comma; documentSize still -1 means the length
                                // digits are being read. For "<SOF>3,abc" the comma lands at 6 and
                                // the prefix is buffer[5..6) = "3".
                                if (documentSize == -1 && buffer[bytes] == 44) {
                                    Log.i("SwiftLeads.BTR", "Message Length: " + new String(Arrays.copyOfRange(buffer, sofMarker, bytes), "UTF-8"));
                                    int declaredSize;
                                    try {
                                        declaredSize = Integer.parseInt(new String(Arrays.copyOfRange(buffer, sofMarker, bytes), "UTF-8"));
                                    } catch (NumberFormatException e) {
                                        declaredSize = -1;
                                    }
                                    documentOffset = bytes;
                                    // Keeps the payload inside the 4096-byte buffer. With the
                                    // comma at 7 the largest accepted size is 4096-7-1 = 4088,
                                    // whose last byte lands at index 4095. A non-numeric, negative
                                    // or zero prefix (an empty payload) is discarded the same way.
                                    if (declaredSize < 1 || declaredSize > buffer.length - documentOffset - 1) {
                                        Log.i("SwiftLeads.BTR", "Message length out of range, discarding.");
                                        documentStarted = false;
                                        buffer = new byte[4096];
                                        bytes = 0;
                                        documentSize = -1;
                                    } else {
                                        documentSize = declaredSize;
                                    }
                                } else if (documentSize > -1 && documentSize == bytes - documentOffset) {
                                    // Copies the payload right after the comma; for the example
                                    // that is buffer[7..10) = "abc".
                                    byte[] capture = Arrays.copyOfRange(buffer, documentOffset + 1, documentSize + documentOffset + 1);
                                    commandText = new String(capture, "UTF-8");
                                    boolean commandParsed = false;
                                    // A command frame looks like "[CMD:BATTERY]=87": splitting on
                                    // '=' gives "[CMD:BATTERY]" and "87", splitting that on ':'
                                    // gives "BATTERY]", and dropping its last character gives
                                    // "BATTERY", so the percent becomes 87.
                                    if (Pattern.matches("^\\[CMD\\:.+\\]\\=.+", commandText)) {
                                        try {
                                            String[] arry = commandText.split("=", -1);
                                            String[] cmdArry = arry[0].split(":", -1);
                                            String cmd = cmdArry[1];
                                            cmd = cmd.substring(0, cmdArry[1].length() - 1);
                                            if (cmd.equals("BATTERY")) {
                                                transmitterBatteryPercent = Integer.parseInt(arry[1]);
                                                commandParsed = true;
                                            }
                                        }
                                        catch (Exception e){
                                            commandParsed = false;
                                        }
                                    }
                                    documentStarted = false;

                                    // Unknown commands and commands whose value fails to parse are
                                    // passed to the client as ordinary captures.
                                    if(!commandParsed) {
                                        sendBytesToUI(capture, "capture", MSG_CAPTURE_RECEIVED);
                                    }
                                    buffer = new byte[4096];
                                    bytes = 0;
                                    documentSize = -1;
                                }
                            } else if (sofMarker >= 5) {
                                Log.i("SwiftLeads.BTR", "Found BOM");
                                documentStarted = true;
                            } else if (read > 0 && buffer[bytes] == 6) {
                                buffer = new byte[4096];
                                Log.i("SwiftLeads.BTR", "Ping Received");
                                lastPingReceived = System.currentTimeMillis();
                                bytes = 0;
                            }
                            // This still runs after any reset above, so the next byte is stored at
                            // index 1 while index 0 holds a zero byte, which does not affect the
                            // "<SOF>" search.
                            bytes++;
                        }
                        else{
                            // Waits 50 ms when nothing is available, so the loop does not spin.
                            sleep(50);
                        }
                    }
                    else{
                        // Client mode: reads at most one byte per pass, always into index 0 since
                        // bytes is never advanced here, and only a ping byte has any effect.
                        if (mmInStream.available() > 0 && mmInStream.read(buffer, bytes, 1) == 1 && buffer[bytes] == 6) {
                            buffer = new byte[4096];
                            Log.i("SwiftLeads.BTR", "Ping Received");
                            lastPingReceived = System.currentTimeMillis();
                            bytes = 0;
                        }
                        // Each entry is framed with its UTF-8 byte length, so "héllo" goes out as
                        // "<SOF>6,héllo". The lock is held through the writes and the 10 ms
                        // pauses, so ForwardCapture waits until the queue is cleared.
                        synchronized (safeList) {
                            if (safeList.size() > 0) {
                                for (String req : safeList) {
                                    byte[] byteArray = new String(req).getBytes("UTF-8");
                                    mmOutStream.write(new String("<SOF>" + byteArray.length + "," + req).getBytes("UTF-8"));
                                    Log.i("SwiftLeads.BTR", "Sent: " + req);
                                    sleep(10);
                                }
                                safeList.clear();
                            }
                        }
                        sleep(100);
                    }

                    // Both modes send a ping every 5 s, which keeps the peer's 10 s receive
                    // timeout from expiring.
                    if (System.currentTimeMillis() - lastPingSent > 5000L) {
                        Log.i("SwiftLeads.BTR", "Sending Ping");
                        mmOutStream.write(6);
                        lastPingSent = System.currentTimeMillis();
                        Log.i("SwiftLeads.BTR", "Sent Ping");
                    }
                    // At one ping every 5 s from the peer, this fires after about two missed
                    // pings.
                    if (System.currentTimeMillis() - lastPingReceived > 10000L) {
                        Log.i("SwiftLeads.BTR", "Have not received ping in less than 10 seconds. Disconnecting connection.");
                        break;
                    }
                    if (mmSocket.isConnected() == false) {
                        Log.i("SwiftLeads.BTR", "Is no longer connected");
                        break;
                    }
                    else if(System.currentTimeMillis() - lastBatteryReport > 120000L){
                        synchronized (safeList){
                            safeList.add(FormatRouterCommand("BATTERY", Integer.toString(GetBatteryPercent())));
                        }
                        lastBatteryReport = System.currentTimeMillis();
                        Log.i("SwiftLeads.BTR", "Battery status reported.");
                    }
                } catch (Exception e) {
                    // Any exception, such as a read or write on a closed socket, ends the loop and
                    // goes on to cleanup.
                    Log.e("SwiftLeads.BTR", "Connected Thread: " + e.getMessage());
                    break;
                }
            }
            try { mmOutStream.flush(); mmOutStream.close(); } catch (Exception e) { }
            try { mmInStream.close(); } catch (Exception e) { }
            try { mmSocket.close(); } catch (Exception e) { }
            // DISCONNECTED lets the manager start a new connection on its next cycle.
            serviceCurrentState = SERVICE_STATE_DISCONNECTED;
            ServiceStatusUpdate();
            Log.i("SwiftLeads.BTR", "Disconnected - ConnectedBlueTooth");
        } //end run method
    } //ConnectedThread thread

    /**
     * Opens a client socket to the chosen device and, on success, starts ConnectedThread and
     * KeepScreenOn.
     */
    private class ConnectThread extends Thread { //ConnectThread thread - Client
        BluetoothDevice mmDevice;
        /**
         * Must match the UUID that ConnectServerThread listens on for the two ends to find each
         * other.
         */
        private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        private void GetRfCommSocket(){
            btAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);//Connecting
                try {
                    // Blocks until connected or failed; cancel closes mmSocket from another thread
                    // to abort the wait.
                    mmSocket.connect();

                    connectedBlueTooth = new ConnectedThread(mmSocket, false);
                    connectedBlueTooth.start();

                    // Started only in client mode, after the link is up.
                    screenWatch = new KeepScreenOn();
                    screenWatch.start();
                } catch (IOException e) {
                    try { mmSocket.close(); }
                    catch (Exception e1) {}
                    // A failed connect sets DISCONNECTED so the manager retries on its next cycle.
                    serviceCurrentState = SERVICE_STATE_DISCONNECTED;
                    ServiceStatusUpdate();
                    Log.e("SwiftLeads.BTR", "ConnectThread 1: " + e.getMessage());
                }
            } catch (Exception e2) {
                try { mmSocket.close(); }
                catch (Exception e3) {}
                Log.e("SwiftLeads.BTR", "ConnectThread 2: " + e2.getMessage());
                serviceCurrentState = SERVICE_STATE_DISCONNECTED;
                ServiceStatusUpdate();
            }
        }

        @Override
        public void run() {
            GetRfCommSocket();
        }

        public void cancel() {
            try { if(mmSocket != null){mmSocket.close();} }
            catch (Exception e) {}
            serviceCurrentState = SERVICE_STATE_DISCONNECTED;
            ServiceStatusUpdate();
        }
    } //ConnectThread thread

    /**
     * Listens once for a single incoming connection and, on success, starts ConnectedThread in
     * server mode.
     */
    private class ConnectServerThread extends Thread { //ConnectServerThread thread - Server
        private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        public ConnectServerThread() { }

        private void GetRfCommSocket(){
            btAdapter.cancelDiscovery();
            try {
                // Registers the listening socket under the name "SwiftLeads" with the same UUID
                // that ConnectThread uses.
                mmServerSocket = btAdapter.listenUsingRfcommWithServiceRecord("SwiftLeads", MY_UUID);
                try {
                    Log.i("SwiftLeads.BTR", "ConnectServerThread: Waiting for Client");
                    // Waits up to 15000 ms; a timeout throws IOException, which sets DISCONNECTED
                    // and makes the manager listen again.
                    mmSocket = mmServerSocket.accept(15000);
                    Log.i("SwiftLeads.BTR", "ConnectServerThread: Client Accepted");
                    connectedBlueTooth = new ConnectedThread(mmSocket, true);
                    connectedBlueTooth.start();
                } catch (IOException e) {
                    try {mmServerSocket.close();}
                    catch (IOException c) {}
                    serviceCurrentState = SERVICE_STATE_DISCONNECTED;
                    ServiceStatusUpdate();
                    Log.e("SwiftLeads.BTR", "ConnectServerThread 2: " + e.getMessage());
                }
                // Only the listening socket is closed; the accepted socket stays open for
                // ConnectedThread.
                mmServerSocket.close();
            } catch (IOException e2) {
                try {mmServerSocket.close();}
                catch (IOException d) {}
                Log.e("SwiftLeads.BTR", "ConnectServerThread 2: " + e2.getMessage());
                serviceCurrentState = SERVICE_STATE_DISCONNECTED;
                ServiceStatusUpdate();
            }
        }

        @Override
        public void run() {
            GetRfCommSocket();
        }

        public void cancel() {
            // Closing the server socket makes a pending accept throw, which ends this thread so
            // CloseExistingConnections can join it.
            try { if(mmServerSocket != null){mmServerSocket.close();} }
            catch (Exception e) {}
            serviceCurrentState = SERVICE_STATE_DISCONNECTED;
            ServiceStatusUpdate();
        }
    }

    /**
     * Every 5 s, while QRLeadsParams.isRooted is false and the screen is off, it runs the root
     * check on the first such pass and calls RootUtil.TurnScreenOn on later ones.
     */
    private class KeepScreenOn extends Thread {
        private boolean isRunning = true;

        public void cancel() {
            isRunning = false;
        }

        private boolean isScreenOn() {
            boolean screenOn = false;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);//here you get the service object
            // PowerManager.isInteractive exists from API 20 (KITKAT_WATCH); older versions use
            // isScreenOn.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ){
                screenOn = pm.isScreenOn();
            }else{
                screenOn = pm.isInteractive();
            }
            return screenOn;
        }

        @Override
        public void run() {
            while (isRunning) {
                if (!QRLeadsParams.isRooted) {
                    if (!isScreenOn()) {
                        if (false == RootUtil.HasRootBeenChecked()) {
                            RootUtil.GetDeviceRootStatus();
                        } else if (!RootUtil.TurnScreenOn()) {
                            Log.i("SwiftLeads.BTR", "Failed To Turn Screen On.");
                        }
                    }
                }
                try { sleep(5000L); } catch (Exception e) {}
            }
        }
    }

    /**
     * Sends the bonded devices as a JSON array of [name, address] pairs, such as
     * [["name","address"]]; with no adapter the client receives "[]".
     */
    private void SendBondedDevicesToUI(){
        List<String[]> devices = new ArrayList<String[]>();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if(bluetooth != null) {
            Set<BluetoothDevice> bondedDevices = bluetooth.getBondedDevices();
            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
            while(iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                String[] pair = { device.getName(), device.getAddress() };
                devices.add(pair);
            }
        }
        try {
            Gson gson = new Gson();
            String json = gson.toJson(devices);
            byte[] jsonBytes = json.getBytes("UTF-8");
            sendBytesToUI(jsonBytes, "devices", MSG_BONDED_DEVICES);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches by prefix, so a selected name "Scanner" matches a device named "Scanner-01"; in
     * client mode run reaches this only with a non-empty name.
     */
    private boolean IsSelectedDevicePaired(){
        if(btAdapter != null) {
            devicesArray = btAdapter.getBondedDevices();
            if (devicesArray.size() > 0) {
                for (BluetoothDevice bt : devicesArray) {
                    if (bt.getName() != null && bt.getName().indexOf(selectedDeviceName) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first bonded device, in the set's iteration order, whose name starts with
     * selectedDeviceName.
     */
    private BluetoothDevice GetSelectedDevice(){
        if(btAdapter != null) {
            devicesArray = btAdapter.getBondedDevices();
            if (devicesArray.size() > 0) {
                for (BluetoothDevice bt : devicesArray) {
                    if (bt.getName() != null && bt.getName().indexOf(selectedDeviceName) == 0) {
                        return bt;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it, so it runs
        // only while bound.
        return Service.START_NOT_STICKY;
    }

    /**
     * Builds the "[CMD:name]=value" form that ConnectedThread's pattern recognizes, such as
     * "[CMD:BATTERY]=87".
     */
    private String FormatRouterCommand(String cmd, String value){
        return "[CMD:" + cmd + "]=" + value;
    }

    private int GetBatteryPercent(){
        int bLevel = 0;
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = getBaseContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            // EXTRA_LEVEL is returned unscaled, and 0 when no battery intent is available.
            bLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return bLevel;
    }
}

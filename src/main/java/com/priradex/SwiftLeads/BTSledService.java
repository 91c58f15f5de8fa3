/*
 * Runs an Android bound service that keeps RFCOMM links to a paired sled device and a paired
 * printer, and reports their state and the sled's framed data to one client Messenger. Client
 * commands arrive through IncomingHandler and worker-thread results through
 * BluetoothConnectionHandler, both on the main looper, so the state changes made in those two
 * handlers never run at the same time. A sled connect request checks the adapter and pairing and
 * starts ConnectThread; its success message then starts ConnectedThread on the socket left in
 * mmSocket, which in turn starts KeepAliveThread on that same socket. The two session threads
 * coordinate only through the volatile countDelay and SLED_COMMAND_ACTION fields. Printer data
 * goes out on the stored printer stream, or through ConnectPrinterThread, which connects first and
 * then writes it.
 */
package com.priradex.SwiftLeads;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BTSledService extends Service {
	public final static int BEACON_TRANSACTION_RECEIVED = 1111;
	/**
	 * Codes the worker threads post to BluetoothConnectionHandler as Message.what. BT_STATE_ON,
	 * BT_STATE_OFF and BT_MESSAGE_READ also reach the client directly as the what of a status
	 * message.
	 */
	public final static int BT_CONNECTION_SUCCESS = 0;
	public final static int BT_CONNECTION_FAILED = 1;
	public final static int BT_CLOSE_SOCKET_FAILED = 2;
	public final static int BT_STATE_ON = 6;
	public final static int BT_STATE_OFF = 7;
	public final static int BT_NO_BLUETOOTH = 8;
	public final static int BT_STATE_UNKNOWN = 9;
	public final static int BT_MESSAGE_READ = 10;
	public final static int BT_READ_FAILED = 11;
	public final static int BTPRN_CONNECTION_SUCCESS = 100;
	public final static int BTPRN_CONNECTION_FAILED = 101;
	public final static int BTPRN_CLOSE_SOCKET_FAILED = 102;
	public final static int BT_NON_MESSAGE_READ = 12;
	public final static int BTPRN_TRY_RECONNECT = 113;
	public final static int BT_TRY_RECONNECT = 13;
	/**
	 * Bundle key used by every sendMessageToUI and sendBytesToUI call here, so the client reads
	 * both text and byte payloads under this one key.
	 */
	public final static String MSG_FROM_BT_SVC = "Msg From BT Svc";
	
	/**
	 * Sled states travel to the client as Message.what, not in the Bundle; the Bundle only carries
	 * a descriptive text.
	 */
	public final static int SLED_CONNECTED = 0;
	public final static int SLED_NOT_CONNECTED = 1;
	public final static int SLED_CONNECTION_UNKNOWN = 2;
	
	public final static int SLED_NOT_PAIRED = 3;
	public final static int SLED_PAIRED = 4;
	public final static int SLED_PAIRING_STATE_UNKNOWN = 5;
	
	/**
	 * Printer states use the 100–301 range, so after registering, a client can tell them apart
	 * from the sled states 0–5 that arrive the same way.
	 */
	public final static int PRINTER_CONNECTED = 100;
	public final static int PRINTER_CONNECTION_UNKNOWN = 200;
	public final static int PRINTER_NOT_CONNECTED = 300;
	public final static int PRINTER_NOT_PAIRED = 301;

	/**
	 * Idle time is computed as countDelay * KEEP_ALIVE_SLEEP, but the actual wait per cycle is
	 * KEEP_ALIVE_SLEEP_LOOP_COUNT one-second sleeps (10 × 1000 ms). Both must change together, or
	 * the idle threshold stops matching real time.
	 */
	public final static int KEEP_ALIVE_SLEEP = 10000;
	public final static int KEEP_ALIVE_SLEEP_LOOP_COUNT = 10;
	public final static int HAS_BEEN_USED_READ_COUNT = 5;
	public final static int HAS_BEEN_USED_DELAY = 600000;
	
	/**
	 * Values of SLED_COMMAND_ACTION. CONFIRM_COMMAND_MODE_OK makes ConnectedThread stop parsing
	 * frames and scan for an OK reply instead; DO_NOT_SHUT_DOWN_SLED is the normal parsing mode.
	 */
	public final static int SHUT_DOWN_SLED = 0;
	public final static int DO_NOT_SHUT_DOWN_SLED = 1;
	public final static int CONFIRM_COMMAND_MODE_OK = 2;
	public final static int EXIT_SLED_DELAY = 3;

	public final static int DO_NOT_RECONNECT = 4;
	
	public final static String TAG = "BTSledService";
    public final static String PRIRADEX_BT_SLED_SERVICE_KEY = "PriradexBTSledService";
    public final static String PRIRADEX_TR_COUNT_KEY = "PriradexTRCountKey ";

    /**
     * Set by TryToConnectToSled; IsPairedSled, GetSledDevice and CancelDiscovery return false,
     * null or do nothing until it is set.
     */
    BluetoothAdapter btAdapter;
	/**
	 * Set by TryToConnectToPrinter before any ConnectPrinterThread is started, so the printer
	 * thread and the BTPRN_ handler cases find it non-null.
	 */
	BluetoothAdapter btPrinterAdapter;
	
	ConnectThread connectBlueTooth;
	ConnectPrinterThread connectPrinterBlueTooth;
	/**
	 * Written by ConnectThread and read by BluetoothConnectionHandler on BT_CONNECTION_SUCCESS to
	 * build the ConnectedThread, so a later ConnectThread replaces the socket the next session
	 * will use.
	 */
	private BluetoothSocket mmSocket;
	/**
	 * Shared by ConnectPrinterThread, TrySendDataToPrinter and ConnectPrinterThread.cancel; each
	 * new printer connect overwrites it.
	 */
	private static BluetoothSocket printerSocket;
	/**
	 * Output stream of the connected printer socket; TrySendDataToPrinter reuses it for as long as
	 * PrinterConnectionState stays PRINTER_CONNECTED.
	 */
	OutputStream OutStream = null;
	
	AlertDialog.Builder sledDisconnectedAlert;
	/**
	 * Reused for three separate registrations in onCreate; only the receiver instance is needed
	 * afterwards.
	 */
	IntentFilter filter;
	BroadcastReceiver receiver;
	/**
	 * Overwritten by every bonded-device lookup, for both the sled and the printer.
	 */
	Set<BluetoothDevice> devicesArray;
	Handler handler;
		
	/**
	 * what codes a client sends; IncomingHandler dispatches them.
	 */
	public static final int MSG_REGISTER_CLIENT = 0;
	public static final int MSG_UNREGISTER_CLIENT = 1;
	public static final int MSG_SLED_KEEP_ALIVE_DELAY = 3;
	public static final int MSG_TRY_RECONNECT_SLED = 2;
	public static final int MSG_SEND_DATA_TO_PRINTER = 4;
	
	
	boolean BluetoothVerbose = true;
	/**
	 * Public status fields, written from the main looper and from worker threads.
	 */
	public int BluetoothState = BT_STATE_UNKNOWN;
	public int SledPairingState = SLED_PAIRING_STATE_UNKNOWN;
	public int SledConnectionState = SLED_CONNECTION_UNKNOWN;
	public int PrinterConnectionState = PRINTER_CONNECTION_UNKNOWN;
	public int SLED_MAX_CONNECT = 100;
	public int SLED_MAX_DISCOVERY = 100;
	/**
	 * Milliseconds without a complete sled frame before KeepAliveThread switches from pings to
	 * command mode. The default 300000 is reached after 30 cycles of 10 s;
	 * MSG_SLED_KEEP_ALIVE_DELAY can replace it.
	 */
	public int SLED_KEEP_ALIVE_DELAY = 300000;
	/**
	 * Volatile because KeepAliveThread sets it to CONFIRM_COMMAND_MODE_OK and ConnectedThread sets
	 * it back after an OK, each polling the other's write.
	 */
	public volatile int SLED_COMMAND_ACTION = DO_NOT_SHUT_DOWN_SLED;
	/**
	 * Upper bound on command-mode attempts per idle period, one second apart, so at most about 20
	 * s of retries.
	 */
	public final static int PUT_SLED_COMMAND_MODE_RETRY_MAX = 20;
	public int CountConfirmCommanModeOk = 0;
	/**
	 * Reset to 0 by TryToConnectToSled when no sled is paired and incremented only in the
	 * discovery-finished branch of the receiver.
	 */
	int discoveryRetry = 0;
	/**
	 * Keep-alive cycles since the last complete sled frame: KeepAliveThread increments it and
	 * ConnectedThread resets it on every frame and at shutdown, so a steady data flow keeps
	 * command mode from starting.
	 */
	volatile int countDelay = 0;

	ConnectedThread connectedBlueTooth = null;
	/**
	 * Only one client is held; MSG_REGISTER_CLIENT replaces any earlier one and
	 * MSG_UNREGISTER_CLIENT clears it.
	 */
	Messenger mClients = null;
	
	/**
	 * Limits the adapter-off path to one delayed retry; MSG_TRY_RECONNECT_SLED clears it so every
	 * client request gets its own retry.
	 */
	private boolean _dodgeReconnect = false;
	
	/**
	 * Built on the main looper, so client commands run on the same thread as
	 * BluetoothConnectionHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("SwiftLeads.Bluetooth", "Bluetooth onBind");		
		// The client talks to the service only through this Messenger binder.
		return mMessenger.getBinder();
	}
		
	  @Override
	  public void onCreate() {
	      super.onCreate();
	      // Created before any connect path can run, because TryToConnectToSled and all worker
	      // threads post to it.
	      handler = new BluetoothConnectionHandler(Looper.getMainLooper());  
	      Log.i("SwiftLeads.Bluetooth", "Bluetooth onCreate");		
	      
	      //Register Intent to Check For Connection State After Discovery and Enumerate bonded devices
	      filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	      receiver = new BlueToothBroadcastReceiver();
	      // The same receiver instance is registered for three actions, so the single
	      // unregisterReceiver in onDestroy removes all three.
	      registerReceiver(receiver, filter);
	      filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	      this.registerReceiver(receiver, filter);
	      //Receive notifications when BT service is turned on/off...
	      filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	      this.registerReceiver(receiver, filter);
	  }
	  
	  @Override
	  public void onDestroy() {
		 Log.i("SwiftLeads.Bluetooth", "Bluetooth Destroyed"); 
		  
		  unregisterReceiver(receiver);
		  // A pending adapter retry must not connect for a destroyed service
		  handler.removeCallbacksAndMessages(null);
		  //Shutdown attached threads
		  if(connectBlueTooth != null)
			  connectBlueTooth.cancel();
		  if(connectedBlueTooth != null)
			  connectedBlueTooth.cancel();
          if(connectPrinterBlueTooth != null)
			  connectPrinterBlueTooth.cancel();
		  super.onDestroy();
	  }
	  
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
		  Log.i("SwiftLeads.Bluetooth", "Bluetooth onStartCommand");
			// START_NOT_STICKY means the system does not recreate the service after killing it;
			// connection work starts only from client messages.
			return START_NOT_STICKY;
	  }
	 
	  //This is the code which handles the state of the Bluetooth device
	  private void TryToConnectToSled() {	
			// Runs on the main looper, from MSG_TRY_RECONNECT_SLED or from the posted retry below.
			// Each exit either reports a state to the client, hands off to
			// HandleBlueToothConnectionWithSled, or records BT_NO_BLUETOOTH when there is no
			// adapter.
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if(btAdapter == null) {
				BluetoothState = BT_NO_BLUETOOTH;
				return;
			}
			// Discovery is stopped before connecting because an active scan slows RFCOMM connects.
			btAdapter.cancelDiscovery();
			
			if(!btAdapter.isEnabled()) {
				boolean sendFailedToUI = false;
				SledConnectionState = SLED_NOT_CONNECTED;
				Log.i("SwiftLeads..Bluetooth", "BlueTooth Adapter is off");
				// Rooted devices try to switch the adapter on directly instead of waiting for the
				// user.
				if(RootUtil.GetDeviceRootStatus()) {
					//Try to turn on BlueTooth through root access...
					Log.i("SwiftLeads..Bluetooth", "Rooted Device: Attempting to turn bluetooth on");
					if(RootUtil.SetDeviceBlueToothState(true)) {
						// Blocks the calling thread for 2 s to give the adapter time to come up
						// before it is checked again.
						try {Thread.sleep(2000);}catch(Exception ex) {}
						if(!btAdapter.isEnabled()) {							
							Log.i("SwiftLeads..Bluetooth", "BlueTooth Was not enabled.");
							sendFailedToUI = true;
						}else{
							Log.i("SwiftLeads..Bluetooth", "BlueTooth Has been enabled.");
							// The recursive call finds the adapter enabled and takes the
							// paired/unpaired branch, so it recurses at most once from here.
							TryToConnectToSled();
						}
					}else{
						Log.e("SwiftLeads..Bluetooth", "Rooted Device: Failed to turn BlueTooth On.");
						sendFailedToUI = true;
					}
				}else{
					//We are not a rooted device, so just take over and wait...
					Log.i("SwiftLeads..Bluetooth", "Not a rooted device.");
					// Without root, the service only waits for the user to turn Bluetooth on.
					BluetoothState = BT_STATE_OFF;
					btAdapter.cancelDiscovery();
					if(_dodgeReconnect == false) {
						//Try Once More to connect
						Log.i("SwiftLeads..Bluetooth", "Waiting 5 seconds for BlueTooth Adapter.");
						// Only one extra attempt: _dodgeReconnect is set before the retry, so a
						// second pass with the adapter still off reports SLED_NOT_CONNECTED. The
						// retry is posted, so the main looper is not blocked while waiting.
						_dodgeReconnect = true;
						handler.postDelayed(new Runnable() {
							public void run() {
								Log.i("SwiftLeads..Bluetooth", "Attempting to Connect To Sled.");
								TryToConnectToSled();
							}
						}, 5000);
					}else{
						Log.i("SwiftLeads..Bluetooth", "Sending SLED_NOT_CONNECTED To UI.");
						sendFailedToUI = true;
					}
				}//Not Rooted
				// SledConnectionState was set to SLED_NOT_CONNECTED above, so the client receives
				// what = 1.
				if(sendFailedToUI)
					sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, SledConnectionState);
				return;
			}else { //BlueToothAdapter is ON !!!
				BluetoothState = BT_STATE_ON;
				SledConnectionState = SLED_NOT_CONNECTED;
				// Only a bonded device whose name starts with the sled signature counts; unpaired
				// sleds are reported rather than discovered.
				if(IsPairedSled()) {
					SledPairingState = SLED_PAIRED;
					HandleBlueToothConnectionWithSled();
				}else{ //Not Paired: tell the UI
					// A fresh unpaired result resets the discovery counter the receiver reads.
					discoveryRetry = 0;
					SledPairingState = SLED_NOT_PAIRED;
					btAdapter.cancelDiscovery();
					SledPairingState = SLED_NOT_PAIRED;
					sendMessageToUI("Sled not paired", MSG_FROM_BT_SVC, SLED_NOT_PAIRED);
				}				
			}
		}
		
		/**
		 * Routes one print job by PrinterConnectionState. When connected, the data is written at
		 * once on the main looper; on failure both socket and stream are closed and
		 * PRINTER_NOT_CONNECTED (300) is sent, so the next job reconnects. The three other states
		 * go through TryToConnectToPrinter.
		 */
		private void TrySendDataToPrinter(String DataToWrite) {
			//Switch on Printer Connection State
			switch(PrinterConnectionState)	{
				case PRINTER_CONNECTED:
					boolean success = WriteToPrinter(DataToWrite, printerSocket, OutStream);
					if(!success) {
						try{printerSocket.close();} catch(IOException ex) {}
						try{OutStream.close();} catch(IOException ex) {}
						//Status: Fail => Signal the UI that we were not able to send this message...
						PrinterConnectionState = PRINTER_NOT_CONNECTED;
						sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, PrinterConnectionState);
						btPrinterAdapter.cancelDiscovery();
					}
					break;
				// Here the data rides along with the connect thread and is written only after the
				// socket connects; if the adapter is off or no printer is paired, nothing is
				// written and the client gets no message.
				case PRINTER_CONNECTION_UNKNOWN:
				case PRINTER_NOT_CONNECTED:
				case PRINTER_NOT_PAIRED:
					TryToConnectToPrinter(DataToWrite);
					break;
				default:
					break;
			}
		}
		
		private void TryToConnectToPrinter(String DataToWrite) {
			// PrinterConnectionState is reset to NOT_CONNECTED before the pairing check, so a
			// failed attempt never leaves it at PRINTER_CONNECTED.
			btPrinterAdapter = BluetoothAdapter.getDefaultAdapter();
			if(btPrinterAdapter == null) {
				BluetoothState = BT_NO_BLUETOOTH;
				return;
			}
			if(!btPrinterAdapter.isEnabled()) {
				BluetoothState = BT_STATE_OFF;
				return;
			}else{ //BlueToothAdapter is ON !!!
				BluetoothState = BT_STATE_ON;
				PrinterConnectionState = PRINTER_NOT_CONNECTED;
				if(IsPairedPrinter()) {
					HandleBlueToothConnectionWithPrinter(DataToWrite);
				}else{
					PrinterConnectionState = PRINTER_NOT_PAIRED;
					btPrinterAdapter.cancelDiscovery();
				}				
			}
		}
		  
		/**
		 * Does nothing when no matching printer is bonded. Otherwise a still-running earlier
		 * thread is cancelled and interrupted up to 30 times with no pause between tries, and a
		 * new ConnectPrinterThread carrying the data is started in both branches.
		 */
		private void HandleBlueToothConnectionWithPrinter(String DataToWrite) {
			BluetoothDevice PriradexDevice = GetPrinterDevice();
			if(PriradexDevice != null) {
				if(connectPrinterBlueTooth != null) {
					//This is the work around strategy for threads that are broken...
					for(int i=0; i<30; i++) {
						if(connectPrinterBlueTooth.isAlive()) {
							connectPrinterBlueTooth.cancel();
							connectPrinterBlueTooth.interrupt();
						}
					}
					connectPrinterBlueTooth = new ConnectPrinterThread(PriradexDevice, DataToWrite);
					connectPrinterBlueTooth.start();
				}else{
					connectPrinterBlueTooth = new ConnectPrinterThread(PriradexDevice, DataToWrite);
					connectPrinterBlueTooth.start();
				}
			}
		}
		
		/**
		 * Starts a ConnectThread only when neither a ConnectThread nor a ConnectedThread is alive.
		 * Otherwise it cancels the live one and posts BT_CONNECTION_FAILED, so with a session
		 * running, the first reconnect request ends it and a second request starts the new
		 * connect.
		 */
		private void HandleBlueToothConnectionWithSled() {
			BluetoothDevice PriradexDevice = GetSledDevice();
			if(PriradexDevice != null) {
				if(connectBlueTooth != null) {
					if(connectBlueTooth.isAlive()) {//If this is alive just Cancel it...
						connectBlueTooth.cancel();
						connectBlueTooth.interrupt();
						handler.sendEmptyMessage(BT_CONNECTION_FAILED);
					}else{ //Else: ConnectBlueTooth is dead...
						if(connectedBlueTooth != null) {
							if(connectedBlueTooth.isAlive()) {
								connectedBlueTooth.cancel();
								connectedBlueTooth.interrupt();
								handler.sendEmptyMessage(BT_CONNECTION_FAILED);	
							}else{ //The connectedBlueTooth is not alive so ...
								connectBlueTooth = new ConnectThread(PriradexDevice);
								connectBlueTooth.start();	
							}
						}else{ //The ConnectedBlueTooth does not exist so try to create one...
							connectBlueTooth = new ConnectThread(PriradexDevice);
							connectBlueTooth.start();
						}
					}
				}else{ //The ConnectBlueTooth = null, try to connect to the Sled
					connectBlueTooth = new ConnectThread(PriradexDevice);
					connectBlueTooth.start();
				}
			}
		}
		
		/**
		 * Puts the status code in Message.what and the text under Key. With no client registered
		 * it does nothing, and a RemoteException is swallowed without clearing mClients.
		 */
		private void sendMessageToUI(String message, String Key, int BT_Code) {
			if(mClients != null) {
				try{
					Bundle b = new Bundle();
		            b.putString(Key, message); 
					Message msg = Message.obtain(null, BT_Code);
					msg.setData(b);
					mClients.send(msg);
				}catch(RemoteException ex) {
					//UI Client Is Dead...
				}
			}
		}
		
		/**
		 * Same delivery as sendMessageToUI, but with a raw byte payload; used for sled frames.
		 */
		private void sendBytesToUI(byte[] bytes, String Key, int BT_Code) {
			if(mClients != null) {
				try{
					Bundle b = new Bundle();
		            b.putByteArray(Key, bytes); 
					Message msg = Message.obtain(null, BT_Code);
					msg.setData(b);
					mClients.send(msg);
				}catch(RemoteException ex) {
					//UI Client Is Dead...
				}
			}
		}
		
		/**
		 * Encodes as US-ASCII, where String.getBytes replaces unmappable characters with '?', then
		 * writes and flushes. Returns true only if both calls finish without an IOException.
		 */
		boolean WriteToPrinter(String commandData, BluetoothSocket PrinterSocket, OutputStream PrinterOutStream) {
			//This function will write data to the Printer !!!
			boolean returnValue = false;
			//Convert to US-ASCII
			byte[] asciiBytes = commandData.getBytes(Charset.forName("US-ASCII"));
			try {
				PrinterOutStream.write(asciiBytes);
				PrinterOutStream.flush();
				returnValue = true;
			} catch (IOException e) {
			}
			return returnValue;
		}
						
		/**
		 * True if any bonded device name starts with the sled signature (indexOf == 0). Devices
		 * with a null name are skipped; a null adapter or an empty bond set gives false.
		 */
		private boolean IsPairedSled() {
			boolean returnValue = false;
			if(btAdapter != null) {
				devicesArray = btAdapter.getBondedDevices();
				if(devicesArray.size() > 0) {
					for(BluetoothDevice device:devicesArray) {
						String deviceName = device.getName();
						if(deviceName != null && deviceName.indexOf(QRLeadsParams.PriradexBluetoothDeviceSignature) == 0) {
							returnValue = true;
							break;
						}
					}
				}
			}			
			return returnValue;
		}
		
		//TODO: This is an inefficient way to just find the printer, and should be changed...
		private boolean IsPairedPrinter() {
			boolean returnValue = false;
			if(btPrinterAdapter != null) {
				devicesArray = btPrinterAdapter.getBondedDevices();
				if(devicesArray.size() > 0) {
					for(BluetoothDevice device:devicesArray) {
						String deviceName = device.getName();
						if(deviceName != null && (deviceName.indexOf("Blue") == 0 || deviceName.indexOf("MHT") == 0)) {
							returnValue = true;
							break;
						}
					}
				}
			}
			return returnValue;
		}
		
		/**
		 * Returns the first matching bonded device in the set's iteration order, so with several
		 * matching sleds bonded the choice follows that order.
		 */
		private BluetoothDevice GetSledDevice() {
			if(btAdapter != null) {
				devicesArray = btAdapter.getBondedDevices();
				if(devicesArray.size() > 0) {
					for(BluetoothDevice device:devicesArray) {
						String deviceName = device.getName();
						// Matches by prefix on the device name against
						// QRLeadsParams.PriradexBluetoothDeviceSignature.
						if(deviceName != null && deviceName.indexOf(QRLeadsParams.PriradexBluetoothDeviceSignature) == 0)
							return device;
					}
				}
			}
			return null;
		}
		
		/**
		 * Uses the same prefix test as IsPairedPrinter and also returns the first match in
		 * iteration order.
		 */
		private BluetoothDevice GetPrinterDevice() {
			if(btPrinterAdapter != null) {
				devicesArray = btPrinterAdapter.getBondedDevices();
				if(devicesArray.size() > 0) {
					for(BluetoothDevice device:devicesArray) {
						String deviceName = device.getName();
						if(deviceName != null && (deviceName.indexOf("Blue") == 0 || deviceName.indexOf("MHT") == 0))
							return device;
					}
				}
			}
			return null;
		}
		
		/**
		 * Null-safe wrapper used by the broadcast receiver, which may run before any connect
		 * attempt has set btAdapter.
		 */
		private void CancelDiscovery() {
			if(btAdapter != null) {
				btAdapter.cancelDiscovery();
			}
		}
	
	/**
	 * One-shot printer connect: each job while disconnected gets its own thread, which connects
	 * and then writes that job's data.
	 */
	private class ConnectPrinterThread extends Thread {
		//Serial Port Profile UUID
		private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		String mDataToWrite = "";
		BluetoothDevice Device;
		
		public ConnectPrinterThread(BluetoothDevice device, String DataToWrite) {
			Device = device;
			mDataToWrite = DataToWrite;
		}
		/**
		 * connect() blocks this worker thread until it succeeds or fails. On success the state is
		 * set here and also posted as BTPRN_CONNECTION_SUCCESS, then the data is written on the
		 * new stream; on failure only BTPRN_CONNECTION_FAILED is posted.
		 */
		private void GetPrinterRfCommSocket() {
			boolean connected = false;
			//First get a connection
			btPrinterAdapter.cancelDiscovery();
			try {
				// The socket is created with the SPP UUID and stored in the shared static field,
				// so cancel() can close it from another thread.
				printerSocket = Device.createRfcommSocketToServiceRecord(MY_UUID);
				try{
					printerSocket.connect(); //This will block until it succeeds or throws an exception
					connected = true;
				}catch(IOException connectException) {
					printerSocket.close();
				}
			}catch(IOException ex) {
			}
			if(connected) {
				//Connection Made...
				PrinterConnectionState = PRINTER_CONNECTED;
				handler.sendEmptyMessage(BTPRN_CONNECTION_SUCCESS);
				
				try {
					// Kept in the service field so that later jobs skip the connect and write
					// directly.
					OutStream = printerSocket.getOutputStream();
					boolean success = WriteToPrinter(mDataToWrite, printerSocket, OutStream);
					if(!success) {
						try{printerSocket.close();} catch(IOException ex) {}
						try{OutStream.close();} catch(IOException ex) {}
						//Status: Fail => Signal the UI that we were not able to send this message...
						PrinterConnectionState = PRINTER_NOT_CONNECTED;
						sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, PrinterConnectionState);
						btPrinterAdapter.cancelDiscovery();
					}
				} catch (IOException e) {
				}
			}else{
				handler.sendEmptyMessage(BTPRN_CONNECTION_FAILED);
			}
		}
		
		/**
		 * Makes one connect-and-write attempt and then ends; there is no retry loop.
		 */
		public void run() {
			GetPrinterRfCommSocket();
		}
		
		/**
		 * Closing the socket makes a blocked connect() throw, which ends the thread.
		 */
		public void cancel() {
			try{
				// Null until the first printer connect has created its socket
				if(printerSocket != null)
					printerSocket.close();
			}catch(IOException ex) {
				
			}
		}		
	}
	
	/**
	 * One-shot sled connect; its result reaches the service only through a handler message.
	 */
	private class ConnectThread extends Thread {
		private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		BluetoothDevice mmDevice;
		
		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}	
		
		/**
		 * Leaves the socket in the service's mmSocket and posts BT_CONNECTION_SUCCESS or
		 * BT_CONNECTION_FAILED. The success handler relies on mmSocket already holding the
		 * connected socket when that message arrives.
		 */
		private void GetRfCommSocket() {
			//Get BT Socket...
			boolean connected = false;
			//First get a connection
			btAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				try{
					mmSocket.connect(); //This will block until it succeeds or throws an exception
					connected = true;
				}catch(IOException connectException) {
					try {
						mmSocket.close();
					}catch(IOException ex) {
						Log.i("SwiftLeads.Bluetooth", "Bluetooth Connect Thread Exception 2");
						ex.printStackTrace();
					}
				}
			}catch(IOException ex) {
				try {
					if(mmSocket != null)
						mmSocket.close();
				}catch(IOException closeException) {
					Log.i("SwiftLeads.Bluetooth", "Bluetooth Connect Thread Exception 1");
					closeException.printStackTrace();
				}
			}
			// Posted to the main looper, where BluetoothConnectionHandler starts or refuses the
			// read session.
			if(connected) {
				//Connection Made...
				Log.i("SwiftLeads.Bluetooth", "Bluetooth Connection Success");
				handler.sendEmptyMessage(BT_CONNECTION_SUCCESS);
			}else{
				Log.i("SwiftLeads.Bluetooth", "Bluetooth Connection Failed");
				handler.sendEmptyMessage(BT_CONNECTION_FAILED);
			}
		}
		
		/**
		 * If a ConnectedThread is still alive, no connect is attempted and no message is posted,
		 * so the client keeps whatever state it last received.
		 */
		public void run() {
			if(connectedBlueTooth !=  null) {
				if(!connectedBlueTooth.isAlive())
					GetRfCommSocket();
			}else{
				GetRfCommSocket();
			}			
		}
		
		/**
		 * Closing the socket aborts a blocked connect(), which then posts BT_CONNECTION_FAILED.
		 */
		public void cancel() {
			try{
				if(mmSocket != null)
					mmSocket.close();
			}catch(IOException ex) {}
		}	
		
	}
	
	/**
	 * Writes to the sled socket about every 10 s: a ping while frames keep arriving, or
	 * command-mode attempts once countDelay shows SLED_KEEP_ALIVE_DELAY of silence.
	 */
	private class KeepAliveThread extends Thread {
        private final OutputStream mmOutStream;
        private int SendTransactionCountDelay = 0;
        /**
         * Volatile so that cancel() on another thread stops both the cycle loop and the retry
         * loop.
         */
        volatile boolean exit;
        
        /**
         * Uses the same socket as the owning ConnectedThread, which reads replies to what this
         * thread writes.
         */
        public KeepAliveThread(BluetoothSocket KeepAliveSocket) {
        	exit = false;
        	OutputStream tmpOut = null;
            try {
                tmpOut = KeepAliveSocket.getOutputStream();
            } catch (IOException e) { }            
            mmOutStream = tmpOut;           
        }
        
        /**
         * Example with the default 300000: countDelay is checked before it is incremented, so
         * pings go out while it is 0–29, and the 31st cycle (countDelay 30, after about 300 s of
         * silence) sends "+++\r" instead.
         */
        public void run() {             
            while(!exit) {
            	if((countDelay * KEEP_ALIVE_SLEEP) >= SLED_KEEP_ALIVE_DELAY) { 
            		//Put Scanner in Command Mode
                    Log.i("SwiftLeads", "Powering off scanner");	
            		SLED_COMMAND_ACTION = CONFIRM_COMMAND_MODE_OK;
                    // Sends +++ up to 20 times, one second apart. The loop ends early when
                    // ConnectedThread has seen OK and set DO_NOT_SHUT_DOWN_SLED, or on cancel().
                    for(int i=0; i<PUT_SLED_COMMAND_MODE_RETRY_MAX;i++) {
                    	PutSledInCommandMode();
                    	if(SLED_COMMAND_ACTION == DO_NOT_SHUT_DOWN_SLED || exit)
                    		break;
                    	try{Thread.sleep(1000);} catch(Exception ex) {}
                    }
                    // Without an OK (or on cancel) ConnectedThread, this one or the next, goes
                    // back to parsing frames.
                    SLED_COMMAND_ACTION = DO_NOT_SHUT_DOWN_SLED;
            	}else{
            		// A fixed four-byte ping written without a flush; the write result is ignored.
            		byte[] pingBytes = "1234".getBytes();
            		Log.i("SwiftLeads", "Keep Alive - Sending Ping");
            		write(pingBytes);
            	}
            	// It is also incremented after a command-mode attempt, so with no new frames the
            	// count stays at or above the threshold and the next cycle tries command mode
            	// again.
            	countDelay++;
                // Sleeping in one-second steps lets cancel() stop the thread within about a second
                // instead of ten.
                for(int i=0;i<KEEP_ALIVE_SLEEP_LOOP_COUNT;i++) {
                	if(!exit)
                		try{Thread.sleep(1000);}catch(Exception ex) {}
                	else
                		break;
                }
            }
             // Cleared on exit so that the next session's keep-alive starts counting from zero.
             countDelay = 0;
        }
        
        /**
         * Writes and flushes "+++\r". The boolean result is ignored by run, which instead waits
         * for ConnectedThread to see the OK reply.
         */
        public boolean PutSledInCommandMode() {
        	boolean returnValue = false;
        	try {
				mmOutStream.write("+++\r".getBytes());
				mmOutStream.flush();
				returnValue = true;
			} catch (IOException e) {
				
			}
        	return returnValue;
        }
        
        /**
         * Writes a fixed command string without a flush; ConnectedThread calls it once it has seen
         * the OK reply.
         */
        public void TurnOffSled() {
        	try {
				mmOutStream.write("ATSW23,7,0,0\r".getBytes());
			} catch (IOException e) {
			
			}
        }

        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) { }
        }

       /**
        * Sets exit and countDelay before closing, so a cycle already under way breaks out of its
        * loops.
        */
       public void cancel() {
            exit = true;
            countDelay = 0;
            
            try {mmOutStream.close();
            } catch (IOException e) { }
         }      	
    }
	
   /**
    * Reads the sled socket one byte at a time and forwards each complete frame to the client, and
    * owns the KeepAliveThread for the same socket.
    */
   private class ConnectedThread extends Thread {
        /**
         * Shadows the service's mmSocket; this is the socket this session was given at start.
         */
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        /**
         * True from construction; cancel() clears it, so a deliberate cancel ends without
         * BT_READ_FAILED, while a read error or a stop after an OK posts it.
         */
        private boolean SendFailure = false;
        private boolean _isrunning = false;
        /**
         * Assigned only in run, so for each new ConnectedThread the null branch starts a fresh
         * KeepAliveThread.
         */
        KeepAliveThread kat = null; 
                
        public ConnectedThread(BluetoothSocket socket) {
            _isrunning = true;
        	mmSocket = socket;
            InputStream tmpIn = null;
            SendFailure = true;
            // Get the input stream, using a temp object because the member stream is final
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) { }
            
            mmInStream = tmpIn;
        }
 
        public void run() {
        	byte[] buffer = new byte[4096];  // buffer store for the stream
            int bytes = 0; // write position in the buffer
            boolean IsJSONMessage = false;
            boolean StopThread = false;
            
			if(kat !=  null) {
				if(kat.isAlive()) {
					//Kill The Keep KeepAlive
					kat.cancel();
					try{mmInStream.close();}catch(IOException ex) {}
                	try{mmSocket.close();} catch(IOException ex) {}
                	if(this.SendFailure)
                		handler.sendEmptyMessage(BT_READ_FAILED);	
				}else{
					kat = new KeepAliveThread(mmSocket);
					kat.start();
				}
			}else{
				kat = new KeepAliveThread(mmSocket);
				kat.start();
			}
            // Keep listening to the InputStream until an exception occurs
            while (_isrunning) {
            	try {
                	// Once the 4096-byte buffer is full without a frame end, the partial message
                	// is dropped and parsing starts over.
                	if(bytes >= buffer.length) {
                		//Message did not fit in the buffer: drop it and start over
                		bytes = 0;
                		IsJSONMessage = false;
                		buffer = new byte[4096];
                	}
                	// Read one byte from the InputStream
                    mmInStream.read(buffer, bytes, 1);
                    
                    // Frame parsing: a frame starts with '[' at index 0 and ends at '}' directly
                    // after '{'. For the input "[abc{}", '}' arrives at bytes = 5, and
                    // copyOfRange(1, 4) sends "abc".
                    if(SLED_COMMAND_ACTION != CONFIRM_COMMAND_MODE_OK) {
                    	// Without a leading '[', bytes stays 0, so the next read overwrites the
                    	// stray byte.
                    	if(bytes == 0 && buffer[0] != '[')
                    		continue;
                    	
                    	// A '[' is kept in the buffer even mid-message; it does not restart the
                    	// frame.
                    	if(buffer[bytes] == '[') {
                    		IsJSONMessage = true;
                    		bytes += 1;
                    		continue;
                    	}
                    	    	
                    	if(buffer[bytes] == '}') {
                    		// A '}' before index 3 is not kept, since bytes is not advanced and
                    		// the next read overwrites it.
                    		if(bytes < 3)
                    			continue;
                    		if(buffer[bytes-1] == '{' && IsJSONMessage) {
                    			SledConnectionState = SLED_CONNECTED;
                    			//Send Raw message to the UI
                    			byte[] SledDataAsBytes =  Arrays.copyOfRange(buffer, 1, bytes-1);
                    			sendBytesToUI(SledDataAsBytes, MSG_FROM_BT_SVC, BT_MESSAGE_READ);
                    			bytes = 0;
                    			IsJSONMessage = false;
                                buffer = new byte[4096];
                                // Resetting countDelay on each frame postpones command mode for
                                // another full SLED_KEEP_ALIVE_DELAY.
                                countDelay = 0;
                                continue;
                    		}
                    	}
                    	bytes += 1;
                    }else {
                    	// In command mode every byte is kept, and the whole buffer, including any
                    	// partial frame already in it, is decoded again after each read to look
                    	// for a CRLF OK CRLF reply.
                    	bytes += 1;
                    	String receivedData = new String(buffer, 0, bytes, Charset.forName("UTF-8"));
                    	if(receivedData.indexOf("\r\nOK\r\n") >= 0) {
                    		// After the OK, the fixed command is sent, SLED_COMMAND_ACTION is set
                    		// so KeepAliveThread's retry loop stops, and this session ends.
                    		kat.TurnOffSled();
                    		SLED_COMMAND_ACTION = DO_NOT_SHUT_DOWN_SLED;
                    		StopThread = true;
                    	}
                    }
            	}catch(IOException ex) {
            		Log.i("SwiftLeads.Bluetooth", "Bluetooth Connected Thread Exception");
            		ex.printStackTrace();
            		StopThread = true;
            	}
            	
            	if(StopThread) {
            		break;
            	}
            }
            //Make sure that the thread is closed
            countDelay = 0;
        	// Waits up to 30 s for the keep-alive thread to stop before closing the socket it
        	// writes to.
        	KillKeepAlive();
            try{mmInStream.close();}catch(IOException ex) {}
            try{mmSocket.close();} catch(IOException ex) {}
            // Reaches BluetoothConnectionHandler as SLED_NOT_CONNECTED for the client.
            if(this.SendFailure)
        		handler.sendEmptyMessage(BT_READ_FAILED);
        }

        /**
         * Polls once a second, for at most 30 s, until the keep-alive thread has ended.
         */
        private void KillKeepAlive() {
        	if(kat != null) {
        		kat.cancel();
        		for(int i=0;i<30;i++) {
        			if(kat.isAlive()) {
        				try{Thread.sleep(1000);}catch(Exception ex){}
        			}else
        				break;
        		}        		
        	}
        }
        
        /**
         * Called from the main looper to end a session on purpose.
         */
        public void cancel() {
            Log.i("SwiftLeads.Bluetooth", "Bluetooth Connected Thread Cancel");
        	_isrunning = false;
        	countDelay = 0;
        	// Cleared before the socket is closed, so the read exception this close causes does
        	// not post BT_READ_FAILED.
        	SendFailure = false;        	
        	KillKeepAlive();            	
        	try{mmInStream.close();}catch(IOException ex) {}
            try{mmSocket.close();} catch(IOException ex) {}
        }
    }	

   /**
    * Reacts to adapter broadcasts for the whole service lifetime; ACTION_FOUND results are
    * ignored.
    */
   class BlueToothBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				
			}
			// When discovery finishes and the sled is bonded, the client receives what =
			// SLED_PAIRED (4).
			if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if(!IsPairedSled()) {
					if(discoveryRetry < 0) {
						SledPairingState = SLED_NOT_PAIRED;
						discoveryRetry += 1;
						sendMessageToUI("Sled not paired", MSG_FROM_BT_SVC, SledPairingState);                        
						CancelDiscovery();
					}
				}else {
					//Send a message to the UI to make it clear that we are paired...
					SledPairingState = SLED_PAIRED;
					sendMessageToUI("Sled is paired", MSG_FROM_BT_SVC, SledPairingState);          					
				}				
			}
			
			// Only STATE_OFF and STATE_ON are reported; transitional states leave BluetoothState
			// unchanged.
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				try {
					int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					if(mode == BluetoothAdapter.STATE_OFF) {
						BluetoothState = BT_STATE_OFF;
						Intent BTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						sendMessageToUI("Bluetooth is off", MSG_FROM_BT_SVC, BT_STATE_OFF);
					}else{
						if(mode == BluetoothAdapter.STATE_ON) {
							BluetoothState = BT_STATE_ON;
							sendMessageToUI("Bluetooth is on", MSG_FROM_BT_SVC, BT_STATE_ON);	
						}	
					}
				}catch(Exception ex) {
					
				}
			}			
		}   	
    }
    
    /**
     * Handles client commands on the main looper.
     */
    class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
		}

		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The new client immediately receives two status messages, first the sled state (0–2)
            // and then the printer state (100–300), both as Message.what.
            case MSG_REGISTER_CLIENT:
            	mClients = msg.replyTo;
            	sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, SledConnectionState);
            	sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, PrinterConnectionState);
            	break;
            case MSG_UNREGISTER_CLIENT:
            	mClients = null;
            	break;
            // Clearing _dodgeReconnect restores the single delayed retry in case the adapter is
            // off.
            case MSG_TRY_RECONNECT_SLED:
            	_dodgeReconnect = false;
            	TryToConnectToSled();
            	break;
            // Expects milliseconds as a string under "Keep Alive Delay"; for example "60000"
            // starts command mode after 6 idle cycles, about 60 s. A value that does not parse
            // leaves the delay unchanged.
            case MSG_SLED_KEEP_ALIVE_DELAY:
                Bundle b = msg.getData();
                String delay = b.getString("Keep Alive Delay");
                if(delay != null && delay.length() > 0) {
                	try
                	{
                	    SLED_KEEP_ALIVE_DELAY = Integer.parseInt(delay);
                	}
                	catch(NumberFormatException nfe)
                	{
                	  System.out.println("Could not parse " + nfe);
                	}                	
                }
            	break;
            // Null or empty print data is ignored; anything else goes through
            // TrySendDataToPrinter.
            case MSG_SEND_DATA_TO_PRINTER:
            	Bundle BPrintData = msg.getData();
	            String printData = BPrintData.getString("Send Data To Printer");
	            if(printData != null && printData.length() > 0) {
	            	TrySendDataToPrinter(printData);
	            }
            	break;
            default:
                super.handleMessage(msg);
            }
        }
    }
      
	/**
	 * Handles worker-thread results on the main looper and turns them into state fields and client
	 * messages.
	 */
	class BluetoothConnectionHandler extends Handler {
		public BluetoothConnectionHandler(Looper looper) { super(looper); }
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			int state =  0;
			switch(what) {
			// SLED_CONNECTED is reported as soon as the socket connects, before any frame has been
			// read.
			case BT_CONNECTION_SUCCESS:
				//Store sled connection state
				state = SLED_CONNECTED;
				SledConnectionState = state;
				sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, SledConnectionState);
				//Stop any previous connected thread
				if(connectedBlueTooth != null) {
					connectedBlueTooth.cancel();
					connectedBlueTooth.interrupt();
					for(int i=0; i<30; i++) {
						if(connectedBlueTooth.isAlive()) {
							try{Thread.sleep(1000);} catch(Exception ex){} //1 seconds wait per thread kill.
						}else{
							break;
						}
					}
				}
				
				// A new session starts only when no earlier ConnectedThread is still alive;
				// otherwise the client is told SLED_NOT_CONNECTED.
				if(connectedBlueTooth == null || (connectedBlueTooth != null && !connectedBlueTooth.isAlive())) {
					//Now connection State
					connectedBlueTooth = new ConnectedThread(mmSocket);
					connectedBlueTooth.start();
				}else {
					SledConnectionState = SLED_NOT_CONNECTED;        
					sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, SledConnectionState);
					btAdapter.cancelDiscovery();
					try{
						Thread.sleep(5000); //Hopefully the devices wakes up ...
					}catch(Exception ex) {}
				}				
				break;
			// All three failure codes set SledConnectionState to SLED_NOT_CONNECTED and report it;
			// none of them starts a reconnect.
			case BT_CONNECTION_FAILED:
				//Store sled connection state
				SledConnectionState = SLED_NOT_CONNECTED;
				sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, SledConnectionState);
				btAdapter.cancelDiscovery(); //Just in case...
				try{
					Thread.sleep(5000); //Hopefully the devices wakes up ...
				}catch(Exception ex) {}
				break;
			case BT_TRY_RECONNECT:
				//Store sled connection state
				SledConnectionState = SLED_NOT_CONNECTED;
				sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, SledConnectionState);
				btAdapter.cancelDiscovery(); //Just in case...
				try{
					Thread.sleep(5000); //Hopefully the devices wakes up ...
				}catch(Exception ex) {}
				break;
			case BT_READ_FAILED:
				//Store sled connection state
				SledConnectionState = SLED_NOT_CONNECTED;
				sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, SledConnectionState);
				btAdapter.cancelDiscovery(); //Just in case...
				try{
					Thread.sleep(5000); //Hopefully the devices wakes up ...
				}catch(Exception ex) {}
				break;
			// Frames go straight from ConnectedThread to the client, so there is nothing to do
			// here.
			case BT_MESSAGE_READ:				
				break;
			
			// The client receives what = PRINTER_CONNECTED (100).
			case BTPRN_CONNECTION_SUCCESS:
				//Store printer connection state
				state = PRINTER_CONNECTED;
				PrinterConnectionState = state;
				sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, PrinterConnectionState);
				break;
			// The client receives what = PRINTER_NOT_CONNECTED (300), so the next print job will
			// try to connect again.
			case BTPRN_CONNECTION_FAILED:
				//Store printer connection state
				PrinterConnectionState = PRINTER_NOT_CONNECTED;
				sendMessageToUI("Sled Connection State", MSG_FROM_BT_SVC, PrinterConnectionState);
				// Non-null here, because a ConnectPrinterThread is only started after
				// TryToConnectToPrinter has set and checked btPrinterAdapter.
				btPrinterAdapter.cancelDiscovery(); //Just in case...
				break;
			default:
				super.handleMessage(msg);
			}			
		}
	}
}

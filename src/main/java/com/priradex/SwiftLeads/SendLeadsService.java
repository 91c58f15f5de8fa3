/*
 * Runs a bound Android service whose background loop keeps backing up, queuing and uploading lead
 * records stored on the device, and reports progress to one registered client over a Messenger. A
 * client binds, then sends MSG_REGISTER_CLIENT with a replyTo Messenger. From then on it receives
 * delivery, status, auto-schedule and UI-lock messages, and MSG_UNREGISTER_CLIENT stops the loop
 * and the service. The loop thread never sends to the client itself: it posts internal codes to a
 * handler on the main looper, which forwards them under the public codes. Each upload runs on its
 * own short-lived thread. The loop waits up to about 40 seconds for it, then stores the result and
 * adjusts an exponential retry delay kept in static QRLeadsParams fields.
 */
package com.priradex.SwiftLeads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds one client Messenger and one loop thread. State is shared between the main-thread handlers
 * and the loop thread through this object's fields and static QRLeadsParams fields.
 */
@SuppressWarnings("deprecation")
public class SendLeadsService extends Service {

	private QRLeadsTools Tools;
	/**
	 * Set to true once the registration reply has been sent to the client.
	 */
	boolean CanSendMessage;
	/**
	 * The loop thread posts to this handler. It is bound to the main looper, so forwarding to the
	 * client happens on the main thread.
	 */
	private IncomingHandler incomingHandler;
	/**
	 * Used by the handler to stop the service when the client unregisters.
	 */
	private SendLeadsService _self;
	private int _startId;
	/**
	 * Internal codes posted by the loop thread. The handler forwards each as the public code
	 * carried in arg2.
	 */
	private static final int MSG_AUTO_SCHEDULE = 3;
	private static final int MSG_LOCK_UI = 4;
	private static final int MSG_LOCK_UI_TIMER = 5;
	
	
	/**
	 * Both handlers are created on the main looper here, so the loop thread can post to them
	 * before any client registers.
	 */
	public SendLeadsService() {
		
		Tools = new QRLeadsTools();
		CanSendMessage = false;
		incomingHandler = new IncomingHandler(Looper.getMainLooper());
		_self = this;
		_startId = -1;
	}
	
	public static final String TAG = "SendLeadsService"; 
	/**
	 * Time of the last bulk requeue of failed records. As a static long it starts at 0, so the
	 * first check in a process finds far more than 20 minutes elapsed.
	 */
	public static long _lastResendAttempt;
	/**
	 * Counts consecutive failed send attempts and drives the back-off in CheckIfServerAvailable.
	 * It is reset to 0 by a delivery reported to a registered client.
	 */
	private int _SendAttempts;
	private SendLeadsThread slt;
	/**
	 * Codes 0 and 1 are received from the client; codes 100 to 107 are sent to it as Message.what.
	 */
	public static final int MSG_REGISTER_CLIENT = 0;
	public static final int MSG_UNREGISTER_CLIENT = 1;
	public static final int MSG_LEAD_DELIVERED_TO_SERVER = 100;
	public static final int MSG_UPDATE_LAST_RECORD = 101;
	public static final int MSG_MANDATORY_TO_UI = 102;
	public static final int MSG_STATUS_UPDATE = 103;
	public static final int MSG_SEND_SERVICE_CANCELED = 104;
	public static final int MSG_AUTO_SCHEDULE_NEXT_SESSION = 105;
	public static final int MSG_LOCK_UI_REMOTE = 106;
	public static final int MSG_LOCK_UI_TIMER_REMOTE = 107;
	
	/**
	 * The single registered client. A new registration replaces the previous one. While it is
	 * null, every forward to the client is skipped.
	 */
	public Messenger mClients = null;
	
	/**
	 * Internal code for forwarding a byte[] payload to the client as a string.
	 */
	private final int MSG_SEND_MESSAGE_TO_UI = 2;
	/**
	 * Exposed through onBind. It wraps a second IncomingHandler instance, and both instances act
	 * on the same outer fields.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
			

	class IncomingHandler extends Handler {
		public IncomingHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message msg) {
			Bundle msgBundle;
			switch (msg.what) {
			// Stores replyTo and answers at once. The answer's what is MSG_UNREGISTER_CLIENT (1),
			// and its bundle carries the text Registration State.
			case MSG_REGISTER_CLIENT:
				mClients = msg.replyTo;
				try {
					msgBundle = new Bundle();
					msgBundle.putString("Message from SLS", "Registration State");
					Message returnMessage = Message.obtain(null, MSG_UNREGISTER_CLIENT);
					returnMessage.setData(msgBundle);
					mClients.send(returnMessage);
					CanSendMessage = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			// Ends the loop thread's while loop and stops the service. onDestroy will call cancel
			// again, which only clears the same flag.
			case MSG_UNREGISTER_CLIENT:
				mClients = null;
				slt.cancel();
				_self.stopSelf();
				break;

			case MSG_SEND_MESSAGE_TO_UI:

				// arg1 carries the payload length; zero or less forwards nothing. obj must be a
				// byte[], which is decoded with the platform default charset. arg2 becomes the
				// what of the message sent to the client.
				if (msg.arg1 > 0) {
					try {
						msgBundle = new Bundle();
						msgBundle.putString("Message from SLS", new String((byte[]) msg.obj));
						Message returnMessage = Message.obtain(null, msg.arg2);
						returnMessage.setData(msgBundle);
						if (mClients != null)
							mClients.send(returnMessage);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				break;

			// Forwards the GUID of the session to switch to, under the key SessionId.
			case 	MSG_AUTO_SCHEDULE:
				try {
					msgBundle = new Bundle();
					msgBundle.putString("SessionId", (String)msg.obj);
					Message returnMessage = Message.obtain(null, msg.arg2);
					returnMessage.setData(msgBundle);
					if (mClients != null)
						mClients.send(returnMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				 
				break;
			// Like auto-schedule, but carries the next session's GUID. That GUID is an empty
			// string when no later session exists.
			case 	MSG_LOCK_UI:
				try {
					Message returnMessage = Message.obtain(null, msg.arg2);
					msgBundle = new Bundle();
					msgBundle.putString("SessionId", (String)msg.obj);
					returnMessage.setData(msgBundle);
					if (mClients != null)
						mClients.send(returnMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				
				break;
			// Carries no payload; only the code in arg2 is forwarded.
			case 	MSG_LOCK_UI_TIMER:
				try {
					Message returnMessage = Message.obtain(null, msg.arg2);
					if (mClients != null)
						mClients.send(returnMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				
				break;
			// checkMonitorStatus posts this with arg2 also set to MSG_STATUS_UPDATE, so the client
			// receives 103.
			case	MSG_STATUS_UPDATE:
				try {
					Message returnMessage = Message.obtain(null,msg.arg2);
					if (mClients != null)
						mClients.send(returnMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients reach the service only through this Messenger. Binding does not start the loop;
		// onCreate does.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		// The loop starts as soon as the service is created, whether or not a client is bound or
		// registered.
		slt = new SendLeadsThread(this);
		slt.start();
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i("SwiftLeads","Low Memory");
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.i("SwiftLeads","onTaskRemoved");
	}


	@Override
	public void onDestroy() {
		Log.i("SwiftLeads","SLS.OnDestory");
		if(slt != null) {
			Log.i("SwiftLeads","SLS.OnDestory.Cancel().Calling");
			// cancel only clears the loop flag. The loop ends after its current pass, or within
			// one 250 ms sleep slice if it is already sleeping. A running upload thread is not
			// touched here.
			slt.cancel();
			Log.i("SwiftLeads","SLS.OnDestory.Cancel().Complete");
		}
			
		super.onDestroy();
	}

	/**
	 * Background loop that owns the upload and backup worker threads and the list of failures
	 * already logged. It rereads its configuration from static QRLeadsParams fields on every pass.
	 */
	private class SendLeadsThread extends Thread {
		Context contentService;

		/**
		 * True only when an active network exists and reports connected. Signal quality is checked
		 * separately in SendLead.
		 */
		private boolean checkNetwork() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected())
				return true;
			return false;
		}

		SendOneLeadThread sendOneLeadThread = null;
		BackUpTransactionsThread backUpTransactionsThread = null;
		Date _lastBackUp = null;

		/**
		 * Scans records flagged as not formatted for the current setup file. A record whose stored
		 * time (column 6, in milliseconds) is at least SendOldTransactionTimeDiff seconds old is
		 * queued for sending. The record held in LastRecordId is the exception: with a client
		 * registered, it is marked in transit and announced, and the age threshold is reset to
		 * OldTransDelay. Example: with a threshold of 300, a record stored 400 seconds ago
		 * qualifies and one stored 200 seconds ago does not.
		 */
		private void PrepareSendTransactionNotFormatted() {
			final DBAdapter db = new DBAdapter(contentService);
			db.open();
			Cursor c;
			c = db.getAllRecordsNotFormattedE(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);

			if (c.moveToFirst()) {
				do {
					long diffInSeconds = 0;
					int recordId = c.getInt(0);

					diffInSeconds = (Long.valueOf(System
							.currentTimeMillis()) - c.getLong(6)) / 1000;
					if (diffInSeconds >= QRLeadsParams.SendOldTransactionTimeDiff) {
						if (QRLeadsParams.LastRecordId != recordId) {
							db.updateRecordToBeSentE(recordId);
						} else {
							if (mClients != null) {
								QRLeadsParams.SendOldTransactionTimeDiff = QRLeadsParams.OldTransDelay;
								db.updateRecordInStateTransitE(recordId);
								// arg1 is the length of the id string, which is always positive
								// and so passes the handler's arg1 check. The id bytes are the
								// payload.
								incomingHandler.obtainMessage(MSG_SEND_MESSAGE_TO_UI, String.valueOf(recordId).length(), MSG_UPDATE_LAST_RECORD,String.valueOf(recordId).getBytes()).sendToTarget();
							}
						}
					}
				} while (c.moveToNext());
			} else
				QRLeadsParams.SendOldTransactionTimeDiff = QRLeadsParams.OldTransDelay;

			c.close();
			db.close();
		}

		private  final long RESEND_ATTEMPT_DELAY_MIN = 20; //20 minutes
		
		/**
		 * Requeues every failed record of the current setup file, at most once per 20 minutes. The
		 * difference is truncated to whole minutes: 20 minutes 59 seconds counts as 20 and does
		 * not trigger, while 21 minutes does.
		 */
		private void CheckResendErrorTransactions() {
			long diffInMinutes = 0;
			diffInMinutes = (Long.valueOf(System.currentTimeMillis()) - SendLeadsService._lastResendAttempt)/1000/60;

			if (diffInMinutes > RESEND_ATTEMPT_DELAY_MIN && QRLeadsParams.gQRLeadsParsingRules != null) {
				DBAdapter db = new DBAdapter(contentService);
				db.open();
				db.updateFailedRecordsToBeSent(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
				db.close();
				SendLeadsService._lastResendAttempt = System.currentTimeMillis();
			}
		}
		
		/**
		 * Starts an upload only when no upload thread exists or the previous one has ended. While
		 * one is still running, the call does nothing and the lead passed in is not sent this
		 * time.
		 */
		private void StartSendOneLeadThread(String xmlLeadToSend) {
			if (sendOneLeadThread == null) {
				sendOneLeadThread = new SendOneLeadThread(xmlLeadToSend);
				sendOneLeadThread.start();
			} else {
				if (sendOneLeadThread.isAlive() == false) {
					sendOneLeadThread = new SendOneLeadThread(xmlLeadToSend);
					sendOneLeadThread.start();
				} 
			}
		}
		
		/**
		 * If an upload thread is still alive, this disconnects it and returns false, so the
		 * current record is skipped for this pass.
		 */
		private boolean CheckIfCanSend() {
			boolean bcanSend = true;
			if (sendOneLeadThread != null && sendOneLeadThread.isAlive()) {
				sendOneLeadThread.cancel();
				bcanSend = false;
			}			
			
			return bcanSend;
		}

		/**
		 * Exponential back-off after failures. The wait is 2 to the power min(_SendAttempts, 3)
		 * minutes from the last failure timestamp: 0 attempts wait 1 minute, 1 waits 2, 2 wait 4,
		 * and 3 or more wait 8 (480000 ms). The result is also stored in
		 * QRLeadsParams._Can_Send_Leads.
		 */
		private boolean CheckIfServerAvailable() {
			Date nowDate = new Date();
			long diffInMilliseconds = nowDate.getTime() - QRLeadsParams._Can_Send_Leads_Failure_Timestamp;
			double _MillisecondsToWait = Math.pow(2,_SendAttempts <= 3 ? _SendAttempts: 3) * 60 * 1000;
			QRLeadsParams._Can_Send_Leads = (diffInMilliseconds >= _MillisecondsToWait);
			return QRLeadsParams._Can_Send_Leads;
		}
	
		/**
		 * Blocks the loop thread while the upload runs, polling every 100 ms up to 400 times
		 * (about 40 seconds), then stores the outcome through db. Results 1 to 3, with a client
		 * registered and markSentOnDelivery true, are saved as state 1, notify the client and
		 * clear the record's id from the failure list. Other results are saved with their own
		 * code, and the first failure reason per record is appended to SendFailure.txt.
		 */
		private void CheckSendOneLeadThreadForSuccess(int recordId, DBAdapter db, boolean markSentOnDelivery, boolean requeueOnFailF) {
			
			if (sendOneLeadThread != null)
			{
				int iTimeOutCount, iTimeOutMax = 400;
				for(iTimeOutCount = 0; iTimeOutCount < iTimeOutMax; iTimeOutCount++)
				{
					if(sendOneLeadThread.isAlive())
					{
						try
						{
							Thread.sleep(100);
						}
						catch(Exception ex){}
						continue;
					}
				    // The switch runs once, after the thread has ended; the outer break then
				    // leaves the polling loop.
				    switch(sendOneLeadThread.SendLeadResult)
				    {
				    	case 3:
				    	case 2:
				    	case 1:
				    		if(mClients != null && markSentOnDelivery) {
				    			Log.i("SLS", "UID Updated 1: " + recordId);
				    			db.updateRecordSendStateE(recordId, sendOneLeadThread._serverId, sendOneLeadThread._serverRowVersion, 1);
								// arg1 is 21, the length of the fixed text, which satisfies the
								// handler's positive-length check.
								incomingHandler.obtainMessage(MSG_SEND_MESSAGE_TO_UI, 21, MSG_LEAD_DELIVERED_TO_SERVER,"Sent one lead success".getBytes()).sendToTarget();
								_SendAttempts = 0;
								// Boxing makes indexOf match by value. Removal then uses the int
								// index overload.
								int indexOfFailedId = _failedIdsLogged.indexOf(new Integer(recordId));
								if (indexOfFailedId > -1)
									_failedIdsLogged.remove(indexOfFailedId);
								break;
				    		}
				    		// without a registered client the result is stored like any other
				    	default:
				        	Log.i("SLS", "UID Updated 2: " + recordId);
		    				db.updateRecordSendStateE(recordId, sendOneLeadThread._serverId, sendOneLeadThread._serverRowVersion, sendOneLeadThread.SendLeadResult);
		    				// Logs each record only once: its id stays in _failedIdsLogged until a
		    				// later delivery removes it.
		    				if (sendOneLeadThread._failReason != null && _failedIdsLogged.indexOf(new Integer(recordId)) == -1)
		    				{
		    					_failedIdsLogged.add(new Integer(recordId));
		    					try
		    					{
		    						QRLeadsActivity.AppendFileCacheStorage(contentService,("ID: " + recordId + " - " + sendOneLeadThread._failReason + "\r\n").getBytes(Charset.forName("UTF-8")), "SendFailure.txt", "");    						
		    					}
		    					catch(Exception ex)
		    					{
		    						Log.e("SwiftLeads","Failed to log send failure");
		    					}
		    					
		    				}
		    				break;
				    	// Server or network unavailable: no database update is made, and the
				    	// back-off grows.
				    	case -7:
				    	case -8:
				    	case -9:
				            QRLeadsParams._Can_Send_Leads_Failure_Timestamp = new Date().getTime();
				            _SendAttempts++;
				    		break;
				    }
				    
				    break;
				}
				
				// Still alive after about 40 seconds: this counts as an availability failure, like
				// codes -7 to -9, and the thread is disconnected. Nothing is written for the
				// record.
				if (sendOneLeadThread.isAlive()) 
				{
		            QRLeadsParams._Can_Send_Leads_Failure_Timestamp = new Date().getTime();
		            _SendAttempts++;	
		            sendOneLeadThread.cancel();
				}				
			}			
		}
		
		/**
		 * Only clears the flag that run reads; it does not wait for the loop to exit.
		 */
		public void cancel() {
			_running = false;
			Log.i("SwiftLeads","SendLeadsThread.Cancel()");
		}

		/**
		 * Keeps at most one backup thread. A running one is left alone. A finished one is cleared
		 * and its finish time recorded. A new one starts when no backup has finished yet in this
		 * loop, or when getTimeDifference with mode 2 reports at least 2 since the last one.
		 */
		private void CheckBackUpTransactionsThread() {
			if(backUpTransactionsThread != null)
			{
				if(backUpTransactionsThread.isAlive() == false)
				{
					_lastBackUp = new Date();
					backUpTransactionsThread = null;
				}
			}
			else
			{	
				if(_lastBackUp == null || QRLeadsActivity.getTimeDifference(new Date(), _lastBackUp, 2) >= 2)
				{
					backUpTransactionsThread = new BackUpTransactionsThread(contentService);
					backUpTransactionsThread.start();
				}
			}
		}
		
		/**
		 * Appends every record not yet backed up to one file per show, one encrypted transaction
		 * per line. Each record is marked backed up right after its line is written, so a stop
		 * midway leaves earlier records marked and later ones pending.
		 */
		private class BackUpTransactionsThread extends Thread {
			Context _context;
			public BackUpTransactionsThread(Context context) {
				_context = context;
			}
			
			@Override
			public void run() {
				Cursor c = null;
				FileOutputStream swTranLog = null;
				DBAdapter db = null;
				try
		        {
					String sDir="";
					
		            sDir=Environment.getExternalStorageDirectory().toString()+"/"+"SwiftLeads/BackUps";
		            
		            // From Android 10 (Q), the app-specific external files directory replaces the
		            // shared external storage root.
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		            {
		            	sDir = _context.getExternalFilesDir(null) + "/" + "SwiftLeads/BackUps";
		            }
		            
		            File dir=new File(sDir);
		            if(!dir.isDirectory())
		                dir.mkdirs();		            
		            
		            // Characters other than letters, digits, dot and hyphen become underscores, so
		            // a show named My Show! gives My_Show__DATA.bak. The stream appends, so
		            // earlier backups are kept.
		            File outputTranLog = new File(sDir, QRLeadsParams.ShowName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_")+"_DATA.bak");
		            swTranLog = new FileOutputStream(outputTranLog, true);
		            db = new DBAdapter(_context);
					db.open();
					
					c = db.getAllRecordsNotBackedUp(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
					int recordId;
					String strRec;
					String strED;
					String strSI;
					String strCID;
					String strModifications;
					String strML;
					String strOriginalCaptureData = "";
					String strAlreadyTaggedFieldValue = "";
					int AccessControlResult = 0;
					
					if (c.moveToFirst()) {
						do {
							recordId = c.getInt(0);
							strRec = c.getString(1);
							
							String strNote = c.getString(4);
							String cq = c.getString(5);
							
							String strSC = Tools.ExtractTag("<SC>", "</SC>",strRec);							
							
							strED = Tools.ExtractTag("<ED>", "</ED>",strRec);
							strSI = Tools.ExtractTag("<SID>", "</SID>",strRec);
							strCID = Tools.ExtractTag("<CID>", "</CID>",strRec);
								
							strModifications = c.getString(c.getColumnIndex("Modifications"));
							strML = Tools.ExtractTag("<ML>", "</ML>",strRec);		
							
							strOriginalCaptureData = c.getString(c.getColumnIndex("OriginalCaptureData"));
							AccessControlResult = c.getInt(c.getColumnIndex("AccessControlResult"));
							strAlreadyTaggedFieldValue = c.getString(c.getColumnIndex("AlreadyTaggedFieldValue"));							
							
						    try
					        {
					           
					        	// If decryption fails, the stored value is kept as it was.
					        	strModifications = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", strModifications);					        	
			
					        } catch (Exception e1){
					        	e1.printStackTrace();
					        }		
					        try
					        {

					        	// Column 7 holds the encrypted capture data. If decryption fails,
					        	// an empty string is formatted instead.
					        	strRec = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", c.getString(7));

					        } catch (Exception e1){
					        	e1.printStackTrace();
					        	strRec = "";
					        }

					        strRec = QRLeadsTools.stripChars(strRec,QRLeadsParams.gQRLeadsParsingRules.CharsToRemove);
					        
							// Delimiters outside printable ASCII 32 to 126, such as a tab (9), are
							// replaced by ^ before formatting.
							if (QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter < 32 || QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter > 126)
							{
								strRec = strRec.replace(QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter, '^');
							}
					        
							// Formats the record the way the upload path formats unformatted
							// records, but always with the UTC timestamp.
							strRec = QRLeadsTools.FormatDataToSend(c.getInt(2), strCID, strNote, cq, strSC, strSI, -1, strRec, Integer.toString(recordId), strED, QRLeadsTools.FormatDateTimeForTransactionUTC(c.getLong(6)), QRLeadsParams.SPSetup.charAt(28), c.getInt(8), c.getLong(9), strModifications, strML, AccessControlResult, strAlreadyTaggedFieldValue, strOriginalCaptureData);					        

					        try
					        {
					        	// Each record is encrypted under a key string different from the
					        	// one used for stored data, then wrapped in TRAN tags ending in
					        	// CRLF, giving one line per record.
					        	strRec = AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "_" + "LeadBackUp", strRec);
					        	strRec = "<TRAN>" + strRec + "</TRAN>\r\n";
					        }
					        catch (GeneralSecurityException e)
					        {
					            e.printStackTrace();
							}
					        
							byte[] bytesToEncode = strRec.getBytes(Charset.forName("UTF-8"));
							swTranLog.write(bytesToEncode);
							
							db.updateRecordBackedUpState(recordId, 1);
					        
						} while (c.moveToNext());
					} 

		        }
		        catch ( IOException ioe )
		        {
		        		
		        }
		        finally
		        {
			        // Flushes and closes the file, then closes the database and cursor, whether
			        // the loop completed or threw.
			        if(swTranLog != null)
			        {
			        	try{
				            swTranLog.flush();
				            swTranLog.close();	
			        	}
			        	catch(IOException e){
			        		e.printStackTrace();
			        	}
			        }
			        if( db != null)
			        	db.close();
			        if(c != null)
			        	c.close();
		        }	            
	        }

			/**
			 * Does nothing; once started, a backup runs to completion.
			 */
			public void cancel() {}
		}		

		/**
		 * Performs one HTTP upload on its own thread. It leaves the outcome in fields that
		 * CheckSendOneLeadThreadForSuccess reads after the thread ends.
		 */
		private class SendOneLeadThread extends Thread {
			HttpURLConnection connection = null;
			DataOutputStream outputStream = null;
			DataInputStream inputStream = null;
			/**
			 * Server id and row version parsed from a successful reply; -1 means none was
			 * returned.
			 */
			int _serverId = -1;
			long _serverRowVersion = -1;
			/**
			 * Stays -11 until run stores the value returned by SendLead.
			 */
			int SendLeadResult = -11;
			/**
			 * Set only for outcomes -7 to -10. It stays null for every other result, so no failure
			 * is logged for them.
			 */
			String _failReason = null;
			String _serverTimeStamp;
			
			public SendOneLeadThread(String xmlLeadToSend) {
				LeadToSend = xmlLeadToSend;
			}
			
			String LeadToSend;
			
			// Result codes: 1 to 3 count as delivered, -7 to -9 mean server or network unavailable
			private int SendLead(String xmlLeadToSend){
				// This local shadows the field; run copies the returned value into the field.
				int SendLeadResult = -11;
				try
				{
					
					if(checkNetwork())
					{
						int networkType = GetNetworkTypeInt();
						// Wi-Fi must reach _Minimum_WiFi_Level on the 0 to 6 scale from
						// GetWIFILevel, and mobile must reach _Minimum_Mobile_Level bars. Network
						// type 0 always fails this check.
						boolean isNetworkSignalLevelOK = ((networkType == 1) && (GetWIFILevel() >= QRLeadsParams._Minimum_WiFi_Level)) || ((networkType == 2) && (QRLeadsParams.MobileSignalBarLevel >= QRLeadsParams._Minimum_Mobile_Level));
							
						if(isNetworkSignalLevelOK)
						{
							URL url = null;
							String twoHyphens = "--";
							String boundary =  "*****";
							String lineEnd = "\r\n";
					
							String dataToSend = xmlLeadToSend;
							url = new URL(QRLeadsParams.Url_Co);
				
							// When UseExperientServer is set, Url_Experient_Send_Lead is opened;
							// otherwise the URL built from Url_Co is used.
							connection = (HttpURLConnection) (QRLeadsParams.UseExperientServer ? new URL(QRLeadsParams.Url_Experient_Send_Lead) : url).openConnection();
							connection.setConnectTimeout(QRLeadsParams.HttpConnectionTimeout);
							connection.setDoInput(true);
							connection.setDoOutput(true);
							connection.setUseCaches(false);
							
							connection.setRequestMethod("POST");
				
							connection.setRequestProperty("Connection", "Keep-Alive");
							
							connection.setRequestProperty("Content-Type",
								"multipart/form-data; charset=UTF-8; boundary=" + boundary);
				
							outputStream = new DataOutputStream(connection.getOutputStream());
							
							// The body is a single unnamed part: the --***** line, a blank line,
							// the lead, then the closing --*****-- line, each line ending in CRLF.
							String sMessage = 
								twoHyphens + boundary + lineEnd +
								lineEnd +
								dataToSend + lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
						
							outputStream.write(sMessage.getBytes("UTF-8"));
				
							// Success requires the status reason phrase to be exactly OK. A null
							// phrase throws, which the outer catch turns into -10.
							String responseMsg = connection.getResponseMessage();
							if (responseMsg.equals("OK")) {
								inputStream = new DataInputStream(
										connection.getInputStream());
								int bytesRead = 0;
								int bufferSize = 100;
								byte[] buffer = new byte[bufferSize];
								StringBuffer theReturnedLead = new StringBuffer();
								while (-1 != (bytesRead = inputStream.read(buffer))) {
									theReturnedLead.append(new String(buffer, 0,bytesRead)); 
								}
									
								SimpleDateFormat sdf = new SimpleDateFormat(
										"M/d/yyyy h:mm a", Locale.ENGLISH);
								SimpleDateFormat UTCdateformat = new SimpleDateFormat(
										"MM/dd/yyyy", Locale.ENGLISH);			
								
								// Markers are checked in order. <0> anywhere gives -4. Otherwise,
								// <1> with [1] is a success, <1> with [0] gives -5, and <1> with
								// neither gives -6. No marker at all gives -12.
								String strRetTrans = theReturnedLead.toString();
								int indexNo = strRetTrans.indexOf("<0>");
								int indexYes = strRetTrans.indexOf("<1>");
								
								if(indexNo > -1) {
									SendLeadResult = -4;
								}
								else if(indexYes > -1) {
									int indexMsgSuccess1 = strRetTrans.indexOf("[1]");
									int indexMsgSuccess0 = strRetTrans.indexOf("[0]");
									if(indexMsgSuccess1 > -1)
									{
										String asd = Tools.ExtractTag("<SD>", "</SD>", strRetTrans);
										String auts = Tools.ExtractTag("<UTC_SD>", "</UTC_SD>", strRetTrans);
										
										// A server date in either form gives 2 and updates the
										// setup expiration. The result becomes 1 when SrvId is -2
										// with Version above -2, or when both are non-negative.
										// Example: SrvId 15 with Version 3 gives 1, while SrvId 15
										// without Version stays 2. A [1] reply with no date gives
										// 3.
										if(asd.length() > 0 || auts.length() > 0)
										{
											SendLeadResult = 2;
											_serverId = -1;
											_serverRowVersion = -1;
											try{
												// The UTC date takes priority. A ParseException
												// keeps 2 with both ids -1. A malformed number
												// instead throws past this catch, and the outer one
												// returns -10.
												QRLeadsParams.gQRLeadsParsingRules.ServerTime = auts.length() > 0 ? UTCdateformat.parse(auts) : sdf.parse(asd);
												QRLeadsParams.gQRLeadsParsingRules.SetSetupExpiration();
												String srvId = Tools.ExtractTag("<SrvId>", "</SrvId>", strRetTrans);
												if(srvId.length() > 0)
													_serverId = Integer.parseInt(srvId, 10);
												
												String version = Tools.ExtractTag("<Version>", "</Version>", strRetTrans);
												if(version.length() > 0)
													_serverRowVersion = Long.parseLong(version, 10);
												
												if((_serverId == -2 && _serverRowVersion > -2) || (_serverId > -1 && _serverRowVersion > -1)) {
													SendLeadResult = 1;
												}
												
											}
											catch(ParseException e)
											{
												e.printStackTrace();
											}
										}
										else
											SendLeadResult = 3;
									}
									else if(indexMsgSuccess0 > -1)
									{
										SendLeadResult = -5;
									}
									else
										SendLeadResult = -6;
								}
								else
								{
									SendLeadResult = -12;
								}
								
								
							} else {
								SendLeadResult = -7;
								_failReason = "Server response was not OK";
							}
						}
						else
						{
							SendLeadResult = -8;
							_failReason = "Network did not meet minimum requirements";
						}
					}
					else
					{
						SendLeadResult = -9;
						_failReason = "Network is not connected";
					}
				}
				catch(Exception e)
				{
					SendLeadResult = -10;
					_failReason = "An exception occurred";
				}
				finally
				{
					if(connection != null)
						connection.disconnect();					
				}
				
				return SendLeadResult;
				
			}
			
			@Override
			public void run() {
				SendLeadResult = SendLead(LeadToSend);
			}
	
			/**
			 * Called from the loop thread to abort a running upload by disconnecting its
			 * connection.
			 */
			public void cancel() {
				if(connection != null)
					connection.disconnect();
			}

		}

		/**
		 * Read by run and its sleep loop; cleared by cancel, which other threads call.
		 */
		private boolean _running = true;
		/**
		 * Ids of records already written to SendFailure.txt. The list is kept only in memory for
		 * this thread's lifetime.
		 */
		private ArrayList<Integer> _failedIdsLogged = new ArrayList<Integer>();
		
		public SendLeadsThread(Context cservice) {
			contentService = cservice;
		}

		@SuppressWarnings("static-access")
		public void run() {
			QRLeadsParams.SendServerLastDateTimeLoop = System.currentTimeMillis();
			while (_running) {
				Log.i("SwiftLeads","SendLeadsThread.Thread.While");
				// Nothing is sent or backed up until a show name and parsing rules are loaded, but
				// the status and schedule checks still run on every pass.
				if (QRLeadsParams.ShowName != null) {
					if (QRLeadsParams.gQRLeadsParsingRules != null) {
						CheckBackUpTransactionsThread();
						PrepareSendTransactionNotFormatted();
						CheckResendErrorTransactions();
						if(QRLeadsParams.UID != null && QRLeadsParams.UID.length() > 0)
						{
							// Also rechecked for each record, so a failure within the pass holds
							// back the remaining records until the back-off expires.
							if (CheckIfServerAvailable())
							{
								DBAdapter db;
								db = new DBAdapter(contentService);
								db.open();
								Cursor c;
								String sc;
								c = db.getAllRecordsNotSentE(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
								if (c.moveToFirst()) {
									do {
										
										if (CheckIfCanSend() && CheckIfServerAvailable())
										{	
											int recordId = c.getInt(0);
											String strRec = c.getString(1);
											int setupId = c.getInt(2);
								
											String strNote = c.getString(4);
											String cq = c.getString(5);
											
											// tags are read from the stored record before it is replaced by the decrypted data
											String strED = Tools.ExtractTag("<ED>", "</ED>",strRec);
											String strSI = Tools.ExtractTag("<SID>", "</SID>",strRec);
											String strCID = Tools.ExtractTag("<CID>", "</CID>",strRec);
											sc = Tools.ExtractTag("<SC>", "</SC>",strRec);
											
											String recBadgeId = QRLeadsTools.Decrypt(c.getString(c.getColumnIndex("LeadBadgeId")), QRLeadsParams.gQRLeadsParsingRules.gIniFileId);

											String strModifications = c.getString(c.getColumnIndex("Modifications"));
											String strML = Tools.ExtractTag("<ML>", "</ML>",strRec);											
											String strOriginalCaptureData = c.getString(c.getColumnIndex("OriginalCaptureData"));
											int AccessControlResult = c.getInt(c.getColumnIndex("AccessControlResult"));
											String strAlreadyTaggedFieldValue = c.getString(c.getColumnIndex("AlreadyTaggedFieldValue"));
											
											try
											{
												if(strModifications != null && strModifications.length() > 0)
												{	
													strModifications = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", strModifications);
												}
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}		
											try
											{
												if(strOriginalCaptureData != null && strOriginalCaptureData.length() > 0)
												{	
													strOriginalCaptureData = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", strOriginalCaptureData);
												}
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}											
											
											int serverId = -1;
											long objVersion = -1;
											
											// The server id and row version stored by an earlier
											// delivery are sent back with the record.
											serverId = c.getInt(9);
											objVersion = c.getLong(10);
											
											try
											{
												strRec = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", c.getString(7));
											}
											catch (Exception e1)
											{
												e1.printStackTrace();
												strRec = "";
											}
											
											// 0 means the record holds raw captured data, which is
											// formatted here. Any other value means it is already
											// in tagged form, and only its tags are refreshed.
											int isFormatted = c.getInt(8);
											if(isFormatted == 0)
											{
												String sendStr = QRLeadsTools.stripChars(strRec,QRLeadsParams.gQRLeadsParsingRules.CharsToRemove);
												
												if (QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter < 32 || QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter > 126)
												{
													sendStr = sendStr.replace(QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter, '^');
												}
												
												String currentDateTimeString;
												
												// With UseExperientServer set, the capture time goes
												// through the non-UTC formatter.
												if (QRLeadsParams.UseExperientServer)
												{
													currentDateTimeString = QRLeadsTools.FormatDateTimeForTransaction(c.getLong(6));
												}
												else
												{
													currentDateTimeString = QRLeadsTools.FormatDateTimeForTransactionUTC(c.getLong(6));
												}
					
												String formattedStr = QRLeadsTools.FormatDataToSend(setupId, strCID, strNote, cq, sc, strSI, -1, sendStr, Integer.toString(recordId), strED, currentDateTimeString, QRLeadsParams.SPSetup.charAt(28), serverId, objVersion, strModifications, strML, AccessControlResult, strAlreadyTaggedFieldValue, strOriginalCaptureData);						
												
												// An empty formatted string sends nothing, and the
												// record is left as it is for a later pass.
												if(formattedStr.length() > 0)
												{
													char fieldDelimiter = QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter;
													if (QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter < 32 || QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter > 126)
													{
														fieldDelimiter = '^';
													}
													// Splits the cleaned raw data, not the formatted
													// text. The limit -1 keeps trailing empty fields so
													// indexes match field positions. Example: a^b^^
													// gives four fields.
													String[] fields = sendStr.split(Pattern.quote("" + fieldDelimiter), -1);
													
													String uidField;
													// The UID comes, in order of priority, from the
													// field at index Uidi when it is in range, then the
													// decrypted badge id, then the first field.
													if((QRLeadsParams.gQRLeadsParsingRules.Uidi > -1) && (QRLeadsParams.gQRLeadsParsingRules.Uidi < fields.length))
													{
														uidField = fields[QRLeadsParams.gQRLeadsParsingRules.Uidi];                                                	
													}
													else if (recBadgeId != null)
													{
														uidField = recBadgeId;
													}
													else
													{
														if(fields.length > 0)
															uidField = fields[0];
														else
															uidField = new Random().nextInt(999999) + "." + recordId;
													}
													
													Log.i("SLS", "UID: " + recordId);
													Log.i("SLS", "Sending: " + uidField);
													Log.i("SLS", "Thread: " + Thread.currentThread().getId());
	
													// The UID is cut to at most 32 characters,
													// XML-escaped, and put in place of the placeholder
													// XT element inside the formatted text.
													StartSendOneLeadThread("<TYPE>TWR</TYPE><TXT>" + formattedStr.replace("<XT>__UID_HERE__</XT>", "<XT>" + StringEscapeUtils.escapeXml11(uidField.substring(0, Math.min(32, uidField.length()))) + "</XT>") + "</TXT>");
													// Here the last argument is true when ED is YES; the
													// formatted-record path below does the reverse.
													if(strED.equals("YES")) {
														CheckSendOneLeadThreadForSuccess(recordId, db, true, true);
													}
													else
													{
														CheckSendOneLeadThreadForSuccess(recordId, db, true, false);
													}
												}
											}
											else
											{
												// Refreshes tags in the decrypted record. Each
												// replace rebuilds the old element from its
												// extracted content, and a missing element is
												// appended instead. Example: with no Version element
												// and objVersion 4, <Version>4</Version> is
												// appended.
												strRec = strRec.replace("<NT>"+ Tools.ExtractTag("<NT>", "</NT>",strRec) +"</NT>", "<NT>"+ strNote +"</NT>");
												
												if(strRec.indexOf("<SrvId>") > -1)
													strRec = strRec.replace("<SrvId>"+ Tools.ExtractTag("<SrvId>", "</SrvId>",strRec) +"</SrvId>", "<SrvId>"+ serverId +"</SrvId>");
												else
													strRec = strRec + "<SrvId>"+ serverId +"</SrvId>";
												
												if(strRec.indexOf("<Version>") > -1)
													strRec = strRec.replace("<Version>"+ Tools.ExtractTag("<Version>", "</Version>",strRec) +"</Version>", "<Version>"+ objVersion +"</Version>");
												else
													strRec = strRec + "<Version>"+ objVersion +"</Version>"; 
												
												// ED is forced to YES when the element exists. If it
												// is missing, it is appended only when the stored
												// record had a non-empty ED value.
												if (strRec.indexOf("<ED>") > -1)
													strRec = strRec.replace("<ED>"+ Tools.ExtractTag("<ED>", "</ED>",strRec) +"</ED>", "<ED>YES</ED>");
												else if(strED.length() > 0)
													strRec += "<ED>YES</ED>";
												
												if(QRLeadsParams.gQRLeadsParsingRules._Qualifiers != null)
												{	
													// Qualifier, document and sub-question elements are
													// replaced with the ones found in the record's cq
													// column.
													strRec = strRec.replace("<CQ>"+ Tools.ExtractTag("<CQ>", "</CQ>",strRec) +"</CQ>", "<CQ>"+ Tools.ExtractTag("<CQ>", "</CQ>",cq) +"</CQ>");
													strRec = strRec.replace("<DOC>"+ Tools.ExtractTag("<DOC>", "</DOC>",strRec) +"</DOC>", "<DOC>"+ Tools.ExtractTag("<DOC>", "</DOC>",cq) +"</DOC>");
													strRec = strRec.replace("<SubQuestionMap>"+ Tools.ExtractTag("<SubQuestionMap>", "</SubQuestionMap>",strRec) +"</SubQuestionMap>", "<SubQuestionMap>"+ Tools.ExtractTag("<SubQuestionMap>", "</SubQuestionMap>",cq) +"</SubQuestionMap>");
												}
												
												// For a non-printable delimiter, the CD content has
												// that delimiter swapped for gDelim.
												if(QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter < 32 || QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter > 126)
												{
													
	                                        		String strLead = Tools.ExtractTag("<CD>", "</CD>",strRec);
	                                        		strLead = strLead.replace(QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter, QRLeadsParams.gQRLeadsParsingRules.gDelim); 
	                                        		strRec = strRec.replace("<CD>" + Tools.ExtractTag("<CD>", "</CD>",strRec) + "</CD>", "<CD>" + strLead + "</CD>");
												}
												
												// These lookups use the two-argument ExtractTag form
												// with bare tag names.
												if(strRec.indexOf("<ML>") > -1)
													strRec = strRec.replace("<ML>"+ Tools.ExtractTag("ML", strRec) +"</ML>", "<ML>"+ strML +"</ML>");
												else
													strRec += "<ML>"+ strML +"</ML>";
												
												if(strRec.indexOf("<SC>") > -1)
													strRec = strRec.replace("<SC>"+ Tools.ExtractTag("SC", strRec) +"</SC>", "<SC>"+ sc +"</SC>");
												else
													strRec += "<SC>"+ sc +"</SC>";	
												
												if(strRec.indexOf("<SID>") > -1)
													strRec = strRec.replace("<SID>"+ Tools.ExtractTag("SID", strRec) +"</SID>", "<SID>"+ strSI +"</SID>");
												else
													strRec += "<SID>"+ strSI +"</SID>";
												
												// Modifications are XML-escaped because they are
												// embedded as element text.
												if (strRec.indexOf("<MOD>") > -1)
													strRec = strRec.replace("<MOD>"+ Tools.ExtractTag("MOD", strRec) +"</MOD>", "<MOD>"+ StringEscapeUtils.escapeXml11(strModifications) +"</MOD>");
												else
													strRec += "<MOD>"+ StringEscapeUtils.escapeXml11(strModifications) +"</MOD>";										
												
												// Wraps the record in SSM and DSD, with SVER 2
												// appended after the wrapper.
												strRec = "<SSM>" + "<DSD>" + strRec + "</DSD>" + "</SSM>";
												strRec = strRec + "<SVER>" + "2" + "</SVER>";
												
												StartSendOneLeadThread("<TYPE>TWR</TYPE><TXT>" + strRec + "</TXT>");
												if(strED.equals("YES")) {
													CheckSendOneLeadThreadForSuccess(recordId, db, true, false);
												}
												else
												{
													CheckSendOneLeadThreadForSuccess(recordId, db, true, true);
												}
												}	
											}
									} while (c.moveToNext());
	
								}
								c.close();
								db.close();
	
								
							}						
						}						
					}
				}
				checkMonitorStatus();
				checkSessionAutoSchedule();
				int sleepsPerPass = 10;
				int sleepMillis = 250;
				for (int i = 0; i < sleepsPerPass && _running; i++)
				{
					try {
						Thread.sleep(sleepMillis);
					} catch (Exception e) {
						
					}
				}
					
				QRLeadsParams.SendServerLastDateTimeLoop = System.currentTimeMillis();
			}
		}

		/**
		 * Auto-schedules sessions at the current session's location. A session's window runs from
		 * its UTC start minus the location buffer to its UTC end plus the end buffer. Among
		 * sessions inside their window, the one whose window opened most recently is chosen; among
		 * those not yet open, the soonest is kept as next. Example: buffers of 10 and 5 minutes on
		 * a 9:00 to 10:00 session give a window from 8:50 up to, but not including, 10:05.
		 */
		private void checkSessionAutoSchedule() {
			// Every condition must hold, including the setup string having 1 at character index
			// 75.
			if(
				QRLeadsParams.gQRLeadsParsingRules != null && 
				QRLeadsParams.gQRLeadsParsingRules.gIsSessionControl &&
				QRLeadsParams.Auto_Schedule &&
				QRLeadsParams.gQRLeadsParsingRules._SessionLocations != null && 
				QRLeadsParams.gQRLeadsParsingRules._SessionLocations.size() > 0 &&
				QRLeadsParams.gQRLeadsParsingRules._Sessions != null && 
				QRLeadsParams.gQRLeadsParsingRules._Sessions.size() > 0 &&
				QRLeadsParams.SPSetup != null && 
				QRLeadsParams.SPSetup.length() > 0 && 
				QRLeadsParams.SPSetup.charAt(75) == '1')
			{
				PriradexSetupSession ssCurrent = QRLeadsParams.gQRLeadsParsingRules.GetSessionAtIndex(QRLeadsParams.iCurrentSessionSelection);
				if(ssCurrent != null && ssCurrent.get_LocationId() != null && ssCurrent.get_LocationId().length() > 0)
				{
					PriradexSessionLocation ssl = QRLeadsParams.gQRLeadsParsingRules.GetSessionLocationById(ssCurrent.get_LocationId());
					if(ssl != null && ssl.isAutoSchedule())
					{
						long diffInCurrent = 0;
						Date datetimeNow = new Date();
						long timeNow = datetimeNow.getTime();
						PriradexSetupSession autoSelectSession = null;
						PriradexSetupSession nextSession = null;
						long closestNextSessionMillis = 0;
						long closestAutoSelectSessionMillis = 0;		
						// Buffers are configured in minutes and converted to milliseconds in int
						// arithmetic.
						int timeBuffer = ssl.getAutoScheduleBuffer() * 60 * 1000;
						int timeEndBuffer = ssl.getAutoScheduleEndTimeBuffer() * 60 * 1000;		
						
						for(PriradexSetupSession ss : QRLeadsParams.gQRLeadsParsingRules._Sessions)
						{
							if(ss.get_LocationId() != null && ssl.getID() != null && ss.get_LocationId().equals(ssl.getID()) && ss.get_End_UTC() != null && ss.get_Start_UTC() != null)
							{
								boolean isCurrentTimeLTEndTime = (timeNow < (ss.get_End_UTC().getTime() + timeEndBuffer));
								if(isCurrentTimeLTEndTime)
								{
									long msStart = ss.get_Start_UTC().getTime() - timeBuffer;										
									boolean isCurrentTimeGTEqualStartTime = timeNow >= msStart;
									if(isCurrentTimeGTEqualStartTime)
									{
										diffInCurrent = timeNow - msStart;
										if(closestAutoSelectSessionMillis == 0 || closestAutoSelectSessionMillis > diffInCurrent)
										{
											closestAutoSelectSessionMillis = diffInCurrent;
											autoSelectSession = ss;
										}
									}
									else
									{
										diffInCurrent = msStart - timeNow; 
										if(closestNextSessionMillis == 0 || closestNextSessionMillis > diffInCurrent)
										{
											closestNextSessionMillis = diffInCurrent;
											nextSession = ss;	
										}
									}
								}
							}
						}
						
						if(autoSelectSession != null)
						{
							// A switch is requested when the chosen session differs from the
							// current selection, or whenever the UI is locked.
							if(autoSelectSession.get_Index() != QRLeadsParams.iCurrentSessionSelection || QRLeadsParams.Locked_UI)
								incomingHandler.obtainMessage(SendLeadsService.MSG_AUTO_SCHEDULE,0, MSG_AUTO_SCHEDULE_NEXT_SESSION, autoSelectSession._Guid).sendToTarget();							
						}
						else
						{					
							if(!((ssCurrent.get_End_UTC() == null || ssCurrent.get_Start_UTC() == null)))
							{
								// With no open session, a message is considered when the UI is
								// unlocked, or when it is locked for a session other than the next
								// one.
								boolean bSendMsg = !(QRLeadsParams.Locked_UI) || (nextSession != null && !(nextSession._Guid.equals(QRLeadsParams.Locked_UI_Session_Id)));
								if(bSendMsg)
								{									
									// Ready to lock when now falls before the current session's
									// window opens or after it closes.
									boolean readyToLock = (ssCurrent.get_Start_UTC().getTime() - (ssl.getAutoScheduleBuffer() * 60 * 1000)) > timeNow || ssCurrent.get_End_UTC().getTime() + (ssl.getAutoScheduleEndTimeBuffer() * 60 * 1000) < timeNow;
									if(readyToLock && ssl.isLockable())
									{
										// Locks only if more than 120 seconds have passed since
										// the last unlock. Within that time, the client is told to
										// run its lock timer instead, but only if an unlock was
										// ever recorded (timestamp above 0).
										long msSinceLastUnlock = System.currentTimeMillis() - QRLeadsParams.Unlocked_UI_Timestamp;
										int lockDelay = 120000;  //milliseconds
										if(msSinceLastUnlock > lockDelay)
											incomingHandler.obtainMessage(MSG_LOCK_UI,0, MSG_LOCK_UI_REMOTE, nextSession != null ? nextSession._Guid : "").sendToTarget();
										else if(QRLeadsParams.Unlocked_UI_Timestamp > 0)
											incomingHandler.obtainMessage(MSG_LOCK_UI_TIMER,0, MSG_LOCK_UI_TIMER_REMOTE, "").sendToTarget();
									}
								}									
							}
						}
					}
				}
			}
			
		}

		/**
		 * Asks the client for a status update once at least MonitorStatusFrequency milliseconds
		 * have passed since QRLeadsActivity.lastStatusUpdateTime, then resets that time. It does
		 * nothing when the setup has expired or the frequency is 0 or less. Example: a frequency
		 * of 60000 with the last update 61000 ms ago triggers.
		 */
		private void checkMonitorStatus() {
			if(QRLeadsParams.SetupExpired == false && QRLeadsParams.MonitorStatusFrequency > 0)
			{
				long msMonitorStatusPrior = QRLeadsActivity.lastStatusUpdateTime;
				long msMonitorStatusNow = System.currentTimeMillis();
				long msDiffStatus = msMonitorStatusNow - msMonitorStatusPrior; 
				boolean isMonitorStatusTriggered = msDiffStatus >= QRLeadsParams.MonitorStatusFrequency; 
				if(isMonitorStatusTriggered)
				{
					incomingHandler.obtainMessage(MSG_STATUS_UPDATE, 0, MSG_STATUS_UPDATE, null).sendToTarget();
					QRLeadsActivity.lastStatusUpdateTime = msMonitorStatusNow;
				}
			}
			
			
		}

		 
	}
	
    /**
     * Returns the RSSI, in dBm, of the current Wi-Fi connection.
     */
    public int GetWIFISignalStrength(){
       WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       WifiInfo info = wifiManager.getConnectionInfo ();        
       return info.getRssi();
    }
     

    /**
     * Maps RSSI linearly onto 0 to 6: -100 dBm or below gives 0, -55 or above gives 6, and values
     * between are truncated. Example: -70 gives 6 × 30 / 45 = 4. Any exception returns the
     * starting value 4.
     */
    public int GetWIFILevel(){
    	int level = 4;
    	try{
    		final int MIN_WIFI_RSSI = -100;
            final int MAX_WIFI_RSSI = -55;
            final int minvalue = 0;
            final int maxValue = 6;
            int rssi = GetWIFISignalStrength();
            if(rssi <= MIN_WIFI_RSSI){
            	level = minvalue;
            }
            else if (rssi >= MAX_WIFI_RSSI){
            	level = maxValue;
            }
            else
            {
            	float rssiRange = MAX_WIFI_RSSI - MIN_WIFI_RSSI;
            	float rssiAboveMin = rssi - MIN_WIFI_RSSI;
            	if(rssiRange != 0)
            	{
                	level = (int)(maxValue * rssiAboveMin / rssiRange);
            	}
            	else
            	{
            		level = minvalue;
            	}
            } 
    	}
    	catch(Exception ex){}
        return level;
    }
    
    /**
     * Returns 1 for connected Wi-Fi, 2 for connected mobile, and 0 otherwise. From Android 6 (M)
     * only the active network is examined.
     */
    public int GetNetworkTypeInt(){
    	int _networkType = 0;
    	try{
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
    			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		    	if (networkInfo != null && networkInfo.isAvailable() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) 
		    	{
		    	    if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		    	    	_networkType = 1;
		    	    else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) 
		    	    	_networkType = 2;
		    	}
    		}
    		else {
		    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	NetworkInfo mCellular = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    	// Before M, a connected Wi-Fi network takes precedence over a connected mobile
		    	// one.
		    	if (mWifi.isAvailable() && mWifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) 
		    	{
		    	    _networkType = 1;
		    	} 
		    	else 
		    	{
		    	    if (mCellular.isAvailable() && mCellular.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) 
		    	    {
		    	    	_networkType = 2;
		        	} 
		    	}
    		}
    	}
    	catch(Exception e){
    		// the network state could not be read; treated as Wi-Fi
    		_networkType = 1;
    	}
    	return _networkType;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		_startId = startId;
		return Service.START_NOT_STICKY;
	}

	
}

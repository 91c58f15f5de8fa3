/*
 * Shows per-session scan counts for the loaded setup, with the session picked from a spinner.
 * Pressing Update, or opening the screen when the main activity's stored session is found in the
 * list, packs the query into a tagged string. A background thread unpacks that string and calls
 * the session count web API. The thread reports back through GenericHandler with message 145 on
 * success or 101 on failure, and 101 makes the screen rebuild the counts from the local scan
 * database. Both paths fill the shared QRLeadsParams._SessionCountReport, which also supplies the
 * cached values shown when the spinner selection changes.
 */
package com.priradex.SwiftLeads;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class QRLeadsSessionCount extends Activity
{
	private QRLeadsTools Tools = new QRLeadsTools();
	/**
	 * The last request thread started, kept so a later Update can check whether it is still
	 * running before starting another.
	 */
	private SendCommandToServerThread sendCommandToServer;
	private AlertDialog loadingLayoutAlert;
	private AlertDialog.Builder loadingLayoutBuilder;
	private GenericHandler mGenericHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessioncount);
		// Built here on the UI thread, so the worker thread's messages are handled on that thread,
		// where the views may be changed.
		mGenericHandler = new GenericHandler(this);
		// InitLoadingScreen must run first: it creates loadingLayoutAlert, which
		// EnableLoadingScreen dereferences.
		InitLoadingScreen();
		EnableLoadingScreen();
		ResetHome();
		PopulateSessions();
		Spinner ddlSessions = (Spinner)findViewById(R.id.ddlSessions);
		
		ddlSessions.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
					{				
						//Show the cached session count, if any.
						if(QRLeadsParams._SessionCountReport != null)
						{
							TextView txtTotalScans = (TextView)findViewById(R.id.txtTotalScans);
							TextView txtUniqueScans = (TextView)findViewById(R.id.txtUniqueScans);
							TextView txtUpdateMethod = (TextView)findViewById(R.id.txtSessoinUpdateMethod);
							// Report keys are lowercased session names, the same form
							// LoadSessionCountReportLocal stores.
							String sessKey = GetSelectedSessionKey();
							
							Counter ct = QRLeadsParams._SessionCountReport.GetSessionCounter(sessKey);
							if(ct != null)
							{
								txtTotalScans.setText(GetTotalLabelName() + ct.total);
								txtUniqueScans.setText(GetUniqueLabelName() + ct.unique);
								txtUpdateMethod.setText("Updated Using: Cache");
							}
							else
							{
								txtUpdateMethod.setText("Nothing found. Press Update");
								txtTotalScans.setText(GetTotalLabelName() + " ???");
								txtUniqueScans.setText(GetUniqueLabelName() + " ???");
							}
						}
					}
	
					public void onNothingSelected(AdapterView<?> arg0)
					{
	             
					}
				}
		);

		Button btnUpdate = (Button)findViewById(R.id.btnSessionUpdate);
		btnUpdate.setOnClickListener(new View.OnClickListener()
		{         
	        public void onClick(View v)
	        {
	        	onUpdate();
	        }
		});

		Button btnBack = (Button)findViewById(R.id.btnEditBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {         
        	public void onClick(View v)
        	{
        		onBack();
        	}
        });
        // True only when the session stored by the main activity is found and selected. In that
        // case the count is fetched at once; otherwise the loading dialog stays up until its
        // cancel button or a later update hides it.
        if(SetMainActivtySelectedSession())
        	onUpdate();
}

	protected void onBack()
	{
		this.finish();
	}

	protected void onUpdate()
	{		
		Spinner ddlSessions = (Spinner)findViewById(R.id.ddlSessions);
		// An empty spinner has no session to ask about, so no request is made and the loading
		// dialog is left as it is.
		if(ddlSessions.getSelectedItem() == null) return;
		String sessName = ddlSessions.getSelectedItem().toString();
		
		// Both flags set picks the access-control-already-tagged type; one flag picks its own
		// type; neither keeps the plain unique type.
		int type = SessionCountReport.SESSION_COUNT_UNIQUE_COMMAND;
		
		if(QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl && QRLeadsParams.gQRLeadsParsingRules.IsAlreadyTagged)
			type = SessionCountReport.SESSION_COUNT_UNIQUE_ACCESS_CONTROL_ALREADY_TAGGED_COMMAND;
		else if(QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl)
			type = SessionCountReport.SESSION_COUNT_UNIQUE_ACCESS_CONTROL_COMMAND;
		else if(QRLeadsParams.gQRLeadsParsingRules.IsAlreadyTagged)
			type = SessionCountReport.SESSION_COUNT_UNIQUE_ALREADY_TAGGED_COMMAND;
		
		EnableLoadingScreen();
		// Null unless session control is on; the thread then sends the session name as the session
		// guid.
		PriradexSetupSession selSess = GetSelectedSession();
		// With type 2, id 12 and session "Hall A" this sends
		// "<TYPE>2</TYPE><TXT><SFID>12</SFID><SESS>Hall A</SESS></TXT>", which run() splits back
		// apart.
		SendCommandToSwiftScanServer("<TYPE>" + type + "</TYPE>" + "<TXT><SFID>" + QRLeadsParams.gQRLeadsParsingRules.gIniFileId + "</SFID><SESS>" + sessName + "</SESS></TXT>", selSess);
	}

	private void SendCommandToSwiftScanServer(String command, PriradexSetupSession selsess)
	{
		// At most one request of this screen runs at a time; a command issued while one is still
		// alive is not sent. A recreated screen sends its own.
		if (sendCommandToServer == null)
		{
			sendCommandToServer = new SendCommandToServerThread(command, this, selsess);
			sendCommandToServer.start();
		}
		else
		{
			if (sendCommandToServer.isAlive() == false)
			{
				sendCommandToServer = new SendCommandToServerThread(command, this, selsess);
				sendCommandToServer.start();
			}
		}
	}

	//Returns the name of the session stored as selected by the main activity.
	private String GetMainActivitySelectedSession()
	{
		// Uses the stored index to look up a name: the index-th plain title when there are no
		// setup sessions, else the setup session at that index. An index past the end leaves the
		// empty string, which SetMainActivtySelectedSession treats as no match.
		int index = Tools.GetPersistentParameterInt(this, "QRLeadsSessionIndexKey");
		int i = 0;
		String sessionTitle = "";
		if(QRLeadsParams.gQRLeadsParsingRules._Sessions == null || QRLeadsParams.gQRLeadsParsingRules._Sessions.size() == 0)
		{
			for(String sess : QRLeadsParams.gQRLeadsParsingRules.SessionControlTitles)
			{
				if(i == index)
				{
					sessionTitle = sess;
					break;
				}
				i++;
			}
		}
		else
		{
			PriradexSetupSession setupSession = QRLeadsParams.gQRLeadsParsingRules.GetSessionAtIndex(index);
			if(setupSession != null)
				sessionTitle = setupSession.get_Name();
		}
		return sessionTitle;
	}

	private void PopulateSessions()
	{
		Iterator<String> itr = QRLeadsParams.gQRLeadsParsingRules.SessionControlTitles.iterator();
		Spinner ddlSessions = (Spinner)findViewById(R.id.ddlSessions);

		List<String> spinnerArrayList = new ArrayList<String>();
		// The spinner lists titles when there are no setup sessions, else names in _Sessions
		// order. Spinner position therefore equals the setup session index that GetSelectedSession
		// passes to GetSessionAtIndex.
		if(QRLeadsParams.gQRLeadsParsingRules._Sessions == null || QRLeadsParams.gQRLeadsParsingRules._Sessions.size() == 0)
		{
			while(itr.hasNext())
			{
				spinnerArrayList.add(itr.next());
			}
		}
		else
		{
			for(PriradexSetupSession session : QRLeadsParams.gQRLeadsParsingRules._Sessions)
			{
				spinnerArrayList.add(session.get_Name());
			}
		}
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArrayList);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ddlSessions.setAdapter(arrayAdapter);
	}

	private boolean SetMainActivtySelectedSession()
	{
		Boolean res = false;
		String mainActivitySess = GetMainActivitySelectedSession();
		if(mainActivitySess != null && mainActivitySess.length() > 0)
		{
			Spinner ddlSessions = (Spinner)findViewById(R.id.ddlSessions);
			if(QRLeadsParams.gQRLeadsParsingRules._Sessions == null || QRLeadsParams.gQRLeadsParsingRules._Sessions.size() == 0)
			{
				Iterator<String> itr = QRLeadsParams.gQRLeadsParsingRules.SessionControlTitles.iterator();
				String sess;
				// With titles [A, B, C] and stored name B: A gives count 0, B gives count 1 and is
				// selected, then ++count yields -1 and the loop stops.
				int count = -1;
				//count is set to -2 on a match, which ends the loop.
				while(itr.hasNext() && ++count >= 0)
				{
					sess = itr.next();
					
					if(sess.compareTo(mainActivitySess) == 0)
					{
						ddlSessions.setSelection(count);
						count = -2;
						res = true;
					}
				}				
			}//no sessions
			else
			{			
				int index = QRLeadsParams.gQRLeadsParsingRules.GetSessionIndexByName(mainActivitySess);
				
				// A negative index means the name is not among the setup sessions, so nothing is
				// selected and no update is started.
				if(index > -1)
				{
					ddlSessions.setSelection(index);
					res = true;
				}
			}
		}
		return res;
	}

	private String GetSelectedSessionKey()
	{
		Spinner ddlSessions = (Spinner)findViewById(R.id.ddlSessions);
		// Lowercased so it matches the report keys built from the <SC> tags.
		return ddlSessions.getSelectedItem().toString().toLowerCase();
	}
	
	private PriradexSetupSession GetSelectedSession()
	{
		PriradexSetupSession setupSession = null;
		if(QRLeadsParams.gQRLeadsParsingRules.gIsSessionControl)
		{
			Spinner ddlSessions = (Spinner)findViewById(R.id.ddlSessions);
			
			// Relies on PopulateSessions listing the sessions in _Sessions order.
			setupSession = QRLeadsParams.gQRLeadsParsingRules.GetSessionAtIndex(ddlSessions.getSelectedItemPosition());
		}
		return setupSession;
	}
	
	/**
	 * Rebuilds the shared report from this setup's stored scans. Each row adds one to its
	 * session's total. A UID adds to the unique count the first time it is kept for that session.
	 * For example, newest first: X noted "Access Denied", X noted "Checked in", Y with no note.
	 * X's first row matches a tag and is dropped, its second counts, and Y is dropped, giving
	 * total 3 and unique 1.
	 */
	private void LoadSessionCountReportLocal()
	{
		// Replaces the whole report, including any counts stored earlier from the server.
		QRLeadsParams._SessionCountReport = new SessionCountReport();
		DBAdapter dbAdapter = new DBAdapter(this);
		dbAdapter.open();
		Cursor cursor = dbAdapter.getAllRecordsE(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, "DESC");

		cursor.getCount();
		ArrayList<String> uids;
		
		Hashtable<String, ArrayList<String>> uniqueScanChecker = new Hashtable<String, ArrayList<String>>();
		
		String uidFromDB = "";
		String leadData = "";
		boolean wasFound = false;
		// Matched as substrings of the lowercased note, so "tagged" and "denied" already cover the
		// longer phrases.
		String[] tags = {"** already tagged **", "already tagged", "access denied", "tagged", "denied", "no access control data", "ticket"};
		if (cursor.moveToFirst())
		{
			do
			{
				String recordData = cursor.getString(1);
				String sessionKey = Tools.ExtractTag("<SC>", "</SC>", recordData);
				sessionKey = sessionKey.toLowerCase();
				String note = cursor.getString(4);
				
				try
				{
					// A row that fails to decrypt gets empty lead data, which splits into a single
					// empty token.
					leadData = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", cursor.getString(7));
				}
				catch(Exception e)
				{
					e.printStackTrace();
					leadData = "";
				}
				
				// Pattern.quote makes a delimiter such as "|" split literally instead of acting as
				// a regex operator.
				String[] arrToken = leadData.split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter)); //For UID to not get messed up with reg-ex's delimiters
				// A UID index outside the token array means the row adds only to the session's
				// total.
				if(QRLeadsParams.gQRLeadsParsingRules.Uidi > -1 && QRLeadsParams.gQRLeadsParsingRules.Uidi < arrToken.length)
				{
					uidFromDB = arrToken[QRLeadsParams.gQRLeadsParsingRules.Uidi];
					uids = null;
					
					// The first row seen for a session creates that session's UID list.
					if(!uniqueScanChecker.containsKey(sessionKey))
					{
						uids = new ArrayList<String>();
						uniqueScanChecker.put(sessionKey, uids);
					}
					
					uids = uniqueScanChecker.get(sessionKey);
					
					// A UID already kept for this session adds nothing more to the unique count.
					if(!uids.contains(uidFromDB))
					{
						uids.add(uidFromDB);

						if(QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl || QRLeadsParams.gQRLeadsParsingRules.IsAlreadyTagged)
						{
							wasFound = false;
							
							// Here wasFound means the row is not counted as unique: either the
							// note is empty or it contains one of the tag phrases.
							if(note != null && note.length() > 0) //Then see if an existing token is already contained in this record.
							{
								// The bound 7 equals the length of tags.
								for(int i = 0; i < 7; i++)
								{
									if(note.toLowerCase().indexOf(tags[i]) > -1)
									{
										wasFound = true;
										break;
									}
								}
							}
							else //This guy has not been tagged so obviously we do not care about the statuses.
								wasFound = true;
							
							// A badge whose latest scan was refused still counts once for a scan that was not.
							if(!wasFound)						
								QRLeadsParams._SessionCountReport.IncrementSessionCounter(sessionKey, new Counter(0, 1));
							else
								uids.remove(uidFromDB);
						}
						else
							QRLeadsParams._SessionCountReport.IncrementSessionCounter(sessionKey, new Counter(0, 1));
					}
				}
				// Every row adds to the total, whether or not it had a usable UID.
				QRLeadsParams._SessionCountReport.IncrementSessionCounter(sessionKey, new Counter(1, 0));
			}while(cursor.moveToNext());
		}

		cursor.close();
		dbAdapter.close();
	}

	private void ResetHome()
	{
			TextView txtTotalScans = (TextView)findViewById(R.id.txtTotalScans);
			TextView txtUniqueScans = (TextView)findViewById(R.id.txtUniqueScans);
			TextView txtUpdateMethod = (TextView)findViewById(R.id.txtSessoinUpdateMethod);
			
			txtTotalScans.setText("");
			txtUniqueScans.setText("");
			txtUpdateMethod.setText("");
	}
	
	private String GetTotalLabelName()
	{
		String totLabelName = "";
		if(QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl || QRLeadsParams.gQRLeadsParsingRules.IsAlreadyTagged)
			totLabelName = "Total Scans: ";
		else
			totLabelName = "Total: ";
		return totLabelName;
	}

	private String GetUniqueLabelName()
	{
		String uniqueLabelName = "";
		if(QRLeadsParams.gQRLeadsParsingRules.gIsAccessControl)
			uniqueLabelName = "Unique Access Granted: ";
		else if(QRLeadsParams.gQRLeadsParsingRules.IsAlreadyTagged)
			uniqueLabelName = "Unique Not Already Tagged: ";
		else
			uniqueLabelName = "Unique: ";
		return uniqueLabelName;
	}

	private void EnableLoadingScreen()
	{
		// Dismissing first keeps only one instance of the dialog showing.
		if(loadingLayoutAlert.isShowing())
			loadingLayoutAlert.dismiss();
		loadingLayoutAlert.show();
	}

	private void DisableLoadingScreen()
	{
		if(loadingLayoutAlert.isShowing())
			loadingLayoutAlert.dismiss();
	}

	private void InitLoadingScreen()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.loading, null);
		
		Button btnCancelLoading = (Button)layout.findViewById(R.id.btnCancelLoading);
		
		btnCancelLoading.setOnClickListener(new View.OnClickListener()
		{         
        	public void onClick(View v)
        	{
        		// Only hides the dialog; a running request thread continues, and its result still
        		// updates the labels.
        		DisableLoadingScreen();
        	}
        });

		loadingLayoutBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the Back key and outside touches leave the dialog up; only the cancel
		// button and the message handler hide it.
		loadingLayoutBuilder.setCancelable(false);
		loadingLayoutBuilder.setView(layout);
		loadingLayoutAlert = loadingLayoutBuilder.create();
		loadingLayoutAlert.show();
	}

	private class SendCommandToServerThread extends Thread
	{
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		DataInputStream inputStream = null;
		Activity mAct;
		String CommandToSend;
		PriradexSetupSession mSelectedSession;

		public SendCommandToServerThread(String command, Activity act, PriradexSetupSession mSess)
		{
			this.mAct = act;
			CommandToSend = command;
			mSelectedSession = mSess;
		}

	   /**
	    * Builds the API path from the command type and GETs it with the stored access token. A
	    * <count> in the reply is saved as the session's unique count and message 145 is posted. A
	    * missing count, or any of the caught errors, posts message 101.
	    */
	   public void GetSessionCountApi(int controlIndex, String session, int setupFileId, String sessionGuid)
	   {
		   try
		   {
			   String cmd = "api/sessioncount/";
			   switch(controlIndex)
			   {
				   case SessionCountReport.SESSION_COUNT_UNIQUE_COMMAND:
					   cmd += "STv2?";
					   break;
				   case SessionCountReport.SESSION_COUNT_UNIQUE_ACCESS_CONTROL_COMMAND:
					   cmd += "ACv2?";
					   break;
				   case SessionCountReport.SESSION_COUNT_UNIQUE_ACCESS_CONTROL_ALREADY_TAGGED_COMMAND:
					   cmd += "ACATv2?";
					   break;
				   case SessionCountReport.SESSION_COUNT_UNIQUE_ALREADY_TAGGED_COMMAND:
					   cmd += "ATv2?";
					   break;
				   default:
					   // An unknown type adds no endpoint suffix, so the query string follows
					   // "api/sessioncount/" directly.
					   cmd += "";
					   break;
			   }
			   // When there is no guid, the session name is sent in its place.
			   cmd += "SessionGuid=" + (sessionGuid == null ? URLEncoder.encode(session, "UTF-8") : URLEncoder.encode(sessionGuid, "UTF-8"));
			   // For example
			   // "...ACv2?SessionGuid=g&ScannedBadgeId=&SessionName=Hall+A&SetupFileID=12&DeviceID=d".
			   cmd += "&ScannedBadgeId=&SessionName=" + URLEncoder.encode(session, "UTF-8") + "&SetupFileID=" + setupFileId + "&DeviceID=" + URLEncoder.encode(QRLeadsParams.UID, "UTF-8");
		       
			   String res = PriradexAPI.SendAPICommand("GET", cmd, "application/xml", null, null, QRLeadsParams.Api_Accesstoken);
		       if(QRLeadsParams._SessionCountReport == null)
		    	   QRLeadsParams._SessionCountReport = new SessionCountReport();
		       // The reply is lowercased before extraction so the tag is matched regardless of its
		       // case in the reply.
		       String count = Tools.ExtractTag("<count>", "</count>", res.toLowerCase());
		       if(count != null && count.length() > 0)
		       {
		    	   // Stored under the session name as sent, not the lowercased spinner key.
		    	   QRLeadsParams._SessionCountReport.SetSessionCounter(session, new Counter(0, Integer.parseInt(count)));
		    	   mGenericHandler.obtainMessage(145, 1, -1, "1".getBytes()).sendToTarget();
		       }
		       else
		    	   mGenericHandler.obtainMessage(101, 1, -1, "0".getBytes()).sendToTarget();
		   } catch (PriradexAPI.ApiCommand.ApiUnavailableException e) {
			   // Each of these failures sends message 101, so the screen falls back to counting
			   // local scans.
			   mGenericHandler.obtainMessage(101, 1, -1, "0".getBytes()).sendToTarget();
		   } catch (UnsupportedEncodingException e1) {
			   mGenericHandler.obtainMessage(101, 1, -1, "0".getBytes()).sendToTarget();
		   } catch (NumberFormatException e2) {
			   mGenericHandler.obtainMessage(101, 1, -1, "0".getBytes()).sendToTarget();
		   } catch (NetworkErrorException e) {
			   mGenericHandler.obtainMessage(101, 1, -1, "0".getBytes()).sendToTarget();
		   }
	   }
	   
	   public void run()
	   {
		   int type = 0;
		   // Reverses the tag packing done in onUpdate.
		   String sTyp = Tools.ExtractTag("<TYPE>", "</TYPE>" , CommandToSend);
		   try
		   {
			   type = Integer.parseInt(sTyp);
			   String session = Tools.ExtractTag("<SESS>", "</SESS>" , CommandToSend);
			   int setupFileId = Integer.parseInt( Tools.ExtractTag("<SFID>", "</SFID>" , CommandToSend));
			   // With no setup session selected, the session name doubles as the guid.
			   String guid = mSelectedSession != null ? mSelectedSession.get_Guid() : Tools.ExtractTag("<SESS>", "</SESS>" , CommandToSend);
			   

			   GetSessionCountApi(type, session, setupFileId, guid);
		   }
		   catch(NumberFormatException ex)
		   {
			   mGenericHandler.obtainMessage(101, 1, -1, "0".getBytes()).sendToTarget();
		   }
	   }

		public void cancel()
		{
		    if (connection != null)
		    {
		    	connection.disconnect();
		    }
		}
	}

	private class GenericHandler extends Handler
	{
		Activity mAct;
		GenericHandler(Activity act)
		{
			this.mAct = act;
		}

		/**
		 * Runs on the UI thread. Only the message code is read; the byte payload is ignored. The
		 * dialog is hidden first, whatever the outcome.
		 */
		public void handleMessage(Message msg)
		{
			DisableLoadingScreen();
			TextView txtTotalScans = (TextView)findViewById(R.id.txtTotalScans);
			TextView txtUniqueScans = (TextView)findViewById(R.id.txtUniqueScans);
			TextView txtUpdateMethod = (TextView)findViewById(R.id.txtSessoinUpdateMethod);
			String sessKey = GetSelectedSessionKey();
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
			
			switch(msg.what)
			{
				case 101: //Server request failed, count from local scans
					txtUpdateMethod.setText("Updated Using: Device Scans Only " + dateFormat.format(new Date()));
					// Rebuilds the report from local scans before reading the selected session's
					// entry from it.
					LoadSessionCountReportLocal();
					Counter ct = QRLeadsParams._SessionCountReport.GetSessionCounter(sessKey);
					if(ct != null)
						txtUniqueScans.setText(GetUniqueLabelName() + ct.unique);
					else
						txtUniqueScans.setText(GetUniqueLabelName() + " ???");
					break;
				case 145: //Count received from server
					txtUpdateMethod.setText("Updated Using: Server " + dateFormat.format(new Date()));
					// The worker thread created the report if needed before posting 145, so it is
					// never null here.
					ct = QRLeadsParams._SessionCountReport.GetSessionCounter(sessKey);
					if(ct != null)
						txtUniqueScans.setText(GetUniqueLabelName() + ct.unique);
					else
						txtUniqueScans.setText(GetUniqueLabelName() + " ???");
					break;
			}
		}
	}
}

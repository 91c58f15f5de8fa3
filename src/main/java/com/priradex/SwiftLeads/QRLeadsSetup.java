/*
 * Runs event setup for the app. An activation code can be typed, scanned with the camera, or
 * picked from a server show list fetched by email. submitSetup first checks the storage permission
 * and a device UID, then sends the code to displayShowList or PerformSetup. PerformSetup starts a
 * GetSetupData or GetCustomQualifiersData background task, and its result comes back on the UI
 * thread to set an activity result and finish. The _busy flag is shared by all these paths to keep
 * one submit in flight. Setup state is also shared through static QRLeadsParams fields such as
 * UID, ShowName, SetupType and the API access token.
 */
package com.priradex.SwiftLeads;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns to its caller with RESULT_OK_SETUP (the payload itself goes in
 * QRLeadsParams.SetupFileData), RESULT_OK_CQ with a qualifier category as JSON, or
 * RESULT_FAILED_CQ.
 */
public class QRLeadsSetup extends Activity {

	private EditText setupCodeEditor;
	private EditText tEmail;

	private EditText _txt_Code;
	private EditText _txt_Email;
	private EditText _txt_Nickname;

	
	private TextView statusText;

	private Button _btn_GetSetup;	
	private ImageButton _btn_ScanSetup;
	private Button _btn_Back;	
	
	private TextView _lbl_WelcomeMsg;
	private TextView _lbl_code;	
	private TextView _lbl_email;
	private TextView _lbl_status;

	/**
	 * Helper instance used for tag extraction from server responses and for reading and writing
	 * persistent parameters.
	 */
	private QRLeadsTools Tools = new QRLeadsTools();

	/**
	 * Filled from the launching intent's "State" extra and passed into every auto-setup
	 * transaction command. It stays empty when the intent has no extras.
	 */
	private String _currentState = "";
	/**
	 * Holds the setup payload while the qualifier prompt is open, so the "No, continue setup"
	 * choice can finish setup with it.
	 */
	private String _setupDataCached = null;
	/**
	 * Chosen in PerformSetup and returned to the caller in the "Setup.deviceNickname" extra on
	 * success.
	 */
	private String _deviceNickname = null;
	
	private static BroadcastReceiver mReceiver = null;
	/**
	 * Set by submitSetup and cleared when a path ends, so taps on Setup, Enter or show picks
	 * during a pending request are ignored.
	 */
	private boolean _busy = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		setTitle("Event Setup");
		
		_busy = false;
		
		_lbl_code = (TextView)findViewById(R.id.textView1);
		_lbl_email = (TextView)findViewById(R.id.tvEnterEmail);
		_lbl_status = (TextView)findViewById(R.id.tvStatusSetup);
		_lbl_WelcomeMsg = (TextView)findViewById(R.id.tvWelcomeMsg);
		_btn_ScanSetup = (ImageButton)findViewById(R.id.btScan);
		_btn_GetSetup = (Button)findViewById(R.id.btSubmitSetup);
		_btn_Back = (Button)findViewById(R.id.btSetupBack);
		_txt_Code = (EditText)findViewById(R.id.tbEventCode);
		_txt_Email = (EditText)findViewById(R.id.tbSetupEmail);
		_txt_Nickname = (EditText)findViewById(R.id.txtNickname);
		
		_btn_GetSetup.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				submitSetup();
			}
		});
		
		_btn_ScanSetup.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The soft keyboard is hidden before the scanner opens. When no view has focus
				// there is no window token, so that step is skipped.
				View view = QRLeadsSetup.this.getCurrentFocus();
				if (view != null) {
					 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			         imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
				}
				scanBarcodeFromCamera();
			}
		});
		
		_btn_Back.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Back only closes the screen once a show is loaded (non-empty ShowName), so
				// first-time setup cannot be left this way.
				if (QRLeadsParams.ShowName.length() > 0) {
					finish();
				}
			}
		});

		// A code passed in the "SetupCode" extra wins. Otherwise the last activation code that
		// GetSetupData saved under "CurrentEventActivationCode" is reloaded.
		Bundle extras = getIntent().getExtras();
		String setupData = null;
		if (extras != null) {
			_currentState = extras.getString("State");
			setupData = extras.getString("SetupCode");
		}
		if (setupData == null || setupData.length() == 0) {
			//otherwise load last used activation code
			SharedPreferences sp = this.getSharedPreferences("QRLeadsParamKey", Activity.MODE_PRIVATE);
	        setupData = sp.getString("CurrentEventActivationCode", "");
		}
		if(setupData != null && setupData.length() >= 0)
		{
			// Prefills the code field and sets the email field's visibility for that code.
			DisplaySetupCode(setupData);
			SetupView(setupData);
		}
		
		String nickname = QRLeadsParams.DeviceNickname;
		_txt_Nickname.setText(nickname != null ? nickname : "");
		// Enter on the nickname field submits. Only ACTION_DOWN is acted on, so one key press
		// submits once and not on both down and up.
		_txt_Nickname.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		            case KeyEvent.KEYCODE_ENTER:
		            	submitSetup();
		                return true;
		            default:
		                break;
		            }
		        }
				return false;
			}
		});
		
		// The Back button stays hidden until a show exists.
		if (QRLeadsParams.ShowName == null || QRLeadsParams.ShowName.length() == 0) {
			_btn_Back.setVisibility(View.GONE);
		}
		// The email field and its label are hidden here no matter what SetupView chose just above,
		// so they start hidden on every launch.
		_txt_Email.setVisibility(View.GONE);
		_lbl_email.setVisibility(View.GONE);
		_lbl_WelcomeMsg.setVisibility(View.VISIBLE);
		_btn_GetSetup.setText("Setup App");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// The Back key does nothing until a show is loaded.
		if (QRLeadsParams.ShowName != null && QRLeadsParams.ShowName.length() > 0) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 10 and 11 match the requests made in scanBarcodeFromCamera and in submitSetup's
		// Continue button. A grant retries the action that asked for it.
		switch (requestCode){
		
			// camera permission request
			case 10:
				// Each of these requests asks for a single permission, so only the first result is
				// checked; an interrupted request gives none.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					scanBarcodeFromCamera();
				}
				break;
				
			// external storage permission request
			case 11:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					submitSetup();
				}
				break;
		}
	}

	private void scanBarcodeFromCamera()
	{
		// Without the camera permission, the scan is resumed later from onRequestPermissionsResult
		// case 10.
		if (!SwiftLeadsPermissions.isPermissionGranted(this, Manifest.permission.CAMERA)) {
			SwiftLeadsPermissions.requestPermission(
					this,
					Manifest.permission.CAMERA,
					10
			);
		}
		else {
			Intent i = new Intent();
			i.setClass(QRLeadsSetup.this, ActivityCapture.class);
			i.putExtra("Setup", true);
			// The scan result comes back in onActivityResult under GET_CAM_SCAN_DATA.
			startActivityForResult(i, QRLeadsParams.GET_CAM_SCAN_DATA);
		}
	}

	/**
	 * Treats the code field as an email and fetches that email's show list in the background. A
	 * non-empty list opens QRShowList, and the show picked there returns through onActivityResult
	 * as RESULT_OK_SHOW_SELECTED.
	 */
	private void displayShowList() {
		// Read on the UI thread before the task starts. The same value is used in the request and
		// later saved as the store email.
		String el = _txt_Code.getText().toString();
		new AsyncTask<String, String, String>() {
			
			@Override
			protected String doInBackground(String... params) {
				String email = params[0];
				PriradexAPI.TransServerCommand cmd = new PriradexAPI.TransServerCommand() {
					@Override
					public void onProgress(String statusCode) {
						super.onProgress(statusCode);
						String genericMessage = codeToGenericMessage(statusCode);
						publishProgress(genericMessage);
					}
				};
				String response = cmd.SendTransServerCommand(
						QRLeadsTools._GetCurrentUrl(),
						PriradexAPI.TransServerCommand.GetEmailLicenseShowListCommand(email)
				);
				// The show list is the text between <TXT> tags. An empty result ends with "No
				// Shows Found".
				String showList = Tools.ExtractTag("<TXT>", "</TXT>", response);
				return showList;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				_busy = false;
				if (result == null || result.length() <= 0) {
					_lbl_status.setText("No Shows Found");
					return;
				}

				// The email is stored only when shows were found. PerformSetup later reads it back
				// as the stored email.
				Tools.SetPersistentParamKey(QRLeadsSetup.this, el, "APP_STORE_EMAIL");
				Intent i = new Intent();
				i.setClass(QRLeadsSetup.this, QRShowList.class);
				i.putExtra("ShowListData", result);
				startActivityForResult(i, QRLeadsParams.GET_SETUP_DATA);
			}

		}.execute(el);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == QRLeadsParams.GET_CAM_SCAN_DATA) 
		{
			// A scan is accepted only when it is at least 8 characters and starts with a backtick.
			// The backtick is removed, e.g. "`ABCD1234" becomes "ABCD1234". The code is only
			// placed in the field and not submitted.
			if (resultCode == QRLeadsParams.RESULT_OK_CAM_SCAN) 
			{
				String camData = data.getStringExtra("Camera Scan Result");		
				if (camData != null) 
				{
					EditText	setupCodeEditor = (EditText)findViewById(R.id.tbEventCode);
					if( camData.length() >= 8)
					{
						if(camData.startsWith("`"))
						{
							camData = camData.substring(1);
							_txt_Code.setText(camData);
						}
					}
				}
			}
		}
		else if (resultCode == QRLeadsParams.RESULT_OK_SHOW_SELECTED) {
			String selectedShow = data.getStringExtra("Show Selected Result");
			if (selectedShow != null && selectedShow.length() > 0) {
				// The code is taken from between "[" and "]" and submitted at once. An empty
				// extraction counts as a cancel.
				String code = Tools.ExtractTag("[", "]", selectedShow);
				if (code.length() > 0) {
					_txt_Code.setText(code);
					submitSetup();
				}
				else {
					_lbl_status.setText("Show Selection Canceled");
				}
			}
			else {
				_lbl_status.setText("Show Selection Canceled");
			}
		}
    }
	
	/**
	 * True only when the code is at least 8 characters, does not start with '%' or '(', and has
	 * '!' at neither index 1 nor index 2. For example "AB12CD34" gives true, while "%123=ABC" and
	 * "X!!AB==5@" give false, and so does "A!B12345". Codes of 4 characters or fewer fail the
	 * first test, so the charAt calls never run on them.
	 */
	private boolean IsAutoEmailCode(String el) {
		if ((el.length() > 4)&&
			(el.charAt(0) != '%')&&
			(el.charAt(1) != '!' && el.charAt(2) != '!')/*custqual*/&&
			(el.charAt(0) != '(')&&
			(el.length() >= 8)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the email field when SetupType is null. Hides it for "IQR" setups and for auto-email
	 * codes, and shows it for anything else.
	 */
	private void SetupView(String setupData)
	{
		EditText email = (EditText)findViewById(R.id.tbSetupEmail);
		TextView emailLbl = (TextView)findViewById(R.id.tvEnterEmail);
		if( QRLeadsParams.SetupType == null)
		{			
			email.setVisibility(View.VISIBLE);
			emailLbl.setVisibility(View.VISIBLE);
		}
		else if( QRLeadsParams.SetupType.compareTo("IQR") == 0)
		{			
			email.setVisibility(View.GONE);
			emailLbl.setVisibility(View.GONE);
		}
		else if (IsAutoEmailCode(setupData)) {
			email.setVisibility(View.GONE);
			emailLbl.setVisibility(View.GONE);
		}
		else {
			email.setVisibility(View.VISIBLE);
			emailLbl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the code into the event code field and keeps a reference to that field in
	 * setupCodeEditor.
	 */
	private void DisplaySetupCode(String setupData)
	{
		setupCodeEditor = new EditText(this);
		setupCodeEditor = (EditText)findViewById(R.id.tbEventCode);
		setupCodeEditor.setText(setupData);
	}
	
	/**
	 * Writes the text to the status label and keeps a reference to it in statusText.
	 */
	private void DisplayStatusText(String newStatusText)
	{
		statusText  = new TextView(this);
		statusText = (TextView)findViewById(R.id.tvStatusSetup);		
		statusText.setText(newStatusText);
	}

	/**
	 * Acts on the response's <TYPE> tag. SetupFile stores the <TXT> payload and finishes with
	 * RESULT_OK_SETUP. The error types show their <TXT> as status. QualifierPrompt caches the
	 * payload and asks the user. Any other type leaves the status as it is.
	 */
	private void CompleteSetup(String setupData) {
		_busy = false;
		// Cleared before the type is checked, so a cached payload survives only in the
		// QualifierPrompt branch.
		_setupDataCached = null;
		if (setupData == null || setupData.length() <= 0) {
			DisplayStatusText("Setup Failed");
			return;
		}
		
		String type = Tools.ExtractTag("<TYPE>", "</TYPE>", setupData);
		if (type.equals("SetupFile")) {
			
			QRLeadsParams.SetupFileData = Tools.ExtractTag("<TXT>", "</TXT>", setupData);
			Intent i = new Intent();
			// The extra carries only the marker "SetupFileData". The payload itself goes to the
			// caller through the static QRLeadsParams.SetupFileData.
			i.putExtra("Setup Data Result", "SetupFileData");
			i.putExtra("Setup.deviceNickname", _deviceNickname);
			setResult(QRLeadsParams.RESULT_OK_SETUP, i);
			
			DisplayStatusText("Setup Success");
			
			finish();
		} else if (type.equals("PriradexApiError") || type.equals("AutoSetupError")) {
			DisplayStatusText(Tools.ExtractTag("<TXT>", "</TXT>", setupData));
		} else if (type.equals("Comparability Error")) {
			DisplayStatusText(Tools.ExtractTag("<TXT>", "</TXT>", setupData));
		} else if (type.equals("QualifierPrompt")) {
			DisplayStatusText(Tools.ExtractTag("<TXT>", "</TXT>", setupData));
			_setupDataCached = Tools.ExtractTag("<SwiftLeads.SetupData>", "</SwiftLeads.SetupData>", setupData);
			String LicenseQualifierLink = Tools.ExtractTag("<LQL>", "</LQL>", setupData);
			HandleQualifierPrompt(LicenseQualifierLink);
		}
	}
	
	/**
	 * "No" rebuilds a SetupFile response from the cached payload and runs it through
	 * CompleteSetup, which finishes the activity. "Yes" opens the portal link in a browser and
	 * leaves the screen open, so the user can submit again afterwards.
	 */
	private void HandleQualifierPrompt(final String _qualifierPortalLink) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Qualifiers are enabled for this license but, not configured. Would you like to configure qualifiers now?");
		builder.setNegativeButton("No, continue setup",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CompleteSetup("<TYPE>SetupFile</TYPE>" + "<TXT>" +_setupDataCached+"</TXT>");
						DisplayStatusText("Completing setup...");
					}
				});
		builder.setPositiveButton("Yes, configure now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_qualifierPortalLink));
				startActivity(browserIntent);
			}
		});
		builder.create().show();
	}

	/**
	 * Runs its steps in order: the busy guard, the storage permission, the device UID, then
	 * routing by the shape of the code.
	 */
	private void submitSetup() {
		if (_busy) {
			return;
		}
		_busy = true;

		// Deny sits on the positive button and Continue on the negative one. Deny records the
		// permission as requested and ends the attempt. Continue asks the system with code 11, and
		// a grant re-enters this method from onRequestPermissionsResult.
		if (!SwiftLeadsPermissions.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("SwiftLeads requires the External Storage permissions to backup and export captured data. Press Continue to proceed with the permission process.");
			builder.setPositiveButton("Deny", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					_busy = false;
					SwiftLeadsPermissions.AddRequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			});
			builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					SwiftLeadsPermissions.requestPermission(
							QRLeadsSetup.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							11
					);
					_busy = false;
				}
			});
			// Dismissed with Back or outside, the submit can be made again.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					_busy = false;
				}
			});
			builder.create().show();
			return;
		}

		// With no device UID, setup pauses here with _busy still set. HandleDuid clears it and
		// calls submitSetup again once a UID is stored, so this branch runs at most once per successful
		// fetch.
		if(QRLeadsParams.UID.compareTo("") == 0) {
			_lbl_status.setText("Device Unique ID Not Found...Generating New Unique ID");
			HandleDuid();//chain to this method on post.
			return;
		}



		String el = _txt_Code.getText().toString();
		if ((el.indexOf("@") > -1) && (el.indexOf(".") > -1) && (el.length() > 2)) {
			//email registration, display list
			displayShowList();
		}
		else if (IsAutoEmailCode(el) || (el.length() > 4 && (el.charAt(0) == '%' || el.startsWith("!!", 1)))) {
			//auto generated, account ('%') or custom qualifier ("X!!") code, get the code from editor
			PerformSetup(null);
		}
		else {
			_lbl_status.setText("Invalid Activation Code or Email");
			_busy = false;
			return;
		}
	}

	/**
	 * Asks the setup server for a new device UID and, when one arrives, writes it to "duid.txt" in
	 * persistent storage from the background thread. On the UI thread it then stores the UID in
	 * QRLeadsParams and preferences and restarts submitSetup.
	 */
	private void HandleDuid() {
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				PriradexAPI.TransServerCommand cmd = new PriradexAPI.TransServerCommand() {
					@Override
					public void onProgress(String statusCode) {
						String genericMessage = codeToGenericMessage(statusCode);
						publishProgress(genericMessage);
					}

					@Override
					public String codeToGenericMessage(String statusCode) {
						// Progress codes "3" and "4" get UID-specific messages. Other codes use
						// the base mapping.
						switch (statusCode)
						{
							case "3":
								return "Generating Device Unique ID ...";
							case "4":
								return "Generated Device Unique ID Received ...";
						}
						return super.codeToGenericMessage(statusCode);
					}
				};

				String response = cmd.SendTransServerCommand(
						Tools.GetSetupUrl(),
						PriradexAPI.TransServerCommand.GetDuidCommand()
				);

				String duid = Tools.ExtractTag("<TXT>", "</TXT>", response);

				// The file is written only for a non-empty UID.
				if (duid.compareTo("") != 0) {
					byte[] duidData = duid.getBytes(Charset.forName("utf-8"));
					QRLeadsActivity.SaveFilePersistentStorageRoot(
							QRLeadsSetup.this,
							duidData,
							"duid.txt",
							""
					);
				}

				return duid;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				DisplayStatusText(values[0]);
			}

			@Override
			protected void onPostExecute(String newDuid) {
				super.onPostExecute(newDuid);
				// The UID is assigned even when empty. In that case submitSetup is not re-entered, so
				// the next submit tries to generate a UID again.
				QRLeadsParams.UID = newDuid;
				_busy = false;
				if(newDuid.compareTo("") == 0) {
					DisplayStatusText("Failed To Generate Device Unique ID");
					return;
				}
				SharedPreferences prefs = QRLeadsSetup.this.getSharedPreferences(
						"QRLeadsParamKey",
						Activity.MODE_PRIVATE
				);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("QRLeadsUIDKey", newDuid);
				// commit writes synchronously, so the preference is stored before setup continues.
				editor.commit();
				submitSetup();//continue setup now that the device has a UID
			}
		}.execute("");
	}
	
	/**
	 * Pass null to read the code from the event code field. The method picks the email and
	 * nickname, then branches on the code's first characters.
	 */
	public void PerformSetup(String el) {

		String storedEmail = Tools.GetPersistentParameter(this, "APP_STORE_EMAIL");
		// Fallback email, used when no stored email exists and no other rule below picks one.
		String email = "default@setup.example";

		if ((storedEmail == null) || (storedEmail.length() == 0)) {
			storedEmail = "default@setup.example";
		}

		DisplayStatusText("");
		setupCodeEditor = new EditText(this);
		setupCodeEditor = (EditText)findViewById(R.id.tbEventCode);
		if (el == null) {
			el = setupCodeEditor.getText().toString();
		}
		
		// "n" in any case closes the screen with no setup.
		if(el.toLowerCase().equals("n"))
		{
			this.finish();
		}
		else
		{
			// The server flag is reset for every attempt. Only a '%' code whose account id matches
			// the one in QRLeadsParams sets it back to true.
			QRLeadsTools.SetPersistentParamKeyContext(this, false, "QRLeadsUseExperientServerKey");
			QRLeadsParams.UseExperientServer = false;
			// For a non-null SetupType other than "EXH", the stored email is used. Otherwise
			// non-auto codes need the typed email, and auto codes use the stored email.
			if(QRLeadsParams.SetupType != null && QRLeadsParams.SetupType.compareTo("EXH") != 0)
			{
				if(storedEmail.length() != 0)
				{
					email = storedEmail;
				}
			}
			else if (IsAutoEmailCode(el) == false) {
				//not an auto-generated code, so use the email typed in the edit box
				tEmail = new EditText(this);
				tEmail = (EditText)findViewById(R.id.tbSetupEmail);
				String enteredEmail = tEmail.getText().toString();
				// The typed email replaces the fallback when no show is loaded or when the code
				// differs from the loaded setup's code. Otherwise email keeps its fallback value.
				if(QRLeadsParams.ShowName == null || QRLeadsParams.gQRLeadsParsingRules.SetupCode.compareTo(el) != 0)
				{
					email = enteredEmail;
				}
				
				if(email.length() == 0)
				{
					MediaPlayer mp = MediaPlayer.create(this, R.raw.crashbuz);
					mp.start();
					DisplayStatusText("Email address cannot be empty");
					_busy = false;
					return;
				}
			}
			else if (storedEmail.length() != 0) {
				email = storedEmail;
			}
			EditText nicknameEditor = _txt_Nickname;
			// A typed nickname wins. Otherwise the device name is sent.
			if (nicknameEditor != null && nicknameEditor.getText().toString().length() > 0) {
				_deviceNickname = _txt_Nickname.getText().toString();
			}
			else {
				_deviceNickname = QRLeadsTools.getDeviceName();
			}
			
			// Codes of 4 characters or fewer buzz and are rejected.
			if (el.length() > 4) {	
				if (el.charAt(0) == '%')
				{
					// The account id lies between '%' and '='. Requiring '=' at index 2 or later
					// means it has at least one character, e.g. "%123=ABCD" gives "123".
					if(el.indexOf("=") > 1)
					{
						String acntid = Tools.ExtractTag("%", "=", el);
						if(acntid.compareTo(QRLeadsParams.ExperientAccountId) == 0)
						{
							QRLeadsTools.SetPersistentParamKeyContext(this, true, "QRLeadsUseExperientServerKey");
						}
						else
						{
							QRLeadsTools.SetPersistentParamKeyContext(this, false, "QRLeadsUseExperientServerKey");
						}
						
						// Read back from storage, so the flag in QRLeadsParams matches what was
						// persisted.
						QRLeadsParams.UseExperientServer =	// load the current backend server choice into context
			    		QRLeadsTools.GetPersistentParameterContextWithDefaultValue(
			    				this, 
			    				"QRLeadsUseExperientServerKey",
			    				false);

					}

					String transactionRequests = 
							PriradexAPI.TransServerCommand.GetAutoSetupTransactionCommand(
									el, 
									email, 
									_currentState,
									_deviceNickname
							);
					GetSetupData gSD = new GetSetupData();
					gSD.execute(transactionRequests);
				}
				else if (el.charAt(1) == '!' && el.charAt(2) == '!') {// Custom Qualifier
					// Custom qualifiers need a loaded show. The file id between "==" and "@" must
					// equal gIniFileId, and the code between "!!" and "==" must be non-empty. For
					// "Q!!AB==57@x" these are "AB" and "57". The whole code is then sent.
					if(QRLeadsParams.ShowName != null)
					{
						String intFileId = Tools.ExtractTag("==", "@",el);
												
						if(Integer.toString(QRLeadsParams.gQRLeadsParsingRules.gIniFileId).compareTo(intFileId) == 0)
						{
							String SetupCode = Tools.ExtractTag("!!", "==",el);
							if(SetupCode.length() > 0 && intFileId.length() > 0)
							{
								try
								{
									GetCustomQualifiersData gCQD = new GetCustomQualifiersData(); 
									gCQD.execute(el);
								}
								catch(NumberFormatException nfe)
								{
									_busy = false;
								}	  						
							}
					  		else
					  		{
					  			_busy = false;
					  		}
						}
						else
						{
							MediaPlayer mp = MediaPlayer.create(this, R.raw.crashbuz);
							mp.start();
							DisplayStatusText("Custom qualifiers not from that setup");
							_busy = false;
						}
					}
					else
					{
						// With no show loaded, the screen returns RESULT_FAILED_CQ with an
						// explanation and finishes.
						Intent i = new Intent();
						i.putExtra("Custom Qual Data Result", "You have to setup the device before custom qualifiers");
						setResult(QRLeadsParams.RESULT_FAILED_CQ, i);
						
						finish();
					}
				}
				else if(el.charAt(0) == '(')
				{
					// Codes starting with '(' end the attempt with no request and no message.
					_busy = false;
				}
				else if(el.length() >= 8){
					String transactionRequests = PriradexAPI.TransServerCommand.GetAutoSetupTransactionCommand(el, email, _currentState,_deviceNickname);	
					GetSetupData gSD = new GetSetupData();
					gSD.execute(transactionRequests);
				}
			}
			else {
				MediaPlayer mp = MediaPlayer.create(this, R.raw.crashbuz);
				mp.start();
				DisplayStatusText("Wrong setup code, please re-enter setup code");
				_busy = false;
			}
		}
	}

	/**
	 * Sends the transaction to the setup URL. Unless the reply is an AutoSetupError, it checks
	 * version rules from <EMV>, creates an API access token and saves it with the activation code.
	 * The reply, possibly replaced by an error response, then goes to CompleteSetup.
	 */
	private class GetSetupData extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
		}

		protected String doInBackground(String... transactionRequests) {
			
			PriradexAPI.TransServerCommand cmd = new PriradexAPI.TransServerCommand()
			{
				@Override
				public void onProgress(String statusCode) {
					String genericMessage = codeToGenericMessage(statusCode);
					
					publishProgress(genericMessage);
				}

				@Override
				public String codeToGenericMessage(String statusCode) {
					// Progress codes "3" and "4" get setup-specific messages. Other codes use the
					// base mapping.
					switch (statusCode)
					{							
						case "3":
							return "Getting Setup Data ...";
						case "4":
							return "Setup Data Received ...";
					}
					return super.codeToGenericMessage(statusCode);
				}
				
			};
			String setupData = cmd.SendTransServerCommand(
				Tools.GetSetupUrl(),
				transactionRequests[0]
			);
			if (setupData != null && setupData.length() > 0) {
				String type = Tools.ExtractTag("<TYPE>", "</TYPE>", setupData);
				if (!type.equals("AutoSetupError")) {
					//pull message data, ensures device is compatible with server version. otherwise
					// do not process
					try
					{
						// <EMV> holds XML-escaped JSON for MinimumAppVersion. Any parse failure is
						// only logged, and setup goes on as if no rule applied.
						String messageData = Tools.ExtractTag("<EMV>", "</EMV>", setupData);
						messageData = StringEscapeUtils.unescapeXml(messageData);						
						if (messageData != null && messageData.length() > 0)
						{		
							try
							{
								// Parse
								Gson gson = new GsonBuilder()
					            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
					            .create();
								
								Type listType = new TypeToken<MinimumAppVersion>() {}.getType();
								
								MinimumAppVersion mav = gson.fromJson(messageData, listType);
																
								if(mav != null)
								{
									// When the EAMMV flag is set, the EAHMV rule is not checked.
									// The returned Comparability Error response replaces the
									// server data, e.g. AMV 44 blocks setup while AMV 43 or 0 lets
									// it continue.
									if(mav.isEAMMV())
									{	
										if((mav.getAMV() > 0) && (mav.getAMV() > 43))
										{
											return "<TYPE>Comparability Error</TYPE><TXT>This version of the app does not support this event. Please update your app in the Play Store.</TXT>";
										}
									}
									else if(mav.isEAHMV())
									{
										if((mav.getAHV() > 0) &&  (mav.getAHV() > 42))
										{
											return "<TYPE>Comparability Error</TYPE><TXT>This version of the app does not support this event. Please update your app.</TXT>";
										}
									}
									// no else rule error.  Normal case
								}
							}
							catch (Exception ex)
							{
								Log.e("SwiftLeads", "Failed parsing minimum version enforcement rules");
								//no-op.  Ignore any errors
							}
						}
					}
					catch (Exception ex)
					{
						Log.e("SwiftLeads", "Failed to parse minimum version rules");
						//no-op.  Ignore any errors
					}
					
					String LicenseQualifierLink = Tools.ExtractTag("<LQL>", "</LQL>", setupData);							
					if(LicenseQualifierLink.length() > 0)
					{
						String CassetteQualifierRules = Tools.ExtractTag("<CQR>", "</CQR>", setupData);
						if(CassetteQualifierRules == null || CassetteQualifierRules.length() == 0 || CassetteQualifierRules.equals("null"))
						{
							//DO NOTHING.
						}							
					}
					
					String stco = Tools.ExtractTag("<STCO>", "</STCO>", setupData);
					// The token is requested with <STCO> when present, and with <BRC> otherwise.
					String GUID = (stco == null || stco.length() == 0) ? Tools.ExtractTag("<BRC>", "</BRC>", setupData) : stco;
											
					String accessToken = PriradexAPI.GetSetupAccessToken(GUID);
					// With no token, the reply becomes an API error response, which CompleteSetup
					// shows as status.
					if(accessToken == null){
						//valid activation code, but we cannot access the api.
						setupData = "<TYPE>PriradexApiError</TYPE><TXT>Failed Creating Api Access Token</TXT>";				
					}
					else{
						//save the access token for later use
						QRLeadsParams.Api_Accesstoken = accessToken;
						Tools.SetPersistentParamKey(QRLeadsSetup.this, QRLeadsParams.Api_Accesstoken, "Api_AccessToken");
						// The activation code comes from the <BRC> tag of the outgoing request,
						// not the reply. onCreate reloads it next time.
						Tools.SetPersistentParamKey(QRLeadsSetup.this, Tools.ExtractTag("<BRC>", "</BRC>", transactionRequests[0]), "CurrentEventActivationCode");
						//check that the access token was saved properly into shared prefs.  otherwise error out
						SharedPreferences sp = QRLeadsSetup.this.getSharedPreferences("QRLeadsParamKey", Activity.MODE_PRIVATE);
				        // The stored token is read back. A mismatch turns the response into a
				        // PriradexApiError.
				        String savedToken = sp.getString("Api_AccessToken", null);						
				        if(savedToken.compareTo(accessToken) != 0){
				        	setupData = "<TYPE>PriradexApiError</TYPE><TXT>The Access Token could not be saved. Please clear the app data or reinstall the app.</TXT>";
				        }
					}
				}
			} 
			return setupData;
		}

		protected void onProgressUpdate(String... statusString) {
			DisplayStatusText(statusString[0]);
		}

		/**
		 * Runs on the UI thread, where CompleteSetup can update views and finish.
		 */
		protected void onPostExecute(String setupData) {
			CompleteSetup(setupData);
		}
	}
	
	/**
	 * Posts the loaded setup file id and the entered code as JSON to GetQualifierCategory with the
	 * stored access token. It returns a status code in values[0] and the parsed category in
	 * values[1] only on success.
	 */
	private class GetCustomQualifiersData extends AsyncTask<String, String, Object[]> {
		protected void onPreExecute() { }

		protected Object[] doInBackground(String... intFileIdSetupCode) {
			//return values[0] = 
			//				1 = success 
			//				-1 = error response or no category
			//				-4 = network error
			//		    	-5 = Json Parse error
			//				-6 = other error
			//				-7 = api unavailable
			String setupCode = intFileIdSetupCode[0];
			Object[] values = new Object[2];
			QualifierCategory qualifierCategory = null;
			try
			{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("SetupFileId",QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
				jsonObj.put("SetupCode", setupCode);
				String GetQualifiersUrl = "api/appmisc/GetQualifierCategory";			
				String response = PriradexAPI.SendAPICommand("POST", GetQualifiersUrl, "application/json",jsonObj.toString(), "application/json",QRLeadsParams.Api_Accesstoken,10000);

				JSONObject responseObj = new JSONObject(response);
				// A reply with an "Error" key leaves the try block and ends with -1. A reply
				// missing "Result" throws JSONException and gives -5.
				if(!responseObj.has("Error"))
				{
					//success.  parse category
					String catString = responseObj.getJSONObject("Result").toString();
					Gson gson = new Gson();
					qualifierCategory = gson.fromJson(catString, QualifierCategory.class);
					if(qualifierCategory != null)	
					{
						values[0] = 1;
						values[1] = qualifierCategory;
						return values;
					}
					values[0] = -1;
					return values;
				}
			}
			catch(PriradexAPI.ApiCommand.ApiUnavailableException apex)
			{
				values[0] = -7;
				return values;
			}				
			catch(NetworkErrorException eex)
			{
				values[0] = -4;
				return values;
			}
			catch (JSONException jsex)
			{ 
				values[0] = -5;
				return values;
			}
			catch (Exception ex)
			{
				values[0] = -6;
				return values;
			}
			values[0] = -1;
			return values;
		}

		protected void onProgressUpdate(String... statusString) {
			DisplayStatusText(statusString[0]);
		}

		/**
		 * On success the category goes back as JSON under "Custom Qual Data Result" with
		 * RESULT_OK_CQ. Otherwise the code is shown, e.g. "Custom Qualifier Setup Failed: (-4)"
		 * for a network error.
		 */
		protected void onPostExecute(Object[] values) {
			_busy = false;
			if ((Integer)values[0] == 1) {
				//processed success.
				DisplayStatusText("Custom Qualifier Setup Success");
			
				Intent i = new Intent();
				i.putExtra("Custom Qual Data Result", new Gson().toJson((QualifierCategory)values[1]));
				setResult(QRLeadsParams.RESULT_OK_CQ, i);
				
				finish();
			}
			else {
				DisplayStatusText("Custom Qualifier Setup Failed: (" + (Integer)values[0] + ")");
			}

		}
	}

}

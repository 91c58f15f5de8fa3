/*
 * Shows device and license details and lets the user edit and save the device nickname. onCreate
 * binds the views, fills the nickname from QRLeadsParams, and wires the save, back and
 * keyboard-hiding listeners. It then applies localized styling and builds one label/value row per
 * detail. Saving sends the nickname through PriradexAPI.SetDeviceNickname and, on success, updates
 * QRLeadsParams and the QRLeadsParamKey preferences. A fast swipe starting at the left edge closes
 * the screen, and finish and startActivity add slide animations on Android 5.0 and above.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends Activity {
	/**
	 * Touch-down x position and time, kept between dispatchTouchEvent calls to measure a swipe on
	 * release.
	 */
	private float initialX;
	private long gestureStart = 0;
	
	private EditText txtDeviceNickname = null;
	private LinearLayout btnSave = null;
	private LinearLayout btnBack = null;
	private LinearLayout loParent = null;
	private LinearLayout loDetails = null;
	private ProgressBar pgBar = null;
	private TextView lblMessage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceinfo);
		
		txtDeviceNickname = (EditText)findViewById(R.id.txtDeviceInfoNickname);
		btnSave = (LinearLayout)findViewById(R.id.btnImgSaveDeviceInfo);
		btnBack = (LinearLayout)findViewById(R.id.btnDeviceInfoBack);
		pgBar = (ProgressBar)findViewById(R.id.pgDeviceInfo);
		lblMessage = (TextView)findViewById(R.id.lblDeviceInfoMessage);
		loParent = (LinearLayout)findViewById(R.id.loDeviceInfo);

		SetDeviceNicknameTxt();
		SetSaveBtn();
		SetBackBtn();
		SetKeyboardManager();

		// Styling is applied to the fixed page views before SetDetails adds its rows; those rows
		// take their text color separately.
		SetAppDynamicUIChanges(true);
		SetDetails();
	}
	
	private void SetKeyboardManager()
	{
		loParent.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // v is the layout the listener is attached to, so a touch that reaches the layout
                // hides the keyboard. Returning false leaves the event unconsumed.
                if(v == null || !(v instanceof EditText)) {
                    QRLeadsTools.hideSoftKeyBoard(DeviceInfoActivity.this);
                }
                return false;
            }
        });
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean swipeEvent = false;
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                
                gestureStart = System.currentTimeMillis();
                break;
                
			case MotionEvent.ACTION_UP:
			    long durMilli = System.currentTimeMillis() - gestureStart;
			    float finalX = event.getX();
			    // This is an absolute distance, so a drag in either direction counts.
			    int xdiff = Math.max((int)initialX, (int)finalX) - Math.min((int)initialX, (int)finalX);
			    int xdiffP = 250;
			    
			    // Only releases more than 250 px from the touch-down point are checked against the
			    // screen width.
			    if (xdiff > xdiffP) 
			    {
			        DisplayMetrics metrics = new DisplayMetrics();
			        getWindowManager().getDefaultDisplay().getMetrics(metrics);
			        int screenWidth = metrics.widthPixels;
			        int dragthreshouldP = 20;
			        int startXPercent = (int)(initialX * 100 / screenWidth);
			        int swipeXPercent = (xdiff * 100) / screenWidth;
			        
			        //Verify drag start close to left side and the xdiff is high in % the speed is within time limit
			        if (startXPercent <= 5 && swipeXPercent >= dragthreshouldP && durMilli <= 400)
			        {
			            // Example: on a 1080 px screen, touching down at x=40 (3%) and releasing
			            // at x=400 within 300 ms gives 360 px, or 33% of the width, which passes
			            // and closes the screen.
			            swipeEvent = true;
			            finish();
			        }
			    }
			    break;
		}
		
		// A recognized swipe release is consumed instead of dispatched to child views.
		if(swipeEvent)
		{
			return swipeEvent;
		}
		else
		{
			return super.dispatchTouchEvent(event);
		}
	}
	
	/* 
	 * On Android 5.0 and above, slide animations are used when an activity starts or finishes.
	 */
	protected void overridePendingTransitionEnter() {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}
	protected void overridePendingTransitionExit() {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
	@Override
	public void startActivity(Intent intent) {
	    super.startActivity(intent);
	    overridePendingTransitionEnter();
	}
	@Override
	public void finish() {
	    // overridePendingTransition has to follow finish to apply to the closing transition.
	    super.finish();
	    overridePendingTransitionExit();
	}
	
	/**
	 * Shows the status label in the given colors; a new save attempt hides it again.
	 */
	private void SetMessage(String message, int backGroundColor, int frontColor)
	{
		lblMessage.setBackgroundColor(backGroundColor);
		lblMessage.setTextColor(frontColor);
		lblMessage.setText(message);
		lblMessage.setVisibility(LinearLayout.VISIBLE);
	}
	
	private void SetBackBtn()
	{
		btnBack.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			}	
		);
	}
	
	private void SetDeviceNicknameTxt()
	{
		String deviceNickname = "";
		if(QRLeadsParams.DeviceNickname != null)
		{
			deviceNickname = QRLeadsParams.DeviceNickname;
		}
		txtDeviceNickname.setText(deviceNickname);
	}
	
	private void SetSaveBtn()
	{
		btnSave.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// A visible progress bar means a save is pending, so taps are ignored until
					// OnCompleted hides it.
					if(pgBar.getVisibility() == View.GONE)
					{
						final String _deviceNickname = txtDeviceNickname.getText().toString();
						// No request is sent when the text equals the current nickname. A null
						// current nickname always leads to a save, even for empty text.
						if(QRLeadsParams.DeviceNickname == null || QRLeadsParams.DeviceNickname.compareTo(_deviceNickname) != 0)
						{
							pgBar.setVisibility(ProgressBar.VISIBLE);
							btnSave.setVisibility(LinearLayout.GONE);
							lblMessage.setVisibility(LinearLayout.GONE);
							
							QRLeadsParams._ReconnectToServer();
							
							// The anonymous subclass handles the reply in OnCompleted, where
							// results[0] is read as an Integer status and 1 means success.
							new PriradexAPI.SetDeviceNickname(_deviceNickname)
							{
								@Override
								protected void OnCompleted(Object[] results) 
								{
									super.OnCompleted(results);
									
									int status = (Integer)results[0];
									if(status == 1) //Success
									{
										// The in-memory nickname and the stored preference both
										// change, so the next comparison in the save handler uses
										// the saved value.
										QRLeadsParams.DeviceNickname = _deviceNickname;
										
										//Update DeviceNickname in preference
										SharedPreferences preferences = getSharedPreferences("QRLeadsParamKey", Activity.MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences.edit();
										editor.putString("deviceNickname", _deviceNickname);
										editor.commit();
										
										SetMessage("Successfully saved device info", Color.GREEN, Color.BLACK);
									}
									else
									{
										SetMessage("Failed saved device info", Color.RED, Color.WHITE);
									}
									
									// The progress bar and save button are restored after either
									// outcome, which re-enables saving.
									pgBar.setVisibility(ProgressBar.GONE);
									btnSave.setVisibility(LinearLayout.VISIBLE);
								}
							};
						}
						else
						{
							SetMessage("Nothing has changed", Color.YELLOW, Color.BLACK);
						}
					}
				}
			}	
		);
	}
	
	private void SetDetails()
	{
		DBAdapter db = new DBAdapter(this);
        db.open();
        // All four counts use the same configuration id; the database is closed before any rows
        // are built.
        int sent = db.GetSentMessagesCountE(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
        int read = db.GetAllMessagesCountE(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
        int localDbCount = db.GetEventRegistrantsCount(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
        int localDbImageCount = db.GetEventRegistrantImagesCount(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
        db.close();
        
        String versionName = "";
        try {
	        String pkgName = getPackageName();
	        PackageInfo pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
			versionName = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "No version available";
		}        
        
        QRLeadsTools tools = new QRLeadsTools();
        final String _company = tools.GetPersistentParameter(this, "COMPANY");
        final String _booth = tools.GetPersistentParameter(this, "BOOTH");
        // These values are copied into final locals so the anonymous list initializer can read
        // them.
        final String _versionName = versionName;
        final int _sent = sent;
        final int _read = read;
        final int _localDbCount = localDbCount;
        final int _localDbImageCount = localDbImageCount;
        
        // Each entry is a label and a value. A three-element entry has a null second element, and
        // its third element holds HTML.
        List<String[]> list = new ArrayList<String[]>() {{
        	add(new String[]{"License Company", ((_company == null || _company.length() == 0) ? "unspecified" : _company)});
        	add(new String[]{"License Booth",  ((_booth == null || _booth.length() == 0) ? "unspecified" : _booth)});
        	add(new String[]{"Transactions Captured", _read + ""});
        	add(new String[]{"Transactions Synced", _sent + ""});
        	// The unsynced count is derived: 120 captured and 100 synced shows 20.
        	add(new String[]{"Transactions UnSynced", (_read - _sent) + ""});
        	add(new String[]{"Online Access", null, "<a href=\"https://www.leadportal.example/\">https://www.leadportal.example/</a>"});
        	// When SPSetup has '1' at index 73, the row shows "Disabled" instead of the login.
        	add(new String[]{"Login & Password",  ((QRLeadsParams.SPSetup.charAt(73) == '1') ? "Disabled" : QRLeadsParams.Login) });
        	add(new String[]{"Device ID", QRLeadsParams.UID});
        	add(new String[]{"App Version", _versionName});
        	add(new String[]{"Event GUID", QRLeadsParams.ShowGUID});
        	add(new String[]{"Event Config ID", QRLeadsParams.gQRLeadsParsingRules.gIniFileId + ""});
        	add(new String[]{"Config Version", ((QRLeadsParams.gQRLeadsParsingRules == null ? "" : QRLeadsParams.gQRLeadsParsingRules._SetupFileVersion + "" ))});
        	// One flag in QRLeadsParams picks between two sets of addresses for the API,
        	// transaction and monitor rows.
        	add(new String[]{"API Server", ((QRLeadsParams.UseExperientServer) ? QRLeadsParams.Api_Base_Priradex_Net : QRLeadsParams.Api_Base_Priradex_Co) });
            add(new String[]{"Transaction Server", ((QRLeadsParams.UseExperientServer) ? QRLeadsParams.Url_Experient : QRLeadsParams.Url_Co) });
            add(new String[]{"Monitor Server", ((QRLeadsParams.UseExperientServer) ? QRLeadsParams.PriradexMonitorURLExp : QRLeadsParams.PriradexMonitorURL) });
        	add(new String[]{"Sync Server Socket In/Out", QRLeadsParams.SyncServer_WebSocket});
        	add(new String[]{"Local Database Records", _localDbCount + ""});
        	add(new String[]{"Local Database Images", _localDbImageCount + ""});
        }};
        
        for (String[] arr : list) {
            // A new row is inflated for every entry and appended to ll_details, so calling
            // SetDetails again would add duplicate rows.
            View vi = LayoutInflater.from(this).inflate(R.layout.device_info_detail, null);
            int[] ids = {R.id.lbl_deviceLabel, R.id.lbl_deviceValue};
            
            for (int i = 0; i < ids.length; i++) {
				TextView tv = (TextView) vi.findViewById(ids[i]);
				// The custom text color is set only when the configuration changes it from the
				// default.
				if(QRLeadsParsingRules.DEFAULT_COLOR_APP_TEXT != QRLeadsParams.gQRLeadsParsingRules.colorAppText) {
					tv.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
				}
				// if item has more than 2 entries, the value is HTML with an anchor tag and needs to show as link
            	if (arr.length > 2 && i > 0) {
                    tv.setText(Html.fromHtml(arr[i+1]));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
            	} else {
            		tv.setText(arr[i]);
            	}
			}
            ((LinearLayout)findViewById(R.id.ll_details)).addView(vi);
        }
        
        
	}
	
	/**
	 * Applies the localized colors, fonts and texts to the controls of this page
	 */
	private void SetAppDynamicUIChanges(boolean isGL_configurationChangeFromNonGLSource) {
		try {
			// The helper collects the page's views and applies colors, fonts and text overrides in
			// ApplyLocalization. Font size is left alone for the views listed in ignoreFontSize.
			AppLocalizer helper = new AppLocalizer(getApplicationContext(), "deviceinfo");

        	helper.linLayouts.add((LinearLayout)findViewById(R.id.loDeviceInfo));
    	   	helper.textViews.add((TextView)findViewById(R.id.textView4));
        	helper.textViews.add((TextView)findViewById(R.id.textView11));
    	   	helper.ignoreFontSize.add(R.id.textView4);
        	helper.ignoreFontSize.add(R.id.textView11);
        	helper.editTexts.add((EditText)findViewById(R.id.txtDeviceInfoNickname));
			helper.pageHeaders.add((LinearLayout)findViewById(R.id.loDeviceInfoHeader));
    		helper.pageHeaderLabels.add((TextView)findViewById(R.id.lblEditHeaderLbl));

			//Note: could also put the localization in the helper if desired.
        	PriradexSetupFileLocalization sfl;
        	sfl = QRLeadsParams.gQRLeadsParsingRules.GetLanguageLocalization(PriradexSetupFileLocalization.LANG_ENG);
        	// Text overrides come from control values 13 to 15 of the English localization, and
        	// only when that localization exists.
        	if(sfl != null) {		
    	       	helper._textViewTextOverrides.put(R.id.textView4, sfl.GetControlValue(13));
    	       	helper._textViewTextOverrides.put(R.id.textView11, sfl.GetControlValue(14));
    	       	helper._textViewTextOverrides.put(R.id.lblEditHeaderLbl, sfl.GetControlValue(15));
        	}
        	
			
			helper.ApplyLocalization();
		} catch (Exception e) {
        	Log.e("SwiftLeads","Could not parse or set color");
		}
	}
	
}

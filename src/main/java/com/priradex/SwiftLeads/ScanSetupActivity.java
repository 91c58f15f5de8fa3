/*
 * Edits the scan settings held in QRLeadsParams static fields: input sources, barcode formats,
 * server and question flags, minimum signal levels and several mode switches. onCreate wires the
 * buttons, SetParameters copies the current values into the checkboxes and seek bars, and
 * SaveScanSetup copies them back and closes the screen once validation passes. Cancel asks through
 * the SaveSetup dialog instead of closing directly: YES runs the same save path and DISCARD closes
 * without writing. Only the autostart flag goes through QRLeadsTools' persistent store here, and
 * every other value is assigned to the shared static fields.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class ScanSetupActivity extends Activity
{

  /**
   * Filled from the "SetupActivityType" intent extra in SetParameters; it only decides whether the
   * auto-setup checkbox is shown.
   */
  private int  ActivitySetupType = 0;
  /**
   * Built near the end of onCreate. Click handlers can only run after onCreate returns, so it is
   * already set when the cancel button uses it.
   */
  private AlertDialog.Builder SaveSetup;

  @Override
   public void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
      setContentView(R.layout.chgsetup);

      Button btsave = (Button) findViewById(R.id.saveChgSetup);
      btsave.setOnClickListener(new View.OnClickListener() 
      {
      		@Override
			public void onClick(final View v) 
      		{	
      			SaveScanSetup();
      		}
      }
      );
      
      NfcAdapter mNfcAdapter;
      NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
      mNfcAdapter = manager.getDefaultAdapter();

      // Without an NFC adapter, or with NFC switched off, the NFC box is hidden. A hidden box
      // still keeps any checked state SetParameters gives it, and SaveScanSetup still reads it as
      // an input source.
      if (mNfcAdapter != null && mNfcAdapter.isEnabled())
      {
        findViewById(R.id.cbNFC).setVisibility(View.VISIBLE);
      }else{findViewById(R.id.cbNFC).setVisibility(View.GONE);}



      Button btcancel = (Button) findViewById(R.id.cancelChgSetup);
      btcancel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          // Cancel never closes the screen by itself: only YES (after a successful save) or
          // DISCARD leads to finish, and dismissing the dialog leaves the form open.
          SaveSetup.show();

        }
      }
      );
      
      SetParameters();

      SaveSetup = new AlertDialog.Builder(this);
      SaveSetup.setMessage("Do you want to save the changes?");

      SaveSetup.setPositiveButton("YES", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// Uses the same path as the save button, so failed validation shows an alert and the
        	// screen stays open instead of closing.
        	SaveScanSetup();
        }
      });      

      SaveSetup.setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	Cancel();
        }
      });


  }


  
  /**
   * Shows a message with a single OK button whose empty handler only dismisses it. It never closes
   * the activity, so the user stays on the form to correct it.
   */
  protected void alertbox(String title, String mymessage)
  {
	   new AlertDialog.Builder(this)
	   .setMessage(mymessage)
	   .setTitle(title)
	   .setCancelable(true)
	   .setNeutralButton(android.R.string.ok,
	      new DialogInterface.OnClickListener()
          {
	      	public void onClick(DialogInterface dialog, int whichButton){}
	      })
	    .show();
	}

  
  private void SetParameters()
  {
	  // Defaults to 0 when the extra is absent. A value of 0 hides the auto-setup box, 1 shows it,
	  // and any other value leaves the layout's own visibility.
	  ActivitySetupType = getIntent().getIntExtra("SetupActivityType", 0);
	  CheckBox cbAutoSetup = (CheckBox) findViewById(R.id.cbAutoSetupExperient);
	  // Always starts unchecked, so saving sets DoSetupForExperient to false unless the user ticks
	  // it during this visit.
	  cbAutoSetup.setChecked(false);
	  
	  switch(ActivitySetupType)
	  {
		  case 0:
		  {
			  cbAutoSetup.setVisibility(View.GONE);
			  break;
		  }
		  case 1:
		  {
			  cbAutoSetup.setVisibility(View.VISIBLE);
			  break;
		  }

	  }
	  
	  
	  boolean QRLEADS_AUTO_STARTCHECKED = QRLeadsTools.GetPersistentParameterContextWithDefaultValue(ScanSetupActivity.this, "QRLEADS_AUTO_START", false);
	  
	  if(QRLEADS_AUTO_STARTCHECKED)
	  {
		  ((CheckBox) findViewById(R.id.cbAutostart)).setChecked(true);
	  }else
	  {
		  ((CheckBox) findViewById(R.id.cbAutostart)).setChecked(false);
	  }
	  
	  
	  // A value of "N" or null leaves the box unchecked and any other value checks it;
	  // SaveScanSetup writes back only "Y" or "N".
	  if(QRLeadsParams.ForceAnswerQuestion == null)
	  {
		  ((CheckBox) findViewById(R.id.cbForceToAnswerQuestion)).setChecked(false);
	  }else
	  {
		  if(QRLeadsParams.ForceAnswerQuestion.compareTo("N") == 0)
		  {
			  ((CheckBox) findViewById(R.id.cbForceToAnswerQuestion)).setChecked(false);
		  }else
		  {
			  ((CheckBox) findViewById(R.id.cbForceToAnswerQuestion)).setChecked(true);  
		  }
	  }
	  

	  if(QRLeadsParams.UseFramework_v_4_0.compareTo("Y") == 0)
	  {
		  ((CheckBox) findViewById(R.id.cbFramework_v_4_0)).setChecked(true);
	  }else
	  {
		  ((CheckBox) findViewById(R.id.cbFramework_v_4_0)).setChecked(false);
	  }
	  
	  
	  // Inverted mapping: null or any value other than "IQR" ticks the email box, and "IQR" clears
	  // it. Saving writes "" when ticked and "IQR" when not, so a round trip turns null into "".
	  if(QRLeadsParams.SetupType == null)
	  {
		  ((CheckBox) findViewById(R.id.cbRequestEmailForsetup)).setChecked(true);
	  }else
	  {
		  if(QRLeadsParams.SetupType.compareTo("IQR") == 0)
		  {
			  ((CheckBox) findViewById(R.id.cbRequestEmailForsetup)).setChecked(false);
		  }else
		  {
			  ((CheckBox) findViewById(R.id.cbRequestEmailForsetup)).setChecked(true);  
		  }
	  }
	  
	  
	  
	  if(QRLeadsParams.SignalDataNotOnServer == null)
	  {
		  ((CheckBox) findViewById(R.id.cbDataNotFoundOnServer)).setChecked(false);
	  }else
	  {
		  if(QRLeadsParams.SignalDataNotOnServer.compareTo("N") == 0)
		  {
			  ((CheckBox) findViewById(R.id.cbDataNotFoundOnServer)).setChecked(false);
		  }else
		  {
			  ((CheckBox) findViewById(R.id.cbDataNotFoundOnServer)).setChecked(true);
		  }
	  }
	  

	  // These blocks only tick a box when the flag is true. A false flag leaves the box in
	  // whatever state the layout declares.
	  if(QRLeadsParams.UseNFC)
      {
          ((CheckBox) findViewById(R.id.cbNFC)).setChecked(true);
      }

	  if(QRLeadsParams.UseScanner)
	  {
		  ((CheckBox) findViewById(R.id.cbScanner)).setChecked(true);  
	  }
	  
	  if(QRLeadsParams.UseCamera)
	  {
	  	  ((CheckBox) findViewById(R.id.cbCamera)).setChecked(true);  
	  }
	  
	  if(QRLeadsParams.UseQR)
	  {
	  	 ((CheckBox) findViewById(R.id.cbQR)).setChecked(true);  
	  }
	  
	  if(QRLeadsParams.UseAztec)
	  {
	  	 ((CheckBox) findViewById(R.id.cbAztec)).setChecked(true);  
	  }
	  if(QRLeadsParams.UseCode128)
	  {
	  	  ((CheckBox) findViewById(R.id.cbCodeonetwentyheight)).setChecked(true);  
	  }
	  if(QRLeadsParams.UseCode25)
	  {
	  	  ((CheckBox) findViewById(R.id.cbTwentyFive)).setChecked(true);  
	  }
	  
	  
	  if(QRLeadsParams.UseCode39)
	  {
	  	  ((CheckBox) findViewById(R.id.cbThirtyNine)).setChecked(true);  
	  }
	  
	  if(QRLeadsParams.UsePDF417)
	  {
	  	  ((CheckBox) findViewById(R.id.cbCodePDF)).setChecked(true);  
	  }

       ((CheckBox) findViewById(R.id.cbAskForCompanyBooth)).setChecked(QRLeadsParams.CHECK_ASK_COMP_BOOTH);
       ((CheckBox) findViewById(R.id.chk_disableAccessControl)).setChecked(QRLeadsParams._Disable_Access_Control);
       ((CheckBox) findViewById(R.id.chk_allowSessionFilter)).setChecked(QRLeadsParams._Allow_Session_Filtering);
       ((CheckBox) findViewById(R.id.chk_vibrateOnRead)).setChecked(QRLeadsParams._Vibrate_On_Read);
       ((CheckBox) findViewById(R.id.chk_allowSensorRotation)).setChecked(QRLeadsParams._Allow_Full_Rotation);
       ((CheckBox) findViewById(R.id.chk_nfcAssociate)).setChecked(QRLeadsParams._NFC_Association_Mode);
       ((CheckBox) findViewById(R.id.chk_raffle)).setChecked(QRLeadsParams._Raffle_Mode);
       ((CheckBox) findViewById(R.id.chk_UniqueBoothLeads)).setChecked(QRLeadsParams._Unique_Booth_Leads_Mode);

       TextView tv_mobileLevel = (TextView) findViewById(R.id.TXT_Mobile_Level);
       SeekBar skb_mobileLevel = (SeekBar) findViewById(R.id.SKB_MobileLevel);
       // The label is set once here from the stored level. After that, the listener below rewrites
       // it on every move, so dragging to 3 shows "Minimum Mobile Signal Level (3)".
       skb_mobileLevel.setProgress(QRLeadsParams._Minimum_Mobile_Level);
       tv_mobileLevel.setText("Minimum Mobile Signal Level ("+QRLeadsParams._Minimum_Mobile_Level+")");

       skb_mobileLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               TextView tv = (TextView) findViewById(R.id.TXT_Mobile_Level);
               // Only the label changes while dragging. The new level reaches QRLeadsParams when
               // SaveScanSetup reads getProgress, so DISCARD keeps the old value.
               tv.setText("Minimum Mobile Signal Level ("+progress+")");
           }

           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {

           }

           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {

           }
       });
       SeekBar skb_wifi = (SeekBar) findViewById(R.id.SKB_Wifi);
       TextView tv_wifiLevel = (TextView) findViewById(R.id.TXT_WiFi_Level);
       skb_wifi.setProgress(QRLeadsParams._Minimum_WiFi_Level);
       tv_wifiLevel.setText("Minimum Wi-Fi Signal Level ("+QRLeadsParams._Minimum_WiFi_Level+")");
       skb_wifi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               TextView tv = (TextView) findViewById(R.id.TXT_WiFi_Level);
               tv.setText("Minimum Wi-Fi Signal Level ("+progress+")");
           }

           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {

           }

           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {

           }
       });

  }
  
  private void Cancel()
  {
	  // Closes without touching any setting and without setting a result code.
	  finish();
  }
  
  private void SaveScanSetup()
  {
	  // Without an input source nothing is stored, so discarding or going back keeps the settings.
	  if (!((CheckBox) findViewById(R.id.cbScanner)).isChecked() && !((CheckBox) findViewById(R.id.cbCamera)).isChecked() && !((CheckBox) findViewById(R.id.cbNFC)).isChecked())
	  {
		  alertbox("Setup Alert","You have to select at least scanner, camera or NFC");
		  return;
	  }
	  
	  // Signal levels, like every setting below, are stored before the barcode format check, so
	  // they stay applied even when its alert keeps the screen open.
	  QRLeadsParams._Minimum_Mobile_Level = ((SeekBar) findViewById(R.id.SKB_MobileLevel)).getProgress();
      QRLeadsParams._Minimum_WiFi_Level = ((SeekBar) findViewById(R.id.SKB_Wifi)).getProgress();

      
	  if(((CheckBox) findViewById(R.id.cbAutoSetupExperient)).isChecked())
	  {
		  QRLeadsParams.DoSetupForExperient = true;	  
	  }else
	  {
		  QRLeadsParams.DoSetupForExperient = false;
	  }
      
      if(((CheckBox) findViewById(R.id.cbNFC)).isChecked())
      {
          QRLeadsParams.UseNFC = true;
      }else
      {
          QRLeadsParams.UseNFC = false;
      }

      QRLeadsParams._Disable_Access_Control = ((CheckBox) findViewById(R.id.chk_disableAccessControl)).isChecked();
      QRLeadsParams._Allow_Session_Filtering = ((CheckBox) findViewById(R.id.chk_allowSessionFilter)).isChecked();
      QRLeadsParams._Vibrate_On_Read = ((CheckBox) findViewById(R.id.chk_vibrateOnRead)).isChecked();
      QRLeadsParams._Allow_Full_Rotation = ((CheckBox) findViewById(R.id.chk_allowSensorRotation)).isChecked();
      QRLeadsParams._NFC_Association_Mode = ((CheckBox) findViewById(R.id.chk_nfcAssociate)).isChecked();
      QRLeadsParams._Raffle_Mode = ((CheckBox) findViewById(R.id.chk_raffle)).isChecked();
      QRLeadsParams._Unique_Booth_Leads_Mode = ((CheckBox) findViewById(R.id.chk_UniqueBoothLeads)).isChecked();
	  
	  if(((CheckBox) findViewById(R.id.cbScanner)).isChecked())
	  {
		  QRLeadsParams.UseScanner = true;  
	  }else
	  {
		  QRLeadsParams.UseScanner = false;
	  }
	  
	  if(((CheckBox) findViewById(R.id.cbCamera)).isChecked())
	  {
		  QRLeadsParams.UseCamera = true;  
	  }else
	  {
		 QRLeadsParams.UseCamera = false;
	  }
	  
	  // Becomes true if any of the six format boxes (QR, PDF417, Code 39, Code 25, Aztec, Code
	  // 128) is ticked. It matters only when the camera is enabled.
	  boolean SelectedFormat = false;
	  
	  if(((CheckBox) findViewById(R.id.cbQR)).isChecked())
	  {
		  QRLeadsParams.UseQR = true;
		  SelectedFormat = true;
	  }else
	  {
		  QRLeadsParams.UseQR = false;
	  }
	  
	  if(((CheckBox) findViewById(R.id.cbCodePDF)).isChecked())
	  {
		  QRLeadsParams.UsePDF417 = true;
		  SelectedFormat = true;
	  }else
	  {
		  QRLeadsParams.UsePDF417 = false;	  
	  }
	  
	  if(((CheckBox) findViewById(R.id.cbThirtyNine)).isChecked())
	  {
		  QRLeadsParams.UseCode39 = true;
		  SelectedFormat = true;
	  }else
	  {
		  QRLeadsParams.UseCode39 = false;  
	  }
	  
	  if(((CheckBox) findViewById(R.id.cbTwentyFive)).isChecked())
	  {
		  QRLeadsParams.UseCode25 = true;
		  SelectedFormat = true;
	  }else
	  {
		  QRLeadsParams.UseCode25 = false;
	  }
	  
	  if(((CheckBox) findViewById(R.id.cbAztec)).isChecked())
	  {
		  QRLeadsParams.UseAztec = true;
		  SelectedFormat = true;
	  }else
	  {
		  QRLeadsParams.UseAztec = false;
	  }


      if(((CheckBox) findViewById(R.id.cbCodeonetwentyheight)).isChecked())
	  {
		  QRLeadsParams.UseCode128 = true;
		  SelectedFormat = true;
	  }
	  else
      {
          QRLeadsParams.UseCode128 = false;
      }

      if(((CheckBox) findViewById(R.id.cbAskForCompanyBooth)).isChecked())
      {
          QRLeadsParams.CHECK_ASK_COMP_BOOTH = true;
      }else
      {
          QRLeadsParams.CHECK_ASK_COMP_BOOTH = false;
      }
	  
	  if(((CheckBox) findViewById(R.id.cbDataNotFoundOnServer)).isChecked())
	  {
		  // Stored as "Y"/"N" strings, which match the comparisons SetParameters makes when
		  // reading them back.
		  QRLeadsParams.SignalDataNotOnServer = "Y";
	  }else
  	  {
		  QRLeadsParams.SignalDataNotOnServer = "N";
  	  }
	  
	  if(((CheckBox) findViewById(R.id.cbForceToAnswerQuestion)).isChecked())
	  {
		  QRLeadsParams.ForceAnswerQuestion = "Y";
	  }else
	  {
		  QRLeadsParams.ForceAnswerQuestion = "N";
	  }
	  
	  if(((CheckBox) findViewById(R.id.cbFramework_v_4_0)).isChecked())
	  {
		  QRLeadsParams.UseFramework_v_4_0 = "Y";
	  }else
	  {
		  QRLeadsParams.UseFramework_v_4_0 = "N";
	  }
	  
	  // Writes "" when ticked and "IQR" when unticked, the reverse of the Y/N flags around it.
	  if(((CheckBox) findViewById(R.id.cbRequestEmailForsetup)).isChecked())
	  {
		  QRLeadsParams.SetupType = "";
	  }else
	  {
		  QRLeadsParams.SetupType = "IQR";
	  }
	  
	  // The only value kept beyond the static fields; SetParameters reads it back with a default
	  // of false.
	  if(((CheckBox) findViewById(R.id.cbAutostart)).isChecked())
	  {
		  QRLeadsTools.SetPersistentParamKeyContext(ScanSetupActivity.this,true, "QRLEADS_AUTO_START");
	  }
	  else
	  {
		  QRLeadsTools.SetPersistentParamKeyContext(ScanSetupActivity.this,false, "QRLEADS_AUTO_START");
	  }
	  
	  
	  // At least one input source is required (checked before anything is stored, above). The
	  // activity closes only when validation passes; a missing barcode format is found after the
	  // values are written.
	  if((!QRLeadsParams.UseScanner) && (!QRLeadsParams.UseCamera) && (!QRLeadsParams.UseNFC))
	  {
		  alertbox("Setup Alert","You have to select at least scanner, camera or NFC");
	  }
	  else
	  {
		  // Barcode formats are required only for the camera. A scanner-only or NFC-only setup
		  // closes even with no format ticked, while camera with no format shows an alert after
		  // every value has already been stored.
		  if(QRLeadsParams.UseCamera)
		  {
			  if(!SelectedFormat)
			  {
				  alertbox("Setup Alert","You have to select at least one barcode format"); 
			  }
			  else
			  {
				  finish();
			  }  
		  }else
		  {
			  finish();
		  }
	  }  
  }
  
}

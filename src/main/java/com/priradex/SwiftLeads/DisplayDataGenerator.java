/*
 * Builds a record's fields as views inside an activity's RelativeLayout, following the setup rules
 * in QRLeadsParams.gQRLeadsParsingRules and the character flags in QRLeadsParams.SPSetup.
 * DisplayData walks a vector of comma-separated field-code sequences. For each sequence it may add
 * a bold label, then for each field an image-upload widget, a decrypted stored image, a color
 * swatch or an edit box, and last a text view with the joined values. Views get consecutive ids
 * from 3001, and most are placed below the id just before theirs, so creation order is screen
 * order. Edit boxes are kept in _editFields by field code, where GetFieldChanges, GetFieldEdits,
 * SetFieldEdits and CheckFieldRequirements read or write them. GetFormattedDisplayData and
 * GetDisplayFields flatten the same sequences into strings without touching any view.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priradex.SwiftLeads.PriradexTransaction.FieldModifications;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class DisplayDataGenerator {
	/**
	 * Activity used to inflate and create views, start the image intents and own the alert dialog.
	 */
	private Activity _act;
	/**
	 * Application context, used for private-storage file reads in the background tasks and for
	 * drawable lookups.
	 */
	private Context _ctx;
	private SoundGenerator _soundGenerator;
	private int _dispalyDataRId;
	private ScrollView _scrollView;
	
	/**
	 * Maps a field code to the edit box DisplayData created for it. It stays null when the last
	 * render made no boxes, and the getters and checks below then do nothing.
	 */
	private HashMap<Integer,EditText> _editFields = null;
	private Drawable _originalEditTextBackground = null;
	/**
	 * Container that holds every generated view. It is looked up once by _dispalyDataRId on the
	 * first DisplayData call and reused after that.
	 */
	private RelativeLayout displayData;
	/**
	 * One dialog is reused for every mandatory-field warning so that repeated failed checks never
	 * stack several dialogs.
	 */
	private AlertDialog _mandatoryAlert = null;
	private AlertDialog.Builder _mandatoryAlertBuilder = null;
	
	/**
	 * Keeps the activity and derives its application context. The sound generator built here is
	 * released by Dispose.
	 */
	public DisplayDataGenerator(Activity act,int dispalyDataRId, ScrollView scrollview)
	{
		this._act = act;
		this._ctx = this._act.getApplicationContext();
		this._dispalyDataRId = dispalyDataRId;
		this._scrollView = scrollview;
		this._soundGenerator = new SoundGenerator(this._act);
	}
	/**
	 * Renders the parsing rules' default ScreenSequence.
	 */
	public void DisplayData(String[] dataFields, boolean supressImages, boolean supressColorFields, boolean keepEditFields, FieldModifications[] initialFields)
	{
		DisplayData(dataFields,supressImages,supressColorFields,keepEditFields,initialFields,QRLeadsParams.gQRLeadsParsingRules.ScreenSequence);
	}
	/**
	 * Renders a caller-chosen sequence vector, with required marks based on _isFieldRequired
	 * rather than _isManaulRequired.
	 */
	public void DisplayData(String[] dataFields, boolean supressImages, boolean supressColorFields, boolean keepEditFields, FieldModifications[] initialFields, Vector<String> vectorFields)
	{
		DisplayData(dataFields,supressImages,supressColorFields,keepEditFields,initialFields,vectorFields,false);
	}
	/**
	 * Each vectorFields element is one group of field codes shown together. includeOptional
	 * switches the required test from _isFieldRequired to _isManaulRequired. Marks and edit boxes
	 * appear only when keepEditFields is true, and initialFields values take precedence over
	 * dataFields.
	 */
	public void DisplayData(String[] dataFields, boolean supressImages, boolean supressColorFields, boolean keepEditFields, FieldModifications[] initialFields, Vector<String> vectorFields, boolean includeOptional)
	{
		// Old boxes are dropped first so the getters never return boxes from an earlier render.
		_editFields = null;
		this._originalEditTextBackground = null;
		LayoutInflater inflater = LayoutInflater.from(this._act);
		
		// The first call finds the container. Later calls clear its children so that rendering
		// again replaces the views instead of adding to them.
		if(displayData == null)
		{
			displayData =  (RelativeLayout)this._act.findViewById(this._dispalyDataRId);
			// Id 3000 is the container's own id. The first child, numbered 3001, asks to sit below
			// 3000, which is not a sibling, so it lands at the top.
			displayData.setId(3000);
			
			RelativeLayout.LayoutParams layoutParams;
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.addRule(RelativeLayout.BELOW, displayData.getId());
		}
		else
			displayData.removeAllViews();
		
		// Without loaded fields nothing is added, and the container has already been emptied.
		if(QRLeadsParams.gQRLeadsParsingRules._Fields != null)
		{
			HashMap<Integer,FieldModifications> initialFieldsDic = null;
			if(initialFields != null)
			{
				initialFieldsDic = TransformFieldModificationsToDictionary(initialFields);
			}
			
			// The badge field's raw value becomes referenceId. For example "USR123" gives "123",
			// while "USR" alone stays "USR" because the prefix is stripped only when more
			// characters follow it. The camera-image branch needs this value and uses it in its
			// decryption key.
			PriradexSetupFileField field = QRLeadsParams.gQRLeadsParsingRules.GetSetupFieldByCode(PriradexSetupFileField.FIELD_CODE_BADGEID);
			final String referenceId;
			String rawRef;
            if(field != null && dataFields.length > field.getIndex())
            	rawRef = dataFields[field.getIndex()];
            else
            	rawRef = null;
            // Strip the "USR" prefix from the reference id
            if(rawRef != null && rawRef.indexOf("USR") == 0 && rawRef.length()>3)
            	referenceId = rawRef.substring(3,rawRef.length());
            else
            	referenceId = rawRef;
			
			// The next id to hand out. It is raised only when a view is added, so viewId - 1 is
			// always the most recently added view.
			int viewId = 3001;
			for(int cnt = 0; cnt < vectorFields.size(); cnt++)
		    {
				try
		    	{
					// The -1 limit keeps empty trailing items. "5," gives "5" and "", and
					// parseInt("") then throws, which drops this whole sequence through the catch
					// below.
					String[] _sequenceFieldCodes = vectorFields.elementAt(cnt).split("\\,", -1);
					int _fCount = _sequenceFieldCodes.length;
					
					TextView labelPresenter = null;
					String formattedData = "";
					String formattedLabels = "";
					boolean requiredFields = false;
					
			    	// First pass builds the joined label, the joined value and the required flag.
			    	// For codes 5 and 6 holding "John" and "Smith", formattedData becomes "John
			    	// Smith" and the labels are joined with ", ".
			    	for(int _i=0; _i < _fCount; _i++)
			    	{
			    		int _fCodeId = Integer.parseInt(_sequenceFieldCodes[_i], 10);
			    		
			    		field = QRLeadsParams.gQRLeadsParsingRules.GetSetupFieldByCode(_fCodeId);
			    		
			    		if(field == null)
			    			continue;
						
			    		// Image fields are skipped when supressImages is set, and color fields
			    		// when supressColorFields is set, so they add neither a label nor a value.
			    		if(field != null && ((field.getMeta() != null && (field.getMeta().getIsImageField() && supressImages)) || (field.getMeta() != null && (field.getMeta().is_ColorField()==true && supressColorFields))))
							continue;						
							
						PriradexSetupFileField.Meta _fieldMeta = field.getMeta(); 
						// A single required field in the sequence is enough to put the red
						// asterisk on the shared label.
						if(_fieldMeta != null &&  
								((includeOptional == false && keepEditFields == true && _fieldMeta._isFieldRequired)
									|| (includeOptional == true && keepEditFields == true && _fieldMeta._isManaulRequired)))
						{
							requiredFields = true;
						}
						formattedLabels += (formattedLabels.length() > 0 ? ", " : "") + field.getLabel();
						
						String tempFormattedData = null;
						// A pending modification for the code overrides the scanned value, so the
						// display shows the edited value.
						if(initialFieldsDic != null && initialFieldsDic.containsKey(new Integer(field.getCode())))
						{
							FieldModifications tmpFD = initialFieldsDic.get(new Integer(field.getCode()));
							tempFormattedData = tmpFD.Value;
						}
						else if(dataFields != null && field.getIndex() < dataFields.length)
							tempFormattedData = dataFields[field.getIndex()];
						
						formattedData = formattedData + (formattedData.length() > 0 ? " " : "") + (tempFormattedData != null ? tempFormattedData : "");				
					}
			    	
					// In read-only mode with SPSetup flag 50 set to '1', a sequence whose joined
					// value is empty is left out completely, label included.
					if(keepEditFields == false && QRLeadsParams.SPSetup.charAt(50) == '1' && (formattedData == null || formattedData.length() == 0))
						continue;

					// With SPSetup flag 51 set to '1' the label is drawn as its own row. Otherwise
					// edit boxes carry the label as their hint.
					if(QRLeadsParams.SPSetup.charAt(51) == '1')
					{
						labelPresenter = new TextView(this._act);
						labelPresenter.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
						// From Android N on, fromHtml needs a mode argument. The labels are parsed
						// as HTML so that the asterisk can be colored red.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
							labelPresenter.setText(Html.fromHtml((requiredFields == true ? "<font color='red'>*</font> " : "") + formattedLabels, Html.FROM_HTML_MODE_LEGACY),TextView.BufferType.SPANNABLE);	    			
						else
							labelPresenter.setText(Html.fromHtml((requiredFields == true ? "<font color='red'>*</font> " : "") + formattedLabels),TextView.BufferType.SPANNABLE);
						labelPresenter.setTypeface(labelPresenter.getTypeface(), Typeface.BOLD);
						labelPresenter.setId(viewId++);
						labelPresenter.setTextSize(TypedValue.COMPLEX_UNIT_SP, QRLeadsParams.gQRLeadsParsingRules.TextFontSize);
	
						RelativeLayout.LayoutParams tmLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						tmLayoutParams.setMargins(0, 5, 0, 0);  		    				
						// Below id - 1, which is the last view of the previous sequence, or the
						// container for the very first row.
						tmLayoutParams.addRule(RelativeLayout.BELOW, labelPresenter.getId() - 1);
						labelPresenter.setLayoutParams(tmLayoutParams);
						displayData.addView(labelPresenter,tmLayoutParams);
					}	
					
					// First view id used for the field views of this sequence
					int firstFieldViewId = viewId;
					int _fCodesCnt = _sequenceFieldCodes.length;
					boolean showFormattedData = false;
					// Second pass picks one kind of view per field. The checks run in order, so
					// image upload wins over a camera image, which wins over a color, which wins
					// over text or an edit box.
					for(int _i=0; _i < _fCodesCnt; _i++)
					{
						int _fCodeId = Integer.parseInt(_sequenceFieldCodes[_i], 10);
						
						final PriradexSetupFileField _field = QRLeadsParams.gQRLeadsParsingRules.GetSetupFieldByCode(_fCodeId);
						
						if(_field == null)
							continue;
						
						if((_field.getMeta() != null && (_field.getMeta().getIsImageField() && supressImages)) || (_field.getMeta() != null && (_field.getMeta().is_ColorField()==true && supressColorFields)))
							continue;
						
						boolean isIMGField = _field.getMeta() != null && _field.getMeta()._imageUpload==true;
						// A stored camera image counts only when a reference id exists, because
						// that id is part of the key used to decrypt it.
						boolean isCameraField = _field.getMeta() != null && _field.getMeta().getIsImageField() == true 
							&& referenceId != null;
						boolean isColorField = _field.getMeta() != null && _field.getMeta().is_ColorField() == true;
						
						if(isIMGField)
						{  
	                        View imgCapture = inflater.inflate(R.layout.field_image_capture, null);
	                        imgCapture.setId(viewId++);
	                        
	                        final ImageView _imgFieldValue = (ImageView)imgCapture.findViewById(R.id.imgFieldCapture);
	                        final ImageButton btnImgCaptureCamera = (ImageButton)imgCapture.findViewById(R.id.btnImgCaptureCamera);
	                        final ImageButton btnImgSelectImage = (ImageButton)imgCapture.findViewById(R.id.btnImgSelectImage);
	                        final ImageButton btnImgDeleteImage  = (ImageButton)imgCapture.findViewById(R.id.btnImgDeleteImage);
	                        
	                        // A value like "{abc}" names a stored file, here "abc" after the
	                        // braces are removed. The test runs on the whole joined sequence
	                        // value, so it matches only when that value alone is wrapped in
	                        // braces.
	                        if(formattedData.length() > 2 && formattedData.charAt(0) == '{' && formattedData.charAt(formattedData.length()-1) == '}')
	                        {
	                        	AsyncTask<String, Void, Bitmap> _task = null;
	                            final String _fvalue1 = formattedData;
		                        // The file is read, decrypted and decoded off the UI thread.
		                        // onPostExecute then shows the bitmap on the UI thread through the
		                        // final view reference captured here.
		                        _task = new AsyncTask<String, Void, Bitmap>(){
			        		    	@Override
			        				protected Bitmap doInBackground(String... args) 
			        		    	{
			        		    		Bitmap _image = null;
			        					try
			        		            {
			        		    			File _cameraFile;
			        		    			// The file is looked up by name without its extension,
			        		    			// under a private-storage folder for the current show.
			        		    			_cameraFile = QRLeadsActivity.GetFilePrivateStorageNoExtension(
			        		    					_ctx, 
			        		    					_fvalue1.substring(1, _fvalue1.length() - 1),
			        		    					"/LIMGS/" + QRLeadsParams.ShowGUID);
			        		    			if(_cameraFile != null)
			        		    			{
			        		    				byte[] fileStoredBytes = QRLeadsActivity.ReadFilePrivateStorageBytes(
			        		    						_ctx, 
			        		    						_cameraFile.getName(), 
			        		    						"/LIMGS/" + QRLeadsParams.ShowGUID);
		    		    			
					        		            if(fileStoredBytes != null)
					        		            {
					        		            	// The decryption key is the hex SHA-256 of the show
					        		            	// GUID followed by a constant suffix, so images are
					        		            	// tied to their show.
					        		            	String _fhValue = AESCrypt.bytesToHex(
					        		            			AESCrypt.SHA256_HASH(QRLeadsParams.ShowGUID + "IMAGE_KEY_SALT_PLACEHOLDER"));
					        		            	
					        		            	byte[] filteredBytes = AESCrypt.decryptBytes(
					        		            			_fhValue, fileStoredBytes);
					        		            	_image = BitmapFactory.decodeByteArray(filteredBytes, 0, filteredBytes.length);
					        		            	
					        		            	// The target height is the field's configured image
					        		            	// height, or the bitmap's own height when none is
					        		            	// set. Width keeps the aspect ratio: a 400x200 image
					        		            	// with height 80 gives ratio 0.4 and width 160.
					        		            	int maxHeight = 80;
				        							double aspectRatio = 0;
				        							if(_field.getMeta().getImageHeight() > 0)
				                            			maxHeight = _field.getMeta().getImageHeight();
				        							else
				        								maxHeight = _image.getHeight();
				        							
				        							aspectRatio = (double)maxHeight / _image.getHeight();
				        	            			int newWidth = (int)(_image.getWidth() * aspectRatio);
				    								
				        	            			_image = Bitmap.createScaledBitmap(_image, newWidth, maxHeight, false);
					        		            }
			        		    			}
			        		            } 
			        		    		catch (Exception e) 
			        		    		{
			        		    		}
			        		    		
			        		    		return _image;
			        				}
	
						    	@Override
			                    protected void onPostExecute(Bitmap image) 
								{
			                    	super.onPostExecute(image);
			                    	if(image != null)
			                    	{
			                    		_imgFieldValue.setVisibility(View.VISIBLE);
				                        _imgFieldValue.setImageBitmap(image);	    
			                    	}
			                    }
						    };
					  	  	
						  	_task.execute("");
	                        }else
	                        	_imgFieldValue.setVisibility(View.GONE);
	                        
	                        _imgFieldValue.setOnClickListener(new View.OnClickListener() 
	                        {
	                            @Override
	                            public void onClick(View v) 
	                            {
	                            }
	                        });
	                        
	                        btnImgCaptureCamera.setOnClickListener(new View.OnClickListener() 
		                    {
		                        @Override
		                        public void onClick(View v) 
		                        {
		                        	// The photo is returned to the activity's result callback
		                        	// under request code 205. This class does not read that
		                        	// result.
		                        	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                        	_act.startActivityForResult(cameraIntent, 205);
		                        }
		                    });
	                        
	                        btnImgSelectImage.setOnClickListener(new View.OnClickListener() 
		                    {
		                        @Override
		                        public void onClick(View v) 
		                        {
		                        	Intent i = new Intent(
		                                    Intent.ACTION_PICK,
		                        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		                        	// The picked image comes back to the activity under request
		                        	// code 206.
		                        	_act.startActivityForResult(i, 206);
		                        }
		                    });

	                        RelativeLayout.LayoutParams tmLayoutParams = 
	                        		new RelativeLayout.LayoutParams(
	                        				RelativeLayout.LayoutParams.MATCH_PARENT, 
	                        				RelativeLayout.LayoutParams.WRAP_CONTENT);
							tmLayoutParams.setMargins(0, 0, 0, 0);
							// Placed below whatever view was added just before this widget.
							tmLayoutParams.addRule(RelativeLayout.BELOW, imgCapture.getId() - 1);
							
							imgCapture.setLayoutParams(tmLayoutParams);
	                        displayData.addView(imgCapture, tmLayoutParams);	
						}
						else if(isCameraField == true)
						{
							String _fvalue = formattedData;
							if(_fvalue != null && (_fvalue.length() > 2 && _fvalue.charAt(0) == '{' && _fvalue.charAt(_fvalue.length()-1) == '}'))
							{
								
								AsyncTask<String, Void, Bitmap> _task = null;
	                            final String _fvalue1 = _fvalue;
	                            // The image stays hidden until decoding succeeds, and the progress
	                            // bar added below it shows in the meantime.
	                            final ImageView _imgFieldValue = new ImageView(this._act);
	                            _imgFieldValue.setId(viewId++);
	                            _imgFieldValue.setVisibility(View.GONE);

	    						RelativeLayout.LayoutParams tmLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    						tmLayoutParams.setMargins(0, 5, 0, 0);
								tmLayoutParams.addRule(RelativeLayout.BELOW, _imgFieldValue.getId() - 1);
								
								_imgFieldValue.setLayoutParams(tmLayoutParams);
								displayData.addView(_imgFieldValue, tmLayoutParams);

								final ProgressBar _pgb = new ProgressBar(this._act);
	    						_pgb.setId(viewId++);
	    						_pgb.setVisibility(View.VISIBLE);

								RelativeLayout.LayoutParams tmLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    						tmLayoutParams1.setMargins(0, 5, 0, 0);
								tmLayoutParams1.addRule(RelativeLayout.BELOW, _pgb.getId() - 1);
								_pgb.setLayoutParams(tmLayoutParams1);
								displayData.addView(_pgb, tmLayoutParams1);
								
					  	  		// Same read, decrypt and scale steps as the upload branch, but
					  	  		// from the "/RIMGS/" folder and with a key built from referenceId.
					  	  		// The progress bar is hidden when the task ends, whether or not a
					  	  		// bitmap came back.
					  	  		_task = new AsyncTask<String, Void, Bitmap>(){
				        		    	@Override
				        				protected Bitmap doInBackground(String... args) 
				        		    	{
				        		    		Bitmap _image = null;
				        					try
				        		            {
				        		            	File _cameraFile;
				        		            	_cameraFile = QRLeadsActivity.GetFilePrivateStorageNoExtension(
				        		            			_ctx, _fvalue1.substring(1, _fvalue1.length()-1), 
				        		            			"/RIMGS/" + QRLeadsParams.ShowGUID);
				        		    			if(_cameraFile != null)
				        		    			{
				        		    				byte[] fileStoredBytes = QRLeadsActivity.ReadFilePrivateStorageBytes(
				        		    						_ctx, _cameraFile.getName(), 
				        		    						"/RIMGS/" + QRLeadsParams.ShowGUID);
			    		    			
						        		            if(fileStoredBytes != null)
						        		            {
						        		            	byte[] filteredBytes = AESCrypt.decryptBytes(
						        		            			referenceId + AESCrypt.ImageZipPassword, fileStoredBytes);
						        		            	_image = BitmapFactory.decodeByteArray(filteredBytes, 0, filteredBytes.length);
						        		            	
						        		            	int maxHeight = 80;
					        							double aspectRatio = 0;
					        							if(_field.getMeta().getImageHeight() > 0)
					                            			maxHeight = _field.getMeta().getImageHeight();
					        							else
					        								maxHeight = _image.getHeight();
					        							
					        							aspectRatio = (double)maxHeight / _image.getHeight();
					        	            			int newWidth = (int)(_image.getWidth() * aspectRatio);
					    								
					        	            			_image = Bitmap.createScaledBitmap(_image, newWidth, maxHeight, false);
						        		            }
				        		    			}
				        		            } 
				        		    		catch (Exception e) 
				        		    		{
				        		    		}
				        		    		
				        		    		return _image;
				        				}
	
								    	@Override
					                    protected void onPostExecute(Bitmap image) 
										{
					                    	super.onPostExecute(image);
					                    	_pgb.setVisibility(View.GONE);
					                    	
					                    	if(image != null)
					                    	{
					                    		_imgFieldValue.setVisibility(View.VISIBLE);
						                        _imgFieldValue.setImageBitmap(image);	    
					                    	}
					                    }
								    };
							  	  	
								  	_task.execute("");
							}
							else if(QRLeadsParams.SPSetup.charAt(50) == '1' && labelPresenter != null)
								labelPresenter.setVisibility(View.GONE);
						}
						else if(isColorField == true)
						{
							// The color name is taken from the raw data field only. Pending
							// modifications are not consulted here.
							String colorName = null;
							if(dataFields != null && _field.getIndex() < dataFields.length)
								colorName = dataFields[_field.getIndex()];
	
							 // For setup file id 8596 only, the upper-cased name is first mapped
							 // through _colorDemographic.
							 if(QRLeadsParams.gQRLeadsParsingRules.gIniFileId == 8596 && colorName != null && colorName.length() > 0 && QRLeadsParams.gQRLeadsParsingRules._colorDemographic.containsKey(colorName.toUpperCase()))
								 colorName = QRLeadsParams.gQRLeadsParsingRules._colorDemographic.get(colorName.toUpperCase());
	
							 // -1 is treated as no color, and the sequence then falls back to
							 // showing its text.
							 int color;
							 if(colorName != null)
							 	color = QRLeadsTools.getColorByName(colorName);
							 else
								 color = -1;
								 
							 
							 if(color != -1)
							 {
		                        final LinearLayout tmpView  =  new LinearLayout(this._act);
		                        tmpView.setId(viewId++);

		                        tmpView.setLayoutParams(new FrameLayout.LayoutParams(200, 50));
		                        tmpView.setBackgroundColor(Color.WHITE);
		    					
		  		    	        // newDrawable().mutate() gives a private copy, so recoloring its
		  		    	        // first GradientDrawable child does not change other users of the
		  		    	        // same resource.
		  		    	        StateListDrawable myCircle = (StateListDrawable) AppLocalizer.GetDrawableSafe(this._ctx,R.drawable.yellow_circle).getConstantState().newDrawable().mutate();

		                        GradientDrawable gradientDrawable = (GradientDrawable)((DrawableContainer.DrawableContainerState) myCircle.getConstantState()).getChildren()[0];
		                        gradientDrawable.setColor(color);
		                        gradientDrawable.setStroke(1, color);

		                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
									tmpView.setBackgroundDrawable(myCircle);
								else
									tmpView.setBackground(myCircle);
		                        
		                        // These 50x50 params replace the earlier FrameLayout size. The
		                        // first swatch has no RIGHT_OF rule, and each later one sits right
		                        // of the one before. With a label at 3001, swatches 3002 and 3003
		                        // both sit below 3001 in one row.
		                        RelativeLayout.LayoutParams tmLayoutParams = new RelativeLayout.LayoutParams(50, 50);
								tmLayoutParams.setMargins(10, 5, 0, 0);
								if(tmpView.getId() != firstFieldViewId)
									tmLayoutParams.addRule(RelativeLayout.RIGHT_OF, tmpView.getId() - 1);
								
								tmLayoutParams.addRule(RelativeLayout.BELOW, firstFieldViewId - 1);
								tmpView.setLayoutParams(tmLayoutParams);
		                        displayData.addView(tmpView,tmLayoutParams);
							 }
							 else
								 showFormattedData = true;
						}
						else if(keepEditFields == false)
						{
							showFormattedData = true;
						}
						else
						{
							// Scans the codes again but acts only on the code of the current outer
							// pass, so each field gets one box. A code listed twice gets two
							// boxes, and only the later one stays in _editFields.
							for(int _j=0; _j < _fCodesCnt; _j++)
							{
								int _editCodeId = Integer.parseInt(_sequenceFieldCodes[_j], 10);
								// Only the box of the field this pass of the outer loop is on
								if(_editCodeId != _fCodeId)
									continue;
								PriradexSetupFileField _editField = QRLeadsParams.gQRLeadsParsingRules.GetSetupFieldByCode(_editCodeId);
								
								PriradexSetupFileField.Meta _fieldMeta = _field.getMeta();
								boolean non_optionaLabel = _fieldMeta != null &&
										((includeOptional == false && keepEditFields == true && _fieldMeta._isFieldRequired)
											|| (includeOptional == true && keepEditFields == true && _fieldMeta._isManaulRequired));
								
								// Field code 1 is shown as text instead of an edit box
								if(_editField.getCode() == PriradexSetupFileField.FIELD_CODE_BADGEID)
								{
									// The badge value is never editable. It appears in the
									// sequence's joined text view instead.
									showFormattedData = true;
									continue;
								}
								
								EditText field_Data = new EditText(this._act);
								// When labels are drawn as rows the hint is empty. Otherwise the
								// hint is the label, with "* " in front for required fields.
								field_Data.setHint(QRLeadsParams.SPSetup.charAt(51)=='1' ? "" : (non_optionaLabel == true ? "* " : "") + _editField.getLabel());
								final InputFilter[] FilterArray = new InputFilter[1];
								// Entries are capped at 100 characters.
								FilterArray[0] = new InputFilter.LengthFilter(100);
								field_Data.setFilters(FilterArray);
								field_Data.setId(viewId++);
								field_Data.setBackgroundColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxBackground);
								field_Data.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxText);
								if(_originalEditTextBackground != null)
									_originalEditTextBackground = field_Data.getBackground();
		
								// The input type sets which keyboard appears: email layout for the
								// email code, phone pad for phone, cell and fax codes.
								if(_editField.getCode() == PriradexSetupFileField.FIELD_CODE_EMAIL)
			        				field_Data.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			        			else if(_editField.getCode() == PriradexSetupFileField.FIELD_CODE_PHONENUMBER || _editField.getCode() == PriradexSetupFileField.FIELD_CODE_CELLPHONE || _editField.getCode() == PriradexSetupFileField.FIELD_CODE_FAX)
			        				field_Data.setInputType(InputType.TYPE_CLASS_PHONE);
			        			else		        				
			        				field_Data.setInputType(InputType.TYPE_CLASS_TEXT);
			        				
								// Same precedence as the first pass: a pending modification first,
								// then the scanned field, else an empty box.
								String tempFormattedData = "";
								if(initialFieldsDic != null && initialFieldsDic.containsKey(new Integer(_editCodeId)))
								{
									FieldModifications tmpFD = initialFieldsDic.get(new Integer(_editCodeId));
									tempFormattedData = tmpFD.Value;
								}
								else if(dataFields != null && _editField.getIndex() < dataFields.length)
									tempFormattedData = dataFields[_editField.getIndex()];
								                		
			                    field_Data.setText(tempFormattedData);
			                    
			        			RelativeLayout.LayoutParams layoutParamsField = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        			layoutParamsField.setMargins(0, 5, 0, 0);
			        			layoutParamsField.addRule(RelativeLayout.BELOW,field_Data.getId() - 1);
			        			field_Data.setLayoutParams(layoutParamsField);
			    				displayData.addView(field_Data,layoutParamsField);  		        			
			                    
			    				if(_editFields == null)
			    					_editFields = new HashMap<Integer,EditText>();
			    				
			    				// Keyed by field code, which lets the getters and the requirement
			    				// check find each box by iterating the setup fields.
			    				_editFields.put(_editField.getCode(), field_Data);
							}
						}						
			    	}
					
					// One text view per sequence, placed after all of that sequence's field views.
					// It holds the full joined value, not only the field that triggered it.
					if(showFormattedData == true)
					{
						TextView dataPresenter = new TextView(this._act);
						dataPresenter.setText(formattedData);
						dataPresenter.setId(viewId++);
						dataPresenter.setTextSize(TypedValue.COMPLEX_UNIT_SP, QRLeadsParams.gQRLeadsParsingRules.TextFontSize);
						dataPresenter.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
	
						RelativeLayout.LayoutParams tmLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						tmLayoutParams1.setMargins(0, 5, 0, 0);
						tmLayoutParams1.addRule(RelativeLayout.BELOW, dataPresenter.getId() - 1);
						dataPresenter.setLayoutParams(tmLayoutParams1);
						displayData.addView(dataPresenter,tmLayoutParams1);
					}	
					
		    	}
		    	catch(Exception e)
		    	{
		    		// An error stops only the current sequence. Views already added for it stay on
		    		// screen and viewId remains consistent for the next sequence.
		    		Log.e("SwiftLeads", "Error", e);
		    	}
		    }
		}
	}
	
	/**
	 * Returns the default screen sequences as text without any view. Each kept sequence adds
	 * "labels:\r\nvalues\r\n", for example "First Name, Last Name:\r\nJohn Smith\r\n". Image
	 * fields are left out, and pending modifications are not applied.
	 */
	public static String GetFormattedDisplayData(String[] dataFields)
	{
		String formattedData = "";
		
		if(QRLeadsParams.gQRLeadsParsingRules._Fields != null)
		{
			for(int cnt = 0; cnt < QRLeadsParams.gQRLeadsParsingRules.ScreenSequence.size(); cnt++)
		    {
				try
		    	{
					String[] _sequenceFieldCodes = QRLeadsParams.gQRLeadsParsingRules.ScreenSequence.elementAt(cnt).split("\\,", -1);
					int _fCount= _sequenceFieldCodes.length;
					String labelFormat = "";
					String valueFormat = "";

			    	for(int _i=0; _i < _fCount; _i++)
			    	{
			    		int _fCodeId = Integer.parseInt(_sequenceFieldCodes[_i], 10);
			    		
						PriradexSetupFileField field = QRLeadsParams.gQRLeadsParsingRules.GetSetupFieldByCode(_fCodeId);

						// An unknown code makes field null, and the exception then drops just this
						// sequence through the catch.
						if((field.getMeta() != null && field.getMeta().getIsImageField())  == true)
							continue;						
							
						labelFormat += (labelFormat.length() > 0 ? ", " : "") + field.getLabel();

						String tmpValue = null;
						if(dataFields != null && field.getIndex() < dataFields.length)
							tmpValue = dataFields[field.getIndex()];
						
						valueFormat = valueFormat + (valueFormat.length() > 0 ? " " : "") + (tmpValue != null ? tmpValue : "");								
					}
					
					
					// With SPSetup flag 50 set to '1', empty sequences add nothing, matching
					// DisplayData's read-only rule.
					if(QRLeadsParams.SPSetup.charAt(50) == '1' && (valueFormat == null || valueFormat.length() == 0))
					{
						
					}
					else
					{
						// A sequence whose labels are all empty skips the colon line and adds only
						// its values and a line break.
						formattedData += labelFormat + (labelFormat.length() > 0 ? ":\r\n" : "") + valueFormat + "\r\n";			
					}
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    }
		}
		
		return formattedData;
	}
	
	/**
	 * Converts the optional modifications array into a lookup and delegates.
	 */
	public ArrayList<String> GetDisplayFields(String[] dataFields, FieldModifications[] initialFields)
	{
		HashMap<Integer,FieldModifications> initialFieldsDic = null;
		if(initialFields != null)
			initialFieldsDic = TransformFieldModificationsToDictionary(initialFields);

		return GetDisplayFields(dataFields,initialFieldsDic);
	}
	/**
	 * Returns one joined value string per default screen sequence, in sequence order, with image
	 * fields left out. A sequence that throws adds no entry, so the later entries shift to lower
	 * positions.
	 */
	public ArrayList<String> GetDisplayFields(String[] dataFields, HashMap<Integer,FieldModifications> initialFieldsDic)
	{
		ArrayList<String> _allDataFields = new ArrayList<String>();
		PriradexSetupFileField field;
		if(QRLeadsParams.gQRLeadsParsingRules._Fields != null)
		{
			for(int cnt = 0; cnt < QRLeadsParams.gQRLeadsParsingRules.ScreenSequence.size(); cnt++)
		    {
				try
		    	{
					String[] _sequenceFieldCodes = QRLeadsParams.gQRLeadsParsingRules.ScreenSequence.elementAt(cnt).split("\\,", -1);
					int _fCount= _sequenceFieldCodes.length;
					String labelFormat = "";
					String valueFormat = "";
					int _fCodeId = 0;
					
			    	for(int _i=0; _i < _fCount; _i++)
			    	{
			    		_fCodeId = Integer.parseInt(_sequenceFieldCodes[_i], 10);
			    		
						field = QRLeadsParams.gQRLeadsParsingRules.GetSetupFieldByCode(_fCodeId);	
						
						if((field.getMeta() != null && field.getMeta().getIsImageField())  == true)
							continue;						
							
						labelFormat += (labelFormat.length() > 0 ? ", " : "") + field.getLabel();
						String tmpValue = null;

						if(dataFields != null && field.getIndex() < dataFields.length)
							tmpValue = dataFields[field.getIndex()];

						// Applied after the scanned value so that a pending modification replaces
						// it.
						if(initialFieldsDic != null && initialFieldsDic.containsKey(new Integer(_fCodeId)))
						{
							FieldModifications tmpFD = initialFieldsDic.get(new Integer(_fCodeId));
							tmpValue = tmpFD.Value;
						}

						valueFormat = valueFormat + (valueFormat.length() > 0 ? " " : "") + (tmpValue != null ? tmpValue : "");				
					}
					
					_allDataFields.add(valueFormat);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    }
		}
		
		return _allDataFields; 
	}
	
	
	/**
	 * Lists the edit boxes whose text differs from the baseline. The baseline is the pending
	 * modification for the code, else the scanned field. A null baseline counts as changed only
	 * when the box has text, while baseline "a" with an empty box is reported with "". Returns
	 * null, not an empty array, when nothing differs or no boxes exist.
	 */
	public FieldModifications[] GetFieldChanges(String[] initDataFields, FieldModifications[] initialFields)
	{
		ArrayList<FieldModifications> _changedFields = null;
		HashMap<Integer,FieldModifications> initialFieldsDic = null;

		if(QRLeadsParams.gQRLeadsParsingRules._Fields != null && initDataFields != null && _editFields != null)
		{
			if(initialFields != null)
				initialFieldsDic = TransformFieldModificationsToDictionary(initialFields);

			// Iterating the setup fields rather than the map gives results in setup-field order.
			for(PriradexSetupFileField field : QRLeadsParams.gQRLeadsParsingRules._Fields) 
	    	{
				Integer _fCode = new Integer(field.getCode()); 
				
				if(_editFields.containsKey(_fCode))
				{
					String editedValue = _editFields.get(_fCode).getText().toString();
					String initValue = null;
					
					if(initialFieldsDic != null && initialFieldsDic.containsKey(_fCode))
		        	{
		        		FieldModifications tmpFD = initialFieldsDic.get(_fCode);
		        		initValue = tmpFD.Value;
		        	}
					else if(initDataFields.length > field.getIndex())
						initValue = initDataFields[field.getIndex()];
	
					if((initValue == null && editedValue.length() > 0) || (initValue != null && initValue.compareTo(editedValue) != 0))
					{
						if(_changedFields == null)
							_changedFields = new ArrayList<FieldModifications>();
						
						_changedFields.add( new FieldModifications(_fCode.intValue(), editedValue) );
					}
				}	    	
			}
		}
		
		FieldModifications[] _rchangedFields = null;
		if(_changedFields != null)
		{
			_rchangedFields = new FieldModifications[_changedFields.size()];
			_changedFields.toArray(_rchangedFields);
		}

		return _rchangedFields;
	}
	
	/**
	 * Returns every non-empty edit box value as a modification, whether or not it differs from the
	 * data. Returns null when all boxes are empty. The array argument only has to be non-null.
	 */
	public FieldModifications[] GetFieldEdits(String[] initDataFields)
	{
		ArrayList<FieldModifications> _changedFields = null;

		if(QRLeadsParams.gQRLeadsParsingRules._Fields != null && initDataFields != null && _editFields != null)
		{
			for(PriradexSetupFileField field : QRLeadsParams.gQRLeadsParsingRules._Fields) 
	    	{
				Integer _fCode = new Integer(field.getCode()); 
				
				if(_editFields.containsKey(_fCode))
				{
					String editedValue = _editFields.get(_fCode).getText().toString();
					
		        	if(editedValue.length() > 0)
		        	{
						if(_changedFields == null)
							_changedFields = new ArrayList<FieldModifications>();
						
						_changedFields.add( new FieldModifications(_fCode.intValue(), editedValue) );
		        	}
				}	    	
			}
		}
		
		FieldModifications[] _rchangedFields = null;
		if(_changedFields != null)
		{
			_rchangedFields = new FieldModifications[_changedFields.size()];
			_changedFields.toArray(_rchangedFields);
		}

		return _rchangedFields;
	}
	
	/**
	 * Fills existing boxes from the modifications, writing "" for a null value. Codes that lack
	 * either a box or a modification are left as they are.
	 */
	public void SetFieldEdits(FieldModifications[] initialFields)
	{
		if(QRLeadsParams.gQRLeadsParsingRules._Fields != null && initialFields != null && _editFields != null)
		{
			HashMap<Integer,FieldModifications> initialFieldsDic = null;
			initialFieldsDic = TransformFieldModificationsToDictionary(initialFields);
			if(initialFieldsDic != null)
			{
				for(PriradexSetupFileField field : QRLeadsParams.gQRLeadsParsingRules._Fields) 
		    	{
					Integer _fCode = new Integer(field.getCode()); 
					
					if(_editFields.containsKey(_fCode) && initialFieldsDic.containsKey(_fCode))
					{
			        	FieldModifications tmpFD = initialFieldsDic.get(_fCode);

			        	String _fValue = tmpFD.Value;
			        	
			        	EditText field_Data = _editFields.get(_fCode);
			        	field_Data.setText(_fValue != null ? _fValue : "");
					}	    	
				}
			}
		}
	}
		
	public boolean CheckFieldRequirements()
	{
		return CheckFieldRequirements(false,false,false);
	}
	public boolean CheckFieldRequirements(boolean supressFlagMarks, boolean supressAlerts, boolean checkFirstOnly)
	{
		return CheckFieldRequirements(supressFlagMarks,supressAlerts,checkFirstOnly,false);
	}
	/**
	 * Returns false when any required field's box is empty after trimming. A field counts as
	 * required when SPSetup flag 72 is '1' and _isFieldRequired is set, or when forManualBook is
	 * set and _isManaulRequired is set. Required fields without a box are not checked, and with no
	 * boxes at all the result is true.
	 */
	public boolean CheckFieldRequirements(boolean supressFlagMarks, boolean supressAlerts, boolean checkFirstOnly, boolean forManualBook)
	{
		boolean passed = true;
		if(QRLeadsParams.gQRLeadsParsingRules._Fields != null && _editFields != null)
		{
			// mutate() keeps the fill color set here from changing other users of the border
			// resource. The same drawable is applied to every failing box.
			GradientDrawable alertBorderDrawable = (GradientDrawable) AppLocalizer.GetDrawableSafe(this._ctx, R.drawable.border_red).mutate();
			alertBorderDrawable.setColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxBackground);

			boolean alwaysSetFields = QRLeadsParams.SPSetup.charAt(72) == '1' ? true : false;

			for(PriradexSetupFileField field : QRLeadsParams.gQRLeadsParsingRules._Fields) 
	    	{
				if(field.getMeta() == null || !((alwaysSetFields && field.getMeta()._isFieldRequired) || (forManualBook && field.getMeta()._isManaulRequired)))
			    {	
			    	continue;
			    }
			    
				Integer _fCode = new Integer(field.getCode()); 				
				
				if(_editFields.containsKey(_fCode) && _editFields.get(_fCode).getText().toString().trim().length() == 0)
				{
					if(supressFlagMarks == false)
					{
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							_editFields.get(_fCode).setBackgroundDrawable(alertBorderDrawable);
						else
							_editFields.get(_fCode).setBackground(alertBorderDrawable);
					}
	            	passed = false;
				}
				else if(_editFields.containsKey(_fCode))
				{					
					// Filled boxes get the plain background back, which also clears a red border
					// left by an earlier failed check.
					_editFields.get(_fCode).setBackgroundColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxBackground);
				}
	    	}
		}

		if(passed == false)
		{
			// The buzz plays only when the boxes are being marked.
			if(supressFlagMarks == false)
				_soundGenerator.playResource(R.raw.crashbuz);
			
			// With checkFirstOnly, an open warning is closed first. Unless alerts are suppressed,
			// the next step then shows it again.
			if (checkFirstOnly == true && _mandatoryAlert != null && _mandatoryAlert.isShowing()){
				_mandatoryAlert.dismiss();
			}
			
			// The warning is skipped while one is already showing, so repeated checks do not reset
			// the open dialog.
			if(supressAlerts == false && (_mandatoryAlert == null || !_mandatoryAlert.isShowing()))
			{
				DisplayMandatoryAlert("Please fulfill the red highlighted field text boxes to proceed.");		
			}
		}
			
		return passed;
	}
	/**
	 * Keys each modification by its code, and for a duplicate code the later entry wins. A null
	 * array throws, so callers test for null before calling.
	 */
	public static HashMap<Integer,FieldModifications> TransformFieldModificationsToDictionary(FieldModifications[] initialFields)
	{
		HashMap<Integer,FieldModifications> initialFieldsDic = new HashMap<Integer,FieldModifications>();
		
		for(int cnt = 0; cnt < initialFields.length; cnt++)
			initialFieldsDic.put(new Integer(initialFields[cnt].Code), initialFields[cnt]);
		
		return initialFieldsDic;
	}
	
	/**
	 * The builder is made once as non-cancelable. Its Ok button dismisses the dialog, because
	 * AlertDialog buttons close it by default.
	 */
	private void DisplayMandatoryAlert(String alertMessage)
	{
		if(_mandatoryAlertBuilder == null)
		{
			_mandatoryAlertBuilder = new AlertDialog.Builder(_act);
			_mandatoryAlertBuilder.setCancelable(false);

			_mandatoryAlertBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    }
			});
		}

		if(_mandatoryAlert == null)
			_mandatoryAlert = _mandatoryAlertBuilder.create();

		// Closing and reopening the dialog makes the new message appear freshly.
		if(_mandatoryAlert.isShowing())
    	{
			_mandatoryAlert.dismiss();
    	}
		
		_mandatoryAlert.setMessage(alertMessage);
		_mandatoryAlert.show();
	}
	
	/**
	 * After this, _editFields is null, so the getters return null and the requirement check passes
	 * until DisplayData builds boxes again.
	 */
	public void ClearDisplayData()
	{
		if(this.displayData != null)
			this.displayData.removeAllViews();
		this._editFields = null;
	}

	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE, and does nothing before
	 * the container has been found.
	 */
	public void SetVisibility(int visible)
	{
		if(this.displayData != null)
			this.displayData.setVisibility(visible);
	}
	/**
	 * Releases the sound generator and drops the activity and view references. DisplayData cannot
	 * run after this because it needs the activity.
	 */
	public void Dispose()
	{
		_soundGenerator.Dispose();
		
		_act = null;
		_ctx = null;
		displayData = null;
		_scrollView = null;
	}
}

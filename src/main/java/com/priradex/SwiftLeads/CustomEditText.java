/*
 * Hides a given radio button when Back arrives before the input method handles it, then passes the
 * key on as usual.
 */
package com.priradex.SwiftLeads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

public class CustomEditText extends EditText {

   Context context;
   RadioButton rbHideKeyboard;

   /**
    * radioButton may be null, in which case Back gets only the default handling.
    */
   public CustomEditText(Context context, RadioButton radioButton, AttributeSet attrs)
   {
      super(context, attrs);
      this.context = context;
      this.rbHideKeyboard = radioButton;
   }

   @Override
   public boolean onKeyPreIme(int keyCode, KeyEvent event) 
   {
      if(keyCode == KeyEvent.KEYCODE_BACK)
      {
    	  if(rbHideKeyboard != null)
    		  rbHideKeyboard.setVisibility(View.GONE);
      }
      return super.onKeyPreIme(keyCode, event);
   }
   
   
   
}

package com.priradex.SwiftLeads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.Charset;

/**
 * This class is used to display the GCM received messages and saved on the log file.
 *
 **/
public class QRLeadsLog extends Activity  {

    private TextView _txtLog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logview);

        _txtLog = (TextView) findViewById(R.id.txtLog);
        Button btnRefresh = (Button) findViewById(R.id.btnRefresh);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshLog();
            }
        });

        // Fill the view once on open; the button reloads it later, so the text reflects the file
        // at the time of the last refresh.
        RefreshLog();
    }
    
    /**
     * Copy the log file to persistent storage as a text file
     */
    private void MakeLogPublic() {
        String log = QRLeadsActivity.ReadFileCacheStorageRoot(QRLeadsLog.this,"GCMLogs.log",false,"");
        // When the read returns null, nothing is written and no empty text file is created.
        if (log != null){
                // The log is written as UTF-8 bytes under a .txt name beside the .log source.
                QRLeadsActivity.SaveFilePersistentStorage(QRLeadsLog.this, log.getBytes(Charset.forName("UTF-8")), "GCMLogs.txt");
        }
            
    }
    
    /**
     * Set the log content on the layout text-view
     */
    private void RefreshLog() {
        String log = QRLeadsActivity.ReadFileCacheStorageRoot(QRLeadsLog.this,"GCMLogs.log",true,"");
    

        _txtLog.setText(log);
    }


}

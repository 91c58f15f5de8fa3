package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class admin extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        ImageButton btnAdminBack = findViewById(R.id.btnAdminBack);
        btnAdminBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Passes through to the main screen once; a screen recreated by the system does not again.
        if (savedInstanceState == null) {
            Intent intent = new Intent(admin.this, QRLeadsActivity.class);
            startActivity(intent);
        }


    } // onCreate

}

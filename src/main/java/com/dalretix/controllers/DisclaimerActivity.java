/*
 * Shows the disclaimer screen. Pressing agree stores Disclaimer_Agreed = true in the "user"
 * preferences and then leaves the screen through onBackPressed.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

public class DisclaimerActivity extends AppCompatActivity{

    private ConstraintLayout parent;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_disclaimer, null);

        Button agree = parent.findViewById(R.id.disclaimer_agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("Disclaimer_Agreed", true);
                // commit writes synchronously, so the flag is saved before onBackPressed closes
                // the screen.
                editor.commit();
                onBackPressed();
            }
        });

        setContentView(parent);
    }
}

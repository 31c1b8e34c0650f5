/*
 * Shows the activity_guidance_modal layout and dismisses itself when its root view is tapped, by
 * calling onBackPressed. It extends plain Activity and keeps no state.
 */
package com.dalretix.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

public class GuidanceModalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        ConstraintLayout parent = (ConstraintLayout)inflater.inflate(R.layout.activity_guidance_modal, null);
        // A tap on the root layout closes the screen the same way the back key does.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setContentView(parent);
    }
}

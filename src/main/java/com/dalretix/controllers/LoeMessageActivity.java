/*
 * Shows one level-of-evidence message for a drug, built entirely from the launching intent's
 * "loe", "message" and "drugname" string extras. The close button finishes the activity, and the
 * view tree is attached only by the setContentView call at the end.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.utilities.Utilities;

public class LoeMessageActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // inflate the message layout
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ConstraintLayout parent = (ConstraintLayout) inflater.inflate(R.layout.activity_loe_message, null);

        // setup button
        Button close_button = parent.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {

                //just close this activity
                finish();
            }
        });

        // get info from intent
        String loe = getIntent().getStringExtra("loe");

        TextView messageText = parent.findViewById(R.id.messageText);
        messageText.setText(getIntent().getStringExtra("message"));

        ImageView loeIcon = parent.findViewById(R.id.loeIcon);
        loeIcon.setImageResource(Utilities.loeDrugImageResource(loe));

        TextView subtitle = parent.findViewById(R.id.subtitle);
        String loeText = "Level of Evidence: ";
        loeText += loe;
        subtitle.setText(loeText);

        TextView drugName = parent.findViewById(R.id.drugname);
        // A missing "drugname" extra gives null, which leaves the drug name label empty.
        drugName.setText(getIntent().getStringExtra("drugname"));

        setContentView(parent);
    }
}

/*
 * Shows a message screen inflated from activity_message, whose close button finishes the activity
 * and returns to the previous screen.
 */
package com.dalretix.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

public class MessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no root and set as the content view once the button is wired.
        ConstraintLayout parent = (ConstraintLayout)inflater.inflate(R.layout.activity_message,null);

        Button close_button = parent.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MessageActivity.this.finish();
            }
        });

        setContentView(parent);
    }
}

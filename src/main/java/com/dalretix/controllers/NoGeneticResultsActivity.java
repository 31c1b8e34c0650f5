/*
 * Shows the screen for a patient with no genetic results, inflated from
 * activity_no_genetic_results. Its support button opens SupportPopupActivity on top of this
 * screen. The class also implements the NetworkInterface callbacks, and a NetworkGateway and
 * main-thread Handler are created in onCreate.
 */
package com.dalretix.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;

import okhttp3.Call;
import okhttp3.Response;

public class NoGeneticResultsActivity extends AppCompatActivity implements NetworkInterface {

    private Handler mainHandler;
    private NetworkGateway networkGateway;
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    private Button supportButton, testCodeButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The gateway is given this activity as its NetworkInterface, so replies would come to
        // onDataReceived or onCallFailed below.
        networkGateway = new NetworkGateway(this,getApplicationContext());
        LayoutInflater layoutInflater =(LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a local inflater and no root, then set as the content view at the end of
        // onCreate.
        parent = (ConstraintLayout)layoutInflater.inflate(R.layout.activity_no_genetic_results,null);

        mainHandler = new Handler(getApplicationContext().getMainLooper());

        supportButton = parent.findViewById(R.id.supportButton);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SupportPopupActivity is started on top, so closing it returns to this screen.
                Intent intent = new Intent(getApplicationContext(), SupportPopupActivity.class);
                NoGeneticResultsActivity.this.startActivity(intent);
            }
        });

        setContentView(parent);
    }

    @Override
    public void onDataReceived(Response response) {
        
    }

    @Override
    public void onCallFailed(Call call, Exception ex) {
        
    }
}

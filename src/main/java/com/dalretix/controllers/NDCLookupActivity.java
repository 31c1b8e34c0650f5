/*
 * Shows the NDC lookup screen inflated from activity_ndclookup. Its help icon opens
 * PDFViewerActivity with the searchByNDCPDF URL. The class implements NetworkInterface's response
 * and failure callbacks.
 */
package com.dalretix.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.interfaces.NetworkInterface;

import okhttp3.Call;
import okhttp3.Response;

public class NDCLookupActivity extends AppCompatActivity implements NetworkInterface {
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    private String searchUrl;
    private ImageView helpIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no root and set as the content view only after the help icon's listener is
        // attached.
        parent = (ConstraintLayout)inflater.inflate(R.layout.activity_ndclookup,null);

        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                // PDFViewerActivity reads this "pdfUrl" extra and loads it through an embedded web
                // viewer.
                intent.putExtra("pdfUrl", URL.searchByNDCPDF);
                NDCLookupActivity.this.startActivity(intent);
            }
        });


        setContentView(parent);
    }


    public void getDrugByUPC(){
    }

    @Override
    public void onDataReceived(Response response) {

    }

    @Override
    public void onCallFailed(Call call, Exception ex) {

    }
}

/*
 * Displays a PDF from the "pdfUrl" extra inside a WebView by loading Google Drive's embedded
 * viewer with that URL as a query parameter. Zoom controls are enabled. The back key steps back
 * through the WebView's history before leaving the activity.
 */
package com.dalretix.controllers;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

public class PDFViewerActivity extends AppCompatActivity {
    private LayoutInflater inflater;
    private ImageView imageView;
    private WebView webView;
    private ConstraintLayout parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout)inflater.inflate(R.layout.activity_pdfviewer,null);


        webView = parent.findViewById(R.id.pdfDisplayWebview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        String pdfUrl = getIntent().getStringExtra("pdfUrl");
        // Uri.encode escapes the PDF address so its own '?', '&' or '=' characters stay inside the
        // url parameter instead of splitting the viewer's query.
        webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(pdfUrl));


        setContentView(parent);
    }




    @Override
    public void onBackPressed() {
        //Handle webView going Back
        if (webView.canGoBack() ) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }
}

/*
 * Plays the video named by the launching intent's "videoUrl" string extra in a VideoView. It
 * leaves the screen through onBackPressed either when playback completes or when the video is
 * tapped. It keeps no fields; everything is wired up once in onCreate.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

public class HelpVideoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ConstraintLayout parent = (ConstraintLayout)inflater.inflate(R.layout.activity_help_video, null);
        VideoView videoView = parent.findViewById(R.id.dalretixVideo);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onBackPressed();
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The video source comes only from the intent extra, parsed as a URI.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
        // start() is called before setContentView. VideoView begins playing once its surface
        // exists and the media is prepared.
        videoView.start();
        setContentView(parent);
    }
}

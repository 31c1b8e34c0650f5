/*
 * Shows the side-effect text for one drug, taken from the "Drug" and "Text" extras, and reads it
 * aloud with TextToSpeech once the engine initialises. The audio icon toggles speech, and the
 * engine is stopped on back and shut down on destroy.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

public class DrugInfoActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private TextView sideEffectTitle;
    private TextView sideEffectDesc;
    private ImageView audioIcon;
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    private TextToSpeech tts;
    private String description;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_drug_info, null);

        description = (String) getIntent().getSerializableExtra("Drug");

        sideEffectTitle = parent.findViewById(R.id.sideEffect_title);
        // Appends the drug name to the title text set in the layout.
        sideEffectTitle.setText(sideEffectTitle.getText() + description );

        sideEffectDesc = parent.findViewById(R.id.sideEffect_desc);
        text = (String) getIntent().getSerializableExtra("Text");
        // A literal replace of every period, e.g. "Dizziness.Nausea." becomes "Dizziness.  Nausea.
        // ". Both the shown text and the spoken text use this result.
        text = text.replace(".", ".  ");
        sideEffectDesc.setText(text);

        // Initialisation is asynchronous; the engine calls onInit on this activity when ready.
        tts = new TextToSpeech(this.getApplicationContext(), this);

        audioIcon = parent.findViewById(R.id.audioIcon);
        audioIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping while speech is playing stops it; otherwise playback restarts from the
                // beginning.
                if (tts.isSpeaking()) {
                    stopAudio();
                } else {
                    playAudio();
                }
            }
        });
        setContentView(parent);
    }

    @Override
    public void onInit(int status) {
        // Speaks as soon as the engine reports back; the status value is not checked.
        playAudio();
    }

    private void playAudio() {
        // QUEUE_FLUSH drops anything already queued or speaking, so each call starts from the
        // start.
        tts.speak("Side Effects for " + description + ".  " + text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void stopAudio() {
        tts.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The speech engine is released with the screen.
        tts.shutdown();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopAudio();
    }
}

/*
 * Shows a fixed sheet of five compatibility tiles, for drug to gene, drug, illness, lifestyle and
 * allergies. The risk faces, arrows and conflict labels are set in code, not read from any input.
 * Each tile is inflated from the same layout, filled according to its index and appended in order
 * before the root view is shown.
 */
package com.dalretix.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

public class DrugToGeneActivity extends Activity {

    private LinearLayout tileParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ConstraintLayout rootParent = (ConstraintLayout) inflater.inflate(R.layout.activity_drug_to_gene, null);


        tileParent = rootParent.findViewById(R.id.interactions);

        // The count 5 matches the switch cases 0 to 4; a larger count would add tiles showing only
        // the layout's default content.
        for(int i=0; i<5; i++) {
            View container = inflater.inflate(R.layout.compatibility_tile, null);

            ImageView face = container.findViewById(R.id.riskFace);
            ImageView arrow = container.findViewById(R.id.riskArrow);
            TextView interactionTitle = container.findViewById(R.id.interactionTitle);
            TextView conflictTitle = container.findViewById(R.id.conflictTitle);

            // The index picks each tile's images and texts; tiles 2 to 4 share the low-risk face.
            switch(i) {
                case 0:
                    face.setImageResource(R.drawable.very_high_risk_face);
                    arrow.setImageResource(R.drawable.very_high_risk_arrow);
                    interactionTitle.setText("Drug to Gene");
                    conflictTitle.setText("Severe Conflict");
                    break;
                case 1:
                    face.setImageResource(R.drawable.high_risk_face);
                    arrow.setImageResource(R.drawable.high_risk_arrow);
                    interactionTitle.setText("Drug to Drug");
                    conflictTitle.setText("Moderate Conflict");
                    break;
                case 2:
                    face.setImageResource(R.drawable.low_risk_face);
                    arrow.setImageResource(R.drawable.low_risk_arrow);
                    interactionTitle.setText("Drug to Illness");
                    conflictTitle.setText("Low Conflict");
                    break;
                case 3:
                    face.setImageResource(R.drawable.low_risk_face);
                    arrow.setImageResource(R.drawable.low_risk_arrow);
                    interactionTitle.setText("Drug to Lifestyle");
                    conflictTitle.setText("No Conflict");
                    break;
                // This case sets no arrow image, so the arrow keeps whatever the layout defines.
                case 4:
                    face.setImageResource(R.drawable.low_risk_face);
                    interactionTitle.setText("Drug to Allergies");
                    conflictTitle.setText("No Conflict");
                    break;

            }

            tileParent.addView(container);
        }


        // The content view is set only after all five tiles are in the root.
        setContentView(rootParent);
    }
}

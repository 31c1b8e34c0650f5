/*
 * Builds one interaction tile per entry, under a subtitle from the "title" extra, by reading
 * parallel HashMaps passed as intent extras. Every map is keyed by the string form of the tile
 * index, "0", "1" and so on, and the size of messages sets how many tiles are built. Each tile
 * takes its severity colour, message and severity text from the matching key. Gene and ingredient
 * text are added only when a drugGenes map was passed.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.helpers.SeverityHelper;

import java.util.HashMap;

public class DrugInteractionActivity extends AppCompatActivity {

    private Handler mainHandler;
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    private LinearLayout interactionContainer;
    private TextView title;
    private String sample;
    /**
     * Keyed "0" to "n-1"; its size alone decides the tile count, so severities and
     * severityDescriptions need the same keys.
     */
    private HashMap messages;
    private HashMap severities;
    private HashMap severityDescriptions;
    private HashMap ingredientMessages;
    private HashMap drugGenes;
    private HashMap loes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_drug_interaction, null);
        interactionContainer = parent.findViewById(R.id.interactions);
        title = parent.findViewById(R.id.subtitle);
        title.setText((String) getIntent().getSerializableExtra("title"));

        messages = (HashMap) getIntent().getSerializableExtra("messages");
        severities = (HashMap) getIntent().getSerializableExtra("severities");
        severityDescriptions = (HashMap) getIntent().getSerializableExtra("severityDesc");
        ingredientMessages = (HashMap) getIntent().getSerializableExtra("ingredientMessages");
        drugGenes = (HashMap) getIntent().getSerializableExtra("drugGenes");
        loes = (HashMap) getIntent().getSerializableExtra("loes");


        addTiles();
        setContentView(parent);
    }

    public void addTiles() {
        // Index i becomes the key String.valueOf(i) for every map lookup in this pass.
        for(int i=0; i<messages.size(); i++) {
            ConstraintLayout tile = (ConstraintLayout) inflater.inflate(R.layout.generic_interaction_tile, null);

            View severityBar = tile.findViewById(R.id.severityBarLayout);
            // Severity values must be numeric strings: "2" parses to 2, which SeverityHelper turns
            // into a colour string for Color.parseColor. A missing key or a non-number throws.
            severityBar.setBackgroundColor(Color.parseColor(SeverityHelper.getDrugToDrugColor(Integer.parseInt((String) severities.get(String.valueOf(i))))));

            TextView drugGene = tile.findViewById(R.id.drugGene);
            TextView ingredientMessage = tile.findViewById(R.id.ingredientMessage);
            // Only drugGenes is null-checked; when it is present, ingredientMessages is read with
            // the same key.
            if(drugGenes!=null) {
                drugGene.setText((String)drugGenes.get(String.valueOf(i)));
                ingredientMessage.setText((String)ingredientMessages.get(String.valueOf(i)));
            } else {
                // Without gene data both rows are set to GONE, so they take no space in the tile.
                drugGene.setVisibility(View.GONE);
                ingredientMessage.setVisibility(View.GONE);
            }


            String text = (String) messages.get(String.valueOf(i));
            TextView description = tile.findViewById(R.id.message);
            description.setText(text);

            text = (String) severityDescriptions.get(String.valueOf(i));
            TextView severityDesc = tile.findViewById(R.id.conflict);
            severityDesc.setText(text);

            // Tiles are appended in index order, so "0" appears first.
            interactionContainer.addView(tile);
        }
    }

    public String getTitleText(int severity) {
        String result = "No Conflict";
        // Only 1, 2, 3 and 9 have their own labels; any other value, e.g. 0 or 4, keeps "No
        // Conflict".
        switch(severity) {
            case 1: result = "Severe Interaction";
                break;
            case 2: result = "Serious Interaction";
                break;
            case 3: result = "Moderate Interaction";
                break;
            case 9: result = "Unknown Interaction - Seek Alternative";
                break;
        }
        return result;
    }
}

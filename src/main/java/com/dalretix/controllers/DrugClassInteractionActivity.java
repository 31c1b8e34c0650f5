/*
 * Shows a list built from the JSON array text passed in the "Interactions" intent extra. Parsing
 * happens once in onCreate, and the parsed array is handed to
 * DrugClassItemInteractionRecyclerViewAdaptor, which renders the items in a vertical
 * LinearLayoutManager list.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.recyclerview.recyclerviewadaptors.DrugClassItemInteractionRecyclerViewAdaptor;

import org.json.JSONArray;
import org.json.JSONException;

public class DrugClassInteractionActivity extends AppCompatActivity {
    private Handler mainHandler;
    private LayoutInflater inflater;
    private ConstraintLayout parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_drug_class_interaction, null);
        setContentView(parent);

        // If the extra is missing or the text is not a JSON array, the exception is only printed
        // and jsonArr stays null. The adapter is still created with that null array.
        String interaction = getIntent().getStringExtra("Interactions");
        JSONArray jsonArr = null;
        try {
            jsonArr = new JSONArray(interaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = findViewById(R.id.drug_class_item_interaction_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DrugClassItemInteractionRecyclerViewAdaptor(jsonArr));
    }
}

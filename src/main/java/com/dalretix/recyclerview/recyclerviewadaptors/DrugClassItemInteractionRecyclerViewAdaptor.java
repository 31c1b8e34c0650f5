/*
 * Shows a JSONArray of drug-gene interaction objects as a list. Each element gets one
 * drug_class_item_interaction row, and the object at that index goes to
 * DrugClassItemInteractionViewHolder to be filled in. The array is set only in the constructor,
 * and its length is the row count.
 */
package com.dalretix.recyclerview.recyclerviewadaptors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.recyclerview.recyclerviewholders.DrugClassItemInteractionViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugClassItemInteractionRecyclerViewAdaptor extends RecyclerView.Adapter<DrugClassItemInteractionViewHolder> {
    private JSONArray interactions;

    public DrugClassItemInteractionRecyclerViewAdaptor(JSONArray interactionsJSONArray) {
        interactions = interactionsJSONArray;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DrugClassItemInteractionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drug_class_item_interaction, parent, false);
        return new DrugClassItemInteractionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DrugClassItemInteractionViewHolder holder, int position) {
        JSONObject interaction = null;
        try {
            // Position indexes the array directly, so row n shows element n; if that read throws,
            // the holder receives null.
            interaction = interactions.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.updateDrugInteractionView(interaction);
    }

    @Override
    public int getItemCount() {
        // The count follows the array given at construction, since no method here replaces it.
        return interactions.length();
    }
}

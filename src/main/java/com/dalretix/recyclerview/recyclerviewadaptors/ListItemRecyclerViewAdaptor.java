/*
 * Lists the objects of a JSONArray as rows, each with a description and an icon, and reports a tap
 * as the tapped JSONObject. The simple class name of the click listener decides which JSON key
 * supplies the description and which drawable is shown, so one adapter serves several screens.
 * refreshRecyclerViewWithData swaps in a new array and redraws every row.
 */
package com.dalretix.recyclerview.recyclerviewadaptors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.interfaces.RecyclerItemClickListener;
import com.dalretix.recyclerview.recyclerviewholders.ListItemViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListItemRecyclerViewAdaptor extends RecyclerView.Adapter<ListItemViewHolder> implements ListItemViewHolder.ListItemCallback {
    private JSONArray values;
    /**
     * Besides receiving taps, the listener's runtime class name selects the description key and
     * the icon for every row.
     */
    private RecyclerItemClickListener itemClickListener;

    public ListItemRecyclerViewAdaptor(JSONArray array, RecyclerItemClickListener clickListener) {
        values = array;
        itemClickListener = clickListener;
    }

    /**
     * Replaces the array wholesale, so from the next bind each position maps into the new array.
     */
    public void refreshRecyclerViewWithData(JSONArray dataArray) {
        values = dataArray;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_tile, parent, false);
        return new ListItemViewHolder(listItemView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ListItemViewHolder holder, int position) {
        holder.updateItemView(descriptionForCellPosition(position),imageResourceID());
    }

    @Override
    public int getItemCount() {
        // The array must be non-null; an empty array gives no rows.
        return values.length();
    }

    private String descriptionForCellPosition(int position) {
        // Stays empty when the listener's class name matches no case or the element or key is
        // missing. For example, with an AddAllergyActivity listener, row n shows the PicklistDesc
        // of element n.
        String description = "";
        try {
            if (itemClickListener.getClass().getSimpleName().equals("AddAllergyActivity")) {
                JSONObject allergy = values.getJSONObject(position);
                description = allergy.getString("PicklistDesc");
            } else if (itemClickListener.getClass().getSimpleName().equals("AddMedicationActivity") || itemClickListener.getClass().getSimpleName().equals("SelectMedicationActivity")) {
                JSONObject drug = values.getJSONObject(position);
                description = drug.getString("DispensableDrugDesc");
            } else if (itemClickListener.getClass().getSimpleName().equals("AddDiseaseActivity")) {
                JSONObject disease = values.getJSONObject(position);
                description = disease.getString("MedicalConditionDesc");
            } else if (itemClickListener.getClass().getSimpleName().equals("AllergyActivity")) {
                JSONObject allergy = values.getJSONObject(position);
                description = allergy.getString("AllergyDesc");
            } else if (itemClickListener.getClass().getSimpleName().equals("MedicationActivity")) {
                JSONObject drug = values.getJSONObject(position);
                description = drug.getString("DrugDesc");
            } else if (itemClickListener.getClass().getSimpleName().equals("HistoryActivity")) {
                JSONObject condition = values.getJSONObject(position);
                description = condition.getString("DiseaseDesc");
            }
        } catch (JSONException e) {
            e.toString();
        }

        return description;
    }

    private int imageResourceID() {
        // Returns 0 for an unmatched listener class. The add icon goes to the three Add screens,
        // and the info icon goes to the selection and list screens.
        int imageResourceID = 0;
        if (itemClickListener.getClass().getSimpleName().equals("AddAllergyActivity") || itemClickListener.getClass().getSimpleName().equals("AddMedicationActivity") || itemClickListener.getClass().getSimpleName().equals("AddDiseaseActivity")) {
            imageResourceID = R.drawable.add;
        } else if (itemClickListener.getClass().getSimpleName().equals("SelectMedicationActivity") || itemClickListener.getClass().getSimpleName().equals("AllergyActivity")|| itemClickListener.getClass().getSimpleName().equals("MedicationActivity") || itemClickListener.getClass().getSimpleName().equals("HistoryActivity")) {
            imageResourceID = R.drawable.med_info;
        }

        return imageResourceID;
    }

    @Override
    public void onListItemClick(int position) {
        // If the element cannot be read, the listener receives this empty object instead.
        JSONObject itemJSON = new JSONObject();
        try {
            itemJSON = values.getJSONObject(position);
        } catch (JSONException e) {
            e.toString();
        }

        itemClickListener.onRecyclerItemClick(itemJSON);
    }
}

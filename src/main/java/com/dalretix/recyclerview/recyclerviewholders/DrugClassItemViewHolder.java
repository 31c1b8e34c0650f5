/*
 * Binds one drug row of an expanded class. The drug's containerData yields a severity level and a
 * Loe level, which Utilities turns into a severity icon, a severity label and a disclosure icon,
 * and DrugName gives the title. A tap forwards the current adapter position and this holder to the
 * callback.
 */
package com.dalretix.recyclerview.recyclerviewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.models.Drug;
import com.dalretix.utilities.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class DrugClassItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ImageView drugItemSeverityImageView;
    TextView drugItemSeverityTextView;
    TextView drugItemTitleTextView;
    ImageView drugItemDisclosureImageView;

    private final DrugItemViewHolderCallback callback;

    public interface DrugItemViewHolderCallback {
        public void onDrugItemClick(int position, DrugClassItemViewHolder drugClassItemViewHolder);
    }

    public DrugClassItemViewHolder(View itemView, DrugItemViewHolderCallback drugItemViewHolderCallback) {
        super(itemView);

        callback = drugItemViewHolderCallback;
        itemView.setOnClickListener(this);

        drugItemSeverityImageView = itemView.findViewById(R.id.imageview_drug_item_severity);
        drugItemSeverityTextView = itemView.findViewById(R.id.textview_drug_item_severity);
        drugItemTitleTextView = itemView.findViewById(R.id.textview_drug_item_title);
        drugItemDisclosureImageView = itemView.findViewById(R.id.imageview_drug_item_disclosure);
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        callback.onDrugItemClick(position, this);
    }

    public void updateDrugClassItemView(Drug drug) {
        int severityLevel = 0;
        String level = "";
        try {
            // Severity stays 0 unless the Interactions array is non-empty, in which case
            // HighestSeverityLevel, stored as an Integer, is used.
            if (((JSONArray)drug.containerData.get("Interactions")).length() > 0) {
                severityLevel = (Integer) drug.containerData.get("HighestSeverityLevel");
            }
            level = (drug.containerData.get("Loe")).toString();
            // Only levels "1" to "4" are kept, and any other value such as "5" becomes "0". If a
            // read above throws, this step is skipped and the level can stay empty.
            if (!(level.equals("1") || level.equals("2") || level.equals("3") || level.equals("4"))) {
                level = "0";
            }
        } catch (JSONException e) {
            e.toString();
        }

        // Severity and level are worked out once and shared by all three Utilities lookups, so the
        // icon, label and disclosure icon come from the same pair.
        int imageResourceID = Utilities.getInstance().drugSeverityImageResource(severityLevel, level);
        drugItemSeverityImageView.setImageResource(imageResourceID);
        drugItemSeverityTextView.setText(Utilities.getInstance().drugSeverityString(severityLevel, level));
        drugItemTitleTextView.setText(drugTitleString(drug));
        imageResourceID = Utilities.getInstance().drugSeverityDisclosureImageResource(severityLevel, level);
        drugItemDisclosureImageView.setImageResource(imageResourceID);
    }

    private String drugTitleString(Drug drug) {
        // Returns an empty title when containerData is null or has no DrugName.
        if (drug.containerData != null){
            try {
                String titleString = (drug.containerData.get("DrugName")).toString();
                return titleString;
            } catch (JSONException e) {
                e.toString();
            }
        }
        return "";
    }
}

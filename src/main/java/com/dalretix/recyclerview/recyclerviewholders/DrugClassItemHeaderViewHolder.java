/*
 * Shows a subclass header inside an expanded drug class as one title taken from Drug.title; it
 * attaches no click listener, so taps on these rows do nothing.
 */
package com.dalretix.recyclerview.recyclerviewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.models.Drug;

public class DrugClassItemHeaderViewHolder extends RecyclerView.ViewHolder {
    TextView drugItemHeaderTitleTextView;

    public DrugClassItemHeaderViewHolder(View itemView) {
        super(itemView);

        drugItemHeaderTitleTextView = itemView.findViewById(R.id.textview_drug_item_header_title);
    }

    public void updateDrugClassItemHeaderView(Drug drug) {
        drugItemHeaderTitleTextView.setText(drug.title);
    }
}

/*
 * Holds one drug-class header row, showing the class title and drug count from the DrugClass's
 * sectionData. Its disclosure arrow points up while the class is expanded and down otherwise. A
 * tap forwards the current adapter position and this holder to the callback, which can later flip
 * the arrow through updateDisclosureArrowUp or updateDisclosureArrowDown without a full rebind.
 */
package com.dalretix.recyclerview.recyclerviewholders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.models.DrugClass;

import org.json.JSONException;

public class DrugClassHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView drugClassTitleTextView;
    TextView drugCountTextView;
    private final HeaderViewHolderCallback callback;
    Drawable arrowUp;
    Drawable arrowDown;

    public interface HeaderViewHolderCallback {
        public void onHeaderClick(int position, DrugClassHeaderViewHolder drugClassHeaderViewHolder);
    }

    public DrugClassHeaderViewHolder(View itemView, HeaderViewHolderCallback headerViewHolderCallback) {
        super(itemView);
        drugClassTitleTextView = itemView.findViewById(R.id.textview_drug_class_header_title);
        drugCountTextView = itemView.findViewById(R.id.textview_section_header_drug_count);
        callback = headerViewHolderCallback;
        // Both arrows are platform drawables, loaded once per holder and reused on every bind.
        arrowUp = ContextCompat.getDrawable(itemView.getContext(), android.R.drawable.arrow_up_float);
        arrowDown = ContextCompat.getDrawable(itemView.getContext(), android.R.drawable.arrow_down_float);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The holder is passed along with the position, so the callback can change this row's
        // arrow after children load or are removed.
        int position = getAdapterPosition();
        callback.onHeaderClick(position, this);
    }

    public void updateDrugClassHeaderView(DrugClass dc) {
        String title = "";
        String count = "";
        try {
            // "Class" must be a string, while "DrugCount" goes through String.valueOf so a number
            // also works. If reading "Class" throws, the count is never read and both texts stay
            // empty.
            title = (String) dc.sectionData.get("Class");
            count = String.valueOf(dc.sectionData.get("DrugCount"));
        } catch (JSONException e) {
            e.toString();
        }

        drugClassTitleTextView.setText(title);
        drugCountTextView.setText(count);
        if (dc.isExpanded) {
            drugClassTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowUp, null);
        } else {
            drugClassTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDown, null);
        }
    }

    public void updateDisclosureArrowUp() {
        drugClassTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowUp, null);
    }

    public void updateDisclosureArrowDown() {
        drugClassTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDown, null);
    }
}

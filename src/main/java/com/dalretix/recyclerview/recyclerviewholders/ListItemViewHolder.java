/*
 * Holds a list row with a description text and an icon. The adapter fills both through
 * updateItemView, and a tap reports the row's current adapter position to the ListItemCallback.
 */
package com.dalretix.recyclerview.recyclerviewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;

public class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView desc;
    ImageView image;
    ListItemCallback itemClickListener;

    public interface ListItemCallback {
        void onListItemClick(int position);
    }

    public ListItemViewHolder(View itemView, ListItemCallback listItemCallback) {
        super(itemView);
        desc = itemView.findViewById(R.id.desc);
        image = itemView.findViewById(R.id.icon);
        itemClickListener = listItemCallback;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The callback receives only the position, not the row's data.
        itemClickListener.onListItemClick(getAdapterPosition());
    }

    public void updateItemView(String description, int imageResourceID) {
        desc.setText(description);
        image.setImageResource(imageResourceID);
    }
}

/*
 * Shows drug classes as an expandable list: each DrugClass is a header row, and while it is
 * expanded its Drug children follow it, either as plain drug rows or as sub-headers for those
 * flagged isSubclass. getItemCount flattens the list into viewTypes, which maps each adapter
 * position to a row type and model, and getItemViewType, onBindViewHolder and both click handlers
 * read positions back through that map. Expanding takes two steps: onHeaderClick stores the
 * header's position and holder and asks the listener for children, then
 * setChildrenForSelectedParent attaches them and announces the inserted range. Collapsing happens
 * at once in onHeaderClick.
 */
package com.dalretix.recyclerview.recyclerviewadaptors;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.interfaces.RecyclerItemClickListener;
import com.dalretix.models.Drug;
import com.dalretix.models.DrugClass;
import com.dalretix.recyclerview.recyclerviewholders.DrugClassHeaderViewHolder;
import com.dalretix.recyclerview.recyclerviewholders.DrugClassItemHeaderViewHolder;
import com.dalretix.recyclerview.recyclerviewholders.DrugClassItemViewHolder;
import com.dalretix.recyclerview.recyclerviewtype.RecyclerViewType;

import java.util.List;

public class DrugClassRecyclerViewAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DrugClassHeaderViewHolder.HeaderViewHolderCallback, DrugClassItemViewHolder.DrugItemViewHolderCallback {
    /**
     * These view-type ids are returned by getItemViewType and switched on in onCreateViewHolder,
     * and each RecyclerViewType stores one of them as its type.
     */
    private static final int DRUG_CLASS_HEADER = 1;
    private static final int DRUG_CLASS_ITEM_HEADER = 2;
    private static final int DRUG_CLASS_ITEM = 3;

    private List<DrugClass> drugClassList;

    // view type maintainer
    private SparseArray<RecyclerViewType> viewTypes;

    /**
     * Header holder and adapter position saved by onHeaderClick. setChildrenForSelectedParent uses
     * them when the children arrive.
     */
    private DrugClassHeaderViewHolder selectedDrugClassHeader;
    private int selectedParentDataIndex;

    /**
     * Receives the DrugClass of a tapped collapsed header, so it can load that class's children,
     * and receives the Drug of a tapped drug row.
     */
    private RecyclerItemClickListener itemClickListener;

    public DrugClassRecyclerViewAdaptor(RecyclerItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case DRUG_CLASS_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drug_class_header, parent, false);
                return new DrugClassHeaderViewHolder(view, this);

            case DRUG_CLASS_ITEM_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drug_class_item_header, parent, false);
                return new DrugClassItemHeaderViewHolder(view);

            case DRUG_CLASS_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drug_class_item, parent, false);
                return new DrugClassItemViewHolder(view, this);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        // viewTypes is keyed by adapter position and filled by getItemCount, so this lookup relies
        // on the count having been taken since the data last changed.
        RecyclerViewType recyclerViewType = viewTypes.get(position);

        if (viewType == DRUG_CLASS_HEADER) {
            bindDrugClassHeaderViewHolder(holder, position, recyclerViewType);
        } else if (viewType == DRUG_CLASS_ITEM_HEADER) {
            bindDrugClassItemHeaderViewHolder(holder, recyclerViewType);
        } else if (viewType == DRUG_CLASS_ITEM) {
            bindDrugClassItemViewHolder(holder, recyclerViewType);
        }
    }

    private void bindDrugClassHeaderViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, RecyclerViewType recyclerViewType) {
        DrugClass drugClass = (DrugClass)recyclerViewType.getReferenceModel();

        DrugClassHeaderViewHolder drugClassHeaderViewHolder = (DrugClassHeaderViewHolder)holder;
        drugClassHeaderViewHolder.updateDrugClassHeaderView(drugClass);
    }

    private void bindDrugClassItemHeaderViewHolder(@NonNull RecyclerView.ViewHolder holder, RecyclerViewType recyclerViewType) {
        Drug drug = (Drug)recyclerViewType.getReferenceModel();
        DrugClassItemHeaderViewHolder drugClassItemHeaderHolder = (DrugClassItemHeaderViewHolder)holder;
        drugClassItemHeaderHolder.updateDrugClassItemHeaderView(drug);
    }

    private void bindDrugClassItemViewHolder(@NonNull RecyclerView.ViewHolder holder, RecyclerViewType recyclerViewType) {
        Drug drug = (Drug)recyclerViewType.getReferenceModel();
        DrugClassItemViewHolder drugItemViewHolder = (DrugClassItemViewHolder)holder;
        drugItemViewHolder.updateDrugClassItemView(drug);
    }

    @Override
    public int getItemCount() {
        // The map is rebuilt from scratch on each call. For two classes, the first expanded with
        // children [subclass, drug] and the second collapsed, positions become 0 header, 1 item
        // header, 2 item, 3 header, and 4 is returned.
        int cellCount = 0;
        // Until setDrugClassList runs, the list is null and the count is 0, so the still-null
        // viewTypes is never touched.
        if (drugClassList != null) {
            viewTypes.clear();
            for (int headerIndex = 0; headerIndex < drugClassList.size(); headerIndex++) {
                DrugClass drugClass = drugClassList.get(headerIndex);

                viewTypes.put(cellCount, new RecyclerViewType(DRUG_CLASS_HEADER, drugClass));
                cellCount++;

                List<Drug> childrenTempList = drugClass.childList;
                childrenTempList.size();
                // Children are listed only while the class is expanded; a collapsed class
                // contributes just its header row.
                if (drugClassList.get(headerIndex).isExpanded) {
                    for (int childIndex = 0; childIndex < childrenTempList.size(); childIndex++) {
                        Drug drug = childrenTempList.get(childIndex);
                        int type = DRUG_CLASS_ITEM;
                        if (drug.isSubclass) {
                            type = DRUG_CLASS_ITEM_HEADER;
                        }
                        viewTypes.put(cellCount, new RecyclerViewType(type, drug));
                        cellCount++;
                    }
                }
            }
        }
        return cellCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Stored types 1 and 2 pass through, and any other stored type is reported as a plain drug
        // item.
        if (viewTypes.get(position).getType() == DRUG_CLASS_HEADER) {
            return DRUG_CLASS_HEADER;
        } else if (viewTypes.get(position).getType() == DRUG_CLASS_ITEM_HEADER) {
            return DRUG_CLASS_ITEM_HEADER;
        }
        return DRUG_CLASS_ITEM;
    }

    public void setDrugClassList(List<DrugClass> list) {
        // A null list is ignored, keeping the previous list and mapping; otherwise the mapping is
        // recreated with room for one entry per class.
        if (list != null) {
            this.drugClassList = list;
            viewTypes = new SparseArray<>(list.size());
            this.notifyDataSetChanged();
        }
    }

    public void setChildrenForSelectedParent(List<Drug> childList) {
        // Must follow an onHeaderClick on a collapsed header, because it reads the position and
        // holder saved there. For a header at position 3 that gets 4 children, rows 4 to 7 are
        // announced as inserted. Setting isExpanded first makes the next getItemCount include
        // them.
        DrugClass drugClass = (DrugClass)viewTypes.get(selectedParentDataIndex).getReferenceModel();
        drugClass.childList = childList;
        int newItemsCount = drugClass.childList.size();
        drugClass.isExpanded = true;
        selectedDrugClassHeader.updateDisclosureArrowUp();
        notifyItemRangeInserted(selectedParentDataIndex + 1, newItemsCount);
    }

    @Override
    public void onHeaderClick(int position, DrugClassHeaderViewHolder drugClassHeaderViewHolder) {
        RecyclerViewType recyclerViewType = viewTypes.get(position);
        DrugClass drugClass = (DrugClass) recyclerViewType.getReferenceModel();

        // Only a collapsed header records its position and holder; the row is not expanded until
        // setChildrenForSelectedParent runs.
        if (!drugClass.isExpanded) {
            selectedParentDataIndex = position;
            selectedDrugClassHeader = drugClassHeaderViewHolder;

            // the listener loads the children, which arrive via setChildrenForSelectedParent
            itemClickListener.onRecyclerItemClick(recyclerViewType.getReferenceModel());
        } else {
            // The count comes from the children still attached, so it matches what was inserted.
            // With 5 children under a header at position 0, rows 1 to 5 are removed.
            int previousAddedCount = drugClass.childList.size();
            drugClass.isExpanded = false;
            drugClassHeaderViewHolder.updateDisclosureArrowDown();
            notifyItemRangeRemoved(position + 1, previousAddedCount);
        }
    }

    @Override
    public void onDrugItemClick(int position, DrugClassItemViewHolder drugClassItemViewHolder) {
        // The Drug at the tapped position is passed on. Subclass header rows get no click handler,
        // so only plain drug rows reach here.
        RecyclerViewType recyclerViewType = viewTypes.get(position);
        Drug drug = (Drug) recyclerViewType.getReferenceModel();
        itemClickListener.onRecyclerItemClick(drug);
    }
}

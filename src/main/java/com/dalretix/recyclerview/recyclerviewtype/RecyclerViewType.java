package com.dalretix.recyclerview.recyclerviewtype;

/**
 * One row of a sectioned list: its view type and the model it shows.
 */
public class RecyclerViewType {
    private final int type;
    private final Object referenceModel;

    public RecyclerViewType(int type, Object referenceModel) {
        this.type = type;
        this.referenceModel = referenceModel;
    }

    public int getType() {
        return type;
    }

    public Object getReferenceModel() {
        return referenceModel;
    }
}

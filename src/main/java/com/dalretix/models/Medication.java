/*
 * Medication entry with ID, description, name ID and an optional ingredient list;
 * SortByDescription orders these by trimmed Description.
 */
package com.dalretix.models;

import java.util.ArrayList;

public class Medication {
    public String ID;
    public String Description;
    public String NameID;
    public ArrayList<DrugIngredient> Ingredients;

    /**
     * Leaves Ingredients null; only the four-argument constructor sets the list, stored as given.
     */
    public Medication( String id, String desc, String nameId ) {
        this.ID = id;
        this.Description = desc;
        this.NameID = nameId;
    }

    public Medication( String id, String desc, String nameId, ArrayList<DrugIngredient> ingredients ) {
        this.ID = id;
        this.Description = desc;
        this.NameID = nameId;
        this.Ingredients = ingredients;
    }
}

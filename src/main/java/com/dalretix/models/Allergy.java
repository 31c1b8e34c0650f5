/*
 * Allergy entry holding ID, description and concept type, all set by the constructor.
 */
package com.dalretix.models;

public class Allergy {
    public String ID;
    public String Description;
    public String ConceptType;

    public Allergy(String id, String desc, String type) {
        this.ID = id;
        this.Description = desc;
        this.ConceptType = type;
    }
}

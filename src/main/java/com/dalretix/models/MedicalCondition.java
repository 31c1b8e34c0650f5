/*
 * Pairs a condition's ID with its description, both set by the constructor.
 */
package com.dalretix.models;

public class MedicalCondition {
    public String ID;
    public String Description;

    public MedicalCondition( String id, String desc ) {
        this.ID = id;
        this.Description = desc;
    }
}

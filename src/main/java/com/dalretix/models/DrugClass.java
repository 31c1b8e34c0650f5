/*
 * Expandable group pairing a section's JSON with its child Drug list and an expanded flag; the raw
 * List argument is stored as given, unchecked.
 */
package com.dalretix.models;

import java.util.List;

import org.json.JSONObject;

public class DrugClass {
    public Boolean isExpanded;
    public JSONObject sectionData;
    public List<Drug> childList;

    public DrugClass(Boolean isExpanded, JSONObject sectionData, List childList) {
        this.isExpanded = isExpanded;
        this.sectionData = sectionData;
        this.childList = childList;
    }
}

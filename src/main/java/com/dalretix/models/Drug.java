/*
 * Child entry of a DrugClass: a display title, whether it is a subclass, and its JSON data.
 */
package com.dalretix.models;

import org.json.JSONObject;

public class Drug {
    public String title;
    public Boolean isSubclass;
    public JSONObject containerData;

    public Drug(String title, Boolean isSubclass, JSONObject containerData) {
        this.title = title;
        this.isSubclass = isSubclass;
        this.containerData = containerData;
    }
}

/*
 * Drug entry built from a JSON object by copying five named string values into public fields.
 */
package com.dalretix.models;

import org.json.JSONObject;

public class DispensableDrug {
    public String DispensableGenericID;
    public String DispensableGenericDesc;
    public String DispensableDrugID;
    public String DispensableDrugDesc;
    public String DispensableDrugTallManDesc;

    public DispensableDrug(JSONObject jsonObject){
        // getString throws on a missing key and the catch ends the copy there, so fields read
        // before that key keep their values and the rest stay null; e.g. no DispensableDrugID
        // leaves it and the two after it null.
        try{
            this.DispensableGenericID = jsonObject.getString("DispensableGenericID");
            this.DispensableGenericDesc = jsonObject.getString("DispensableGenericDesc");
            this.DispensableDrugID = jsonObject.getString("DispensableDrugID");
            this.DispensableDrugDesc = jsonObject.getString("DispensableDrugDesc");
            this.DispensableDrugTallManDesc = jsonObject.getString("DispensableDrugTallManDesc");
        }catch (Exception ex){

        }
    }
}

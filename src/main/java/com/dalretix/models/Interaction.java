/*
 * Mutable record of one interaction whose public fields callers set; convertSeverity derives the
 * Severity label and hexColor from SeverityLevel, using the same gene labels and colors as
 * SeverityHelper.
 */
package com.dalretix.models;

public class Interaction {

    public String Severity;
    public String hexColor;
    public Integer SeverityLevel;
    public String DrugId;
    public String DrugName;
    public String Message;
    public String Loe;
    public String IngredientName;
    public String IngredientMessage;
    public String Type;
    public String Gene;
    public String Snp;
    public String Diplotype;

    /**
     * Fills Severity and hexColor only for a non-null SeverityLevel, checked first because
     * switching on a null Integer throws on unboxing; null returns "Unknown Interaction" and
     * leaves both fields as they were. Any code outside 1 to 4, e.g. 7, gives "No pharmacogenetic
     * data available" with #FFFFFF.
     */
    public String convertSeverity() {
        if(SeverityLevel == null)
        {
            return "Unknown Interaction";
        } else {
            switch(SeverityLevel) {
                case 1:
                    Severity = "Major Interaction";
                    hexColor = "#FF0000";
                    break;
                case 2:
                    Severity = "Moderate Interaction";
                    hexColor = "#FFFF00";
                    break;
                case 3:
                    Severity = "Minimal Interaction";
                    hexColor = "#BBE000";
                    break;
                case 4:
                    Severity = "No Interaction";
                    hexColor = "#4FC70D";
                    break;
                default:
                    Severity = "No pharmacogenetic data available";
                    hexColor = "#FFFFFF";
                    break;
            }
        }

        return Severity;
    }
}

/*
 * Holds an interaction's severity, message and type privately; only the setters and
 * convertSeverity change them, and convertSeverity replaces the stored severity code with a
 * readable label.
 */
package com.dalretix.models;

public class DrugInteraction {

    private String severity;
    private String message;
    private String type;

    public DrugInteraction(String severity, String message, String type) {
        this.severity = severity;
        this.message = message;
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    public void setSeverity(String severity) {
        this.severity = severity;
    }
    public void setType(String type) { this.type = type; }

    /**
     * Switches on the argument, not the field, then stores and returns the label, e.g. "9" gives
     * "Unknown Interaction - Seek Alternative" and "4" or "0" gives "Normal Interaction"; a null
     * argument throws from the String switch.
     */
    public String convertSeverity(String severity) {
        switch(severity) {
            case "1":
                this.severity = "Severe Interaction";
                break;
            case "2":
                this.severity = "Serious Interaction";
                break;
            case "3":
                this.severity = "Moderate Interaction";
                break;
            case "9":
                this.severity = "Unknown Interaction - Seek Alternative";
                break;
            default:
                this.severity = "Normal Interaction";
                break;
        }
        return this.severity;
    }
}

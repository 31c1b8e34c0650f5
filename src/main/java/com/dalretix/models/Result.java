/*
 * One screening result; severity is the int SortBySeverity orders ascending, the rest display
 * text.
 */
package com.dalretix.models;

public class Result {
    public int severity;
    public String severityDescription;
    public String clinicalEffects;
    public String drugGene;
    public String loe;
    public String ingredientMessage;
    public String screenMessage;
}

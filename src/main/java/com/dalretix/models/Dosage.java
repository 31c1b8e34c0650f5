/*
 * Holder for one dosage string, with no behavior or constructor.
 */
package com.dalretix.models;

public class Dosage {
    public String Dosage;
}

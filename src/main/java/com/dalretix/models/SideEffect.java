/*
 * Holder for one section code string, with no behavior.
 */
package com.dalretix.models;

public class SideEffect {
    public String SectionCode;
}

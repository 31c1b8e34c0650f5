/*
 * Orders medications by trimmed Description using case-sensitive String.compareTo; a null
 * Description throws.
 */
package com.dalretix.helpers;

import com.dalretix.models.Medication;

import java.util.Comparator;

public class SortByDescription implements Comparator<Medication> {
    public int compare(Medication a, Medication b) { return a.Description.trim().compareTo(b.Description.trim()); }
}

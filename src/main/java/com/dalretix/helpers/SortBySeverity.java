package com.dalretix.helpers;

import com.dalretix.models.Result;

import java.util.Comparator;

// Used to sort results by severity
public class SortBySeverity implements Comparator<Result> {
    /**
     * Ascending order, so level 1 results come first.
     */
    public int compare(Result a, Result b) { return a.severity - b.severity; }
}

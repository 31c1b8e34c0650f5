// Stand-in for play-services-vision's Barcode (no registry here serves it): the decoded value.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String displayValue;
}

/*
 * Fragment whose only behavior is showing the content_barcode_scanner layout.
 */
package com.dalretix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalretix.R;

public class BarcodeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view itself;
        // container is passed only so the layout's parameters resolve against it.
        return inflater.inflate(R.layout.content_barcode_scanner, container, false);
    }
}

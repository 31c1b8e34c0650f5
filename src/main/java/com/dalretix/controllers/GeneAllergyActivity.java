/*
 * Displays the activity_gene_allergy layout as a fixed screen, with no listeners, state or network
 * calls of its own.
 */
package com.dalretix.controllers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretix.R;

public class GeneAllergyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gene_allergy);
    }
}

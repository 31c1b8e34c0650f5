/*
 * Hosts the barcode scanning fragment from content_barcode_scanner and registers this activity as
 * its BarcodeRetriever on every resume, so scan results, failures and permission denial come back
 * through the callbacks below. A NetworkGateway is created with this activity as its network
 * listener.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;
import com.dalretix.R;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;

import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeFragment;
import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class BarcodeScannerActivity extends AppCompatActivity implements BarcodeRetriever, NetworkInterface {

    private Handler mainHandler;
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    private NetworkGateway networkGateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(this.getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.content_barcode_scanner, null);
        networkGateway = new NetworkGateway(this, this.getApplicationContext());

        setContentView(parent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is repeated on each resume, so the fragment keeps this activity as its
        // listener after the app returns to the foreground.
        getDrugByUPC();
    }

    public void getDrugByUPC(){
        // The fragment is looked up by its id in the content view; if none is found, no listener
        // is set and no scan callbacks arrive here.
        BarcodeFragment scanner = (BarcodeFragment) getSupportFragmentManager().findFragmentById(R.id.barcode);
        if(scanner != null)
            scanner.setRetrieval(this);
    }

    @Override
    public void onRetrieved(Barcode barcode) {
        String value = barcode.displayValue;

    }

    @Override
    public void onRetrievedMultiple(final Barcode closetToClick, final List<BarcodeGraphic> barcodeGraphics) {
        // The text is built on the UI thread. The selected code comes first, then each code in the
        // frame numbered from 1, so two graphics give the lines "1. …" and "2. …".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "Code selected : " + closetToClick.displayValue + "\n\n"
                        + "other codes in frame include : \n";
                for (int index = 0; index < barcodeGraphics.size(); index++) {
                    Barcode barcode = barcodeGraphics.get(index).getBarcode();
                    message += (index + 1) + ". " + barcode.displayValue + "\n";
                }
            }
        });

    }

    @Override
    public void onRetrievedFailed(String reason) {
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
    }

    @Override
    public void onPermissionRequestDenied() {
    }

    @Override
    public void onDataReceived(Response response) {
        response.code();
    }

    @Override
    public void onCallFailed(Call call, Exception ex) {
    }
}

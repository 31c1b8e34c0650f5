/*
 * Lets the user find a drug by name, by typed NDC or by scanning a barcode, and for scans looks
 * the drug up and opens the compatibility screen. The name and NDC buttons just start other
 * activities. The scan path runs through a ZXing IntentIntegrator, onActivityResult,
 * getDrugFromNDC and two chained GET requests through NetworkGateway. The first reply carries the
 * packaged drug, which is kept in drugJson and used to request that drug's ingredients. The second
 * reply is matched by its URL.getDrugs prefix and combined with drugJson to launch
 * MedicationCompatibilityActivity, so drugJson must be set before that reply arrives.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the replies of both lookup requests through its NetworkInterface callbacks.
 */
public class LookupDrugActivity extends AppCompatActivity implements NetworkInterface {

    private Button nameButton;
    private Button ndcButton;
    private Button barcodeButton;

    private LayoutInflater inflater;
    private ConstraintLayout parent;

    private NetworkGateway networkGateway;
    /**
     * Packaged drug from the first reply, read again when the ingredients reply arrives.
     */
    private JSONObject drugJson;

    /**
     * Holds the scanned text, then is overwritten step by step with its trimmed and padded form in
     * getDrugFromNDC.
     */
    private String ndc = "";
    private String userID = "";

    private Handler mainHandler;
    private ImageView helpIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        userID = prefs.getString("Email", "");

        mainHandler = new Handler(getApplicationContext().getMainLooper());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_lookup_drug, null);

        networkGateway = new NetworkGateway(this, getApplicationContext());

        nameButton = parent.findViewById(R.id.nameButton);
        ndcButton = parent.findViewById(R.id.ndcButton);
        barcodeButton = parent.findViewById(R.id.barcodeButton);


        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SelectMedicationActivity.class);
                startActivity(intent);
            }
        });

        ndcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), NDCLookupActivity.class);
                startActivity(intent);
            }
        });

        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBarcodeScanner();
            }
        });

        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.chooseSearchTypePDF);
                startActivity(intent);
            }
        });

        setContentView(parent);
    }

    public void startBarcodeScanner(){
        // The scan result comes back through onActivityResult.
        IntentIntegrator intentIntegrator = new IntentIntegrator(LookupDrugActivity.this);
        intentIntegrator.initiateScan();
    }

    public void getDrugFromNDC(){

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {

            // Drop the first and last digit of the scanned code, then pad to the 11-digit NDC form
            String newNdc = ndc.substring(1);
            ndc = newNdc;
            newNdc = ndc.substring(0, ndc.length() - 1);
            ndc = newNdc;

            String url = URL.getDrugFromUPC;

            // For a scanned "012345678905": dropping the first digit gives "12345678905", dropping
            // the last gives "1234567890", and inserting "0" after the fifth digit gives
            // "12345067890".
            newNdc = ndc.substring(0, 5) + "0" + ndc.substring(5);
            ndc = newNdc;

            url = url.replace("{drugID}", newNdc);
            // HttpUrl.parse returns null for a URL it cannot parse, which makes newBuilder throw
            // and leads to the catch below.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            networkGateway.getFDBRequest(urlBuilder);

        } catch (Exception e) {
            // A code too short to hold a product code finds no drug.
            ProgressIndicator.getInstance().removeProgressIndicator(parent);
            showNoDrugToast();
        }

    }

    public boolean makeCallToGetDrugsIngredients(String dispensableDrugID){

        // The value is false on every path; the ingredients arrive later in onDataReceived, not
        // through this return.
        boolean returnDrugID = false;

        try {


            String url = URL.getDrugs + "/" + dispensableDrugID;

            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            // Adds callSystemName as a query parameter on the drug URL.
            urlBuilder.addQueryParameter("callSystemName", "Dalretix");
            networkGateway.getFDBRequest(urlBuilder);

            returnDrugID = false;


        } catch (Exception e) {

            e.toString();

        }

        return returnDrugID;
    }

    public void showNoDrugToast(){
        Toast.makeText(this, "There was no drug found with that NDC", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not come from the scanner, and
        // those are passed on to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null){
            // Null contents means the scan was cancelled.
            if(result.getContents() == null){
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
                ndc = result.getContents();

                // Posted rather than called directly, so the lookup and its progress indicator
                // start on the main looper after onActivityResult returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getDrugFromNDC();
                    }
                });

            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDataReceived (Response response){

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        String endPoint = NetworkGateway.getEndPoint(response);

        if (response.code() == 200)
        {
            // Replies whose endpoint starts with URL.getDrugs belong to the ingredients request;
            // any other 200 reply is taken as the packaged drug lookup.
            if (endPoint.startsWith(URL.getDrugs))
            {
                try
                {
                    String result = response.body().string();
                    JSONObject json = new JSONObject(result);

                    JSONObject dispensableDrug = json.getJSONObject("DispensableDrug");

                    JSONArray ingredients = dispensableDrug.getJSONArray("Ingredients");

                    ArrayList<Integer> ingredientIDList = new ArrayList<Integer>();

                    for (int i = 0; i < ingredients.length(); i++) {
                        JSONObject ingredient = ingredients.getJSONObject(i);
                        String ingredientID = ingredient.getString("IngredientID");
                        // IngredientID arrives as a string and is converted to an Integer for the
                        // list extra; a non-numeric id throws, and no screen is opened.
                        ingredientIDList.add(Integer.valueOf(ingredientID));
                    }

                    Intent intent = new Intent(getApplicationContext(), MedicationCompatibilityActivity.class);
                    // Drug id, description and name id come from drugJson, saved from the earlier
                    // packaged drug reply.
                    intent.putExtra("DispensableDrugID", drugJson.getString("DispensableDrugID"));
                    intent.putExtra("DrugDesc", drugJson.getString("DispensableDrugDesc"));
                    intent.putExtra("DrugNameID", drugJson.getString("DrugNameID"));
                    intent.putIntegerArrayListExtra("Ingredients", ingredientIDList);
                    startActivity(intent);
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                try
                {
                    String result = response.body().string();
                    JSONObject json = new JSONObject(result);
                    JSONObject packagedDrug = json.getJSONObject("PackagedDrug");

                    // Saved before the second request so the ingredients reply can read it.
                    drugJson = packagedDrug;

                    makeCallToGetDrugsIngredients(packagedDrug.getString("DispensableDrugID"));
                }
                catch (Exception ex)
                {
                    Log.d("ITEMS", ex.toString());
                }
            }
        }
        else
        {
            // Any non-200 reply, from either request, shows the no-drug toast.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNoDrugToast();
                }
            });
        }

    }
    @Override
    public void onCallFailed (Call call, Exception e){

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the indicator and shows the same no-drug toast as an error reply.
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                showNoDrugToast();
            }
        });
    }
}

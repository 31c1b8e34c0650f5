/*
 * Reads the patient's sample and email from the "user" preferences and the drug from the intent
 * extras, then chains requests through NetworkGateway. When there is a sample, the gene reply is
 * read by readGeneResults into geneResults and then starts checkComboDrug; without a sample,
 * checkComboDrug runs alone. The combo reply fills the four lists of screenResults through
 * readScreenResults, after which addTiles draws a tile for each of the five lists. A tap on a tile
 * with results passes them to showInteractions. Every view change is posted to mainHandler.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.helpers.SeverityHelper;
import com.dalretix.helpers.SortBySeverity;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.models.Result;
import com.dalretix.models.ScreenResults;
import com.dalretix.utilities.ProgressIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks one drug (from the "Check Interactions" of SelectMedicationActivity or
 * LookupDrugActivity) against the current patient's profile and shows one compatibility tile per
 * kind of interaction. The drug-to-gene check runs first when a sample is linked, then the combo
 * check; the tiles are built once both have answered.
 */
public class MedicationCompatibilityActivity extends AppCompatActivity implements NetworkInterface {

    private ConstraintLayout parent;
    private LayoutInflater inflater;
    private LinearLayout tileParent;
    private NetworkGateway networkGateway;
    private Handler mainHandler;
    private String userEmail;
    private String sample;

    private String drugID;
    private String drugDescription;
    private String drugNameID;
    private ArrayList<Integer> ingredients;

    /**
     * Filled by readGeneResults. This list and the lists in screenResults are read by addTiles and
     * sorted there in place.
     */
    private ArrayList<Result> geneResults = new ArrayList<>();
    private ScreenResults screenResults = new ScreenResults();
    String toastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkGateway = new NetworkGateway(this, getApplicationContext());
        SharedPreferences sh = getSharedPreferences("user", MODE_PRIVATE);
        // An empty string means no linked sample; onCreate uses it to choose which check runs
        // first.
        sample = sh.getString("SampleID", "");
        userEmail = sh.getString("Email", "");
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        // DispensableDrugID goes into both requests, DrugDesc and DrugNameID into the combo
        // request, Ingredients into the gene request, and the first three into the report extras.
        drugID = getIntent().getStringExtra("DispensableDrugID");
        drugDescription = getIntent().getStringExtra("DrugDesc");
        drugNameID = getIntent().getStringExtra("DrugNameID");
        ingredients = getIntent().getIntegerArrayListExtra("Ingredients");

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_medication_compatibility, null);
        tileParent = parent.findViewById(R.id.interactions);

        TextView subtitle = parent.findViewById(R.id.subtitle);
        subtitle.setText(drugDescription);

        ImageView helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.drugCompatibilityPDF);
                startActivity(intent);
            }
        });

        Button reportButton = parent.findViewById(R.id.reportButton);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SendReportActivity.class);
                // Passes reportType "singledrug" with three of the drug extras; Ingredients is not
                // passed.
                intent.putExtra("reportType", "singledrug");
                intent.putExtra("DispensableDrugID", drugID);
                intent.putExtra("DrugDesc", drugDescription);
                intent.putExtra("DrugNameID", drugNameID);
                startActivity(intent);
            }
        });

        // Without a linked sample the gene check is skipped and its tile shows no conflict.
        if (!sample.equals(""))
            checkGeneInteraction();
        else
            checkComboDrug();

        setContentView(parent);
    }

    public void checkGeneInteraction() {
        // Each check shows its own indicator and onDataReceived removes it before reading, so in
        // the chained case it is shown, removed and shown again for the combo check.
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            JSONObject o = new JSONObject();
            o.put("Email", userEmail);
            o.put("SampleId", sample);
            o.put("DispensableDrugID", drugID);
            // Ingredients is sent as a JSON array built from the integer list in the extra.
            o.put("Ingredients", new JSONArray(ingredients));
            networkGateway.postRequest(URL.checkDrugForGeneInteraction, o);
        } catch (Exception e) {
            e.toString();
        }
    }

    public void checkComboDrug() {
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            JSONObject o = new JSONObject();
            o.put("Email", userEmail);
            o.put("DispensableDrugID", drugID);
            o.put("DrugDesc", drugDescription);
            o.put("DrugNameID", drugNameID);
            // The reply comes back to onDataReceived, where its end point matches
            // URL.checkComboDrug and readScreenResults reads it.
            networkGateway.postRequest(URL.checkComboDrug, o);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * One tile per kind, in the order gene, drug, illness, lifestyle (food), allergies. Face, arrow
     * and conflict title follow the most severe result of the kind (lowest level after sorting).
     */
    public void addTiles() {
        // titles[i] labels kinds.get(i), so both must keep the same order: DDI is drug to drug,
        // DDC drug to illness, DFI lifestyle and DA allergies.
        String[] titles = {"Drug to Gene", "Drug to Drug", "Drug to Illness", "Drug to Lifestyle", "Drug to Allergies"};
        List<ArrayList<Result>> kinds = Arrays.asList(geneResults, screenResults.DDIResponse.resultList,
                screenResults.DDCResponse.resultList, screenResults.DFIResponse.resultList, screenResults.DAResponse.resultList);

        for (int i = 0; i < 5; i++) {
            final ArrayList<Result> results = kinds.get(i);
            // Sorting changes the list itself, so the list captured by the click handler, and thus
            // what showInteractions sends, is also in severity order.
            Collections.sort(results, new SortBySeverity());
            View container = inflater.inflate(R.layout.compatibility_tile, null);

            ImageView face = container.findViewById(R.id.riskFace);
            ImageView arrow = container.findViewById(R.id.riskArrow);
            TextView interactionTitle = container.findViewById(R.id.interactionTitle);
            TextView conflictTitle = container.findViewById(R.id.conflictTitle);
            interactionTitle.setText(titles[i]);

            // No result, or level 4 (no interaction), is "No Conflict"; levels 1 and 2 have their
            // own face, every other level is low.
            if (results.isEmpty() || results.get(0).severity == 4) {
                face.setImageResource(R.drawable.low_risk_face);
                arrow.setImageResource(R.drawable.low_risk_arrow);
                conflictTitle.setText("No Conflict");
            } else if (results.get(0).severity == 1) {
                face.setImageResource(R.drawable.very_high_risk_face);
                arrow.setImageResource(R.drawable.very_high_risk_arrow);
                conflictTitle.setText("Severe Conflict");
            } else if (results.get(0).severity == 2) {
                face.setImageResource(R.drawable.high_risk_face);
                arrow.setImageResource(R.drawable.high_risk_arrow);
                conflictTitle.setText("Moderate Conflict");
            } else {
                // Reached for level 3 and for any level other than 1, 2 and 4.
                face.setImageResource(R.drawable.low_risk_face);
                arrow.setImageResource(R.drawable.low_risk_arrow);
                conflictTitle.setText("Low Conflict");
            }

            // A tile with no results gets no click handler, so tapping it does nothing.
            if (!results.isEmpty()) {
                final String title = titles[i];
                // Only the gene tile sends the drugGenes and ingredientMessages maps, which only
                // readGeneResults fills.
                final boolean isGene = (i == 0);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInteractions(title, results, isGene);
                    }
                });
            }
            tileParent.addView(container);
        }
    }

    /**
     * Opens DrugInteractionActivity with its maps keyed "0".."n-1", most severe first.
     */
    public void showInteractions(String title, ArrayList<Result> results, boolean isGene) {
        // Parallel maps keyed by the same position string, so entry "k" of each map describes
        // results.get(k); severities holds the level as text.
        HashMap<String, String> messages = new HashMap<>();
        HashMap<String, String> severities = new HashMap<>();
        HashMap<String, String> severityDesc = new HashMap<>();
        HashMap<String, String> drugGenes = new HashMap<>();
        HashMap<String, String> ingredientMessages = new HashMap<>();
        for (int i = 0; i < results.size(); i++) {
            Result result = results.get(i);
            String key = String.valueOf(i);
            messages.put(key, result.screenMessage);
            severities.put(key, String.valueOf(result.severity));
            severityDesc.put(key, result.severityDescription);
            drugGenes.put(key, result.drugGene);
            ingredientMessages.put(key, result.ingredientMessage);
        }
        Intent intent = new Intent(getApplicationContext(), DrugInteractionActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("messages", messages);
        intent.putExtra("severities", severities);
        intent.putExtra("severityDesc", severityDesc);
        // For the other kinds this class never sets drugGene or ingredientMessage, so those maps
        // are left out.
        if (isGene) {
            intent.putExtra("drugGenes", drugGenes);
            intent.putExtra("ingredientMessages", ingredientMessages);
        }
        startActivity(intent);
    }

    /**
     * Reads a drug-to-gene reply the way WarningsActivity reads genetodrug/: levels of 0 or below
     * are dropped, and a Diplotype without "*" is a genotype.
     */
    void readGeneResults(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject drugItem = items.getJSONObject(i);
            Result result = new Result();
            // getInt and getString throw on a missing key. That aborts the whole reply in
            // onDataReceived's catch, so the combo check never starts.
            result.severity = drugItem.getInt("SeverityLevel");
            result.severityDescription = SeverityHelper.getDrugToGeneSeverity(result.severity);
            String diplotype = drugItem.getString("Diplotype");
            String type = "diplotype ";
            if (!diplotype.contains("*"))
                type = "genotype ";
            result.drugGene = drugItem.getString("DrugName") + " and " + drugItem.getString("Gene") + " gene with " + type + diplotype;
            result.ingredientMessage = drugItem.getString("IngredientMessage");
            result.screenMessage = drugItem.getString("Message");
            // The Result is built before the level check, so an item that will be dropped must
            // still parse fully or it stops the loop.
            if (result.severity > 0)
                geneResults.add(result);
        }
    }

    /**
     * Reads the four sections of a combo reply the way WarningsActivity reads fullscreen. A section
     * is read only when its IsSuccessful is true; allergy results have no level and count as 1.
     */
    void readScreenResults(JSONObject jsonResponse) throws JSONException {
        // Each section is required. A missing section or results array throws, the exception ends
        // in onDataReceived's catch, and addTiles is not posted; sections read before it keep
        // their results.
        JSONObject ddcResponse = jsonResponse.getJSONObject("DDCScreenResponse");
        JSONArray ddcResults = ddcResponse.getJSONArray("DDCScreenResults");
        screenResults.DDCResponse.isSuccessful = ddcResponse.getBoolean("IsSuccessful");
        if (screenResults.DDCResponse.isSuccessful) {
            for (int i = 0; i < ddcResults.length(); i++) {
                JSONObject ddcResult = ddcResults.getJSONObject(i);
                Result ddc = new Result();
                // Example: DescDrug "X" with HitConditionDesc "asthma" gives "X  AND ASTHMA", a
                // blank line, then the screen message. Only the condition is upper-cased here.
                ddc.screenMessage = ddcResult.getString("DescDrug") + "  AND " + ddcResult.getString("HitConditionDesc").toUpperCase() + "\n\n" + ddcResult.getString("ScreenMessage");
                // Severity arrives as a string. A non-numeric value throws NumberFormatException,
                // which is caught with the other errors in onDataReceived.
                ddc.severity = Integer.parseInt(ddcResult.getString("Severity"));
                ddc.severityDescription = SeverityHelper.getDrugToDiseaseSeverity(ddc.severity);
                screenResults.DDCResponse.resultList.add(ddc);
            }
        }

        JSONObject ddiResponse = jsonResponse.getJSONObject("DDIScreenResponse");
        JSONArray ddiResults = ddiResponse.getJSONArray("DDIScreenResults");
        screenResults.DDIResponse.isSuccessful = ddiResponse.getBoolean("IsSuccessful");
        if (screenResults.DDIResponse.isSuccessful) {
            for (int i = 0; i < ddiResults.length(); i++) {
                JSONObject ddiResult = ddiResults.getJSONObject(i);
                Result ddi = new Result();
                JSONObject drug1 = ddiResult.getJSONObject("ScreenDrug1");
                JSONObject drug2 = ddiResult.getJSONObject("ScreenDrug2");
                ddi.clinicalEffects = ddiResult.getString("ClinicalEffectsNarrative");
                // Both drug names are upper-cased, and the clinical effects sit between them and
                // the screen message.
                ddi.screenMessage = drug1.getString("DrugDesc").toUpperCase() + " AND " + drug2.getString("DrugDesc").toUpperCase() + "\n\n" +
                        ddi.clinicalEffects + "\n\n" + ddiResult.getString("ScreenMessage");
                ddi.severity = Integer.parseInt(ddiResult.getString("Severity"));
                ddi.severityDescription = SeverityHelper.getDrugToDrugSeverity(ddi.severity);
                screenResults.DDIResponse.resultList.add(ddi);
            }
        }

        JSONObject dfiResponse = jsonResponse.getJSONObject("DFIScreenResponse");
        JSONArray dfiResults = dfiResponse.getJSONArray("DFIScreenResults");
        screenResults.DFIResponse.isSuccessful = dfiResponse.getBoolean("IsSuccessful");
        if (screenResults.DFIResponse.isSuccessful) {
            for (int i = 0; i < dfiResults.length(); i++) {
                JSONObject dfiResult = dfiResults.getJSONObject(i);
                Result dfi = new Result();
                // Only the first entry of ScreenDrugs names the drug; an empty array throws.
                JSONObject drug1 = dfiResult.getJSONArray("ScreenDrugs").getJSONObject(0);
                dfi.screenMessage = drug1.getString("DrugDesc").toUpperCase() + "\n\n" + dfiResult.getString("AdviceMessage") + "\n\n" + dfiResult.getString("ScreenMessage");
                // Significance serves as the level of a food result and goes through the
                // drug-to-food table.
                dfi.severity = Integer.parseInt(dfiResult.getString("Significance"));
                dfi.severityDescription = SeverityHelper.getDrugToFoodSeverity(dfi.severity);
                screenResults.DFIResponse.resultList.add(dfi);
            }
        }

        JSONObject daResponse = jsonResponse.getJSONObject("DAScreenResponse");
        JSONArray daResults = daResponse.getJSONArray("DAScreenResults");
        screenResults.DAResponse.isSuccessful = daResponse.getBoolean("IsSuccessful");
        if (screenResults.DAResponse.isSuccessful) {
            for (int i = 0; i < daResults.length(); i++) {
                JSONObject daResult = daResults.getJSONObject(i);
                Result da = new Result();
                JSONObject drug1 = daResult.getJSONArray("ScreenDrugs").getJSONObject(0);
                String allergenStr = "";
                // A missing allergen or description is tolerated and leaves the name empty, giving
                // "DRUG AND " followed by the message.
                try {
                    allergenStr = daResult.getJSONObject("ScreenAllergen").getString("AllergenDesc").toUpperCase();
                } catch (JSONException ex) {}
                da.screenMessage = drug1.getString("DrugDesc").toUpperCase() + " AND " + allergenStr + "\n\n" + daResult.getString("ScreenMessage");
                da.severity = 1;
                da.severityDescription = "Warning: An allergic reaction could occur with this drug based on reported allergy.";
                screenResults.DAResponse.resultList.add(da);
            }
        }
    }

    @Override
    public void onDataReceived(Response response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        // The end point of the answered request picks the reader. Any other end point leaves
        // toastMessage unchanged and adds nothing.
        String endPoint = NetworkGateway.getEndPoint(response);
        if (response.code() == 200) {
            if (endPoint.equals(URL.checkDrugForGeneInteraction)) {
                try {
                    readGeneResults(new JSONArray(response.body().string()));
                    // The combo check follows the gene results, as fullscreen follows genetodrug
                    // in WarningsActivity.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main looper because checkComboDrug shows the progress
                            // indicator, which is a view change.
                            checkComboDrug();
                        }
                    });
                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.toString());
                }
            } else if (endPoint.equals(URL.checkComboDrug)) {
                try {
                    readScreenResults(new JSONObject(response.body().string()));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Tiles are drawn only after the combo reply, so a gene reply alone
                            // shows nothing.
                            addTiles();
                        }
                    });
                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.toString());
                }
            }
        } else {
            try {
                JSONObject jsonROBJ = new JSONObject(response.body().string());
                // For a non-200 reply, the body's Message string is shown, or the HTTP reason
                // phrase if the body has none; no further check or tile follows.
                toastMessage = jsonROBJ.getString("Message");
            } catch (Exception ex) {
                toastMessage = response.message();
            }
        }
        // Checked on the calling thread. The posted task shows the text and clears it, so the next
        // reply starts with none.
        if (!toastMessage.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    toastMessage = "";
                }
            });
        }
    }

    @Override
    public void onCallFailed(Call call, Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                // A failed call of either check removes the indicator and shows the filtered
                // error. The chain stops there, so no tiles appear.
                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            }
        });
    }
}

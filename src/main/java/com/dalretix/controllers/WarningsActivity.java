/*
 * Loads medication warnings for the user saved in the "user" preferences and shows each as a tile.
 * On start it posts the email and sample ID to the interactions endpoint when a sample ID is
 * stored; otherwise it requests the full report straight away. NetworkGateway reports back through
 * onDataReceived, which tells responses apart by endpoint. Drug-to-gene results go into the shared
 * interactions list first and then trigger the full-report request, whose disease, drug, food and
 * allergy results are appended before addTiles sorts and draws them all. Any error becomes a toast
 * plus a plain message tile.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.models.Interaction;
import com.dalretix.models.Medication;
import com.dalretix.utilities.ProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarningsActivity extends AppCompatActivity implements NetworkInterface{

    private ConstraintLayout parent;
    private LayoutInflater inflater;
    private ImageView warnIcon;
    private NetworkGateway networkGateway;
    /**
     * Holds the stored sample ID, or an empty string when none is saved; that empty value is what
     * makes onCreate skip the drug-to-gene request.
     */
    private String sample;
    /**
     * Collects entries from both the drug-to-gene and full-report responses. Code here only adds
     * to it and sorts it, so it keeps everything gathered while the activity lives.
     */
    private List<Interaction> interactions = new ArrayList<>();
    private List<Medication> drugs = new ArrayList<>();
    private LinearLayout drugToGeneContainer;
    private String userEmail;
    /**
     * Bound to the main looper so that network callbacks, which run off the UI thread, can post
     * view changes and toasts to it.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gateway gets this activity as its NetworkInterface, so every response comes back to
        // onDataReceived or onCallFailed.
        networkGateway = new NetworkGateway(this, getApplicationContext());
        SharedPreferences sh = getSharedPreferences("user", MODE_PRIVATE);
        sample = sh.getString("SampleID", "");
        userEmail = sh.getString("Email", "");
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated by hand rather than through setContentView alone, so that parent
        // exists for ProgressIndicator and findViewById before the first request is sent.
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_warnings, null);
        drugToGeneContainer = parent.findViewById(R.id.interactions);
        // With a sample ID the chain runs getInteractions, then getScreen once the gene results
        // arrive; without one only the full report is fetched.
        if (!sample.equals(""))
            getInteractions();
        else
            getScreen();
        warnIcon = parent.findViewById(R.id.warnIcon);
        // The warning icon opens a PDF viewer on the fixed warnings document URL.
        warnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.myWarningsPDF);
                startActivity(intent);
            }
        });
        setContentView(parent);
    }

    /**
     * Posts the email under the key "id" to the full-report endpoint. The progress indicator shown
     * first is removed at the start of onDataReceived or in onCallFailed. If building the body
     * throws, the exception is discarded and no request is sent.
     */
    public  void  getScreen(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            JSONObject o = new JSONObject();
            o.put("id", userEmail);
            networkGateway.postRequest(URL.fullReport, o);
        }
        catch (Exception e){e.toString();}
    }


    /**
     * Posts the email and sample ID to the interactions endpoint; the reply is handled in the
     * getInteractions branch of onDataReceived.
     */
    public void getInteractions(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            JSONObject jObject = new JSONObject();
            jObject.put("Email", userEmail);
            jObject.put("SampleId", sample);
            networkGateway.postRequest(URL.getInteractions, jObject);
        }catch(Exception ex){
            ex.toString();
        }
    }

    /**
     * Runs on the main thread once all full-report entries are in the list, and builds one tile
     * per interaction into the shared container.
     */
    public  void addTiles(){
        // Sorts ascending by SeverityLevel, so level 1 comes before level 4. Collections.sort is
        // stable, so equal levels keep insertion order: gene entries, then disease, drug, food and
        // allergy entries.
        Collections.sort(interactions, new Comparator<Interaction>() {
            public int compare(Interaction v1, Interaction v2) {
                return v1.SeverityLevel.compareTo(v2.SeverityLevel);
            }
        });
        int len = interactions.size();
        // With an empty list only this guidance tile is added and the loop below does not run.
        if(len == 0)
            AddMessageTile("No interactions found... If you have not yet entered your Lab Test Results Code or not completed the Medications, Medical History, Allergies and Lifestyles sections of your profile, do so and try again.");
        for (int i = 0; i < len; i++) {
            try {
                ConstraintLayout tile = (ConstraintLayout) inflater.inflate(R.layout.interaction_tile, null);
                Interaction interaction  = interactions.get(i);
                View severityBarLayout = tile.findViewById(R.id.severityBarLayout);
                TextView conflict = tile.findViewById(R.id.conflict);
                conflict.setText(interaction.Type );
                String loe = interaction.Loe;
                // Color.parseColor throws on a malformed hex string. The catch below then skips
                // only this tile, because addView is the last step in the try.
                severityBarLayout.setBackgroundColor(Color.parseColor(interaction.hexColor));
                TextView geneTextView = tile.findViewById(R.id.gene);
                geneTextView.setText(loe);
                TextView drugGene = tile.findViewById(R.id.drugGene);
                TextView ingredientMessage = tile.findViewById(R.id.ingredientMessage);

                // Only drug-to-gene entries set Diplotype here; for the other kinds the drug-gene
                // and ingredient lines are hidden.
                if(interaction.Diplotype != null) {

                    String type = "diplotype ";
                    if(!interaction.Diplotype.contains("*"))
                        type = "genotype ";

                    String drugToGeneString = interaction.DrugName + " and " + interaction.Gene + " gene with "+ type + interaction.Diplotype;
                    drugGene.setText(drugToGeneString);
                    ingredientMessage.setText(interaction.IngredientMessage);
                }
                else{
                    drugGene.setVisibility(View.GONE);
                    ingredientMessage.setVisibility(View.GONE);
                }
                TextView message = tile.findViewById(R.id.message);
                message.setText(interaction.Message);
                drugToGeneContainer.addView(tile);
            } catch (Exception ex) {
                ex.toString();
            }
        }
    }

    /**
     * Maps the codes "1" to "4" to Major, Moderate, Minimal and No Interaction; any other string,
     * such as "0" or "5", gives "Normal Interaction". A null argument throws from the switch.
     */
    public String convertGeneticSeverity(String severity){
        String display = "Normal Interaction";
        switch (severity){
            case "1":
                display = "Major Interaction";
                break;
            case "2":
                display = "Moderate Interaction";
                break;
            case "3":
                display = "Minimal Interaction";
                break;
            case "4":
                display = "No Interaction";
                break;
        }
        return display;
    }

    /**
     * Holds the error text of the current response until the end of onDataReceived; onCallFailed
     * also writes and clears it on the main thread.
     */
    String toastMessage = "";
    /**
     * Called on a network thread. It is synchronized so that two responses never parse at the same
     * time. Each branch reads the body once, since OkHttp bodies can be consumed only once.
     */
    @Override
    public synchronized void onDataReceived(Response response) {
        // The indicator is removed for every response, whether it succeeds or fails; getScreen
        // shows it again when the chain continues.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        // The endpoint string picks the branch; a 200 reply from an endpoint not matched below is
        // ignored.
        String endPoint = NetworkGateway.getEndPoint(response);
        if(response.code() == 200) {
            // Turns a patient-drugs reply into Medication objects and then starts the interaction
            // request on the main thread.
            if (endPoint.equals(URL.getPatientDrugs)) {
                try {
                    String data = response.body().string();
                    JSONArray items = new JSONArray(data);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        Medication d = new Medication(item.getString("DispensableDrugID"), item.getString("DrugDesc"), item.getString("DrugNameID"));
                        drugs.add(d);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getInteractions();
                        }
                    });
                    Log.d("ITEMS", items.toString());
                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            } else if (endPoint.equals(URL.getInteractions)) {
                try {
                    String responseStr = response.body().string();
                    JSONArray items = new JSONArray(responseStr);
                    // Parsing happens inside the posted Runnable, so the gene entries are added to
                    // interactions on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject drugItem = items.getJSONObject(i);
                                    Interaction interaction = new Interaction();
                                    interaction.Type = "Drug to Gene Interaction";
                                    interaction.hexColor = SeverityHelper.getDrugToGeneColor(drugItem.getString("SeverityLevel"));
                                    interaction.SeverityLevel = drugItem.getInt("SeverityLevel");
                                    interaction.Loe = SeverityHelper.getDrugToGeneSeverity(drugItem.getInt("SeverityLevel"));
                                    interaction.IngredientName = drugItem.getString("IngredientName");
                                    interaction.IngredientMessage = drugItem.getString("IngredientMessage");
                                    interaction.DrugName = drugItem.getString("DrugName");
                                    interaction.Snp = drugItem.getString("Snp");
                                    interaction.Diplotype = drugItem.getString("Diplotype");
                                    interaction.Gene = drugItem.getString("Gene");
                                    interaction.Message = drugItem.getString("Message");
                                    // Entries with SeverityLevel 0 or below are dropped; for
                                    // example, a level-0 gene result never becomes a tile.
                                    if (interaction.SeverityLevel > 0)
                                        interactions.add(interaction);
                                }

                                Log.d("ITEMS", items.toString());
                                // The full report is requested only after the drug-to-gene entries
                                // are in the list, so addTiles shows both kinds. If a
                                // JSONException is thrown above, it is shown and the report is
                                // still requested.
                                getScreen();
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
                                getScreen();
                            }
                        }
                    });
                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            } else if (endPoint.equals(URL.fullReport)) {
                try {
                    String responseData = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseData);

                    // Each of the four sections is read with getJSONObject and getJSONArray, so a
                    // missing section throws. Entries from earlier sections stay in the list, but
                    // addTiles is never posted and only the error tile appears.
                    JSONObject ddcResponse = jsonResponse.getJSONObject("DDCScreenResponse");
                    JSONArray ddcResults = ddcResponse.getJSONArray("DDCScreenResults");
                    // When IsSuccessful is false, that section's results are skipped, but the next
                    // section is still read.
                    if (ddcResponse.getBoolean("IsSuccessful")) {
                        for (int i = 0; i < ddcResults.length(); i++) {
                            JSONObject ddcResult = (JSONObject) ddcResults.get(i);
                            Interaction ddc = new Interaction();
                            // The message puts the drug and the upper-cased condition on one line,
                            // then the screen message after a blank line.
                            ddc.Message = ddcResult.getString("DescDrug") + "  AND " + ddcResult.getString("HitConditionDesc").toUpperCase() + "\n\n" + ddcResult.getString("ScreenMessage");
                            ddc.Loe = SeverityHelper.getDrugToDiseaseSeverity(Integer.parseInt(ddcResult.getString("Severity")));
                            ddc.SeverityLevel = Integer.parseInt(ddcResult.getString("Severity"));
                            ddc.hexColor = SeverityHelper.getDrugToDrugColor(Integer.parseInt(ddcResult.getString("Severity")));
                            ddc.Type = "Drug to Disease Contraindication";

                            interactions.add(ddc);
                        }
                    }

                    JSONObject ddiResponse = jsonResponse.getJSONObject("DDIScreenResponse");
                    JSONArray ddiResults = ddiResponse.getJSONArray("DDIScreenResults");
                    if (ddiResponse.getBoolean("IsSuccessful")) {
                        for (int i = 0; i < ddiResults.length(); i++) {
                            JSONObject ddiResult = (JSONObject) ddiResults.get(i);
                            Interaction ddi = new Interaction();
                            JSONObject drug1 = ddiResult.getJSONObject("ScreenDrug1");
                            JSONObject drug2 = ddiResult.getJSONObject("ScreenDrug2");
                            ddi.Message = drug1.getString("DrugDesc").toUpperCase() + " AND " + drug2.getString("DrugDesc").toUpperCase() + "\n\n" +
                                    ddiResult.getString("ClinicalEffectsNarrative") + "\n\n"+ ddiResult.getString("ScreenMessage");
                            ddi.Loe = SeverityHelper.getDrugToDrugSeverity(Integer.parseInt(ddiResult.getString("Severity")));
                            ddi.SeverityLevel = Integer.parseInt(ddiResult.getString("Severity"));
                            ddi.hexColor = SeverityHelper.getDrugToDrugColor(Integer.parseInt(ddiResult.getString("Severity")));
                            ddi.Type = "Drug to Drug Interaction";
                            interactions.add(ddi);
                        }
                    }

                    JSONObject dfiResponse = jsonResponse.getJSONObject("DFIScreenResponse");
                    JSONArray dfiResults = dfiResponse.getJSONArray("DFIScreenResults");
                    if (dfiResponse.getBoolean("IsSuccessful")) {
                        for (int i = 0; i < dfiResults.length(); i++) {
                            JSONObject dfiResult = (JSONObject) dfiResults.get(i);
                            Interaction dfi = new Interaction();
                            JSONArray screenDrugs = dfiResult.getJSONArray("ScreenDrugs");
                            // Only the first entry of ScreenDrugs is named in the message; an
                            // empty array throws and ends the whole report.
                            JSONObject drug1 = (JSONObject) screenDrugs.get(0);
                            dfi.Message = drug1.getString("DrugDesc").toUpperCase() + "\n\n" + dfiResult.getString("AdviceMessage") + "\n\n" + dfiResult.getString("ScreenMessage");
                            dfi.Loe = SeverityHelper.getDrugToFoodSeverity(Integer.parseInt(dfiResult.getString("Significance")));
                            dfi.SeverityLevel = Integer.parseInt(dfiResult.getString("Significance"));
                            dfi.hexColor = SeverityHelper.getDrugToFoodColor(Integer.parseInt(dfiResult.getString("Significance")));
                            dfi.Type = "Drug to Food Interaction";
                            interactions.add(dfi);
                        }
                    }

                    JSONObject daResponse = jsonResponse.getJSONObject("DAScreenResponse");
                    JSONArray daResults = daResponse.getJSONArray("DAScreenResults");
                    if (daResponse.getBoolean("IsSuccessful")) {
                        for (int i = 0; i < daResults.length(); i++) {
                            JSONObject daResult = (JSONObject) daResults.get(i);
                            Interaction da = new Interaction();
                            JSONArray screenDrugs = daResult.getJSONArray("ScreenDrugs");
                            JSONObject drug1 = (JSONObject) screenDrugs.get(0);
                            String drugStr = drug1.getString("DrugDesc").toUpperCase();
                            String allergenStr = "";
                            // ScreenAllergen is optional; without it the allergen text stays empty
                            // and the message reads "DRUG AND " followed by the screen message.
                            try {
                                JSONObject allergen = daResult.getJSONObject("ScreenAllergen");
                                allergenStr = allergen.getString("AllergenDesc").toUpperCase();
                            }catch (JSONException ex){}
                            da.Message = drugStr + " AND " + allergenStr + "\n\n" + daResult.getString("ScreenMessage");
                            da.Loe = "Warning: An allergic reaction could occur with this drug based on reported allery.";
                            da.Type = "Drug to Allergy Interaction";
                            // Allergy entries always get level 1 and red, so they sort among the
                            // most severe tiles.
                            da.SeverityLevel = 1;
                            da.hexColor = "#FF0000";
                            interactions.add(da);
                        }
                    }

                    // Tiles are drawn only after all four sections have parsed without an
                    // exception.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addTiles();
                        }
                    });
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
        }
        else
        {
            // For a non-200 reply the server's JSON "Message" is shown. If the body is not JSON or
            // lacks that key, the HTTP status text is used instead.
            try {
                String dataResponse = response.body().string();
                JSONObject jsonROBJ = new JSONObject(dataResponse);
                toastMessage = jsonROBJ.getString("Message");
            } catch (Exception ex) {
                toastMessage = response.message();
            }
        }
        // toastMessage is a shared field. It is cleared once its text is taken so that a later
        // response does not repeat an old error.
        if(!toastMessage.isEmpty()) {
            final String msg = toastMessage;
            toastMessage = "";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    AddMessageTile(msg);
                }
            });
        }
    }

    /**
     * Builds a tile with a white severity bar and only the message text set; the conflict and gene
     * views keep their layout defaults.
     */
    void AddMessageTile(String message){
        ConstraintLayout tile = (ConstraintLayout) inflater.inflate(R.layout.interaction_tile, null);
        View severityBarLayout = tile.findViewById(R.id.severityBarLayout);
        severityBarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        TextView conflict = tile.findViewById(R.id.conflict);
        TextView geneTextView = tile.findViewById(R.id.gene);
        TextView messageTxt = tile.findViewById(R.id.message);
        messageTxt.setText(message);
        drugToGeneContainer.addView(tile);
    }

    /**
     * Runs for transport failures with no response. Everything happens on the main thread: it
     * removes the indicator and shows the filtered error both as a toast and as a tile.
     */
    @Override
    public void onCallFailed(Call call, Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                AddMessageTile(toastMessage);
                toastMessage = "";
            }
        });
    }
}

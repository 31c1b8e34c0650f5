/*
 * Shows a screen that lists COVID-19 medications read from the bundled covid.json asset, sorted by
 * description, and can screen them against the user's own medications through the network gateway.
 * Request methods show a progress indicator and post a JSON body; the gateway hands each reply
 * back to onDataReceived, which picks a branch by the reply's endpoint. A reply to the
 * patient-drug request fills the drugs list and, if it is non-empty, posts getCovidScreen, whose
 * reply adds matching interactions and re-runs addTiles. Errors gather in the shared toastMessage
 * field and are shown as a toast plus a message tile. Every view change made from a callback is
 * posted through mainHandler.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetworkInterface so that the NetworkGateway built in onCreate reports each reply to
 * onDataReceived and each failed call to onCallFailed.
 */
public class CovidDrugListActivity extends AppCompatActivity implements NetworkInterface  {

    private ConstraintLayout parent;
    /**
     * Container with the id R.id.interactions; addTiles and AddMessageTile append their tiles
     * here.
     */
    private LinearLayout drugToGeneContainer;
    /**
     * SampleID from the "user" preferences; sent as "SampleId" only by getInteractions.
     */
    private String sample;
    /**
     * Sent as "Email" by getMeds and getInteractions, and as "id" by getScreen.
     */
    private String userEmail;
    /**
     * Filled by the screen and fullReport branches of onDataReceived. Entries are appended and
     * never removed.
     */
    private List<Interaction> interactions = new ArrayList<>();
    private NetworkGateway networkGateway;
    private LayoutInflater inflater;
    /**
     * The user's medications, parsed from the getPatientDrugs reply. Each reply appends to this
     * list without clearing it, and getCovidScreen sends every entry.
     */
    private List<Medication> drugs = new ArrayList<>();
    /**
     * Filled once from covid.json by loadCovidDrugs. It is the tile source for addTiles, the
     * second half of the screen request, and the set used to tell COVID drugs from the user's
     * drugs in a screen reply.
     */
    private List<Medication> covidDrugs = new ArrayList<>();
    /**
     * Shared between the callbacks and the main-thread runnables. A non-empty value means a
     * message is waiting to be shown. It is reset to empty as soon as its text is taken for
     * display.
     */
    String toastMessage = "";
    /**
     * Bound to the main looper in onCreate, so the runnables posted here may touch views.
     */
    private Handler mainHandler;
    private ImageView warnIcon;
    private ImageView infoIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed as the listener, so replies to every request made through this
        // gateway arrive in onDataReceived or onCallFailed.
        networkGateway = new NetworkGateway(this, getApplicationContext());
        // A missing SampleID or Email is read as an empty string and sent as such in later
        // requests.
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        sample = prefs.getString("SampleID", "");
        userEmail = prefs.getString("Email", "");
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is inflated without a parent and then set as the content view. It is used for
        // every findViewById and as the host of the progress indicator.
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_covid_drug_list, null);
        setContentView(parent);
        drugToGeneContainer = parent.findViewById(R.id.interactions);
        TextView desc = parent.findViewById(R.id.subtitle);
        desc.setText("Below is the full list of COVID-19 medications that have been identified to have a potential role in either the treatment of, or aspect of COVID-19 infection that is being used to check drug interactions with the medications you have entered in your profile.");
        desc.setMovementMethod(new ScrollingMovementMethod());
        // Must run before addTiles, which only renders covidDrugs. If the asset cannot be parsed,
        // the list stays empty and no tiles appear.
        loadCovidDrugs();
        addTiles();
        warnIcon = parent.findViewById(R.id.warnIcon);
        // Tapping the warning icon opens PDFViewerActivity with URL.myWarningsPDF passed as the
        // "pdfUrl" extra.
        warnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.myWarningsPDF);
                startActivity(intent);
            }
        });

    }


    /**
     * Reads covid.json from the app assets into one string. It returns null when opening or
     * reading throws an IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            AssetManager manager = getAssets();
            InputStream is = manager.open("covid.json");
            // The buffer is sized from available() and filled by a single read call. The stream is
            // then closed before the bytes are decoded.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The bytes are decoded as UTF-8.
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Expects a JSON array whose objects each hold the string keys DispensableDrugID, DrugNameDesc
     * and DrugNameID, and builds one Medication per object.
     */
    public void loadCovidDrugs() {
        try {
            JSONArray drugs = new JSONArray(loadJSONFromAsset());
            for(int i = 0; i < drugs.length(); i++){
                JSONObject drug = drugs.getJSONObject(i);
                String ddid = drug.getString("DispensableDrugID");
                String drugDesc = drug.getString("DrugNameDesc");
                String drugName = drug.getString("DrugNameID");
                Medication med = new Medication(ddid, drugDesc, drugName);
                covidDrugs.add(med);

            }
        } catch(JSONException js){
            js.printStackTrace();
        }
    }



    /**
     * Requests the user's medications by Email. The reply is handled by the getPatientDrugs branch
     * of onDataReceived, which chains on to getCovidScreen.
     */
    public void getMeds(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            JSONObject object = new JSONObject();
            object.put("Email", userEmail);
            networkGateway.postRequest(URL.getPatientDrugs, object);

        } catch(Exception ex){
            // An error raised while building or sending the request is only stored here. It is
            // shown when a later onDataReceived call finds toastMessage non-empty.
            toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.toString());
        }
    }

    /**
     * Posts the email under "id" to URL.fullReport; the fullReport branch of onDataReceived parses
     * the reply. If this block throws, the progress indicator stays up, because only the two
     * callbacks remove it.
     */
    public void getScreen(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            JSONObject object = new JSONObject();
            object.put("id", userEmail);
            networkGateway.postRequest(URL.fullReport, object);

        } catch(Exception ex){
            ex.toString();
        }
    }

    /**
     * Builds a screening request. Drug-drug, drug-food and drug-condition screens are marked
     * ProspectiveOnly, and the allergy screen asks for inactive screening. It is called from a
     * main-thread runnable after the drugs list has been filled.
     */
    public void getCovidScreen(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            JSONObject object = new JSONObject();

            JSONObject callContext = new JSONObject();
            callContext.put("CallSystemName", "Dalretix");
            object.put("CallContext", callContext);

            JSONObject ddiScreenRequest = new JSONObject();
            ddiScreenRequest.put("ProspectiveOnly", true);

            JSONObject dfiScreenRequest = new JSONObject();
            dfiScreenRequest.put("ProspectiveOnly", true);

            JSONObject ddcScreenRequest = new JSONObject();
            ddcScreenRequest.put("ProspectiveOnly", true);

            JSONObject daScreenRequest = new JSONObject();

            daScreenRequest.put("PerformInactiveScreening", true);

            object.put("DDIScreenRequest", ddiScreenRequest);
            object.put("DFIScreenRequest", dfiScreenRequest);
            object.put("DDCScreenRequest", ddcScreenRequest);
            object.put("DAScreenRequest", daScreenRequest);

            JSONObject screenProfile = new JSONObject();

            JSONArray screenDrugs = new JSONArray();
            JSONArray screenAllergens = new JSONArray();
            JSONArray screenConditions = new JSONArray();

            // Patient drugs are listed first, then every COVID drug, all as prospective
            // DispensableDrug entries. For example, 3 user drugs and 20 COVID drugs give 23
            // ScreenDrugs entries.
            for(int i = 0; i < drugs.size(); i++){
                JSONObject drug = new JSONObject();
                drug.put("Prospective", true);
                drug.put("DrugID", drugs.get(i).ID);
                drug.put("DrugConceptType", "DispensableDrug");
                screenDrugs.put(drug);
            }
            for(int i = 0; i < covidDrugs.size(); i++){
                JSONObject drug = new JSONObject();
                drug.put("Prospective", true);
                drug.put("DrugID", covidDrugs.get(i).ID);
                drug.put("DrugConceptType", "DispensableDrug");
                screenDrugs.put(drug);
            }

            screenProfile.put("ScreenDrugs", screenDrugs);
            // Allergens and conditions are sent as empty arrays, so only drug entries feed the
            // screen.
            screenProfile.put("ScreenAllergens", screenAllergens);
            screenProfile.put("ScreenConditions", screenConditions);

            object.put("ScreenProfile", screenProfile);
            // onDataReceived matches the reply by this same URL.screen.
            networkGateway.postFDBRequest(URL.screen, object);

        } catch(Exception ex){
            ex.toString();
        }
    }

    /**
     * Posts Email and SampleId to URL.getInteractions. onDataReceived has no branch for this
     * endpoint, so a 200 reply only removes the progress indicator.
     */
    public void getInteractions(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            JSONObject object = new JSONObject();
            object.put("Email", userEmail);
            object.put("SampleId", sample);
            networkGateway.postRequest(URL.getInteractions, object);

        } catch(Exception ex){
            ex.toString();
        }
    }

    /**
     * Sorts covidDrugs in place, then appends one tile per drug. The container is not cleared
     * first, so each call adds a full new set of tiles after any already shown.
     */
    public void addTiles(){
        Collections.sort(covidDrugs, new Comparator<Medication>() {
            @Override
            public int compare(Medication m1, Medication m2) {
                // Descriptions are compared in lower case. So "dexamethasone" sorts before
                // "Remdesivir", whereas a plain compareTo would put the capitalised name first.
                return m1.Description.toLowerCase().compareTo(m2.Description.toLowerCase());
            }
        });
        for(int i = 0; i < covidDrugs.size(); i++) {
            try {
                ConstraintLayout tile = (ConstraintLayout) inflater.inflate(R.layout.covid_list_tile, null);
                Medication drug = covidDrugs.get(i);
                TextView title = tile.findViewById(R.id.item_text);
                title.setText(drug.Description);
                drugToGeneContainer.addView(tile);
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    /**
     * Maps the codes "1" to "4" to labels; any other string, including an empty one, falls to the
     * default label. A null argument makes the string switch throw a NullPointerException.
     */
    public String convertGeneticSeverity(String range){
        switch(range){
            case "1": return "Major Interaction";
            case "2": return "Moderate Interaction";
            case "3": return "Minimal Interaction";
            case "4": return "No Interaction";
            default: return "Normal Interaction";
        }
    }


    @Override
    public synchronized void onDataReceived(Response response) {
        // The indicator removal is posted before anything else, whatever the status or endpoint.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        String endPoint = NetworkGateway.getEndPoint(response);
        // Only an HTTP 200 reply is parsed by endpoint; any other status goes to the error branch
        // below.
        if(response.code() == HttpURLConnection.HTTP_OK) {
            if (endPoint.equals(URL.getPatientDrugs)) {
                try {
                    // The body can be read once, so each branch reads it into a string before
                    // parsing.
                    String bodyString = response.body().string();
                    JSONArray drugsObj = new JSONArray(bodyString);
                    for (int i = 0; i < drugsObj.length(); i++) {
                        JSONObject drugO = drugsObj.getJSONObject(i);
                        // The reply uses the key DrugDesc where covid.json uses DrugNameDesc.
                        Medication medication = new Medication(drugO.getString("DispensableDrugID"), drugO.getString("DrugDesc"), drugO.getString("DrugNameID"));

                        drugs.add(medication);
                    }
                    // With no medications on record, the subtitle is replaced with instructions
                    // and no screen request is sent.
                    if(drugs.isEmpty()){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView desc = parent.findViewById(R.id.subtitle);
                                desc.setText("In order to perform a COVID-19 drug check for the medications you are taking, please go back a page to the \"My Profile\" tab first (on the left) and and enter all the medications you are currently taking by clicking the yellow “My Medications” button. Then come back here to have a complete COVID-19 drug check on your individual medications to see if there are any adverse drug reactions.");
                            }
                        });
                    } else {
                        // getCovidScreen is posted to the main thread rather than called here, so
                        // it runs after this callback returns.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getCovidScreen();
                            }
                        });
                    }
                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            }else if (endPoint.equals(URL.screen)) {
                try{
                    String bodyString = response.body().string();
                    JSONObject obj = new JSONObject(bodyString);
                    // getJSONObject throws a JSONException when the key is missing instead of
                    // returning null. The outer catch then handles that case, and no tiles are
                    // re-added.
                    if(obj.getJSONObject("DDIScreenResponse") != null){
                        JSONObject drugToDrug = obj.getJSONObject("DDIScreenResponse");
                        JSONArray interactionObject = drugToDrug.getJSONArray("DDIScreenResults");
                        Boolean successful = drugToDrug.getBoolean("IsSuccessful");
                        // When IsSuccessful is false, nothing is added, but addTiles is still
                        // posted.
                        if(successful){
                            for(int i = 0; i < interactionObject.length(); i++){
                                JSONObject interactionResult = interactionObject.getJSONObject(i);
                                try {
                                    JSONObject drug1 = interactionResult.getJSONObject("ScreenDrug1");
                                    JSONObject drug2 = interactionResult.getJSONObject("ScreenDrug2");
                                    String drugId1 = drug1.getString("DrugID");
                                    String drugId2 = drug2.getString("DrugID");
                                    Boolean drug1Found = false;
                                    Boolean drug1NotFound = false;
                                    Boolean drug2Found = false;
                                    Boolean drug2NotFound = false;

                                    // Each pair member is looked up in covidDrugs by ID, compared
                                    // after trimming and ignoring case.
                                    try {

                                        for (int x = 0; x < covidDrugs.size(); x++) {
                                            Medication covidDrug = covidDrugs.get(x);
                                            if (covidDrug.ID.trim().equalsIgnoreCase(drugId1.trim())) {
                                                drug1Found = true;
                                            }
                                            if (covidDrug.ID.trim().equalsIgnoreCase(drugId2.trim())) {
                                                drug2Found = true;
                                            }
                                        }
                                        // The NotFound flags are the negation of the Found flags;
                                        // an exception in the loop leaves all four false, and the
                                        // pair is then skipped.
                                        if(!drug1Found) {
                                            drug1NotFound = true;
                                        }
                                        if(!drug2Found) {
                                            drug2NotFound = true;
                                        }
                                    } catch(Exception ex) {
                                        System.out.println(ex.toString());
                                    }

                                    // Only interactions between a COVID drug and a non-COVID drug are kept
                                    if((drug1NotFound || drug2NotFound) && (drug1Found || drug2Found)) {
                                        Interaction interaction = new Interaction();
                                        interaction.Message = (drug1.getString("DrugDesc").toUpperCase() + " AND " + drug2.getString("DrugDesc").toUpperCase() + "\n\n" + interactionResult.getString("ClinicalEffectsNarrative") + "\n\n" + interactionResult.getString("ScreenMessage"));
                                        // Severity arrives as a string and is parsed for each
                                        // field. A non-numeric value throws a
                                        // NumberFormatException, which this result's JSONException
                                        // catch does not handle. The outer catch then ends the
                                        // whole loop.
                                        interaction.Loe = SeverityHelper.getDrugToDrugSeverity(Integer.parseInt(interactionResult.getString("Severity")));
                                        interaction.SeverityLevel = Integer.parseInt(interactionResult.getString("Severity"));
                                        interaction.hexColor = SeverityHelper.getDrugToDrugColor(Integer.parseInt(interactionResult.getString("Severity")));
                                        interaction.Type = "Drug to Drug Interaction";
                                        // Only severity 1 or 2 is stored; a severity-3 pair is
                                        // built and then dropped.
                                        if(interaction.SeverityLevel == 1 || interaction.SeverityLevel == 2 ) {
                                            interactions.add(interaction);
                                        }
                                    }
                                } catch(JSONException js){
                                    js.toString();
                                }
                            }
                        }
                        // Re-runs addTiles on the main thread once all results have been examined.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                addTiles();
                            }
                        });
                    }
                }catch (Exception ex){
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            } else if (endPoint.equals(URL.fullReport)) {
                try{
                    String bodyString = response.body().string();
                    JSONObject obj = new JSONObject(bodyString);
                    JSONObject interactionO = obj.getJSONObject("DDCScreenResponse");
                    JSONArray interactionObject = interactionO.getJSONArray("DDCScreenResults");
                    Boolean successful = interactionO.getBoolean("IsSuccessful");
                    if(successful){
                        for(int i = 0; i < interactionObject.length(); i++){
                            JSONObject interactionResult = (JSONObject) interactionObject.get(i);
                            Interaction interaction = new Interaction();
                            interaction.Message = (interactionResult.getString("DescDrug") + "  AND " + interactionResult.getString("HitConditionDesc").toUpperCase() + "\n\n" + interactionResult.getString("ScreenMessage"));
                            // Uses the drug-to-disease severity text but the drug-to-drug colour.
                            interaction.Loe = SeverityHelper.getDrugToDiseaseSeverity(Integer.parseInt(interactionResult.getString("Severity")));
                            interaction.SeverityLevel = Integer.parseInt(interactionResult.getString("Severity"));
                            interaction.hexColor = SeverityHelper.getDrugToDrugColor(Integer.parseInt(interactionResult.getString("Severity")));
                            interaction.Type = "Drug to Disease Contraindication";
                            interactions.add(interaction);
                        }
                    }

                    JSONObject drugToDrug = obj.getJSONObject("DDIScreenResponse");
                    JSONArray interactionObject2 = drugToDrug.getJSONArray("DDIScreenResults");
                    Boolean successful2 = drugToDrug.getBoolean("IsSuccessful");
                    if(successful2){
                        for(int i = 0; i < interactionObject2.length(); i++){
                            JSONObject interactionResult = (JSONObject) interactionObject2.get(i);
                            Interaction interaction = new Interaction();
                            JSONObject drug1 = interactionResult.getJSONObject("ScreenDrug1");
                            JSONObject drug2 = interactionResult.getJSONObject("ScreenDrug2");
                            interaction.Message = (drug1.getString("DrugDesc").toUpperCase() + " AND " + drug2.getString("DrugDesc").toUpperCase() + "\n\n" + interactionResult.getString("ClinicalEffectsNarrative") + "\n\n" + interactionResult.getString("ScreenMessage"));
                            interaction.Loe = SeverityHelper.getDrugToDrugSeverity(Integer.parseInt(interactionResult.getString("Severity")));
                            interaction.SeverityLevel = Integer.parseInt(interactionResult.getString("Severity"));
                            interaction.hexColor = SeverityHelper.getDrugToDrugColor(Integer.parseInt(interactionResult.getString("Severity")));
                            interaction.Type = "Drug to Drug Interaction";
                            interactions.add(interaction);
                        }
                    }

                    JSONObject drugToFood = obj.getJSONObject("DFIScreenResponse");
                    JSONArray interactionObject3 = drugToFood.getJSONArray("DFIScreenResults");
                    Boolean successful3 = drugToFood.getBoolean("IsSuccessful");
                    if(successful3){
                        for(int i = 0; i < interactionObject3.length(); i++){
                            JSONObject interactionResult = (JSONObject) interactionObject3.get(i);
                            Interaction interaction = new Interaction();
                            // Only the first entry of ScreenDrugs is used, and the level comes
                            // from Significance instead of Severity.
                            JSONObject drug1 = (JSONObject) interactionResult.getJSONArray("ScreenDrugs").get(0);
                            interaction.Message = (drug1.getString("DrugDesc").toUpperCase() + "\n\n" + interactionResult.getString("AdviceMessage") + "\n\n" + interactionResult.getString("ScreenMessage"));
                            interaction.Loe = SeverityHelper.getDrugToFoodSeverity(Integer.parseInt(interactionResult.getString("Significance")));
                            interaction.SeverityLevel = Integer.parseInt(interactionResult.getString("Significance"));
                            interaction.hexColor = SeverityHelper.getDrugToFoodColor(Integer.parseInt(interactionResult.getString("Significance")));
                            interaction.Type = "Drug to Food Interaction";
                            interactions.add(interaction);
                        }
                    }
                    JSONObject drugToAllergy = obj.getJSONObject("DAScreenResponse");
                    JSONArray interactionObject4 = drugToAllergy.getJSONArray("DAScreenResults");
                    Boolean successful4 = drugToAllergy.getBoolean("IsSuccessful");
                    if(successful4){
                        for(int i = 0; i < interactionObject4.length(); i++){
                            JSONObject interactionResult = (JSONObject) interactionObject4.get(i);
                            Interaction interaction = new Interaction();
                            String drugDesc = ((JSONObject) interactionResult.getJSONArray("ScreenDrugs").get(0)).getString("DrugDesc").toUpperCase();
                            String allergenDesc = "";
                            // Without a ScreenAllergen object the allergen text stays empty. For a
                            // drug named X, the message then starts "X AND " followed by the
                            // screen message.
                            try {
                                JSONObject allergenObject = interactionResult.getJSONObject("ScreenAllergen");
                                allergenDesc = allergenObject.getString("AllergenDesc").toUpperCase();
                            } catch(JSONException ex){}
                            interaction.Message = (drugDesc + " AND " + allergenDesc + "\n\n" + interactionResult.getString("ScreenMessage"));
                            interaction.Loe = "Warning: An allergic reaction could occur with this drug based on reported allery.";
                            interaction.Type = "Drug to Allergy Interaction";
                            // Allergy hits get a fixed level of 1 and a red colour instead of a
                            // level read from the reply.
                            interaction.SeverityLevel = 1;
                            interaction.hexColor = "#FF0000";
                            interactions.add(interaction);
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addTiles();
                        }
                    });

                }catch (Exception ex){
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            }
        } else {
            // For a non-200 reply, the Message field of a JSON body is used. If the body is not
            // JSON or lacks that key, the HTTP reason phrase is used instead.
            try {
                String bodyString = response.body().string();
                JSONObject jsonObject = new JSONObject(bodyString);
                toastMessage = jsonObject.getString("Message");

            } catch (Exception ex) {
                toastMessage = response.message();
            }
        }
        // The check and clearing run on the callback thread. Showing runs later on the main
        // thread.
        if (!toastMessage.isEmpty()) {
            // Copying to msg and resetting the field before posting means the runnable shows this
            // exact text. The same message is therefore not picked up again by the next reply.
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
     * Adds an interaction tile with a white severity bar and only the message text set; the
     * conflict and gene views keep their layout defaults. It touches views, so every caller posts
     * it to the main thread.
     */
    void AddMessageTile(String message){
        ConstraintLayout tile = (ConstraintLayout) inflater.inflate(R.layout.interaction_tile, null);
        View severityBarLayout = tile.findViewById(R.id.severityBarLayout);
        severityBarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        TextView conflict = tile.findViewById(R.id.conflict);
        TextView gene = tile.findViewById(R.id.gene);
        TextView msg = tile.findViewById(R.id.message);
        msg.setText(message);
        drugToGeneContainer.addView(tile);
    }

    @Override
    public void onCallFailed(Call call, Exception ex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                AddMessageTile(toastMessage);
                toastMessage = "";
            }
        });
    }
}

/*
 * Shows drug-to-drug warnings between the user's own medications and a bundled list of
 * COVID-related medications. onCreate loads the bundled list from an asset and requests the
 * patient's drugs. When that reply reaches onDataReceived, getCovidScreen is posted to the main
 * thread and sends one screening request holding both lists. The screening reply is filtered into
 * interactions, and addTiles draws them as tiles. Network replies arrive through the
 * NetworkInterface callbacks, and every view change is posted to mainHandler. toastMessage carries
 * an error from any step to a toast and a message tile at the end of onDataReceived.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CovidWarningsActivity extends AppCompatActivity implements NetworkInterface {

    /**
     * Receives every interaction tile and message tile. addTiles and AddMessageTile only append to
     * it; nothing here removes views.
     */
    private LinearLayout drugToGeneContainer;
    /**
     * Root view, inflated by hand. It is passed to setContentView and is also the host that
     * ProgressIndicator shows its overlay in.
     */
    private ConstraintLayout parent;
    private NetworkGateway networkGateway;
    /**
     * Filled only from the screening reply and then sorted and drawn by addTiles. Nothing clears
     * it, so a second screening reply would add to the earlier entries.
     */
    private List<Interaction> interactions = new ArrayList<>();
    /**
     * The patient's medications from the getPatientDrugs reply. If it is empty after that reply,
     * no screening request is sent.
     */
    private List<Medication> drugs = new ArrayList<>();
    /**
     * COVID-related medications read from the covid.json asset in onCreate, before any network
     * request starts.
     */
    private List<Medication> covidDrugs = new ArrayList<>();
    /**
     * Both values are read from the "user" preferences and are empty strings when missing. sample
     * is sent only by getInteractions.
     */
    private String sample, userEmail;
    /**
     * Posts to the main looper, so callbacks that run off the main thread can still touch views
     * through it.
     */
    private Handler mainHandler;
    private LayoutInflater inflater;
    /**
     * Shared between the callback and the runnables it posts. A non-empty value at the end of
     * onDataReceived shows a toast and a message tile. It is reset to empty as soon as its
     * text is taken for display.
     */
    String toastMessage = "";
    private ScrollView scrollView;
    private ImageView infoIcon;
    private Button covidFactButton;
    private ImageView warnIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The gateway reports results back to this activity through onDataReceived and
        // onCallFailed.
        networkGateway = new NetworkGateway(this, getApplicationContext());
        SharedPreferences sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE);
        sample = sharedPref.getString("SampleID", "");
        userEmail = sharedPref.getString("Email", "");

        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null root so that this view itself becomes the content view, set at the
        // end of onCreate.
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_covid_warnings, null);
        drugToGeneContainer = parent.findViewById(R.id.interactions);

        TextView subTitle = parent.findViewById(R.id.subtitle);

        scrollView = parent.findViewById(R.id.drug_gene_scroll);
        scrollView.setFillViewport(false); // Set fillViewport to false

        // Set text and enable scrolling
        subTitle.setText("Below is a list of medications that have been identified to have a potential role in either the treatment of an aspect of COVID-19 infection or for which there is debate regarding it's use in COVID-19 patients.  The goal of this assessment of these agents in your health profile is to identify any potential drug to drug interaction concerns before you would be proscribed a medicine that could be dangerous or for which there is little opportunity for benefit.");
        subTitle.setMovementMethod(new ScrollingMovementMethod());

        TextView disclaimer = parent.findViewById(R.id.disclaimer);
        disclaimer.setText("* Information provided by Dalretix is not intended to diagnose, treat, cure, or prevent any medical condition, disease, or adverse drug reaction or interaction. This information is provided for purely informational purposes and should be reviewed by your physician or pharmacist prior to making any changes to any treatment or preventative care. This information should not be used to self-diagnose or to make any changes to any treatment or preventative care recommended or prescribed by your physician. Dalretix, LLC expressly disclaims liability for any damages as a result of any actions taken without consulting a physician or pharmacist. Consult your physician or pharmacist before taking any action on information on this page or in the Dalretix app.");
        disclaimer.setMovementMethod(new ScrollingMovementMethod());

        // loadCovidDrugs is synchronous, so covidDrugs is complete before the patient-drug reply
        // can trigger getCovidScreen.
        loadCovidDrugs();
        // Starts the request chain. The progress indicator shown here stays up until a callback
        // removes it.
        getMeds();

        warnIcon = parent.findViewById(R.id.warnIcon);
        // Opens the PDF viewer with URL.myWarningsPDF passed in the "pdfUrl" extra. The fact
        // button below does the same with URL.covidFactsPDF.
        warnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iv = new Intent(getApplicationContext(), PDFViewerActivity.class);
                iv.putExtra("pdfUrl", URL.myWarningsPDF);
                startActivity(iv);
            }
        });

        covidFactButton = parent.findViewById(R.id.covidfactbutton);
        covidFactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.covidFactsPDF);
                startActivity(intent);
            }
        });

        infoIcon = parent.findViewById(R.id.infoIcon);
        // Opens the COVID drug list screen with no extras.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CovidDrugListActivity.class);
                startActivity(intent);
            }
        });

        setContentView(parent);
    }

    /**
     * Opens covid.json, allocates a buffer the size that available() reports, fills it with one
     * read, and decodes it as UTF-8. On IOException it prints the trace and returns null.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("covid.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Parses the asset text as an array of objects with DispensableDrugID, DrugNameDesc and
     * DrugNameID, and appends one Medication per object to covidDrugs. A JSONException stops the
     * loop, but entries already added stay in the list.
     */
    public void loadCovidDrugs() {
        try {
            JSONArray jsonArray = new JSONArray(loadJSONFromAsset());

            for (int i=0; i<jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String dispensableDrugId = jsonObject.getString("DispensableDrugID");
                String drugNameDesc = jsonObject.getString("DrugNameDesc");
                String drugNameId = jsonObject.getString("DrugNameID");

                Medication medication = new Medication(dispensableDrugId,drugNameDesc,drugNameId);
                covidDrugs.add(medication);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress indicator and posts {"Email": userEmail} to URL.getPatientDrugs. If
     * building or sending throws, the error text goes into toastMessage, which is shown only at
     * the end of a later onDataReceived.
     */
    public void getMeds() {
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            JSONObject json = new JSONObject();
            json.put("Email", userEmail);

            networkGateway.postRequest(URL.getPatientDrugs, json);
        } catch (Exception e) {
            toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.toString());
        }
    }

    /**
     * Builds one screening request. It has a call context, four screen-request sections with their
     * flags, and a ScreenProfile whose allergens and conditions are empty arrays. The ScreenDrugs
     * array takes one prospective DispensableDrug entry per item in drugs. Any exception is
     * swallowed, so nothing is posted in that case.
     */
    public void getCovidScreen() {
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            JSONObject jsonRequest = new JSONObject();
            JSONObject callContext = new JSONObject();
            callContext.put("CallSystemName", "Dalretix");
            jsonRequest.put("CallContext", callContext);
            JSONObject ddiRequest = new JSONObject();
            ddiRequest.put("ProspectiveOnly", true);
            JSONObject dfiRequest = new JSONObject();
            dfiRequest.put("ProspectiveOnly", true);
            JSONObject ddcRequest = new JSONObject();
            ddcRequest.put("ProspectiveOnly", true);
            JSONObject daRequest = new JSONObject();
            daRequest.put("PerformInactiveScreening", true);
            jsonRequest.put("DDIScreenRequest", ddiRequest);
            jsonRequest.put("DFIScreenRequest", dfiRequest);
            jsonRequest.put("DDCScreenRequest", ddcRequest);
            jsonRequest.put("DAScreenRequest", daRequest);

            JSONObject ScreenProfile = new JSONObject();
            JSONArray ScreenDrugs = new JSONArray();
            JSONArray ScreenAllergens = new JSONArray();
            JSONArray ScreenConditions = new JSONArray();
            // Patient drugs go in first, then COVID drugs. For example, 3 patient drugs and 20
            // COVID drugs give 23 entries. The reply is matched back to covidDrugs by DrugID, not
            // by position.
            for (int i = 0; i < drugs.size(); i++) {
                JSONObject drug = new JSONObject();
                drug.put("Prospective", true);
                drug.put("DrugID", drugs.get(i).ID);
                drug.put("DrugConceptType", "DispensableDrug");
                ScreenDrugs.put(drug);
            }
            for (int i = 0; i < covidDrugs.size(); i++) {
                JSONObject drug = new JSONObject();
                drug.put("Prospective", true);
                drug.put("DrugID", covidDrugs.get(i).ID);
                drug.put("DrugConceptType", "DispensableDrug");
                ScreenDrugs.put(drug);
            }
            ScreenProfile.put("ScreenDrugs", ScreenDrugs);
            ScreenProfile.put("ScreenAllergens", ScreenAllergens);
            ScreenProfile.put("ScreenConditions", ScreenConditions);
            jsonRequest.put("ScreenProfile", ScreenProfile);

            // The reply comes back to onDataReceived under the URL.screen endpoint.
            networkGateway.postFDBRequest(URL.screen, jsonRequest);

        } catch (Exception e) {
            e.toString();
        }
    }


    /**
     * Posts Email and SampleId to URL.getInteractions. onDataReceived has no branch for this
     * endpoint, so a 200 reply only removes the progress indicator.
     */
    public void getInteractions() {
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            JSONObject json = new JSONObject();
            json.put("Email", userEmail);
            json.put("SampleId", sample);
            networkGateway.postRequest(URL.getInteractions, json);
        } catch (Exception e) {
            e.toString();
        }
    }

    public void addTiles() {
        // Sorts in ascending order of SeverityLevel. Because only levels 1 and 2 are kept, level-1
        // tiles come first.
        Collections.sort(interactions, new Comparator<Interaction>() {
            // Sort by severity level
            @Override
            public int compare(Interaction interaction1, Interaction interaction2) {
                return interaction1.SeverityLevel.compareTo(interaction2.SeverityLevel);
            }

        });

        int interactionsSize = interactions.size();

        // With no interactions, a single message tile is shown and the loop below adds nothing.
        if (interactionsSize == 0) {
            AddMessageTile("We have not identified any interactions between the medications you have entered and the the medications that have been identified to have a potential role in either the treatment of or an aspect of COVID-19 infection.");
        }

        for (int i = 0; i < interactionsSize; i++) {
            // Each tile has its own try block. A tile that throws, for example because
            // Color.parseColor rejects hexColor, is skipped, and the remaining tiles are still
            // added.
            try {
                ConstraintLayout interactionTile = (ConstraintLayout) inflater.inflate(R.layout.interaction_tile, null);
                Interaction interaction = interactions.get(i);
                View severityBar = interactionTile.findViewById(R.id.severityBarLayout);
                TextView  conflict = interactionTile.findViewById(R.id.conflict);
                TextView gene = interactionTile.findViewById(R.id.gene);
                TextView  drugGene = interactionTile.findViewById(R.id.drugGene);
                TextView  ingredient = interactionTile.findViewById(R.id.ingredientMessage);
                TextView  message = interactionTile.findViewById(R.id.message);
                conflict.setText(interaction.Type);
                String loe = interaction.Loe;

                severityBar.setBackgroundColor(Color.parseColor(interaction.hexColor));
                gene.setText(loe);
                if (interaction.Diplotype != null) {
                    String text = "diplotype ";
                    if (!interaction.Diplotype.contains("*"))
                        text = "genotype ";
                    drugGene.setText(interaction.DrugName + " and " + interaction.Gene + " gene with " + text + interaction.Diplotype);
                    ingredient.setText(interaction.IngredientMessage);
                } else {
                    drugGene.setVisibility(View.GONE);
                    ingredient.setVisibility(View.GONE);
                }
                message.setText(interaction.Message);
                drugToGeneContainer.addView(interactionTile);
            } catch (Exception e) {
                e.toString();
            }
        }

    }

    /**
     * Maps "1" to "4" to fixed labels. Any other string, including an empty one, gives "Normal
     * Interaction". A null argument throws NullPointerException, because switch on a String
     * requires a non-null value.
     */
    public String convertGeneticSeverity(String severity) {
        String convertedLevel = "";
        switch (severity) {
            case  "1":
                convertedLevel = "Major Interaction";
                break;
            case  "2":
                convertedLevel = "Moderate Interaction";
                break;
            case  "3":
                convertedLevel = "Minimal Interaction";
                break;
            case  "4":
                convertedLevel = "No Interaction";
                break;
            default:
                convertedLevel = "Normal Interaction";
                break;
        }
        return convertedLevel;
    }

    @Override
    public synchronized void onDataReceived(Response response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        String endPoint = NetworkGateway.getEndPoint(response);
        // A non-200 reply skips both endpoint branches and goes to the error handling at the end.
        if (response.code() == 200) {
            if (endPoint.equals(URL.getPatientDrugs)) {
                try {
                    String res = response.body().string();
                    // Expects an array of objects with DispensableDrugID, DrugDesc and DrugNameID.
                    // Here the description key is DrugDesc, whereas the asset uses DrugNameDesc.
                    JSONArray jsonArr = new JSONArray(res);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject drugsObj = jsonArr.getJSONObject(i);
                        Medication drug = new Medication(drugsObj.getString("DispensableDrugID"),
                                drugsObj.getString("DrugDesc"),
                                drugsObj.getString("DrugNameID"));
                        drugs.add(drug);
                    }
                    // An empty list replaces the subtitle with instructions and sends no screen.
                    // Otherwise getCovidScreen is posted to the main thread, where it shows its
                    // own progress indicator.
                    if (drugs.isEmpty()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView subTitle = parent.findViewById(R.id.subtitle);
                                subTitle.setText("In order to perform a COVID-19 drug check for the medications you are taking, please go back a page to the \"My Profile\" tab first (on the left) and and enter all the medications you are currently taking by clicking the yellow “My Medications” button. Then come back here to have a complete COVID-19 drug check on your individual medications to see if there are any adverse drug reactions.");
                            }
                        });
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getCovidScreen();
                            }
                        });
                    }
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            } else if (endPoint.equals(URL.screen)) {
                try {
                    String res = response.body().string();
                    JSONObject responseObj = new JSONObject(res);
                    // getJSONObject throws JSONException when the key is missing rather than
                    // returning null. A missing section therefore ends in the outer catch, and
                    // this check always passes when reached.
                    if (responseObj.getJSONObject("DDIScreenResponse") != null) {
                        JSONObject DDIScreenResponse = responseObj.getJSONObject("DDIScreenResponse");
                        JSONArray DDIScreenResultsArr = DDIScreenResponse.getJSONArray("DDIScreenResults");
                        try {
                            // When IsSuccessful is false, no interactions are added, but addTiles
                            // is still posted, so the user sees the no-interactions message.
                            if (DDIScreenResponse.getBoolean("IsSuccessful")) {
                                for (int i = 0; i < DDIScreenResultsArr.length(); i++) {
                                    JSONObject interactionObj = DDIScreenResultsArr.getJSONObject(i);
                                    try {
                                        JSONObject ScreenDrug1 = interactionObj.getJSONObject("ScreenDrug1");
                                        JSONObject ScreenDrug2 = interactionObj.getJSONObject("ScreenDrug2");
                                        String Drug1ID = ScreenDrug1.getString("DrugID");
                                        String Drug2ID = ScreenDrug2.getString("DrugID");
                                        Boolean Drug1C = false;
                                        Boolean Drug2C = false;
                                        Boolean Drug1H = false;
                                        Boolean Drug2H = false;
                                        try {
                                            // IDs are compared after trimming and ignoring case. A
                                            // drug is flagged as COVID when its ID matches any
                                            // entry in covidDrugs.
                                            for (int j = 0; j < covidDrugs.size(); j++) {
                                                Medication drug = covidDrugs.get(j);
                                                if (drug.ID.trim().equalsIgnoreCase(Drug1ID.trim()))
                                                    Drug1C = true;
                                                if (drug.ID.trim().equalsIgnoreCase(Drug2ID.trim()))
                                                    Drug2C = true;
                                            }
                                            // Any drug that is not a COVID drug counts as one of the patient's own
                                            if (!Drug1C)
                                                Drug1H = true;
                                            if (!Drug2C)
                                                Drug2H = true;
                                        } catch (Exception ex) {
                                            System.out.println(ex.toString());
                                        }

                                        // Only pairs linking a COVID drug with a non-COVID drug are reported
                                        if ((Drug1C || Drug2C) && (Drug1H || Drug2H)) {
                                            // Example: Drug1 is in covidDrugs and Drug2 is not, so
                                            // Drug1C and Drug2H are true and the pair is kept. If
                                            // both are COVID drugs, or neither is, the pair is
                                            // skipped.
                                            Interaction interaction = new Interaction();
                                            interaction.Message = ScreenDrug1.getString("DrugDesc").toUpperCase() + " AND " + ScreenDrug2.getString("DrugDesc").toUpperCase() + "\n\n";
                                            interaction.Message += interactionObj.getString("ClinicalEffectsNarrative") + "\n\n";
                                            interaction.Message += interactionObj.getString("ScreenMessage");
                                            // Severity is parsed from a string. A
                                            // NumberFormatException here is not a JSONException,
                                            // so it escapes the per-pair catch and is handled by
                                            // the catch that follows the loop. That aborts all
                                            // remaining pairs, skips addTiles and sets
                                            // toastMessage.
                                            interaction.Loe = SeverityHelper.getDrugToDrugSeverity(Integer.parseInt(interactionObj.getString("Severity")));
                                            interaction.SeverityLevel = Integer.parseInt(interactionObj.getString("Severity"));
                                            interaction.hexColor = SeverityHelper.getDrugToDrugColor(Integer.parseInt(interactionObj.getString("Severity")));
                                            interaction.Type = "Drug to Drug Interaction";
                                            // Only severity 1 and 2 pairs are kept; every other
                                            // level is dropped.
                                            if (interaction.SeverityLevel == 1 || interaction.SeverityLevel == 2) {
                                                interactions.add(interaction);
                                            }
                                        }
                                    } catch (JSONException ne) {
                                        // A pair missing a required field is skipped, and the loop
                                        // goes on to the next pair.
                                        ne.toString();
                                    }
                                }
                            }
                            // addTiles is posted once after the loop, so sorting sees every
                            // interaction that was kept.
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
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
        } else {
            // An error body is expected to be a JSON object with "Message". If reading or parsing
            // fails, the HTTP status message is used instead.
            try {
                String res = response.body().string();
                JSONObject obj = new JSONObject(res);
                toastMessage = obj.getString("Message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }
        // The error is shown as both a toast and a tile. toastMessage is cleared as soon as its
        // text is taken.
        if (!toastMessage.isEmpty()) {
            // The text is copied into a final local before the field is cleared, so the posted
            // runnable still has it while the field is ready for the next message.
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
     * Reuses the interaction tile layout with a white bar and sets only the message text, so the
     * other TextViews keep their layout defaults. It adds a view, so it must run on the main
     * thread.
     */
    void AddMessageTile(String message) {
        ConstraintLayout interactionTile = (ConstraintLayout) inflater.inflate(R.layout.interaction_tile, null);
        View severityBar = interactionTile.findViewById(R.id.severityBarLayout);
        TextView  messagetxt = interactionTile.findViewById(R.id.message);
        severityBar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        messagetxt.setText(message);
        drugToGeneContainer.addView(interactionTile);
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

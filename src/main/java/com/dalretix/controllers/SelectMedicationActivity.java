/*
 * Lets the user search drugs by typed text, lists the matching active drugs sorted, and offers a
 * modal for the tapped drug that either opens the interaction check or fetches its side effects.
 * Each text edit or switch toggle calls makeCallToGetDrugs, which sends a search once the text has
 * at least three characters. Replies come back through onDataReceived and onCallFailed, which hand
 * all view and Toast work to mainHandler. onRecyclerItemClick must run before the modal buttons,
 * because it sets selectedMedication, which both buttons and the side-effect request and reply
 * read. The modal is inflated once and is added to and removed from parent as needed.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.helpers.SoftKeyboardHelper;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.interfaces.RecyclerItemClickListener;
import com.dalretix.models.DrugIngredient;
import com.dalretix.models.Medication;
import com.dalretix.recyclerview.recyclerviewadaptors.ListItemRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;
import com.dalretix.utilities.Utilities;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMedicationActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    private NetworkGateway networkGateway;
    /**
     * Bound to the main looper, so the network callbacks can post view changes and Toasts to the
     * UI thread.
     */
    private Handler mainHandler;
    /**
     * Written by the callbacks and shown on the main thread; it is cleared as soon as its text is
     * taken for display. An empty string means there is nothing to show.
     */
    String toastMessage = "";
    private EditText medText;
    private Switch searchSwitch;
    private ImageView helpIcon;
    private Button scanBarcodeButton;
    private Button checkMedButton;
    private Button checkInteractionButton;
    private Button sideEffectsButton;
    private Button cancelButton;
    private ConstraintLayout modal;
    /**
     * Null until the first item click whose fields all parse; it keeps its last value when a later
     * click fails to parse.
     */
    private Medication selectedMedication;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ListItemRecyclerViewAdaptor listItemRecyclerViewAdaptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        networkGateway = new NetworkGateway(this, getApplicationContext());
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because it becomes the content view at the end of onCreate;
        // every view lookup below goes through it.
        parent = (ConstraintLayout)inflater.inflate(R.layout.activity_select_medication, null);

        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.searchByNamePDF);
                startActivity(intent);
            }
        });

        medText = parent.findViewById(R.id.enterDrugText);
        medText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke starts a search, and makeCallToGetDrugs ignores texts of two
                // characters or fewer, so typing "aspi" sends requests for "asp" and then "aspi";
                // onDataReceived drops the older reply.
                makeCallToGetDrugs();
            }
        });

        searchSwitch = parent.findViewById(R.id.searchSwitch);
        searchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Re-runs the same text so the list switches between "startsWith" and "exhaustive"
                // matching without the user retyping.
                makeCallToGetDrugs();
            }
        });

        recyclerView = parent.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        JSONArray emptyDataSet = new JSONArray();
        // The list starts empty and is replaced as a whole by refreshRecyclerViewWithData on each
        // accepted search reply.
        listItemRecyclerViewAdaptor = new ListItemRecyclerViewAdaptor(emptyDataSet, this);
        recyclerView.setAdapter(listItemRecyclerViewAdaptor);

        // attachToRoot is false so the modal is built now but shown only when onRecyclerItemClick
        // adds it; each of the three buttons removes it again.
        modal = (ConstraintLayout)inflater.inflate(R.layout.modal_three_button, parent, false);

        checkInteractionButton = modal.findViewById(R.id.modal_button_one);
        checkInteractionButton.setText("Check Interactions");
        checkInteractionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.removeView(modal);
                ArrayList<Integer> ingredientArrayList = new ArrayList<>();
                // The IDs are held as strings in DrugIngredient but came from getInt in
                // onRecyclerItemClick, so Integer.valueOf gets digits only; they go back to
                // Integer for putIntegerArrayListExtra.
                for (int i = 0; i < selectedMedication.Ingredients.size(); i++) {
                    ingredientArrayList.add(Integer.valueOf(selectedMedication.Ingredients.get(i).IngredientId));
                }
                Intent intent = new Intent(getApplicationContext(), MedicationCompatibilityActivity.class);
                intent.putExtra("DispensableDrugID", selectedMedication.ID);
                intent.putExtra("DrugDesc", selectedMedication.Description);
                intent.putExtra("DrugNameID", selectedMedication.NameID);
                intent.putIntegerArrayListExtra("Ingredients", ingredientArrayList);
                startActivity(intent);
            }
        });

        sideEffectsButton = modal.findViewById(R.id.modal_button_two);
        sideEffectsButton.setText("See Side Effects");
        sideEffectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.removeView(modal);
                getSideEffects();
            }
        });

        cancelButton = modal.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.removeView(modal);
            }
        });

        setContentView(parent);
    }

    public void getMeds(){
        // Same as makeCallToGetDrugs, with its boolean result discarded.
        makeCallToGetDrugs();
    }

    public void populateMedList(){
        // Same as makeCallToGetDrugs, with its boolean result discarded.
        makeCallToGetDrugs();
    }

    /**
     * Requests the patient education monograph for selectedMedication. This URL string must stay
     * identical to the one onDataReceived rebuilds to recognise the reply. The progress indicator
     * is removed there, in onCallFailed, or here when the request can't be built.
     */
    public void getSideEffects(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{

            // OkHttp's HttpUrl.parse returns null for a URL it cannot parse, so newBuilder then
            // throws a NullPointerException, which lands in the catch below.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(URL.sideEffects.replace("{drugID}", selectedMedication.ID)).newBuilder();
            urlBuilder.addQueryParameter("callSystemName", "Dalretix");
            urlBuilder.addQueryParameter("language", "English");
            urlBuilder.addQueryParameter("useLegacyFormatting", "false");

            networkGateway.getFDBRequest(urlBuilder);
        } catch(Exception e) {
            ProgressIndicator.getInstance().removeProgressIndicator(parent);
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns true when a search was attempted (text of three or more characters) and false
     * otherwise, leaving the list as it is. The searchText parameter carries the exact current
     * text, which the reply handler compares against before showing results.
     */
    public boolean makeCallToGetDrugs(){
        if(medText.getText().length() > 2){
            ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
            try{
                // Switch on sends "exhaustive"; off sends "startsWith".
                String searchType = searchSwitch.isChecked()?"exhaustive":"startsWith";
                HttpUrl.Builder urlBuilder = HttpUrl.parse(URL.getDrugs).newBuilder();
                urlBuilder.addQueryParameter("callSystemName", "Dalretix");
                urlBuilder.addQueryParameter("searchText", medText.getText().toString());
                urlBuilder.addQueryParameter("searchType", searchType);
                urlBuilder.addQueryParameter("limit", "All");
                urlBuilder.addQueryParameter("synonymSearchTypes", "PrimaryLayman,Layman,Professional");
                urlBuilder.addQueryParameter("searchfilter", "StatusCodeDesc:active");

                networkGateway.getFDBRequest(urlBuilder);
            } catch(Exception e) {
                e.toString();
            }
            return true;
        } else {
            return false;
        }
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
        if(response.code() == 200) {
            String[] splitUrl = response.request().url().toString().split("\\?");
            String endPointOnly = splitUrl[0];
            if(endPoint.equals(URL.getDrugs)){
                try{
                    // The body is read and parsed here, off the main thread, and only the parsed
                    // "Items" array is handed to the posted runnable.
                    String jsonData = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonData);
                    final JSONArray items = jsonObject.getJSONArray("Items");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply to an older search text is dropped.
                            if (!medText.getText().toString().equals(response.request().url().queryParameter("searchText"))) {
                                return;
                            }
                            // If sorting throws, this empty array stays, so the list is cleared
                            // rather than showing unsorted items.
                            JSONArray sortedItems = new JSONArray();
                            try {
                                sortedItems = Utilities.getInstance().getSortedDrugList(items);
                            } catch (JSONException e) {
                                e.toString();
                            }
                            listItemRecyclerViewAdaptor.refreshRecyclerViewWithData(sortedItems);
                        }
                    });
                    Log.d("ITEMS", items.toString());
                } catch(Exception e){
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }  else if(endPoint.equals(URL.sideEffects.replace("{drugID}", selectedMedication.ID))){
                // this endpoint will return the patient education monograph for the specified DispensableDrugId

                try{
                    Boolean found = false;
                    String jsonData = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonData);
                    JSONObject monograph = jsonObject.getJSONObject("Monograph");
                    JSONArray drugInfoArray = monograph.getJSONArray("Sections");
                    // Every section whose SectionCode is "S" starts its own DrugInfoActivity with
                    // that section's Text; when none matches, a "not available" Toast is posted
                    // instead.
                    for (int i = 0; i < drugInfoArray.length(); i++) {
                        JSONObject object = drugInfoArray.getJSONObject(i);
                        if (object.getString("SectionCode").equals("S")) {
                            found = true;
                            Intent intent = new Intent(getApplicationContext(), DrugInfoActivity.class);
                            intent.putExtra("Text", object.getString("Text"));
                            intent.putExtra("Drug", selectedMedication.Description);
                            startActivity(intent);
                        }
                    }
                    if (!found) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.side_effect_not_available), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e){
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
        } else {
            // Error replies are expected to be JSON with a "Message" field; any parse failure
            // falls back to the HTTP reason phrase.
            try {
                String errorResponse = response.body().string();
                JSONObject jsonObject = new JSONObject(errorResponse);
                toastMessage = jsonObject.getString("Message");
            } catch(Exception e) {
                toastMessage = response.message();
            }
        }
        // Cleared here and shown on the main thread, so the next response starts with no message.
        if(!toastMessage.isEmpty()){
            final String msg = toastMessage;
            toastMessage = "";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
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
                toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                toastMessage = "";
            }
        });
    }

    /**
     * The item is one drug JSON object from the list. If the description, any ID field or an
     * ingredient is missing, the error is shown and the modal does not open.
     */
    @Override
    public void onRecyclerItemClick(Object jsonObject) {

        JSONObject object = (JSONObject) jsonObject;
        // Defaults to "" so the modal text can still be set when the description is missing; the
        // second try decides whether the modal opens.
        String description = "";
        try {
            description = object.getString("DispensableDrugDesc");
        } catch (JSONException e) {
            e.toString();
        }
        ((TextView)modal.findViewById(R.id.modal_title)).setText("What would you like to do?");
        ((TextView)modal.findViewById(R.id.modal_message)).setText(description);
        try {
            ArrayList<DrugIngredient> ingredients = new ArrayList<>();
            // Each ingredient's numeric IngredientID is stored as its decimal string, for example
            // 1234 becomes "1234".
            for (int i = 0; i < object.getJSONArray("Ingredients").length(); i++) {
                int ingredientID = object.getJSONArray("Ingredients").getJSONObject(i).getInt("IngredientID");
                DrugIngredient ingredient =  new DrugIngredient(Integer.toString(ingredientID));
                ingredients.add(ingredient);
            }
            // Built only after every ingredient has parsed, so selectedMedication never holds a
            // partly read drug.
            selectedMedication = new Medication(
                    object.getString("DispensableDrugID"),
                    object.getString("DispensableDrugDesc"),
                    object.getString("DrugNameID"),
                    ingredients);
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            return;
        }
        modal.requestFocus();
        // The keyboard is hidden so it does not cover the modal, which is added last and so is
        // drawn above parent's other children.
        SoftKeyboardHelper.hideSoftKeyBoard(SelectMedicationActivity.this);
        parent.addView(modal);
    }
}

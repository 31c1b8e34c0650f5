/*
 * Lets the user search a drug database by typed text and add one chosen result to their medication
 * list. Each text edit or search-switch toggle calls getMedications, which sends a query to
 * URL.getDrugs through networkGateway once the text is longer than two characters. onDataReceived
 * routes each reply by its endpoint. A drug-search reply is sorted and shown in the recycler view,
 * unless the search text has changed since. An add reply closes the activity on "success". Tapping
 * a row stores a Medication and opens a confirmation modal, whose Yes button calls addMedication.
 * Errors go through the shared toastMessage field and are shown via mainHandler.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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
import com.dalretix.models.DispensableDrug;
import com.dalretix.models.Dosage;
import com.dalretix.models.Medication;
import com.dalretix.recyclerview.recyclerviewadaptors.ListItemRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;
import com.dalretix.utilities.Utilities;

import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMedicationActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {

    /**
     * Bound to the main looper, so runnables posted from the network callbacks can change views
     * and show toasts.
     */
    private Handler mainHandler;
    private NetworkGateway networkGateway;
    /**
     * Root view inflated by hand and passed to setContentView; the modal and the progress
     * indicator are added to and removed from it.
     */
    private ConstraintLayout parent;
    private LayoutInflater inflater;
    private EditText medText;
    /**
     * Holds an error text found while handling a reply; it is emptied once shown, so an empty
     * value means there is nothing to display.
     */
    String toastMessage = "";
    /**
     * Read from the "user" preferences in onCreate; it is "" if no email was ever stored, and it
     * is sent with every add request.
     */
    private String email;
    /**
     * Confirmation overlay that onRecyclerItemClick attaches to parent; both of its buttons detach
     * it again.
     */
    private ConstraintLayout modal;
    private ListItemRecyclerViewAdaptor listItemRecyclerViewAdaptor;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private List<Dosage> dosageList;
    private List<DispensableDrug> drugList;
    private List<DispensableDrug> genericDrugList;
    private ImageView helpIcon;
    /**
     * Last tapped drug, set in onRecyclerItemClick before the modal opens and read by
     * addMedication when Yes is pressed.
     */
    private Medication medication;
    private Switch searchSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkGateway = new NetworkGateway(this, this.getApplicationContext());

        mainHandler = new Handler(this.getApplicationContext().getMainLooper());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_add_medication, null);

        // attachToRoot is false, so the modal takes parent's layout params but stays off screen
        // until a row is tapped.
        modal = (ConstraintLayout) inflater.inflate(R.layout.modal_accept_add, parent, false);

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
                // Every edit starts a search once the text has three or more characters, so typing
                // "asp" then "aspi" sends two requests; the reply check in onDataReceived keeps
                // only the one matching the current text.
                getMedications();
            }
        });

        // setFocusedByDefault exists only from API 26 (O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            medText.setFocusedByDefault(false);
        }

        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.addMedPDF);
                startActivity(intent);
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        email = sharedPreferences.getString("Email", "");

        Button yesButton = modal.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The modal is removed before the request starts, so only the progress indicator
                // covers the screen while the add is in flight.
                parent.removeView(modal);
                addMedication();
            }
        });

        Button noButton = modal.findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.removeView(modal);
            }
        });

        searchSwitch = parent.findViewById(R.id.searchSwitch);
        searchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Re-runs the same text in the other search mode; the new switch state is read
                // inside getMedications.
                getMedications();
            }
        });

        recyclerView = parent.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with an empty array; search results later replace its data through
        // refreshRecyclerViewWithData.
        JSONArray drugs = new JSONArray();
        listItemRecyclerViewAdaptor = new ListItemRecyclerViewAdaptor(drugs, this);

        recyclerView.setAdapter(listItemRecyclerViewAdaptor);

        setContentView(parent);
    }

    /**
     * Returns true when the text is long enough for a request to be sent (more than 2 characters)
     * and false otherwise, in which case the list is left unchanged.
     */
    private boolean getMedications() {
        if (medText.getText().length() > 2) {

            // The indicator is removed by the first runnable in onDataReceived or by onCallFailed.
            ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

            try {

                // Checked gives "exhaustive", unchecked gives "startsWith".
                String searchType = searchSwitch.isChecked() ? "exhaustive" : "startsWith";

                // Add url params
                HttpUrl.Builder urlBuilder = HttpUrl.parse(URL.getDrugs).newBuilder();
                urlBuilder.addQueryParameter("callSystemName", "Dalretix");
                // This searchText parameter is read back from the reply's request URL and compared
                // with the current text before results are shown.
                urlBuilder.addQueryParameter("searchText", medText.getText().toString());
                urlBuilder.addQueryParameter("searchType", searchType);
                urlBuilder.addQueryParameter("limit", "All");
                // These field names include the three keys that onRecyclerItemClick reads from
                // each row.
                urlBuilder.addQueryParameter("responsefields", "DispensableDrugID,DispensableDrugDesc,DrugNameID,StatusCodeDesc,DrugNameDesc,DoseFormDesc");
                urlBuilder.addQueryParameter("synonymSearchTypes", "PrimaryLayman,Layman,Professional");
                // Limits results to drugs whose status is active.
                urlBuilder.addQueryParameter("searchfilter", "StatusCodeDesc:active");

                // The reply is handled in onDataReceived under the URL.getDrugs endpoint.
                networkGateway.getFDBRequest(urlBuilder);

            } catch (Exception ex) {
                ex.toString();
            }

            return true;
        }

        return false;
    }

    /**
     * Precondition: medication has been set by onRecyclerItemClick. Sends its ID, description and
     * name ID with the stored email to URL.addPatientDrug.
     */
    public void addMedication() {

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {
            JSONObject params = new JSONObject();
            params.put("DispensableDrugID", medication.ID);
            params.put("DrugDesc", medication.Description);
            params.put("DrugNameID", medication.NameID);
            params.put("Email", this.email);

            networkGateway.postRequest(URL.addPatientDrug, params);

        } catch (Exception ex) {
            // This runs on the UI thread from the Yes click, so the indicator is removed and the
            // toast shown directly, with no mainHandler post.
            ProgressIndicator.getInstance().removeProgressIndicator(parent);
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(ex.toString()), Toast.LENGTH_LONG).show();
        }
    }

    // NETWORK DELEGATE METHODS
    @Override
    public synchronized void onDataReceived(final Response response) {

        // Posted first for every reply, whatever its endpoint or status, so the indicator goes
        // away even when parsing later fails.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        // The endpoint decides which branch handles the body; an endpoint matching neither URL
        // gets no handling beyond removing the indicator.
        String endPoint = NetworkGateway.getEndPoint(response);

        if (response.code() == 200) {
            // The same URL.getDrugs that getMedications requests.
            if (endPoint.equals(URL.getDrugs)) {
                try {
                    String result = response.body().string();
                    // The search reply must be an object with an "Items" array; a missing key
                    // throws and its filtered message becomes the toast.
                    final JSONArray items = new JSONObject(result).getJSONArray("Items");

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply to an older search text is dropped.
                            if (!medText.getText().toString().equals(response.request().url().queryParameter("searchText"))) {
                                return;
                            }
                            // Starts empty, so if sorting throws the list is cleared instead of
                            // showing unsorted rows.
                            JSONArray sortedItems = new JSONArray();
                            try {
                                sortedItems = Utilities.getInstance().getSortedDrugList(items);
                            } catch (JSONException ex) {
                                ex.toString();
                            }

                            listItemRecyclerViewAdaptor.refreshRecyclerViewWithData(sortedItems);
                        }
                    });

                    Log.d("ITEMS", items.toString());

                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            } else if (endPoint.equals(URL.addPatientDrug)) {
                try {
                    String result = response.body().string();

                    JSONObject responseJson = new JSONObject(result);

                    // The add reply must carry a lowercase "message" key; only the exact text
                    // "success" closes the activity, and any other text is shown as the toast.
                    String message = responseJson.getString("message");

                    if (message.equals("success")) {
                        finish();
                    } else {
                        toastMessage = message;
                    }

                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            }
        } else {
            try {
                // Non-200 replies are expected to carry JSON with a capital "Message"; if the body
                // is not JSON or lacks that key, the HTTP status message is shown.
                String result = response.body().string();
                result = new JSONObject(result).getString("Message");
                toastMessage = result;
            } catch (Exception ex) {
                toastMessage = response.message();
            }
        }

        // toastMessage is taken and reset to "" before posting, so a toast appears only when
        // something in this call set a message.
        if (!toastMessage.isEmpty()) {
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
    public void onCallFailed(Call call, final Exception ex) {
        // All of the work is posted to the main thread, where the indicator is removed and the
        // filtered exception message is shown. toastMessage is set and cleared within the same
        // runnable.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                toastMessage = "";
            }
        });
    }

    @Override
    public void onRecyclerItemClick(Object item) {
        // The adapter passes the clicked row's JSONObject, the same object that was handed to
        // refreshRecyclerViewWithData.
        JSONObject itemObject = (JSONObject)item;

        // Left as "" when the key is missing; in that case the Medication below also fails on the
        // same key, so the modal does not open.
        String itemDesc = "";

        try{
            itemDesc = itemObject.getString("DispensableDrugDesc");
        } catch (JSONException ex){
            ex.toString();
        }

        TextView medTextView = modal.findViewById(R.id.medicine_text);
        medTextView.setText(itemDesc);

        TextView modalMessageView = modal.findViewById(R.id.modal_message);
        modalMessageView.setText("Would you like to add this to your Medication List?");

        try {
            // This is what the Yes button sends. If any of the three fields is missing, the error
            // is shown and the modal does not open.
            medication = new Medication(
                    itemObject.getString("DispensableDrugID"),
                    itemObject.getString("DispensableDrugDesc"),
                    itemObject.getString("DrugNameID"));
        } catch (JSONException ex) {
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(ex.toString()), Toast.LENGTH_LONG).show();
            return;
        }


        modal.requestFocus();
        // The keyboard is hidden so it does not cover the modal's buttons.
        SoftKeyboardHelper.hideSoftKeyBoard(this);
        parent.addView(modal);
    }
}

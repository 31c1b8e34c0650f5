/*
 * Lets the user search an allergen list and add one entry to their allergy list. Each edit to the
 * search field, and each flip of the search switch, calls getAllergies. Once the text is longer
 * than two characters, getAllergies sends a query through NetworkGateway. Replies come back to
 * onDataReceived, which handles them according to the endpoint they were sent to. Search results
 * refill the recycler list, and tapping a row fills the confirmation modal and stores the chosen
 * Allergy. The modal's yes button posts that Allergy with the saved email through addAllergy; a
 * success reply closes the screen, and other replies or failures show as toasts.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.dalretix.models.Allergy;
import com.dalretix.models.DispensableDrug;
import com.dalretix.models.Dosage;
import com.dalretix.recyclerview.recyclerviewadaptors.ListItemRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;

import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAllergyActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {


    /**
     * Built with this activity as its NetworkInterface, and every request on this screen goes
     * through it.
     */
    private NetworkGateway networkGateway;
    /**
     * Bound to the main looper; the response callbacks make all view changes and toasts through
     * runnables posted here.
     */
    private Handler mainHandler;
    private LayoutInflater inflater;
    /**
     * Root view inflated by hand and passed to setContentView; the modal and the progress
     * indicator are added to it and removed from it as child views.
     */
    private ConstraintLayout parent;
    /**
     * Confirmation dialog inflated with parent for layout params but not attached;
     * onRecyclerItemClick adds it, and either button removes it.
     */
    private ConstraintLayout modal;
    private ConstraintLayout loader;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ListItemRecyclerViewAdaptor listItemRecyclerViewAdaptor;
    private EditText allergyText;
    private LinearLayout drugContainer;
    private List<DispensableDrug> drugList;
    private List<DispensableDrug> genericDrugList;
    private List<Dosage> dosageList;
    private ScrollView scrollView;
    private ImageView helpIcon;
    private Switch searchSwitch;
    private String email;
    /**
     * Entry chosen by the last row tap, which addAllergy sends, so a row must be tapped before the
     * yes button can add anything meaningful.
     */
    private Allergy allergy;
    /**
     * Holds the next message to show as a toast; an empty string means nothing is pending.
     */
    String toastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkGateway = new NetworkGateway(this, getApplicationContext());
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        // Inflating the layouts directly keeps references to the root, modal and loader views, so
        // they can be added and removed later.
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_add_allergy,null);
        modal = (ConstraintLayout) inflater.inflate(R.layout.modal_accept_add,parent,false);
        loader = (ConstraintLayout) inflater.inflate(R.layout.loading_modal,parent,false);
        allergyText = parent.findViewById(R.id.enterDrugText);

        allergyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs on every edit, deletions included. getAllergies ignores texts of two characters
            // or fewer, so typing "pen" sends its first request on the third letter and one more
            // for each letter after that.
            @Override
            public void afterTextChanged(Editable editable) {
                getAllergies();
            }
        });

        // Keep the edit text from taking focus by default
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            allergyText.setFocusedByDefault(false);
        }

        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.addAllergyPDF);
                startActivity(intent);
            }
        });
        // Email saved under the "user" preferences; if none was stored, an empty string is sent
        // with the add request.
        email = getSharedPreferences("user", MODE_PRIVATE).getString("Email","");

        Button yesButton = modal.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The modal comes off screen before the add request starts, and addAllergy then
                // shows the progress indicator in its place.
                parent.removeView(modal);
                addAllergy();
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
                // Repeats the current query so the list matches the new search mode straight away.
                getAllergies();
            }
        });

        recyclerView = parent.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        JSONArray list = new JSONArray();
        // The adaptor starts with an empty array and takes this activity as its click listener,
        // which is how row taps reach onRecyclerItemClick.
        listItemRecyclerViewAdaptor = new ListItemRecyclerViewAdaptor(list, this);
        recyclerView.setAdapter(listItemRecyclerViewAdaptor);

        setContentView(parent);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Returns false without sending anything when the text is too short. Otherwise it shows the
     * progress indicator, sends the query and returns true. The typed text travels as the
     * searchText parameter, which onDataReceived reads back from the request URL to spot stale
     * replies.
     */
    private boolean getAllergies() {

        // FDB API
        // Endpoint /api/v1_3/AllergenPicklist
        boolean networkRequest = false;
        // Example: "pe" has length 2 and returns at once, while "pen" has length 3 and goes on to
        // send a request.
        if (allergyText.getText().length() > 2 ){
            networkRequest = true;
        }else{
            return false;
        }

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            //List Items
            String searchType = "startsWith";
            // An unchecked switch keeps the default "startsWith" match; a checked one asks for
            // "exhaustive" matching.
            if (searchSwitch.isChecked()){
                searchType = "exhaustive";
            }
            // HttpUrl.Builder percent-encodes each added parameter, so spaces and symbols in the
            // typed text reach the server intact.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(URL.getAllergies).newBuilder();
            urlBuilder.addQueryParameter("callSystemName", "Dalretix");
            urlBuilder.addQueryParameter("searchText",allergyText.getText().toString());
            urlBuilder.addQueryParameter("searchType",searchType);
            urlBuilder.addQueryParameter("phoneticSearch","NoPhonetic");
            urlBuilder.addQueryParameter("limit","All");
            // Asks for exactly the three fields that onRecyclerItemClick reads from each row.
            urlBuilder.addQueryParameter("responsefields","PicklistID,PicklistDesc,PicklistConceptType");
            urlBuilder.addQueryParameter("synonymSearchTypes","PrimaryLayman,Layman,Professional");
            networkGateway.getFDBRequest(urlBuilder);
        }catch (Exception exception){
            exception.toString();
        }
        return networkRequest;
    }

    /**
     * Sends the chosen allergen's ID, description and concept type together with the user's email.
     * The reply returns to onDataReceived under the addPatientAllergy endpoint, where it either
     * closes the screen or raises a toast.
     */
    public void addAllergy() {

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            //Add Allergy
            JSONObject data = new JSONObject();
            data.put("AllergyID", allergy.ID);
            data.put("AllergyDesc", allergy.Description);
            data.put("AllergyConceptType", allergy.ConceptType);
            data.put("Email", email);
            networkGateway.postRequest(URL.addPatientAllergy,data);
        }catch (Exception exception){
            exception.toString();
        }
    }

    /**
     * Handles a reply according to its request's endpoint. Search results refill the list, while
     * an add reply closes the screen or sets a message. Any non-200 status takes its text from the
     * body's "Message" key. Being synchronized, overlapping callbacks run one at a time, so the
     * read-and-clear of toastMessage at the end stays paired with the value set by the same call.
     */
    @Override
    public synchronized void onDataReceived(Response response) {
        // Posted first, before any branch, so the indicator is cleared for results and errors
        // alike.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        final String endPoint = NetworkGateway.getEndPoint(response);
        String bodyString;
        if(response.code()==200){
            if(endPoint.equals(URL.getAllergies)) {
                JSONArray items;
                try{
                    // An OkHttp body can be read only once, so it is read and parsed here, and
                    // only the parsed array is captured by the posted runnable.
                    bodyString = response.body().string();
                    JSONObject body_json = new JSONObject(bodyString);
                    items = body_json.getJSONArray("Items");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply to an older search text is dropped.
                            if (!allergyText.getText().toString().equals(response.request().url().queryParameter("searchText"))) {
                                return;
                            }
                            //pass the response JSON array of items to ListItemRecyclerViewAdaptor

                            listItemRecyclerViewAdaptor.refreshRecyclerViewWithData(items);
                            parent.removeView(loader);
                        }
                    });

                    Log.d("ITEMS", items.toString());
                }catch (Exception exception) {
                    // Bad JSON or a missing "Items" key ends up here, and the filtered text is
                    // toasted at the end of this method.
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(exception.getMessage());
                }
            }else if(endPoint.equals(URL.addPatientAllergy)) {
                try {
                    bodyString = response.body().string();
                    JSONObject body_json = new JSONObject(bodyString);
                    // A successful add reply uses the lowercase "message" key, while error bodies
                    // below use "Message".
                    String message = body_json.getString("message");
                    // "success" closes the screen. Any other server message is shown as a toast.
                    if (message.equals("success")) {
                        finish();
                    } else {
                        toastMessage = message;
                    }
                }catch (Exception exception) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(exception.getMessage());
                }
            }
        }else{
            try {
                bodyString = response.body().string();
                // Example: a 400 reply whose body has a "Message" key shows that text. A body that
                // is not JSON, or that lacks the key, falls back to response.message(), the reason
                // phrase from the status line.
                toastMessage = new JSONObject(bodyString).getString("Message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }
        // toastMessage is a shared field, so it is cleared as soon as its text is taken. That way
        // the next response starts empty.
        if (!toastMessage.isEmpty()){
            final String msg = toastMessage;
            toastMessage = "";
            // Toasts and view changes go through the main looper, because this callback is not
            // tied to the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressIndicator.getInstance().removeProgressIndicator(parent);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Reports a call that failed: on the main looper it removes the progress indicator and toasts
     * the exception message after ErrorHandlerHelper filters it.
     */
    @Override
    public void onCallFailed(Call call, Exception exception) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                toastMessage = ErrorHandlerHelper.FilterErrorMessage(exception.getMessage());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                toastMessage = "";
            }
        });
    }

    /**
     * Takes the JSON row handed over by the adaptor, shows its PicklistDesc in the modal and
     * builds the Allergy to add. A missing PicklistDesc leaves the shown name blank. If any of
     * PicklistID, PicklistDesc or PicklistConceptType is missing, allergy keeps whatever it held
     * before.
     */
    @Override
    public void onRecyclerItemClick(Object object) {
        JSONObject item = (JSONObject) object ;
        String allergyName = "";
        try {
            allergyName = item.getString("PicklistDesc");
        } catch (JSONException exception) {
            exception.toString();
        }
        ((TextView) modal.findViewById(R.id.medicine_text)).setText(allergyName);
        ((TextView) modal.findViewById(R.id.modal_message)).setText("Would you like to add this to your Allergy List?");
        try{
             allergy = new Allergy(
                     item.getString("PicklistID"),
                     item.getString("PicklistDesc"),
                     item.getString("PicklistConceptType")
             );
        }catch (JSONException exception) {
        }
        // The keyboard is hidden and the modal given focus just before the modal is attached over
        // the list.
        SoftKeyboardHelper.hideSoftKeyBoard(this);
        modal.requestFocus();
        parent.addView(modal);
    }
}

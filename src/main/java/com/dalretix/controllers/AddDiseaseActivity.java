/*
 * Lets the user search a medical-condition list and add one condition to their disease list.
 * Typing in the search field, or flipping the search switch, runs getDiseases, which queries
 * through NetworkGateway once the text exceeds two characters. Replies are handled in
 * onDataReceived according to their endpoint. A search reply replaces the list contents. Tapping a
 * row fills the confirmation modal and stores a MedicalCondition, which the yes button posts with
 * the saved email through addDisease; a success reply finishes the activity, and any other outcome
 * is shown as a toast on the main looper.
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
import com.dalretix.models.DispensableDrug;
import com.dalretix.models.Dosage;
import com.dalretix.models.MedicalCondition;
import com.dalretix.recyclerview.recyclerviewadaptors.ListItemRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;

import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDiseaseActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {

    /**
     * Created with this activity as its NetworkInterface, and every request on this screen is sent
     * through it.
     */
    private NetworkGateway networkGateway;
    /**
     * Runs on the main looper; response callbacks post view updates and toasts here instead of
     * touching views directly.
     */
    private Handler mainHandler;
    private LayoutInflater inflater;
    /**
     * Root view built by inflation and set as content; the modal and the progress indicator are
     * attached to it and detached from it at runtime.
     */
    private ConstraintLayout parent;
    /**
     * Confirmation dialog inflated against parent for its layout params but left detached until a
     * row is tapped.
     */
    private ConstraintLayout modal;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ListItemRecyclerViewAdaptor listItemRecyclerViewAdaptor;
    private EditText diseaseText;
    private LinearLayout drugContainer;
    private List<DispensableDrug> drugList;
    private List<DispensableDrug> genericDrugList;
    private List<Dosage> dosageList;
    private ScrollView scrollView;
    private ImageView helpIcon;
    private Switch searchSwitch;
    private String email;
    /**
     * Condition picked by the most recent row tap, which addDisease sends when the yes button is
     * pressed.
     */
    private MedicalCondition condition;
    /**
     * Pending toast text; an empty string means there is nothing to show.
     */
    String toastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkGateway = new NetworkGateway(this, getApplicationContext());
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_add_disease,null);
        modal = (ConstraintLayout) inflater.inflate(R.layout.modal_accept_add,parent,false);
        diseaseText = parent.findViewById(R.id.enterDrugText);

        diseaseText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every change, deletions included; getDiseases skips texts of two
                // characters or fewer, so "flu" sends its first request on the third letter.
                getDiseases();
            }
        });

        // Keep the edit text from taking focus by default
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            diseaseText.setFocusedByDefault(false);
        }

        helpIcon = parent.findViewById(R.id.helpIcon);

        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.addIllnessPDF);
                startActivity(intent);
            }
        });

        // Read from the "user" preferences; it defaults to an empty string when no email was
        // saved.
        email = getSharedPreferences("user", MODE_PRIVATE).getString("Email","");

        Button yesButton = modal.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Detaches the modal before addDisease puts up the progress indicator.
                parent.removeView(modal);
                addDisease();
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
                // Reruns the current text so the results follow the new search mode.
                getDiseases();
            }
        });

        recyclerView = parent.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        JSONArray list = new JSONArray();
        // Starts empty and registers this activity for row clicks, which arrive in
        // onRecyclerItemClick.
        listItemRecyclerViewAdaptor = new ListItemRecyclerViewAdaptor(list, this);
        recyclerView.setAdapter(listItemRecyclerViewAdaptor);

        setContentView(parent);
    }

    /**
     * Returns false without a request when the text is two characters or fewer. Otherwise it shows
     * the progress indicator, sends the query and returns true. The searchText parameter carries
     * the typed text, which the reply handler compares with the field to drop outdated results.
     */
    private boolean getDiseases() {

        // FDB API
        // Endpoint /api/v1_3/DXID
        boolean networkRequest = false;
        // Example: "fl" has length 2 and stops here, while "flu" has length 3 and proceeds.
        if (diseaseText.getText().length() > 2 ){
            networkRequest = true;
        }else{
            return false;
        }

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            //List Items
            String searchType = "startsWith";
            // Checked means "exhaustive" matching; unchecked keeps the default prefix match,
            // "startsWith".
            if (searchSwitch.isChecked()){
                searchType = "exhaustive";
            }
            HttpUrl.Builder urlBuilder = HttpUrl.parse(URL.getDiseases).newBuilder();
            urlBuilder.addQueryParameter("callSystemName", "Dalretix");
            urlBuilder.addQueryParameter("searchText",diseaseText.getText().toString());
            urlBuilder.addQueryParameter("searchType",searchType);
            urlBuilder.addQueryParameter("limit","All");
            // Requests the ID and description that onRecyclerItemClick reads, plus the concept
            // type.
            urlBuilder.addQueryParameter("responsefields","MedicalConditionID,ConditionConceptType,MedicalConditionDesc");
            urlBuilder.addQueryParameter("synonymSearchTypes","PrimaryLayman,Layman,Professional");
            // Adds a status filter that this search sends and the allergy search does not.
            urlBuilder.addQueryParameter("searchfilter","StatusCode:0");
            networkGateway.getFDBRequest(urlBuilder);
        }catch (Exception exception){
            exception.toString();
        }
        return networkRequest;
    }

    /**
     * Sends the chosen condition's ID and description with the user's email; the reply returns to
     * onDataReceived under the addPatientDisease endpoint.
     */
    public void addDisease() {

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try{
            //Add Disease
            JSONObject data = new JSONObject();
            data.put("DiseaseID", condition.ID);
            data.put("DiseaseDesc", condition.Description);
            data.put("Email", email);
            networkGateway.postRequest(URL.addPatientDisease,data);
        }catch (Exception exception){
            exception.toString();
        }
    }


    @Override
    public synchronized void onDataReceived(Response response) {
        // Queued before any branch runs, so the spinner is cleared whatever the outcome.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        final String endPoint = NetworkGateway.getEndPoint(response);
        String bodyString;
        if(response.code()==200){
            if(endPoint.equals(URL.getDiseases)) {
                JSONArray items;
                try{
                    // The body stream can be consumed only once; parsing happens here, and only
                    // the resulting array goes to the UI runnable.
                    bodyString = response.body().string();
                    JSONObject body_json = new JSONObject(bodyString);
                    items = body_json.getJSONArray("Items");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply to an older search text is dropped.
                            if (!diseaseText.getText().toString().equals(response.request().url().queryParameter("searchText"))) {
                                return;
                            }
                            //pass the response JSON array of items to ListItemRecyclerViewAdaptor

                            listItemRecyclerViewAdaptor.refreshRecyclerViewWithData(items);
                        }
                    });

                    Log.d("ITEMS", items.toString());
                }catch (Exception exception) {
                    // Malformed JSON or a missing "Items" array lands here, and the message is
                    // toasted at the end of this method.
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(exception.getMessage());
                }
            }else if(endPoint.equals(URL.addPatientDisease)){
                try {
                    bodyString = response.body().string();
                    JSONObject body_json = new JSONObject(bodyString);
                    // The add endpoint reports its result under the lowercase "message" key.
                    String message = body_json.getString("message");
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
                // A non-JSON body, or one without "Message", falls through to response.message(),
                // the status line's reason phrase.
                toastMessage = new JSONObject(bodyString).getString("Message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }
        // The shared toastMessage field is reset once its text is taken, so a later response does
        // not repeat it.
        if (!toastMessage.isEmpty()){
            final String msg = toastMessage;
            toastMessage = "";
            // Toasts must be shown from the main looper, so the text is captured in msg and
            // posted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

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

    @Override
    public void onRecyclerItemClick(Object object) {
        JSONObject item = (JSONObject) object ;
        String diseaseName = "";
        try {
            diseaseName = item.getString("MedicalConditionDesc");
        } catch (JSONException exception) {
            exception.toString();
        }
        ((TextView) modal.findViewById(R.id.medicine_text)).setText(diseaseName);
        ((TextView) modal.findViewById(R.id.modal_message)).setText("Would you like to add this to your Disease List?");
        try{
            condition = new MedicalCondition(
                    item.getString("MedicalConditionID"),
                    item.getString("MedicalConditionDesc")
            );
        }catch (JSONException exception) {
        }
        // The modal is focused and the keyboard hidden just before the modal is attached over the
        // results.
        modal.requestFocus();
        SoftKeyboardHelper.hideSoftKeyBoard(this);
        parent.addView(modal);
    }
}

/*
 * Shows the signed-in patient's medication list and lets them remove a medication or read its side
 * effects. Every request is a NetworkGateway call. Each reply arrives in onDataReceived or
 * onCallFailed, and onDataReceived picks its branch by comparing the reply's endpoint with the URL
 * constants. View work from those callbacks is posted through mainHandler. Tapping a list item
 * sets the shared medication field and opens the modal, so deleteMedication and getSideEffects
 * must run after a tap. The list is fetched again on every onResume.
 */
package com.dalretix.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.interfaces.RecyclerItemClickListener;
import com.dalretix.models.Medication;
import com.dalretix.recyclerview.recyclerviewadaptors.ListItemRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;

import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicationActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {
    private NetworkGateway networkGateway;
    private LayoutInflater inflater;
    private Handler mainHandler;
    private LinearLayout medList;
    /**
     * The modal is inflated once, then added to parent when an item is tapped and removed by any
     * of its three buttons.
     */
    private ConstraintLayout parent,modal;
    private Button reminderButton, deleteButton,cancelButton,viewInfoButton;
    private ImageView helpIcon;
    private String email;
    /**
     * Set only by onRecyclerItemClick. Its ID is read by the delete and side-effect requests and
     * by the side-effect endpoint check in onDataReceived.
     */
    private Medication medication;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ListItemRecyclerViewAdaptor listItemRecyclerViewAdaptor;
    private Button nothingToAdd;
    /**
     * Error text gathered by the catch blocks. onDataReceived posts it as a toast and clears it,
     * and onCallFailed shows it and resets it.
     */
    String toastMessage ="";


    @Override
    protected void onCreate(Bundle  savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkGateway = new NetworkGateway(this,getApplicationContext());
        // Bound to the main looper so the network callbacks can post view changes such as toasts,
        // the progress indicator and list refreshes.
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated with no root and passed to setContentView at the end of onCreate. The modal and
        // progress indicator are added to this layout as children.
        parent = (ConstraintLayout)inflater.inflate(R.layout.activity_medication,null);
        // attachToRoot is false, so the modal is laid out against parent but not shown until
        // onRecyclerItemClick adds it.
        modal = (ConstraintLayout)inflater.inflate(R.layout.modal_accept_delete,parent,false);

        SharedPreferences pref = getSharedPreferences("user",MODE_PRIVATE);
        // Falls back to an empty string when no email is stored. This value is the Email field of
        // every request body.
        email = pref.getString("Email","");


        Button addButton =  parent.findViewById(R.id.add_med_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AddMedicationActivity.class);
                MedicationActivity.this.startActivity(intent);
            }
        });

       helpIcon = parent.findViewById(R.id.helpIcon);
       helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.myMedicationsPDF);
                MedicationActivity.this.startActivity(intent);
            }
        });

       //Modal controls
        viewInfoButton = modal.findViewById(R.id.view_more_info_button);
        viewInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The modal is taken down first. The side-effect reply is handled in the third
                // branch of onDataReceived.
                parent.removeView(modal);
                getSideEffects();
            }
        });

        deleteButton = modal.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The delete request is built from the current medication. The modal is removed
               // straight after, without waiting for the reply.
               deleteMedication();
                parent.removeView(modal);
            }
        });

        cancelButton = modal.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                parent.removeView(modal);
            }
        });

        nothingToAdd =  parent.findViewById(R.id.no_add_button);
        nothingToAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button leaves the screen the same way the back key does.
                MedicationActivity.this.onBackPressed();
            }
        });


        //list of medications, filled in once the server responds
        recyclerView = parent.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager( this);
        recyclerView.setLayoutManager(layoutManager);

        // The list starts empty. It is filled when the getPatientDrugs reply calls
        // refreshRecyclerViewWithData.
        JSONArray itemArray = new JSONArray();
        listItemRecyclerViewAdaptor = new ListItemRecyclerViewAdaptor(itemArray,this);
        recyclerView.setAdapter(listItemRecyclerViewAdaptor);


        setContentView(parent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and again on every return, for example after AddMedicationActivity
        // closes, so a newly added medication appears.
        getMeds();
    }

    public void deleteMedication(){
        // Taken down again by onDataReceived, onCallFailed or the catch below.
        ProgressIndicator.getInstance().displayProgressIndicator(inflater,parent);

        try {
            JSONObject postBody = new JSONObject();
            postBody.put("Email", email);
            postBody.put("DrugId", medication.ID);
            // On a "success" reply, onDataReceived calls getMeds again so the deleted item
            // disappears.
            networkGateway.postRequest(URL.removePatientDrugs, postBody);
        }
        catch(Exception e){
            ProgressIndicator.getInstance().removeProgressIndicator(parent);
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
        }

    }

    public void getMeds(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater,parent);
        try{
            JSONObject postBody = new JSONObject();
            postBody.put("Email", email);
            networkGateway.postRequest(URL.getPatientDrugs, postBody);
        } catch (Exception e) {
            toastMessage= ErrorHandlerHelper.FilterErrorMessage(e.toString());
        }
    }

    public void getSideEffects(){
        ProgressIndicator.getInstance().displayProgressIndicator(inflater,parent);
        try {
            // The {drugID} placeholder is swapped for the medication's ID before parsing.
            // HttpUrl.parse returns null for an invalid URL, and the resulting exception is caught
            // below, which removes the indicator and shows a toast.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(URL.sideEffects.replace("{drugID}", medication.ID)).newBuilder();
            urlBuilder.addQueryParameter("callSystemName", "Dalretix");
            urlBuilder.addQueryParameter("language", "English");
            urlBuilder.addQueryParameter("useLegacyFormatting","false");

            // The reply is recognised in onDataReceived by rebuilding this same replaced URL and
            // comparing it with the reply's endpoint.
            networkGateway.getFDBRequest(urlBuilder);
        } catch (Exception e) {
            ProgressIndicator.getInstance().removeProgressIndicator(parent);
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens ReminderInfoActivity. Any error text is stored in toastMessage, not shown here.
     */
    public void getReminders(){
        try{
            Intent intent  = new Intent(getApplicationContext(), ReminderInfoActivity.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
            toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
        }
    }

    @Override
    public synchronized void onDataReceived(Response response) {
        //remove indicator
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted for every reply, whatever its status or endpoint, so each request's
                // indicator is taken down exactly once here.
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        String endPoint = NetworkGateway.getEndPoint(response);
        if (response.code() == HttpURLConnection.HTTP_OK) {
            String responseData;
            if(endPoint.equals(URL.getPatientDrugs)) {
                try {
                    responseData = response.body().string();
                    // A successful list reply must be a top-level JSON array. An object or any
                    // other body throws, and its message goes to toastMessage.
                    final JSONArray items = new JSONArray(responseData);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listItemRecyclerViewAdaptor.refreshRecyclerViewWithData(items);
                        }
                    });

                    Log.d("ITEMS", items.toString());
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
            else if (endPoint.equals(URL.removePatientDrugs)){
                try {
                    responseData = response.body().string();
                    final JSONObject obj = new JSONObject(responseData);
                    final String message = obj.getString("message");
                    // Only the exact message "success" triggers a reload. Any other message is
                    // ignored without a toast.
                    if(message.equals("success")) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                               // Posted because getMeds adds the progress indicator, which is a
                               // view change.
                               getMeds();
                            }
                        });
                    }
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
            else
            if (endPoint.equals(URL.sideEffects.replace("{drugID}", medication.ID))){
                try {
                    Boolean sideEffectFound = false;
                    responseData = response.body().string();
                    final JSONObject responseObject = new JSONObject(responseData);
                    final JSONObject monograph = responseObject.getJSONObject("Monograph");
                    final JSONArray sections = monograph.getJSONArray("Sections");
                    // Each section whose code is "S" starts its own DrugInfoActivity with that
                    // section's text. Two such sections would open two screens.
                    for(int i=0;i < sections.length(); i++)
                    {
                        JSONObject section = sections.getJSONObject(i);
                        String sectionCode = section.getString("SectionCode");
                        if(sectionCode.equals("S"))

                        {
                            sideEffectFound = true;
                            Intent intent = new Intent(getApplicationContext(), DrugInfoActivity.class);
                            intent.putExtra("Text", section.getString("Text"));
                            intent.putExtra("Drug", medication.Description);
                            MedicationActivity.this.startActivity(intent);

                        }
                    }
                    // Toast shown when the monograph has no "S" section. A body missing Monograph
                    // or Sections throws instead and goes to toastMessage.
                    if(!sideEffectFound){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.side_effect_not_available),Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
        } //Error
        else {
            try {
                // Error bodies are read for a capitalised "Message" key, unlike the lowercase
                // "message" in delete replies. If the body isn't JSON or lacks the key, the HTTP
                // reason phrase is used.
                String errorData = response.body().string();
                final JSONObject obj = new JSONObject(errorData);
                toastMessage = obj.getString("Message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }
        // toastMessage gathers text from any catch above. It is copied and cleared before posting.
        if(!toastMessage.isEmpty()) {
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
        // The whole failure path runs on the main thread: the indicator is removed, then the
        // filtered exception text is shown and cleared.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //remove indicator
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                //print message to UI
                toastMessage = ErrorHandlerHelper.FilterErrorMessage( ex.toString());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                toastMessage = "";
            }
        });
    }


    @Override
    public void onRecyclerItemClick(Object data) {
        //show the remove / more info modal for the selected medication
        JSONObject listObject = (JSONObject)data;
        // An item without DrugDesc still opens the modal's text with an empty description. The
        // Medication constructor below then throws for the same missing key.
        String description ="";
        try{
            description = listObject.getString("DrugDesc");
        }
        catch(JSONException e)
        {
            description ="";
        }


        TextView descriptionTV = modal.findViewById(R.id.medicine_text);
        descriptionTV.setText(description);
        TextView modal_message = modal.findViewById(R.id.modal_message);
        // The prompt is fixed text; only the description line changes per medication.
        modal_message.setText("Would you like to remove this medication from your Medication List?");
        try {
            // If any of the three fields is missing, the error is shown and the modal does not open.
            medication = new Medication(listObject.getString("DispensableDrugID"), listObject.getString("DrugDesc"),
                    listObject.getString("DrugNameID"));
        }
        catch(JSONException e)
        {
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            return;
        }

        modal.requestFocus();
        // requestFocus is called before the modal is added on top of parent's existing children.
        parent.addView(modal);
    }
}

/*
 * Shows the signed-in user's medical conditions as a list loaded from the server, and lets the
 * user remove one through a confirmation overlay. onCreate builds the screen, the reusable overlay
 * and an empty list adapter, and onResume loads the list through getIllnesses. onDataReceived
 * handles every successful response: a list reply refreshes the adapter on the main thread, and a
 * successful removal starts a new fetch. A row tap stores the chosen condition in illness, which
 * removeIllness reads when delete is pressed, so a tap must come before a delete.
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
import com.dalretix.models.MedicalCondition;
import com.dalretix.recyclerview.recyclerviewadaptors.ListItemRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to NetworkGateway and to the list adapter, so it receives both network results and
 * row taps through these two interfaces.
 */
public class HistoryActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {

    private Button deleteButton;
    private Button cancelButton;
    private Button nothingToAdd;

    private ListItemRecyclerViewAdaptor listItemRecyclerViewAdaptor;

    private Handler mainHandler;
    private ImageView helpIcon;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private NetworkGateway networkGateway;
    private ConstraintLayout parent;
    /**
     * Overlay inflated once and reused; it is attached to parent on a row tap and detached again
     * by delete or cancel.
     */
    private ConstraintLayout modal;
    private LayoutInflater inflater;
    /**
     * Set by onDataReceived when an error needs showing; it is reset to empty before the toast is
     * posted, so each message is shown once.
     */
    String toastMessage = "";
    /**
     * Read from the "user" preferences and sent in every request; it is an empty string when no
     * email was stored.
     */
    private String email;

    /**
     * Condition from the most recent successful row tap; null until then.
     */
    private MedicalCondition illness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.networkGateway = new NetworkGateway(this, getApplicationContext());
        // Bound to the main looper, so network callbacks post every view and toast change through
        // it.
        this.mainHandler = new Handler(getApplicationContext().getMainLooper());

        inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a root because it becomes the whole content view further down.
        this.parent = (ConstraintLayout) inflater.inflate(R.layout.activity_history, null);
        // Inflated against parent for its layout params but not attached, so it only appears once
        // onRecyclerItemClick adds it.
        this.modal = (ConstraintLayout) inflater.inflate(R.layout.modal_allergy, parent,false);

        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        this.email = sharedPreferences.getString("Email", "");

        final Button addHistoryBtn = parent.findViewById(R.id.add_history_button);
        addHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getApplicationContext(), AddDiseaseActivity.class);
                startActivity(myIntent);
            }
        });

        helpIcon= parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.medHistoryPDF);
                startActivity(intent);
            }
        });

        this.deleteButton = modal.findViewById(R.id.delete_button);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is only sent here; the overlay is removed at once, and the list
                // reloads later when the success reply arrives.
                removeIllness();
                parent.removeView(modal);
            }
        });

        this.cancelButton = modal.findViewById(R.id.cancel_button);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.removeView(modal);
            }
        });

        nothingToAdd = parent.findViewById(R.id.no_add_button);
        nothingToAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.recyclerView = parent.findViewById(R.id.list_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Starts empty, so the list shows nothing until the first fetch answers.
        JSONArray dataSources = new JSONArray();
        listItemRecyclerViewAdaptor = new ListItemRecyclerViewAdaptor(dataSources, this);
        recyclerView.setAdapter(listItemRecyclerViewAdaptor);

        this.setContentView(parent);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume means conditions added in AddDiseaseActivity show up on return
        // without extra wiring.
        getIllnesses();
    }

    public void getIllnesses() {
        // The indicator shown here is removed in onDataReceived or onCallFailed.
        ProgressIndicator.getInstance().displayProgressIndicator(this.inflater, this.parent);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Email", this.email);
            this.networkGateway.postRequest(URL.getPatientDiseases , jsonBody);
        } catch (Exception e) {
            e.toString();
        }
    }

    public void removeIllness() {
        // If building or sending the request throws, including when no row was tapped and illness
        // is null, the catch removes the indicator and toasts the filtered error.
        ProgressIndicator.getInstance().displayProgressIndicator(this.inflater, this.parent);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Email", this.email);
            jsonBody.put("DiseaseID",this.illness.ID);
            this.networkGateway.postRequest(URL.removePatientDisease , jsonBody);
        } catch (Exception e) {
            ProgressIndicator.getInstance().removeProgressIndicator(parent);
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public synchronized void onDataReceived(Response response) {
        // Indicator removal is posted first, whatever the status code or endpoint.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        // The endpoint picks the branch; a 200 reply from any other endpoint only removes the
        // indicator.
        String endpoint = NetworkGateway.getEndPoint(response);
        if (response.code() == 200) {
            if(endpoint.equals(URL.getPatientDiseases)){
                try {
                    // The body can be read only once, so it is copied to a string before parsing.
                    String rspStr = response.body().string();
                    final JSONArray items = new JSONArray(rspStr);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread because the adapter changes views; items is
                            // final so the runnable can capture it.
                            listItemRecyclerViewAdaptor.refreshRecyclerViewWithData(items);
                        }
                    });

                    Log.d("ITEMS",items.toString());

                } catch (Exception e) {
                    this.toastMessage= ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }else if(endpoint.equals(URL.removePatientDisease)){
                try {
                    String rspStr = response.body().string();
                    JSONObject jResponse = new JSONObject(rspStr);
                    // Any other message, or a missing field, causes no reload; a missing field
                    // throws into the catch, which sets a toast.
                    if(jResponse.getString("message").equals("success")){
                        // Reload the list once the condition has been removed
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the main thread because getIllnesses shows the
                                // progress indicator on parent.
                                getIllnesses();
                            }
                        });
                    }
                } catch (Exception e) {
                    this.toastMessage= ErrorHandlerHelper.FilterErrorMessage(e.getMessage());

                }
            }
        } else {
            // A non-200 reply prefers the server's "Message" field; if the body is not JSON or
            // lacks that field, the HTTP reason phrase is used instead.
            try {
                String rsp = response.body().string();
                JSONObject obj = new JSONObject(rsp);
                this.toastMessage= obj.getString("Message");
            } catch (Exception e) {
                this.toastMessage= response.message();
            }
        }

        // An empty message, such as an empty reason phrase, shows no toast.
        if (!toastMessage.isEmpty()) {
            // Copied into a final local and the field cleared before posting, so the runnable
            // keeps this message while the next response starts from empty.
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
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(ex.toString()), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRecyclerItemClick(Object data) {
        // Relies on the adapter passing each row as a JSONObject.
        JSONObject illnessObj = (JSONObject) data;
        String descp = "";
        try {
            // A missing description leaves the text empty, but the MedicalCondition step below
            // still fails for that row.
            descp = illnessObj.getString("DiseaseDesc");
        } catch (JSONException e) {
            e.toString();
        }
        final TextView illnessDesc = modal.findViewById(R.id.medicine_text);
        illnessDesc.setText(descp);

        final TextView modal_message = modal.findViewById(R.id.modal_message);
        // Set on every tap because the overlay is shared.
        modal_message.setText("Would you like to remove this condition from your Medical History?");

        try {
            // If either field is missing, the error is shown and the modal does not open.
            this.illness = new MedicalCondition(illnessObj.getString("DiseaseID"), illnessObj.getString("DiseaseDesc"));
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            return;
        }

        // Attaching the overlay to parent shows it above the list until delete or cancel removes
        // it.
        modal.requestFocus();
        this.parent.addView(modal);
    }
}

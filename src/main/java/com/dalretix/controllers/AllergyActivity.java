/*
 * Shows the user's allergy list and lets them remove an entry after a confirmation modal. onResume
 * calls getAllergies, which posts the stored email to URL.getPatientAllergies, so the list is
 * reloaded on each return to the screen, including after AddAllergyActivity. Tapping a row stores
 * an Allergy and opens the modal, and its Delete button calls deleteAllergy. onDataReceived routes
 * each reply by its endpoint: a list reply refreshes the recycler view, and a "success" delete
 * reply starts another getAllergies on the main thread. Errors go into the shared toastMessage
 * field and are shown via mainHandler.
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
import com.dalretix.models.Allergy;
import com.dalretix.recyclerview.recyclerviewadaptors.ListItemRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergyActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {

    /**
     * Bound to the main looper, so network callbacks can post view changes and toasts through it.
     */
    private Handler mainHandler;
    private NetworkGateway networkGateway;
    /**
     * Manually inflated root view; the modal and the progress indicator are added to and removed
     * from it.
     */
    private ConstraintLayout parent;
    private LayoutInflater inflater;
    private Button addAllergyButton;
    private Button nothingToAdd;
    private Button deleteButton;
    private Button cancelButton;
    /**
     * Confirmation overlay that onRecyclerItemClick attaches to parent; Delete and Cancel detach
     * it.
     */
    private ConstraintLayout modal;
    /**
     * Holds an error text found while handling a reply; it is emptied once shown, so an empty
     * value means nothing to display.
     */
    String toastMessage = "";
    /**
     * Read from the "user" preferences; it is "" if no email was stored, and it is sent with both
     * the list and delete requests.
     */
    private String email;
    private ListItemRecyclerViewAdaptor listItemRecyclerViewAdaptor;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Last tapped allergy, set before the modal opens and read by deleteAllergy.
     */
    private Allergy allergy;
    private ImageView helpIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkGateway = new NetworkGateway(this, this.getApplicationContext());

        mainHandler = new Handler(this.getApplicationContext().getMainLooper());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_allergy, null);

        // attachToRoot is false, so the modal stays off screen until a row is tapped.
        modal = (ConstraintLayout) inflater.inflate(R.layout.modal_allergy, parent, false);

        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        email = sharedPreferences.getString("Email", "");

        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.allergyPDF);
                startActivity(intent);
            }
        });

        addAllergyButton = parent.findViewById(R.id.add_allergy_button);
        addAllergyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On return from this screen onResume runs again and reloads the list, so a newly
                // added allergy shows up.
                Intent intent = new Intent(getApplicationContext(), AddAllergyActivity.class);
                startActivity(intent);
            }
        });

        deleteButton = modal.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteAllergy reads the allergy stored when the modal opened, then the modal is
                // removed on the same click.
                deleteAllergy();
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
                // The "nothing to add" button leaves the screen just as the back button does.
                onBackPressed();
            }
        });

        recyclerView = parent.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        JSONArray allergies = new JSONArray();
        listItemRecyclerViewAdaptor = new ListItemRecyclerViewAdaptor(allergies, this);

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
        // Runs on first start and on every later resume, so the list is fetched from the server
        // each time.
        getAllergies();
    }

    public void getAllergies(){

        // Removed by the first runnable in onDataReceived or by onCallFailed.
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {
            JSONObject params = new JSONObject();
            params.put("Email", this.email);

            networkGateway.postRequest(URL.getPatientAllergies, params );

        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Precondition: allergy has been set by onRecyclerItemClick. Sends its ID as "allergyID" with
     * the email to URL.removePatientAllergies.
     */
    public void deleteAllergy(){

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {
            JSONObject params = new JSONObject();
            params.put("Email", this.email);
            params.put("allergyID", this.allergy.ID);

            networkGateway.postRequest(URL.removePatientAllergies, params );

        } catch (Exception ex) {
            // Called from the Delete click on the UI thread, so cleanup and the toast happen
            // directly.
            ProgressIndicator.getInstance().removeProgressIndicator(parent);
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(ex.toString()), Toast.LENGTH_LONG).show();
        }
    }

    // NETWORK DELEGATE METHODS
    @Override
    public synchronized void onDataReceived(final Response response) {

        // Posted first for every reply, so the indicator is removed even when parsing later fails.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        String endPoint = NetworkGateway.getEndPoint(response);

        if (response.code() == 200) {
            if (endPoint.equals(URL.getPatientAllergies)) {
                try {
                    String result = response.body().string();
                    // This endpoint returns a bare JSON array, unlike the drug search, which wraps
                    // its rows in "Items".
                    final JSONArray items =  new JSONArray(result);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are shown in the order the server sent them.
                            listItemRecyclerViewAdaptor.refreshRecyclerViewWithData(items);
                        }
                    });

                    Log.d("ITEMS", items.toString());

                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            } else if (endPoint.equals(URL.removePatientAllergies)) {
                try {
                    String result = response.body().string();

                    JSONObject responseJson = new JSONObject(result);

                    String message = responseJson.getString("message");

                    // Only "success" acts: the list is fetched again, posted to the main thread
                    // because getAllergies adds the progress indicator to the view. Any other
                    // message leaves toastMessage untouched, so no toast appears.
                    if (message.equals("success")) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getAllergies();
                            }
                        });
                    }

                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            }
        } else {
            try {
                // Non-200 replies are expected to carry JSON with a capital "Message"; otherwise
                // the HTTP status message is shown.
                String result = response.body().string();
                result = new JSONObject(result).getString("Message");
                toastMessage = result;
            } catch (Exception ex) {
                toastMessage = response.message();
            }
        }

        // The message is copied and the field reset before posting, so a later reply starts with
        // an empty message.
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
        // Runs on the main thread, where it removes the indicator and shows the filtered text of
        // the whole exception (toString), not only its message.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(ex.toString()), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRecyclerItemClick(Object item) {
        // The adapter passes the clicked row's JSONObject from the getPatientAllergies array.
        JSONObject itemObject = (JSONObject)item;

        String itemDesc = "";

        try{
            // Left as "" if the key is missing; the Allergy below then fails on the same key and
            // the modal stays closed.
            itemDesc = itemObject.getString("AllergyDesc");
        } catch (JSONException ex){
            ex.toString();
        }

        TextView medTextView = modal.findViewById(R.id.medicine_text);
        medTextView.setText(itemDesc);

        TextView modalMessageView = modal.findViewById(R.id.modal_message);
        modalMessageView.setText("Would you like to remove this allergen from your Allergy List?");

        try {
            // Stored for the Delete button. If any field is missing, the error is shown and the
            // modal does not open.
            allergy = new Allergy(
                    itemObject.getString("AllergyID"),
                    itemObject.getString("AllergyDesc"),
                    itemObject.getString("AllergyConceptType"));
        } catch (JSONException ex) {
            Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(ex.toString()), Toast.LENGTH_LONG).show();
            return;
        }


        modal.requestFocus();
        // The modal is added without hiding the keyboard; this screen has no text field of its
        // own.
        parent.addView(modal);
    }
}

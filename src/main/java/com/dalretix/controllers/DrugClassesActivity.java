/*
 * Shows a list of drug classes fetched from the server. When a class is tapped, it shows that
 * class's drugs grouped under subclass headers, and a tapped drug opens a detail screen. onCreate
 * requests the class list and onRecyclerItemClick sends the per-class request, both through
 * networkGateway. Replies are handled in onDataReceived, or in onCallFailed when a call fails;
 * onDataReceived branches on the response's endpoint. A progress indicator is shown before each
 * request and removed when a reply or failure arrives. Results reach the adapter only through
 * tasks posted on mainHandler, and error text passes through the shared toastMessage field before
 * it is shown.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.dalretix.models.Drug;
import com.dalretix.models.DrugClass;
import com.dalretix.recyclerview.recyclerviewadaptors.DrugClassRecyclerViewAdaptor;
import com.dalretix.utilities.ProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for implementing
 * the Drugs By Classes in the database and
 * their information.
 */
public class DrugClassesActivity extends AppCompatActivity implements NetworkInterface, RecyclerItemClickListener {
    /**
     * Sends the POST requests; it is built with this activity, which implements NetworkInterface
     * to receive the replies.
     */
    private NetworkGateway networkGateway;
    /**
     * Bound to the main looper, so UI work coming from the network callbacks is posted through it.
     */
    private Handler mainHandler;
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    /**
     * Receives the class list first and, once a class is picked, the grouped header-and-drug rows
     * for it.
     */
    private DrugClassRecyclerViewAdaptor drugClassRecyclerViewAdaptor;
    /**
     * Filled by whichever response branch fails, taken and reset to "" at the end of
     * onDataReceived, then shown, so a later response starts empty.
     */
    String toastMessage = "";

    /**
     * This method is responsible for setting up the
     * drug class list and requesting the drug classes.
     * @param savedInstanceState This is a state variable
     * that can be used for storing values throughout the
     * lifecycle of this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkGateway = new NetworkGateway(this, getApplicationContext());
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        this.inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is kept in parent because the progress indicator is added to and removed from
        // this view.
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_drug_classes, null);
        setContentView(parent);
        final RecyclerView recyclerView = findViewById(R.id.drug_class_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        drugClassRecyclerViewAdaptor = new DrugClassRecyclerViewAdaptor(this);
        recyclerView.setAdapter(drugClassRecyclerViewAdaptor);
        // Starts the adapter with an empty list so the view has data to bind before the class
        // request returns.
        drugClassRecyclerViewAdaptor.setDrugClassList(new ArrayList<DrugClass>());
        // The first network call; its reply is parsed in onDataReceived under URL.getDrugClasses.
        getDrugClasses();
    }

    /**
     * This method is responsible for retrieving the
     * Drug Classes from the database.
     */
    private void getDrugClasses() {
        // Shown before the request is sent; onDataReceived or onCallFailed removes it.
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
            // The email stored in the "user" preferences is the request body; if the key is absent
            // an empty string is read and still sent.
            String email = preferences.getString("Email", "");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Email", email);
            networkGateway.postRequest(URL.getDrugClasses, jsonObject);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * This method is responsible for retrieving
     * drugs of the Drug Class selected from the database.
     * @param className The name of the Drug Class chosen
     */
    private void getDrugsForDrugClass(String className) {
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
        try {
            SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
            String email = preferences.getString("Email", "");
            JSONObject jsonObject = new JSONObject();
            // The body carries both the chosen class name and the email; the reply is parsed under
            // URL.getDrugsForDrugClass.
            jsonObject.put("DrugClass", className);
            jsonObject.put("Email", email);
            networkGateway.postRequest(URL.getDrugsForDrugClass, jsonObject);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * This method is responsible for determining the URL
     * and parsing through the Response accordingly.
     *
     * @param response This variable contains the response
     *                 from the server which can be parsed
     *                 depending on the URL.
     */
    @Override
    public synchronized void onDataReceived(Response response) {
        // The indicator is removed for every reply that reaches this method, before the status
        // code or endpoint is checked.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });
        // The endpoint picks which of the three parsers below reads the body; a 200 reply for any
        // other endpoint does nothing beyond removing the indicator.
        String endpoint = NetworkGateway.getEndPoint(response);
        if (response.code() == 200) {
            if (endpoint.equals(URL.getDrugClasses)) {
                try {
                    String responseString = response.body().string();
                    // Expects a top-level JSON array; a body that is not one throws, and its
                    // filtered message becomes the toast.
                    final JSONArray items = new JSONArray(responseString);
                    final List<DrugClass> list = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        // One DrugClass per array element, kept in server order.
                        list.add(new DrugClass(false, items.getJSONObject(i), new ArrayList<>()));
                    }

                    // The adapter is only changed from the main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            drugClassRecyclerViewAdaptor.setDrugClassList(list);
                        }
                    });
                    Log.d("ITEMS", items.toString());
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            } else if (endpoint.equals(URL.getDrugsForDrugClass)) {
                //select an item. expecting a list of drugs
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Expects an object shaped as {"results": {"Drugs": [...]}}; a missing key
                    // throws into the catch below and is shown as a toast.
                    final JSONArray resultsArray = jsonObject.getJSONObject("results").getJSONArray("Drugs");
                    final JSONArray sortedResultsArray = new JSONArray();
                    final List<JSONObject> list = new ArrayList<>();

                    //receieved results. now sort them
                    for (int i=0; i<resultsArray.length(); i++) {
                        list.add(resultsArray.getJSONObject(i));
                    }


                    // When either drug has a non-empty Interactions array, the larger
                    // HighestSeverityLevel sorts first, e.g. 3 before 1, and a drug with no
                    // interactions counts as 0 so it falls behind. When neither has interactions,
                    // the Loe strings sort ascending, so "2" comes before an unrecognised value.
                    Collections.sort(list, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            String loeA = new String();
                            String loeB = new String();
                            JSONArray aInteractions = new JSONArray();
                            JSONArray bInteractions = new JSONArray();
                            Integer aSeverity = 0;
                            Integer bSeverity = 0;

                            try {
                                aInteractions = (JSONArray) a.get("Interactions");
                                bInteractions = (JSONArray) b.get("Interactions");

                                loeA = a.optString("Loe");
                                loeB = b.optString("Loe");

                                aSeverity = (Integer) a.get("HighestSeverityLevel");
                                bSeverity = (Integer) b.get("HighestSeverityLevel");
                                if (aInteractions.length() == 0) {
                                    aSeverity = 0;
                                }
                                if (bInteractions.length() == 0) {
                                    bSeverity = 0;
                                }

                                // Every value other than "1" to "4", including a missing key read
                                // as "", becomes "5". That keeps the single-character string
                                // compare in numeric order: "1" < "4" < "5".
                                if (!(loeA.equals("1") || loeA.equals("2") || loeA.equals("3") || loeA.equals("4")))
                                    loeA = "5";

                                if (!(loeB.equals("1") || loeB.equals("2") || loeB.equals("3") || loeB.equals("4")))
                                    loeB = "5";

                            } catch (JSONException e) {
                                // keep the values read before the failure
                            }
                            // Severity compares b against a for descending order, while Loe
                            // compares a against b for ascending order.
                            if (aInteractions.length() > 0 || bInteractions.length() > 0) {
                                return bSeverity.compareTo(aSeverity);
                            } else {
                                return loeA.compareTo(loeB);
                            }
                        }
                    });

                    // Copies the sorted order back into a JSONArray; resultsArray and list hold
                    // the same number of items.
                    for (int i=0; i<resultsArray.length(); i++) {
                        sortedResultsArray.put(list.get(i));
                    }

                    //get all the subclasses for sorting
                    Set<String> subclasses = new HashSet<>();
                    for (int i=0; i<sortedResultsArray.length(); i++) {
                        subclasses.add(sortedResultsArray.getJSONObject(i).getString("Subclass"));
                    }

                    //sort subclasses
                    TreeSet<String> sortedSubclasses = new TreeSet<>(subclasses);

                    //add the subclassses to a new item list
                    final List<Drug> resultsList = new ArrayList<>();

                    // The TreeSet yields subclasses in ascending String order, e.g. "Beta" before
                    // "alpha" because uppercase sorts first. Each subclass yields a header row
                    // followed by its drugs.
                    for (final String subclass : sortedSubclasses) {
                        String subclassTitle = subclass;

                        if ("null" == subclass)
                            subclassTitle = "No Subclass";

                        //each item in sorted list is a subclass parent
                        final Drug parentObj = new Drug(subclassTitle, true, null);
                        // The header is added even when none of its drugs pass the name check
                        // below, which leaves a header with no children.
                        resultsList.add(parentObj);

                        //add dependencies (child objects)
                        for (int i=0; i<resultsArray.length(); i++) {
                            // Scanning the sorted array keeps the severity and Loe order inside
                            // each subclass group.
                            if (sortedResultsArray.getJSONObject(i).getString("Subclass").equals(subclass)) {
                                //each item in sorted list is a subclass child
                                final Drug childObj = new Drug(subclassTitle, false, sortedResultsArray.getJSONObject(i));
                                //add child if it has a drug name
                                String itemName = childObj.containerData.get("DrugName").toString();
                                // Only drugs with a non-blank DrugName become rows under the
                                // header.
                                if (itemName != null && itemName != "null" && !itemName.trim().isEmpty())
                                    resultsList.add(childObj);
                            }
                        }
                    }

                    //add selectable drugs to recyclerview
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the flat header-and-drug list to the adapter as the children
                            // of the selected class.
                            drugClassRecyclerViewAdaptor.setChildrenForSelectedParent(resultsList);
                        }
                    });
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            } else if (endpoint.equals(URL.addPatientDisease)) {
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    String message = jsonObject.getString("message");
                    // Only the exact message "success" closes the screen; any other message is
                    // shown as a short toast.
                    if (message.equals("success")) {
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
        } else {
            try {
                // For non-200 replies the server's "Message" field is used. If the body is not
                // JSON or lacks that key, the HTTP reason phrase from response.message() is used
                // instead.
                String responseString = response.body().string();
                JSONObject jsonObject = new JSONObject(responseString);
                toastMessage = jsonObject.getString("Message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }
        // Cleared before the task is posted, once the toast's text has been taken.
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

    /**
     * This method is responsible for displaying an error
     * message if the call to the server fails.
     *
     * @param call Call from server
     * @param e    This is an exception that can be thrown
     *             in case of any errors.
     */
    @Override
    public void onCallFailed(Call call, final Exception e) {
        // On failure, one main-looper task removes the indicator and then sets, shows and clears
        // toastMessage.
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
     * This method is responsible for handling the click
     * of a recycler view item.
     * @param clickedObject The variable containing the item
     *                      that was clicked on.
     */
    @Override
    public void onRecyclerItemClick(Object clickedObject) {
        // Class rows start a drug request; drug rows open a detail screen.
        if (clickedObject instanceof DrugClass) {
            DrugClass drugClassObj = (DrugClass) clickedObject;
            String className = "";
            try {
                // If "Class" cannot be read, className stays "" and the request is still sent with
                // it.
                className = (String) drugClassObj.sectionData.get("Class");
            } catch (JSONException e) {
                e.toString();
            }
            getDrugsForDrugClass(className);
        } else if (clickedObject instanceof Drug) {
            Drug drugObj = (Drug) clickedObject;
            JSONArray interactions = null;
            try {
                interactions = (JSONArray) drugObj.containerData.get("Interactions");
            } catch (JSONException e) {
                e.toString();
            }
            // A drug with any interactions opens the interaction screen, passing the whole array
            // as a JSON string; otherwise the Loe screen opens.
            if (interactions.length() > 0) {
                Intent intent = new Intent(getApplicationContext(), DrugClassInteractionActivity.class);
                intent.putExtra("Interactions", interactions.toString());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), LoeMessageActivity.class);
                try {
                    String loe = drugObj.containerData.get("Loe").toString();
                    String message = drugObj.containerData.get("Message").toString();
                    // A Loe outside "1" to "4" is sent as "0", together with a fixed no-evidence
                    // message in place of the server's Message.
                    if (!(loe.equals("1") || loe.equals("2") || loe.equals("3") || loe.equals("4"))) {
                        loe = "0";
                        message = "Based on Pharmacogenomics Knowledge Database, there is not existing scientific data to support genetic association for this drug at this time. Please consult with your healthcare provider.";
                    }
                    intent.putExtra("loe", loe);
                    intent.putExtra("drugname", drugObj.containerData.get("DrugName").toString());
                    intent.putExtra("message", message);
                } catch (JSONException e) {
                    // If Loe, Message or DrugName cannot be read, a toast is shown and no screen
                    // opens.
                    Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
                    return;
                }
                startActivity(intent);
            }
        }
    }
}

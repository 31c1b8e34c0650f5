/*
 * Runs the app's main three-tab home screen: profile, medication checks and reports. Each icon
 * opens another activity, and the genetic-results buttons are kept in step with the server.
 * onCreate builds the view tree and a detached modal, wires the listeners and tabs, then calls
 * updatePatientInfo to post the user and installation ids through NetworkGateway. Replies arrive
 * in onDataReceived, which writes verification, lifestyle and linked-patient data into the "user"
 * preferences. UI work goes back to the main looper through mainHandler, where saveVerifiedInfo
 * swaps the button images and the tags that handleGeneticButtonAction reads. The toastMessage
 * field and the static lifestyleSet flag are shared between the response callbacks and the posted
 * runnables.
 */
package com.dalretix.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.FileHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is both the NetworkInterface for its own NetworkGateway and the click listener for
 * the three tab title views; every other icon gets its own anonymous listener.
 */
public class TabActivity extends AppCompatActivity implements NetworkInterface, View.OnClickListener {

    private TabHost tabHost;
    private TextView geneticsTextView, reportsTextView, profileTextView, userNameTextView;
    /**
     * sendReportGeneticButton and profileGeneticButton carry a GeneticButtonType tag, and that tag
     * alone decides where a tap on either button leads.
     */
    private ImageView profileGeneticButton, sendReportGeneticButton, medication, history, logout,
            allergies, lifestyle, sendReport, sendAdvancedReport, contactInfo, checkCovid,
            checkMeds, warnings, supportIcon, drugClasses, userIcon, healthcareUpdates;
    private LayoutInflater inflater;
    /**
     * parent is the root later passed to setContentView. modal is inflated against parent but left
     * detached: displayGeneticCodeVerifiedMessage adds it and its OK button removes it again.
     */
    private ConstraintLayout parent, modal;
    private NetworkGateway networkGateway;
    /**
     * Static, so its value outlives a single instance of the activity. onDataReceived sets it from
     * the server's hasLifeStyleData and sets it to true after opening LifestyleActivity, so
     * replies that don't reset it, such as a geneticResults or error reply, don't open that screen
     * again.
     */
    static Boolean lifestyleSet = false;

    /**
     * sampleID and sampleCode are filled from the "results" object of a verified update reply,
     * then written to preferences by saveVerifiedInfo.
     */
    String sampleID;
    String sampleCode;
    private TextView txtApiRoot;

    /**
     * Written by the branches of onDataReceived and onCallFailed; an empty string means no toast.
     */
    String toastMessage = "";
    /**
     * Bound to the main looper so network callbacks can post view and toast work to the UI thread.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes this activity, which implements NetworkInterface, so the gateway's replies can be
        // routed to onDataReceived and onCallFailed.
        this.networkGateway = new NetworkGateway(this, this.getApplicationContext());

        this.mainHandler = new Handler(this.getApplicationContext().getMainLooper());

        this.inflater = (LayoutInflater) this.getApplicationContext().getSystemService(this.getApplicationContext().LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, and the tree is set as content only at the end of onCreate, so
        // every lookup here goes through parent rather than the activity.
        this.parent = (ConstraintLayout) this.inflater.inflate(R.layout.activity_tab, null);
        // attachToRoot is false: parent only supplies layout params, and the modal stays off
        // screen until displayGeneticCodeVerifiedMessage adds it.
        this.modal = (ConstraintLayout) this.inflater.inflate(R.layout.modal_message, parent, false);

        this.sendReportGeneticButton = parent.findViewById(R.id.sendReportGeneticButton);
        this.profileGeneticButton = parent.findViewById(R.id.profileGeneticButton);
        medication = parent.findViewById(R.id.medication);
        history = parent.findViewById(R.id.history);
        allergies = parent.findViewById(R.id.allergies);
        lifestyle = parent.findViewById(R.id.lifestyle);
        sendReport = parent.findViewById(R.id.basicReport);
        sendAdvancedReport = parent.findViewById(R.id.advancedReport);
        checkMeds = parent.findViewById(R.id.medicationConflicts);
        warnings = parent.findViewById(R.id.warnings);
        contactInfo = parent.findViewById(R.id.contactinfo);
        checkCovid = parent.findViewById(R.id.covid);
        logout = parent.findViewById(R.id.changeUsers);

        this.supportIcon = parent.findViewById(R.id.supportIcon);
        this.supportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SupportPopupActivity.class);
                startActivity(intent);
            }
        });

        this.userIcon = parent.findViewById(R.id.userIcon);
        this.userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChangeUserActivity.class);
                startActivity(intent);
            }
        });

        this.drugClasses = parent.findViewById(R.id.drugClasses);
        this.drugClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on each tap, so a status changed by a later server reply is honoured. A
                // missing or false GenesProcessed leads to NoGeneticResultsActivity instead of the
                // drug class list.
                SharedPreferences sharedPref = getSharedPreferences("user", MODE_PRIVATE);
                Boolean genesProcessed = sharedPref.getBoolean("GenesProcessed", false);

                if (!genesProcessed) {
                    Intent intent = new Intent(getApplicationContext(), NoGeneticResultsActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), DrugClassesActivity.class);
                    startActivity(intent);
                }
            }
        });

        this.healthcareUpdates = parent.findViewById(R.id.healthcareUpdates);
        this.healthcareUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                // The PDF location is handed over as the "pdfUrl" extra.
                intent.putExtra("pdfUrl", URL.healthAlertsPDF);
                startActivity(intent);
            }
        });

        this.userNameTextView = parent.findViewById(R.id.userNameTextView);

        SharedPreferences sharedPref = this.getSharedPreferences("user", MODE_PRIVATE);
        String firstName = sharedPref.getString("FirstName", "");
        String lastName = sharedPref.getString("LastName", "");
        String middleInit = sharedPref.getString("MiddleInitial","");
        String suffix = sharedPref.getString("Suffix", "");
        String fullName = sharedPref.getString("FullName", "");

        // Only the stored FullName is shown; a missing key leaves the label empty.
        this.userNameTextView.setText(fullName);

        this.sendReportGeneticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is null until the first saveVerifiedInfo call sets it. A null tag is not
                // GENETICCODEVERIFIED, so it takes the EnterCodeActivity branch.
                GeneticButtonType curGeneticButtonType = (GeneticButtonType) sendReportGeneticButton.getTag();
                TabActivity.this.handleGeneticButtonAction(curGeneticButtonType);
            }
        });

        this.profileGeneticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tag rule as the send-report genetic button: only GENETICCODEVERIFIED opens
                // the genetic report.
                GeneticButtonType curGeneticButtonType = (GeneticButtonType) profileGeneticButton.getTag();
                TabActivity.this.handleGeneticButtonAction(curGeneticButtonType);
            }
        });

        this.medication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.MEDICATION);
            }
        });

        this.checkCovid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.COVID);
            }
        });

        this.history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.HISTORY);
            }
        });

        this.allergies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.ALLERGIES);
            }
        });

        this.lifestyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.LIFESTYLE);
            }
        });

        this.contactInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.INFO);
            }
        });

        this.logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.LOGOUT);
            }
        });

        this.sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.SEND_REPORT);
            }
        });

        this.sendAdvancedReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.SEND_ADVANCED_REPORT);
            }
        });

        this.checkMeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.CHECK_MEDS);
            }
        });

        this.warnings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(TABS.WARNINGS);
            }
        });

        this.tabHost = this.parent.findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is looked up by id instead of being
        // hosted by a TabActivity.
        this.tabHost.setup();

        // The order of these three addTab calls fixes indexes 0, 1 and 2, which the title loop and
        // onClick depend on. The indicator labels set here are later replaced by the loop below.
        TabHost.TabSpec spec = this.tabHost.newTabSpec("My Profile");
        spec.setIndicator("My Profile");
        spec.setContent(R.id.profileTab);
        this.tabHost.addTab(spec);

        spec = this.tabHost.newTabSpec("Warnings");
        spec.setIndicator("Check Meds");
        spec.setContent(R.id.checkMedsTab);
        this.tabHost.addTab(spec);

        spec = this.tabHost.newTabSpec("Send Report");
        spec.setIndicator("Send Reports");
        spec.setContent(R.id.reportTab);
        this.tabHost.addTab(spec);

        // TABS.MEDICATION is 1, so this navigation constant doubles as a tab index and selects
        // index 1, the checkMedsTab content.
        this.tabHost.setCurrentTab(TABS.MEDICATION);

        // set default name color, second tab is active at startup
        this.userNameTextView.setBackgroundColor(Color.parseColor("#a552c7"));

        // Styles each tab title view. The loop runs over the three tabs added above, so i takes
        // the values 0, 1 and 2.
        for (int i = 0; i < this.tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/futur.ttf"));
            tv.setTextColor(Color.WHITE);

            if(i == 0) { // Profile tab
                tv.setText("Profile");
                tv.setBackgroundResource(R.drawable.profile_tab_selector);
                this.profileTextView = tv;
            } else if (i == 1) { // Select the initial tab and define a custom background.
                tv.setText("Warnings");
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setBackgroundResource(R.drawable.genes_tab_selector);
                this.geneticsTextView = tv;
            } else if (i == 2) {
                tv.setText("Reports");
                tv.setBackgroundResource(R.drawable.reports_tab_selector);
                this.reportsTextView = tv;
            }

            // The tag is a boxed Integer. onClick matches views by equals on it and uses its
            // hashCode as the tab index, which for an Integer is the value itself; for example,
            // tag 2 switches to tab 2.
            tv.setTag(i);
            tv.setAllCaps(false);
            tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            tv.setTextSize(12);
            tv.setTypeface(Typeface.DEFAULT);
            tv.setPadding(0,0,0,25);
            // A click on the title view goes to this listener, so onClick is responsible for
            // switching tabs itself.
            tv.setOnClickListener(this);
        }

        // Version
        TextView versionDisplayView = parent.findViewById(R.id.versionDisplayView);
        String displayString = "Dalretix version 1.30";
        versionDisplayView.setText(displayString);

        TextView copyrightDisplayView = parent.findViewById(R.id.copyrightDisplayView);
        // The year comes from the device clock when the screen is created.
        displayString = "©" + Calendar.getInstance().get(Calendar.YEAR) + " Dalretix, LLC. All rights reserved";
        copyrightDisplayView.setText(displayString);

        this.txtApiRoot = parent.findViewById(R.id.txtRootApi);
        // Shows which API root the build talks to; the check below hides it for the production
        // root.
        this.txtApiRoot.setText(URL.apiRoot);

        // Controls visibility and text for root api on TAB activity screen
        // for development builds only
        if (URL.apiRoot == URL.productionApiRoot) {
            this.txtApiRoot.setVisibility(View.GONE);
        }

        //Add event handler for the ok button
        Button btn = this.modal.findViewById(R.id.ok_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detaching the modal lets it be added again later; calling addView on a view that
                // still has a parent throws IllegalStateException.
                parent.removeView(modal);
            }
        });

        // The request goes out before setContentView, so the progress indicator is attached to
        // parent while parent is not yet shown; the next line makes parent the content.
        updatePatientInfo();

        // From here on parent is the activity's content view, and every view looked up above
        // belongs to it.
        this.setContentView(this.parent);
    }

    /**
     * Execute click event based on supplied view
     *
     * @param view View that was clicked.
     */
    @Override
    public void onClick(View view) {
        int currentTabIndex;

        // Only the three tab title views are registered with this listener, and each carries an
        // Integer tag from 0 to 2. Each branch selects its tab and tints the name bar. Profile (0)
        // and Reports (2) also recheck genetics, while Warnings (1) does not. For example, tapping
        // Reports selects tab 2, sets #f2653d, and calls checkGeneticsStatus.
        Object tag = view.getTag();
        if (tag.equals(this.profileTextView.getTag())) {
            this.profileTextView.setSelected(true);
            currentTabIndex = tag.hashCode();
            this.tabHost.setCurrentTab(currentTabIndex);
            this.userNameTextView.setBackgroundColor(Color.parseColor("#E34A99"));
            this.checkGeneticsStatus();
        } else if (tag.equals(this.geneticsTextView.getTag())) {
            this.geneticsTextView.setSelected(true);
            currentTabIndex = tag.hashCode();
            this.tabHost.setCurrentTab(currentTabIndex);
            this.userNameTextView.setBackgroundColor(Color.parseColor("#a552c7"));
        } else if (tag.equals(this.reportsTextView.getTag())) {
            this.reportsTextView.setSelected(true);
            currentTabIndex = tag.hashCode();
            this.tabHost.setCurrentTab(currentTabIndex);
            this.userNameTextView.setBackgroundColor(Color.parseColor("#f2653d"));
            this.checkGeneticsStatus();
        }
    }

    /**
     * Checks for genetic code verification
     *
     */
    private void checkGeneticsStatus() {
        // A refresh is requested only while GenesProcessed is false. Once a verified reply has
        // been stored, switching tabs makes no network call.
        SharedPreferences sharedPref = this.getSharedPreferences("user", MODE_PRIVATE);
        Boolean genesProcessed = sharedPref.getBoolean("GenesProcessed", false);

        if (!genesProcessed) {
            //reCheck if code already processed this will update the screen
            this.updatePatientInfo();
        }
    }

    /**
     * Any value other than GENETICCODEVERIFIED takes the first branch, including a null tag.
     */
    private void handleGeneticButtonAction(GeneticButtonType geneticButtonType) {
        if(geneticButtonType != GeneticButtonType.GENETICCODEVERIFIED) {
            // EnterCodeActivity opens NoGeneticResultsActivity over itself while no results are
            // linked; leaving that screen goes on to entering a sample code.
            navigateTo(TABS.RESULTS);
        } else {
            // The verified path opens SendReportActivity with reportType "genetic"; the basic and
            // advanced report icons use the same activity with different reportType values.
            Intent intent = new Intent(getApplicationContext(), SendReportActivity.class);
            intent.putExtra("reportType", "genetic");
            startActivity(intent);
        }
    }

    /**
     * Shows the progress indicator and posts the stored Email as "UserID" to the geneticResults
     * endpoint. The PDF reply is handled in the geneticResults branch of onDataReceived. The toast
     * appears as soon as the request is issued, not when the reply arrives.
     */
    public void getGeneticResults() {
        ProgressIndicator.getInstance().displayProgressIndicator(this.inflater, this.parent);

        try {
            SharedPreferences sharedPref = this.getSharedPreferences("user", MODE_PRIVATE);
            String email = sharedPref.getString("Email", "");

            //Load JSON payload for post request
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("UserID", email);

            this.networkGateway.postRequest(URL.geneticResults, jsonParam);

            Toast toast = Toast.makeText(this.getApplicationContext(), "Accessing Genetic Report... please wait", Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            String x = e.toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Maps a TABS constant to the activity it opens; a value that matches no case does nothing.
     * GENE_TEST, ALLERGY_TEST and ANCESTRY_TEST all open MessageActivity with no extras.
     * SEND_PROFILE opens SendReportActivity without a reportType.
     */
    private void navigateTo(int tab) {
        switch(tab) {
            case TABS.RESULTS:
                // All cases share one switch block, so the intent variable declared in this case
                // is reused by the assignments in the later cases.
                Intent intent = new Intent(getApplicationContext(), EnterCodeActivity.class);
                startActivity(intent);
                break;
            case TABS.MEDICATION:
                intent = new Intent(getApplicationContext(), MedicationActivity.class);
                startActivity(intent);
                break;
            case TABS.HISTORY:
                intent = new Intent(getApplicationContext(), HistoryActivity.class);
                startActivity(intent);
                break;
            case TABS.ALLERGIES:
                intent = new Intent(getApplicationContext(), AllergyActivity.class);
                startActivity(intent);
                break;
            case TABS.LIFESTYLE:
                intent = new Intent(getApplicationContext(), LifestyleActivity.class);
                startActivity(intent);
                break;
            case TABS.GENE_TEST:
                intent = new Intent(getApplicationContext(), MessageActivity.class);
                startActivity(intent);
                break;
            case TABS.ALLERGY_TEST:
                intent = new Intent(getApplicationContext(), MessageActivity.class);
                startActivity(intent);
                break;
            case TABS.ANCESTRY_TEST:
                intent = new Intent(getApplicationContext(), MessageActivity.class);
                startActivity(intent);
                break;
            case TABS.SEND_REPORT:
                intent = new Intent(getApplicationContext(), SendReportActivity.class);
                intent.putExtra("reportType", "basic");
                startActivity(intent);
                break;
            case TABS.SEND_ADVANCED_REPORT:
                intent = new Intent(getApplicationContext(), SendReportActivity.class);
                intent.putExtra("reportType", "advanced");
                startActivity(intent);
                break;
            case TABS.SEND_PROFILE:
                intent = new Intent(getApplicationContext(), SendReportActivity.class);
                startActivity(intent);
                break;
            case TABS.CHECK_MEDS:
                intent = new Intent(getApplicationContext(), LookupDrugActivity.class);
                startActivity(intent);
                break;
            case TABS.WARNINGS:
                intent = new Intent(getApplicationContext(), WarningsActivity.class);
                startActivity(intent);
                break;
            case TABS.INFO:
                intent = new Intent(getApplicationContext(), UpdateInfoActivity.class);
                startActivity(intent);
                break;
            case TABS.LOGOUT:
                intent = new Intent(getApplicationContext(), ChangeUserActivity.class);
                startActivity(intent);
                break;
            case TABS.COVID:
                intent = new Intent(getApplicationContext(), CovidWarningsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Posts UserId, Email and InstallationId to the updatePatientInfo endpoint; keys missing from
     * preferences are sent as empty strings. It runs from onCreate and from checkGeneticsStatus,
     * and the reply drives the update branch of onDataReceived.
     */
    public void updatePatientInfo() {
        ProgressIndicator.getInstance().displayProgressIndicator(this.inflater, this.parent);

        try {
            SharedPreferences sharedPref = this.getSharedPreferences("user", MODE_PRIVATE);
            String userId = sharedPref.getString("UserId", "");
            String email = sharedPref.getString("Email", "");

            // The installation id lives in a separate "installation" file, so the clear of "user"
            // in Logout leaves it in place.
            SharedPreferences installation = this.getSharedPreferences("installation", MODE_PRIVATE);
            String installationId = installation.getString("InstallationId", "");

            //Load JSON payload for post request
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("UserId", userId);
            jsonParam.put("Email", email);
            jsonParam.put("InstallationId", installationId);

            this.networkGateway.postRequest(URL.updatePatientInfo, jsonParam);
        } catch (Exception e) {
            String x = e.toString();
        }
    }

    /**
     * Save validated genetic code
     *
     * @param verified whether the genetic code has been verified
     */
    public void saveVerifiedInfo(Boolean verified) {
        // Reached on the main thread from onDataReceived after that method has already committed
        // the same keys. With verified true it rewrites SampleID and SampleCode from the fields;
        // with false it blanks them.
        SharedPreferences sharedPref = this.getSharedPreferences("user", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if(verified) {
            editor.putString("SampleID", this.sampleID);
            editor.putString("SampleCode", this.sampleCode);
            editor.putBoolean("GenesProcessed", true);
        } else {
            editor.putString("SampleID", "");
            editor.putString("SampleCode", "");
            editor.putBoolean("GenesProcessed", false);
        }

        // commit writes synchronously, so the value read back just below reflects this edit.
        editor.commit();

        sharedPref = this.getSharedPreferences("user", MODE_PRIVATE);
        Boolean genesProcessed = sharedPref.getBoolean("GenesProcessed", false);
        // The committed GenesProcessed value decides which images and tags both genetic buttons
        // receive.
        validateGeneticCodeVerification(genesProcessed);
    }

    /**
     * Both buttons always get the same image state and the same tag, so a tap on either one leads
     * to the same place.
     */
    private void validateGeneticCodeVerification(Boolean verified) {
        if (verified) {
            this.sendReportGeneticButton.setImageResource(R.drawable.genetic_test_results);
            this.sendReportGeneticButton.setTag(GeneticButtonType.GENETICCODEVERIFIED);
            this.profileGeneticButton.setImageResource(R.drawable.genetics_results_linked);
            this.profileGeneticButton.setTag(GeneticButtonType.GENETICCODEVERIFIED);
        }
        else {
            this.sendReportGeneticButton.setImageResource(R.drawable.genetics_results_not_linked);
            this.sendReportGeneticButton.setTag(GeneticButtonType.GENETICCODENOTVERIFIED);
            this.profileGeneticButton.setImageResource(R.drawable.genetics_results_not_linked);
            this.profileGeneticButton.setTag(GeneticButtonType.GENETICCODENOTVERIFIED);
        }
    }

    /**
     * Display genetic code verification notifcation
     *
     */
    private void displayGeneticCodeVerifiedMessage() {
        // The text sends the user to the Reports tab, which is index 2 in the tab order set up in
        // onCreate.
        String message = "Your genetic lab work has been processed and is now successfully linked to your app profile. To view your genetic results please navigate to the Reports tab and click the \"My Genetic Results\" button.";

        TextView modalLabel = this.modal.findViewById(R.id.modal_description);
        modalLabel.setText(message);

        this.modal.requestFocus();
        // The modal is added on top of parent and stays until its OK button removes it.
        this.parent.addView(this.modal);
    }

    // Start onDataReceived
    @Override
    public synchronized void onDataReceived(Response response) {
        // The progress indicator is removed for every reply, successful or not, before the reply
        // is examined.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        // The endpoint picks the branch below. A 200 reply from any other endpoint does no work
        // apart from the shared toast and lifestyle step at the end.
        String url = NetworkGateway.getEndPoint(response);

        // Only status 200 counts as success; every other code takes the error branch.
        if (response.code() == 200) {
            if (url.equals(URL.geneticResults)) {
                try {
                    // The response body is streamed into the cache directory as Report.pdf,
                    // replacing any earlier copy. Only the file name is passed to the viewer.
                    File file = new File(this.getApplicationContext().getCacheDir(),"Report.pdf");
                    InputStream in = response.body().byteStream();
                    FileHelper.copyInputStreamToFile(in, file);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG);
                            toast.show();

                            Intent intent = new Intent(getApplicationContext(), PDFViewer2Activity.class);
                            intent.putExtra("pdfFilename", "Report.pdf");
                            startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
            else if(url.equals(URL.updatePatientInfo)) {
                try {
                    String JSONString = response.body().string();
                    final JSONObject patientInfo = new JSONObject(JSONString);
                    // getBoolean throws if a key is missing, which sends control to the catch. The
                    // editor is then never committed, so nothing from this reply is stored.
                    final Boolean verified = patientInfo.getBoolean("isVerified");
                    lifestyleSet = patientInfo.getBoolean("hasLifeStyleData");

                    SharedPreferences sharedPref = this.getSharedPreferences("user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // Store linked patient info.
                    if (!patientInfo.isNull("linkedPatients")) {
                        // The array is stored as its JSON text under "linkedPatients". A JSON null
                        // or missing value stores a null string instead, which SharedPreferences
                        // treats like removing the key.
                        JSONArray linkedPatients = patientInfo.getJSONArray("linkedPatients");
                        for (int i = 0; i < linkedPatients.length(); i++) {
                            JSONObject patient = (JSONObject) linkedPatients.get(i);
                        }
                        editor.putString("linkedPatients", linkedPatients.toString());
                    } else {
                        editor.putString("linkedPatients", null);
                    }

                    // Reads the old GenesProcessed value before this edit overwrites it, so the
                    // modal appears only when the stored value changes from false to true. For
                    // example, stored false and isVerified true shows the modal. The next reply
                    // then finds true stored and shows nothing.
                    if (verified && !sharedPref.getBoolean("GenesProcessed", false)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                displayGeneticCodeVerifiedMessage();
                            }
                        });
                    }

                    editor.putBoolean("GenesProcessed", verified);
                    editor.putBoolean("LifeStyleDataSavedStatus", lifestyleSet);

                    // The "results" object is read only for a verified patient; if it is missing,
                    // the catch below abandons the whole edit.
                    if (verified) {
                        JSONObject results = patientInfo.getJSONObject("results");
                        this.sampleCode = results.getString("SampleCode");
                        this.sampleID = results.getString("SampleID");
                        editor.putString("SampleID", this.sampleID);
                        editor.putString("SampleCode", this.sampleCode);
                    }

                    // Committed before saveVerifiedInfo is posted, so that method's re-read sees
                    // this reply's GenesProcessed value.
                    editor.commit();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread because saveVerifiedInfo ends by changing
                            // views.
                            saveVerifiedInfo(verified);
                        }
                    });
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.toString());
                }
            }
        } else {
            try {
                // A 401 clears the user and returns to login, then still reads the body for a
                // message. Because the activity is finishing, the lifestyle step at the end is
                // skipped.
                if(response.code() == 401) {
                    Logout();
                    this.finish();
                }

                try {
                    // Prefers the "Message" field of a JSON error body. If the body is not JSON or
                    // lacks that field, it falls back to the HTTP reason phrase.
                    String responseText = response.body().string();
                    final JSONObject exception = new JSONObject(responseText);
                    toastMessage = exception.getString("Message");
                } catch (Exception ex) {
                    String x = ex.toString();
                    toastMessage = response.message();
                }
            } catch (Exception e) {
                toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.toString());
            }
        }

        // toastMessage is a shared field that the branches above fill in. An empty string means
        // there is nothing to show; its text is taken and reset here so the next response starts
        // clean.
        final String msg = toastMessage;
        toastMessage = "";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!msg.isEmpty()) {
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                }

                // Process Life Style
                if(!lifestyleSet && !isFinishing()) {
                    // Opens LifestyleActivity when the server reported no lifestyle data and the
                    // activity is not finishing. lifestyleSet starts false, so any reply that
                    // reaches this point before an update reply has set the flag also opens the
                    // screen once.
                    Intent intent = new Intent(getApplicationContext(), LifestyleActivity.class);
                    startActivity(intent);
                    lifestyleSet = true;
                }
            }
        });
    }
    // End onDataReceived

    // Start onCallFailed
    @Override
    public void onCallFailed(Call call, Exception ex) {
        // Handles transport failures. The indicator removal, message filtering and toast all run
        // inside one runnable on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);

                toastMessage  = ErrorHandlerHelper.FilterErrorMessage(ex.toString());

                Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
    // End onCallFailed

    public  void Logout(){
        // Clears every key in the "user" preferences but not the "installation" file.
        SharedPreferences userInfo = this.getSharedPreferences("user", this.MODE_PRIVATE);
        SharedPreferences.Editor edit = userInfo.edit();
        edit.clear();
        edit.commit();

        userInfo = this.getSharedPreferences("user", this.MODE_PRIVATE);
        edit = userInfo.edit();
        edit.clear();
        edit.commit();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing activities, so Back from the
        // login screen can't return to this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        this.finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back opens ChangeUserActivity instead of finishing this screen,
        // and this activity stays underneath it.
        Intent intent = new Intent(getApplicationContext(), ChangeUserActivity.class);
        startActivity(intent);
    }

    /**
     * Codes understood by navigateTo, unique from 0 to 15. MEDICATION (1) is also used as the
     * starting tab index in onCreate.
     */
    public class TABS {
        public static final int RESULTS = 0;
        public static final int MEDICATION = 1;
        public static final int HISTORY = 2;
        public static final int ALLERGIES = 3;
        public static final int LIFESTYLE = 4;
        public static final int GENE_TEST = 5;
        public static final int ALLERGY_TEST = 6;
        public static final int ANCESTRY_TEST = 7;
        public static final int SEND_REPORT = 8;
        public static final int SEND_ADVANCED_REPORT = 9;
        public static final int SEND_PROFILE = 10;
        public static final int CHECK_MEDS = 11;
        public static final int WARNINGS = 12;
        public static final int INFO = 13;
        public static final int LOGOUT = 14;
        public static final int COVID = 15;
    }

    /**
     * Values stored as the tag on both genetic buttons; validateGeneticCodeVerification is the
     * only code that sets them.
     */
    public enum GeneticButtonType {
        GENETICCODENOTVERIFIED,
        GENETICCODEVERIFIED,
    }
}

/*
 * Lets the user whose email is stored in the "user" SharedPreferences enter a sample code, checks
 * it with the server, and records the result in those preferences. On creation it reads the stored
 * email and flags. It starts NoGeneticResultsActivity unless a processed sample ID is stored, and
 * it asks the server whether this user already has a verified code. Requests go out through
 * NetworkGateway, and replies come back in onDataReceived, which picks a branch by endpoint and
 * posts every view or preference change to mainHandler. A successful check saves the flags, shows
 * the success panel and opens SendReportActivity two seconds later through reportGenerationTimer.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.FileHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.helpers.SoftKeyboardHelper;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class EnterCodeActivity extends AppCompatActivity implements NetworkInterface {

    private Button checkCode;
    private NetworkGateway networkGateway;
    private EditText code;
    private ConstraintLayout parent;
    private LayoutInflater inflater;
    /**
     * Bound to the main looper. The network callbacks and the timer task reach the views and start
     * activities only by posting Runnables here.
     */
    private Handler mainHandler;
    private LinearLayout success;
    private TextView subtitle;
    /**
     * Read once in onCreate and sent as "UserID" in every request. It is an empty string when no
     * "Email" entry is stored.
     */
    private String userEmail;
    /**
     * Set by the network callbacks and shown by a runnable on the main thread; it is cleared as
     * soon as its text is taken for display. An empty string means there is nothing to show.
     */
    String toastMessage = "";
    private ImageView helpIcon;
    /**
     * Set only by a hasCodeBeenVerified reply whose isVerified is true, and then written to
     * preferences by saveVerifiedInfo on the main thread. Until such a reply arrives they are
     * null.
     */
    private String sampleID,sampleCode;
    /**
     * Created once in onCreate. After cancel() in onBackPressed or onDestroy this Timer cannot
     * schedule tasks again.
     */
    private Timer reportGenerationTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkGateway = new NetworkGateway(this, getApplicationContext());
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater)getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root so that parent can be handed to ProgressIndicator as its
        // container and then set as the content view at the end of onCreate.
        parent = (ConstraintLayout)inflater.inflate(R.layout.activity_enter_code, null);
        code = parent.findViewById(R.id.code);
        subtitle = parent.findViewById(R.id.subtitle);
        checkCode = parent.findViewById(R.id.checkResultsButton);
        checkCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                verifyCode();

            }
        });
        success = parent.findViewById(R.id.successBackground);

        SharedPreferences pref = getSharedPreferences("user",MODE_PRIVATE);
        userEmail = pref.getString("Email","");
        Boolean geneticResults = pref.getBoolean("GenesProcessed", false);
        // This local shadows the sampleID field and only decides the panel's first visibility.
        String sampleID = pref.getString("SampleID", "");
        success.setVisibility(View.INVISIBLE);

        // The panel shows only when GenesProcessed is true and the stored SampleID is non-empty.
        // Otherwise NoGeneticResultsActivity is started on top, and this activity still finishes
        // building itself.
        if(geneticResults && !sampleID.equals("")) {
            success.setVisibility(View.VISIBLE);
        }
        else {
            success.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(getApplicationContext(), NoGeneticResultsActivity.class);
            startActivity(intent);
        }
        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultsPDF = new Intent(getApplicationContext(), PDFViewerActivity.class);
                resultsPDF.putExtra("pdfUrl", URL.testresultsPDF);
                startActivity(resultsPDF);
            }
        });

        // Runs on every creation, so its reply can overwrite the flags that were just read,
        // through saveVerifiedInfo.
        hasBeenVerified();  //if the code checked out BEFORE
        reportGenerationTimer = new Timer();

        setContentView(parent);
    }

    void hideSoftKeyboard() {
        SoftKeyboardHelper.hideSoftKeyBoard(EnterCodeActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A report launch still pending when the screen goes away is dropped.
        reportGenerationTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling here drops a SendReportActivity launch that was scheduled but has not fired
        // yet, so it can't open after the user leaves.
        reportGenerationTimer.cancel();
    }

    /**
     * Runs on the main thread after a "success" reply to verifyCode. It stores the text now in the
     * code field as SampleID, and commit() writes synchronously before the panel is shown and the
     * report launch is scheduled.
     */
    public void saveAndShowSuccess() {
        SharedPreferences pref = getSharedPreferences("user",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SampleID", code.getText().toString());
        editor.putBoolean("GenesProcessed", true);
        editor.commit();
        success.setVisibility(View.VISIBLE);
        startGeneratingReport();
    }

    private void startGeneratingReport() {
       // java.util.Timer runs the task on its own background thread, so the activity start is
       // posted back to mainHandler. schedule throws IllegalStateException once the timer has been
       // cancelled.
       reportGenerationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), SendReportActivity.class);
                        intent.putExtra("reportType","genetic");
                        startActivity(intent);
                    }
                });
            }
        }, 2000L); //2 seconds
    }

    /**
     * Receives the isVerified flag of a hasCodeBeenVerified reply on the main thread. For true it
     * stores the sampleID and sampleCode fields, sets GenesProcessed and shows "Sample ID:" plus
     * the ID. For false it blanks all three entries but leaves the panel's visibility unchanged.
     */
    public void saveVerifiedInfo(Boolean verified) {
        SharedPreferences pref = getSharedPreferences("user",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(verified) {
            editor.putString("SampleID", sampleID);
            editor.putString("SampleCode", sampleCode);
            editor.putBoolean("GenesProcessed", true);
            subtitle.setText("Sample ID:" + sampleID);
            success.setVisibility(View.VISIBLE);
        } else {
            editor.putString("SampleID", "");
            editor.putString("SampleCode", "");
            editor.putBoolean("GenesProcessed", false);
        }
        editor.commit();
    }

    /**
     * Sends {"SampleCode": field text, "UserID": userEmail} to URL.verifyCode. The progress
     * indicator stays up until onDataReceived or onCallFailed removes it.
     */
    public void verifyCode() {
        ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
        progressIndicator.displayProgressIndicator(inflater,parent);
        try {
            JSONObject json = new JSONObject();
            json.put("SampleCode", code.getText().toString());
            json.put("UserID", userEmail);
            networkGateway.postRequest(URL.verifyCode, json);
        } catch (Exception e) {
            String strError = e.toString();
        }
    }

    /**
     * Sends only the user's email. The reply branch in onDataReceived turns it into a
     * saveVerifiedInfo call.
     */
    public void hasBeenVerified() {
        ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
        progressIndicator.displayProgressIndicator(inflater,parent);
        try {
            JSONObject json = new JSONObject();
            json.put("UserID", userEmail);
            networkGateway.postRequest(URL.hasCodeBeenVerified, json);
        } catch (Exception e) {
            String strError = e.toString();
        }
    }

    /**
     * Requests the report file. A 200 reply is streamed into Report.pdf in the cache directory and
     * opened in PDFViewer2Activity.
     */
    public void getGeneticResults() {
        ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
        progressIndicator.displayProgressIndicator(inflater,parent);
        try {
            JSONObject json = new JSONObject();
            json.put("UserID", userEmail);
            networkGateway.postRequest(URL.geneticResults, json);
        } catch (Exception e) {
            String strError = e.toString();
        }
    }

    @Override
    public synchronized void onDataReceived(Response response) {
        // The indicator is removed for every reply, whatever its status code or endpoint.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
                progressIndicator.removeProgressIndicator(parent);
            }
        });
        // The endpoint picks the branch. A 200 reply from any other endpoint changes nothing, and
        // no toast is shown while toastMessage is empty.
        final String url = NetworkGateway.getEndPoint(response);
        if (response.code() == 200) {
            if (url.equals(URL.geneticResults)) {
                try {
                    // Each report download overwrites the same cache file, and the viewer receives
                    // only its name.
                    File output = new File(getApplicationContext().getCacheDir(),  "Report.pdf");
                    InputStream fileInputStream = response.body().byteStream();

                    FileHelper.copyInputStreamToFile(fileInputStream, output);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
                            Intent reportPDF = new Intent(getApplicationContext(), PDFViewer2Activity.class);
                            reportPDF.putExtra("pdfFilename", "Report.pdf");
                            startActivity(reportPDF);
                        }
                    });
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            } else if (url.equals(URL.verifyCode)) {
                try {
                    String s = response.body().string();
                    JSONObject jObject = new JSONObject(s);
                    String strMessage = jObject.getString("message");
                    // The "message" value decides the outcome. "success" saves and shows success,
                    // "failure" shows a fixed hint, and any other text is toasted as sent, e.g.
                    // {"message":"expired"} shows "expired".
                    if(strMessage.equals("success")) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveAndShowSuccess();
                            }
                        });
                    } else if(strMessage.equals("failure")) {
                        toastMessage = "There was an issue with that code.  Please check your code and reenter.";
                    } else {
                        toastMessage = strMessage;
                    }
                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            } else if (url.equals(URL.hasCodeBeenVerified)) {
                try {
                    String s = response.body().string();
                    JSONObject jObject = new JSONObject(s);
                    final Boolean isVerified = jObject.getBoolean("isVerified");
                    if(isVerified) {
                        // "results" is read only when isVerified is true. If it is absent,
                        // getJSONObject throws, the error text is toasted and nothing is saved.
                        JSONObject results = jObject.getJSONObject("results");
                        sampleCode = results.getString("SampleCode");
                        sampleID = results.getString("SampleID");
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            saveVerifiedInfo(isVerified);
                        }
                    });

                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                }
            }
        } else {
            try {
                String s = response.body().string();
                JSONObject jObject = new JSONObject(s);
                // Error bodies are read with the key "Message" (capital M). A body that isn't JSON
                // or lacks that key falls back to the HTTP reason phrase.
                toastMessage = jObject.getString("Message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }
        // The text is copied to a final local and the field is cleared before posting, so the
        // Runnable shows this reply's message even if a later reply changes the field. An empty
        // text, as after a successful check, shows no toast.
        final String msg = toastMessage;
        toastMessage = "";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!msg.isEmpty()) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onCallFailed(Call call, final Exception e) {
        // inform user processing ends with error messages
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
                progressIndicator.removeProgressIndicator(parent);
                toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                toastMessage = "";
            }
        });
    }

}

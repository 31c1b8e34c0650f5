/*
 * Builds a report of the type named by the intent's "reportType" extra after checking the typed
 * email, phone and zip code, then shows the returned PDF. onCreate posts the stored email to the
 * address endpoint, and the reply fills userPhone and userZip through loadUserInfo on the main
 * thread. generateReport compares the typed phone and zip against those fields before posting one
 * of three request shapes. Any successful reply other than the address one is treated as the
 * report PDF: it is written to Report.pdf in the cache directory and opened in PDFViewer2Activity.
 * The send button passes the typed email as recipient; the view button passes an empty recipient.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.FileHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.helpers.SoftKeyboardHelper;
import com.dalretix.interfaces.NetworkInterface;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class SendReportActivity extends AppCompatActivity implements NetworkInterface {

    private LayoutInflater inflater;
    private ScrollView parent;
    private NetworkGateway networkGateway;
    String toastMessage = "";
    /**
     * The "user" preferences; their "Email" value identifies the user in every request and is ""
     * when absent.
     */
    private SharedPreferences sharedPreferences;
    private EditText email;
    private EditText confirmEmail;
    private EditText phone;
    private EditText zip;
    private Button sendReportButton;
    private Button viewReportButton;
    private TextView titleTextView;
    private String reportType;
    private Handler mainHandler;

    /**
     * Set only in the default branch of setTitleForReportType, from the intent extras of the same
     * names, and sent in the single-drug request.
     */
    private String drugID;
    private String drugDescription;
    private String drugNameID;
    private TextView drugToScreenTextView;
    private ImageView helpIcon;

    /**
     * Null until the address reply is loaded, and String.equals(null) is false, so until then
     * every attempt stops at the phone check.
     */
    private String userPhone;
    private String userZip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkGateway = new NetworkGateway(this, getApplicationContext());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ScrollView)inflater.inflate(R.layout.activity_send_report, null);

        mainHandler = new Handler(getApplicationContext().getMainLooper());

        sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);

        // Must be present, because a null type makes the string switch in setTitleForReportType
        // throw.
        reportType = getIntent().getStringExtra("reportType");

        titleTextView = parent.findViewById(R.id.title);
        drugToScreenTextView = parent.findViewById(R.id.drugToScreen);
        setTitleForReportType(reportType);

        email = parent.findViewById(R.id.email);
        confirmEmail = parent.findViewById(R.id.confirmEmail);
        phone = parent.findViewById(R.id.phone);
        zip = parent.findViewById(R.id.zip);

        sendReportButton = parent.findViewById(R.id.sendReportButton);
        sendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateReport(true);
            }
        });

        viewReportButton = parent.findViewById(R.id.viewReportButton);
        viewReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateReport(false);
            }
        });

        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.sendReportPDF);
                startActivity(intent);
            }
        });

        getUserInfo();

        setContentView(parent);
    }

    /**
     * The first switch maps the type to an index; only "basic", "advanced" and "genetic" get their
     * own titles. "singledrug" and any unknown string fall to default, which reads the drug extras
     * and shows the single-drug title.
     */
    private void setTitleForReportType(String type) {
        int typeLabel = -1;
        switch(type){
            case "basic":
                typeLabel = 0;
                break;
            case "advanced":
                typeLabel = 1;
                break;
            case "genetic":
                typeLabel = 2;
                break;
            case "singledrug":
                typeLabel = 3;
                break;
        }
        switch(typeLabel){
            case 0:
                titleTextView.setText("Basic Report");
                break;
            case 1:
                titleTextView.setText("Advanced Report");
                break;
            case 2:
                titleTextView.setText("Genetic Report");
                break;
            default:
                this.drugID = getIntent().getStringExtra("DispensableDrugID");
                this.drugDescription = getIntent().getStringExtra("DrugDesc");
                this.drugNameID = getIntent().getStringExtra("DrugNameID");

                drugToScreenTextView.setText(drugDescription);
                titleTextView.setText("Single Drug Report");
                break;
        }
    }

    private void getUserInfo() {
        // Posts the stored email (or "" if none is stored) to the address endpoint; the reply is
        // handled in the getAddress branch of onDataReceived.
        try{
            JSONObject obj = new JSONObject();
            obj.put("Email", sharedPreferences.getString("Email", ""));
            networkGateway.postRequest(URL.getAddress, obj);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    private void loadUserInfo(JSONObject userInfo) {
        try {
            // A JSON null is read back as the text "null", and replace turns it into "", so a
            // blank profile field matches an empty input box.
            String thisUserZip = userInfo.getString("Zipcode");
            thisUserZip = thisUserZip.replace("null","");

            String thisUserPhone = userInfo.getString("Phone");
            thisUserPhone = thisUserPhone.replace("null", "");

            this.userZip = thisUserZip;
            this.userPhone = thisUserPhone;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order: the two email boxes must match (two empty boxes pass), then the phone,
     * then the zip must equal the profile values; each failure shows its own Toast and sends
     * nothing. Only when sending by email must the address be non-empty. The request shape then
     * depends on reportType: single-drug sends a nested drug object, genetic uses the capitalised
     * "UserID" and "Recipient" keys, and every other type sends id, recipient and reportType.
     */
    public void generateReport(Boolean sendEmail) {
        // Clears any message left from an earlier response before a new request starts.
        toastMessage = "";

        if(email.getText().toString().equals(confirmEmail.getText().toString())){
            if(phone.getText().toString().equals(this.userPhone)) {
                if(zip.getText().toString().equals(this.userZip)) {
                    try {
                        String recipient = "";
                        if (sendEmail) {
                            recipient = email.getText().toString();
                            if (recipient.equals("")) {
                                showMessage("Invalid email");
                                return;
                            }
                        }

                        SoftKeyboardHelper.hideSoftKeyBoard(this);
                        Toast.makeText(getApplicationContext(), "Preparing report.", Toast.LENGTH_LONG).show();

                        if (reportType.equals("singledrug")) {

                            JSONObject drug = new JSONObject();
                            JSONObject requestData = new JSONObject();

                            drug.put("DispensableDrugID", this.drugID);
                            drug.put("DrugDesc", this.drugDescription);
                            drug.put("DrugNameID", this.drugNameID);

                            requestData.put("id", sharedPreferences.getString("Email", ""));
                            requestData.put("recipient", recipient);
                            requestData.put("drug", drug);
                            networkGateway.postRequest(URL.generateSingleDrugReport, requestData);
                        } else if (reportType.equals("genetic")) {

                            JSONObject geneticData = new JSONObject();
                            geneticData.put("UserID", sharedPreferences.getString("Email", ""));
                            geneticData.put("Recipient", recipient);
                            networkGateway.postRequest(URL.geneticResults, geneticData);
                        } else {
                            JSONObject requestData = new JSONObject();
                            requestData.put("id", sharedPreferences.getString("Email", ""));
                            requestData.put("recipient", recipient);
                            requestData.put("reportType", reportType);
                            networkGateway.postRequest(URL.generateReport, requestData);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, "Please enter the zip code that matches your profile.", Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(this, "Please enter the phone number that matches your profile.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Please check email addresses again.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Any touch while a view holds focus hides the keyboard; the event is still passed on, so
        // buttons and fields keep working.
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return super.dispatchTouchEvent(event);
    }

    public void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public synchronized void onDataReceived(Response response) {
        String endPoint = NetworkGateway.getEndPoint(response);
        if(response.code() == 200 ) {
            if(endPoint.equals(URL.getAddress)){
                try{
                    String userData = response.body().string();
                    JSONObject jsonObj = new JSONObject(userData);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadUserInfo(jsonObj);
                        }
                    });
                } catch (Exception ex) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(ex.getMessage());
                }
            } else {
                try {
                    // This file name must match the "pdfFilename" extra given to
                    // PDFViewer2Activity below.
                    File file = new File(getApplicationContext().getCacheDir(), "Report.pdf");
                    // The body is streamed to the file on this callback thread, and the viewer is
                    // started only afterwards, from the posted runnable.
                    FileHelper.copyInputStreamToFile(response.body().byteStream(), file);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(getApplicationContext(), PDFViewer2Activity.class);
                            intent.putExtra("pdfFilename", "Report.pdf");
                            startActivity(intent);
                        }
                    });

                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.toString());
                }
            }
        } else {
            try {
                String errorMessage = response.body().string();
                JSONObject jsonObject = new JSONObject(errorMessage);
                toastMessage = jsonObject.getString("Message");
            } catch(Exception e) {
                toastMessage = response.message();
            }
        }
        // The message is captured and the field cleared before posting, so a later response starts
        // empty; the runnable shows nothing when the captured text is empty.
        final String msg = toastMessage;
        toastMessage = "";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!msg.isEmpty()) {
                    showMessage(msg);
                }
            }
        });
    }

    @Override
    public void onCallFailed(Call call, Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showMessage(ErrorHandlerHelper.FilterErrorMessage(e.toString()));
            }
        });
    }
}

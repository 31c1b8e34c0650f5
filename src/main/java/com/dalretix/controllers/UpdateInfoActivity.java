/*
 * Shows and edits the signed-in user's contact details. Name and email come from the "user"
 * preferences, while address, city, state, zipcode, phone and birth date are fetched from the
 * server and can be sent back. onCreate builds the view tree, wires the buttons and calls
 * getUserInfo, whose reply reaches onDataReceived and is handed to showUserInfo on the main
 * thread. The update button runs isFieldsValidationSuccessful, then setUserInformation saves the
 * fields locally and posts them, and that reply is routed by endpoint in the same callback.
 * Callback work and view work meet through mainHandler and the shared toastMessage field.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.DateInputMask;
import com.dalretix.utilities.ProgressIndicator;
import com.dalretix.utilities.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateInfoActivity extends AppCompatActivity implements NetworkInterface {

    /**
     * The preferences and their editor are kept for the whole activity: onCreate reads display
     * values, and setUserInformation writes the edited fields back.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Editable fields, filled by showUserInfo from the server reply and read again when the user
     * submits.
     */
    private EditText address, state, city, zipcode, phone, dateOfBirth;
    private TextView userName, emailAddress, firstName, lastName;
    private Button updateInfoButton, cancelButton;
    private DateInputMask dateInputMask;

    /**
     * Set in setUserInformation from the last four characters of the entered birth date and stored
     * and sent beside it.
     */
    private String yearOfBirth;

    private ImageView helpIcon;

    private NetworkGateway networkGateway;
    private ConstraintLayout parent;
    private Handler mainHandler;
    private LayoutInflater inflater;

    /**
     * Holds error text from onDataReceived until the end of that method, which shows it once and
     * resets it to empty.
     */
    String toastMessage = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("user", MODE_PRIVATE);
        editor = preferences.edit();


        networkGateway = new NetworkGateway(this, getApplicationContext());
        // Every view change from the network callbacks is posted through this main-looper handler
        // rather than run in the callback itself.
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The whole tree is inflated before setContentView, so getUserInfo can attach the progress
        // indicator to parent before the layout is on screen.
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_update_info, null);
        address = parent.findViewById(R.id.address);
        state = parent.findViewById(R.id.state);
        city = parent.findViewById(R.id.city);
        zipcode = parent.findViewById(R.id.zipcode);
        phone = parent.findViewById(R.id.phone);
        dateOfBirth = parent.findViewById(R.id.birthDate);
        yearOfBirth = "";
        dateInputMask = new DateInputMask(dateOfBirth);

        String fullName = preferences.getString("FullName", "");
        userName = parent.findViewById(R.id.userName);
        userName.setText(fullName);

        // The displayed address prefers PrimaryEmail and falls back to Email, but both requests
        // below always send the Email key.
        String email = preferences.getString("PrimaryEmail", "");
        if (email.equals("")) {
            email = preferences.getString("Email", "");
        }
        emailAddress = parent.findViewById(R.id.email);
        emailAddress.setText(email);


        String firstNameText = preferences.getString("FirstName", "");
        firstName = parent.findViewById(R.id.firstname);
        firstName.setText(firstNameText);


        String lastNameText = preferences.getString("LastName", "");
        lastName = parent.findViewById(R.id.lastname);
        lastName.setText(lastNameText);

        // The watcher reformats the number as it is typed, so the text may contain separators;
        // setUserInformation passes it through phoneNumberWithOnlyNumbers before sending.
        phone.addTextChangedListener( new PhoneNumberFormattingTextWatcher());


        updateInfoButton = parent.findViewById(R.id.updateInfoButton);
        updateInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUserInformation();
            }
        });


        helpIcon = parent.findViewById(R.id.helpIcon);
        firstName = parent.findViewById(R.id.firstname);
        lastName = parent.findViewById(R.id.lastname);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PDFViewerActivity.class);
                intent.putExtra("pdfUrl", URL.contactInfoPDF);
                startActivity(intent);
            }
        });

        // The request is sent here and the fields stay empty until its reply arrives in
        // onDataReceived.
        getUserInfo();

        setContentView(parent);
    }


    /**
     * Does nothing unless validation passes. It writes every field to the "user" preferences
     * first, then posts the same values, so the local copy is kept even if the server later
     * rejects the update.
     */
    private void setUserInformation() {

        if (!isFieldsValidationSuccessful()) {
            return;
        }
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        String dob = dateOfBirth.getText().toString();
        // Validation has already required exactly 10 characters, so this cannot go out of range;
        // "04/15/1985" gives "1985".
        yearOfBirth = dob.substring(dob.length() - 4);

        editor.putString("address", address.getText().toString());
        editor.putString("state", state.getText().toString());
        editor.putString("city", city.getText().toString());
        editor.putString("zipcode", zipcode.getText().toString());
        editor.putString("phone", phone.getText().toString());
        editor.putString("dateOfBirth", dob);
        editor.putString("yearOfBirth", yearOfBirth);
        // commit writes synchronously, so the values are on disk before the request starts.
        editor.commit();

        try {
            JSONObject data = new JSONObject();
            data.put("Email", preferences.getString("Email", ""));
            data.put("Address", address.getText().toString());
            data.put("State", state.getText().toString());
            data.put("City", city.getText().toString());
            data.put("Zipcode", zipcode.getText().toString());
            data.put("Phone",  Utilities.getInstance().phoneNumberWithOnlyNumbers(phone.getText().toString()));
            data.put("DateOfBirth", dob);
            data.put("YearOfBirth", yearOfBirth);

            // The reply is handled by the updateAddress branch of onDataReceived.
            networkGateway.postRequest(URL.updateAddress, data);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A wrong length returns at once. Otherwise every check below still runs, each failure shows
     * its own toast and clears flag, so two bad fields give two toasts.
     */
    private boolean isFieldsValidationSuccessful() {

        boolean flag = true;
        if (dateOfBirth.getText().toString().length() != 10) {
            Toast.makeText(getApplicationContext(), "Date Of Birth should be formatted (MM/DD/YYYY).", Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            Date date = new SimpleDateFormat("MM/dd/yyyy").parse(dateOfBirth.getText().toString());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // The year must fall between 1901 and the current year: "12/31/1900" is rejected,
            // while "01/01/1901" passes.
            if (cal.get(Calendar.YEAR) <= 1900) {
                Toast.makeText(getApplicationContext(), "Birth year should be greater than 1900.", Toast.LENGTH_SHORT).show();

                flag = false;
            }
            if (cal.get(Calendar.YEAR) > Calendar.getInstance().get(Calendar.YEAR)) {
                Toast.makeText(getApplicationContext(), "Birth year can not be greater than current year.", Toast.LENGTH_SHORT).show();

                flag = false;
            }

            // This check sits inside the try, so when the date fails to parse it is skipped and
            // only the invalid-date toast appears.
            if (!Utilities.getInstance().isValidPhoneNumber(phone.getText().toString())) {
                Toast.makeText(getApplicationContext(), "Please make sure that your phone number is 10 digit and only numbers.", Toast.LENGTH_SHORT).show();

                flag = false;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Invalid Birth Date. Date Of Birth should be formatted (MM/DD/YYYY).", Toast.LENGTH_SHORT).show();
            flag = false;

        }
        return flag;

    }

    /**
     * Asks the server for the stored contact details of the Email in preferences; showUserInfo
     * receives the reply.
     */
    private void getUserInfo() {
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {
            JSONObject data = new JSONObject();
            data.put("Email", preferences.getString("Email", ""));
            networkGateway.postRequest(URL.getAddress, data);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs on the main thread. All five strings are read before any field is set, so a missing key
     * throws and leaves those fields untouched, with the exception text shown as a toast.
     */
    private void showUserInfo(JSONObject info) {


        try {

            // A JSON null reads back as the text "null" and becomes an empty field; "null" inside
            // a longer value is kept.
            String addressText = info.getString("Address").replaceAll("^null$", "");
            String cityText = info.getString("City").replaceAll("^null$", "");
            String stateText = info.getString("State").replaceAll("^null$", "");
            String zipcodeText = info.getString("Zipcode").replaceAll("^null$", "");
            String phoneText = info.getString("Phone").replaceAll("^null$", "");


            address.setText(addressText);
            city.setText(cityText);
            state.setText(stateText);
            zipcode.setText(zipcodeText);
            phone.setText(phoneText);


            // "1985-04-15T00:00:00" is shown as "04/15/1985". An empty value or
            // "0001-01-01T00:00:00" clears the field, while a parsed year of 1900 or earlier
            // leaves whatever text was there.
            String dob = info.getString("DateOfBirth").replaceAll("^null$", "");
            if (dob.isEmpty() == false && !dob.equals("0001-01-01T00:00:00")) {
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dob);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                if (cal.get(Calendar.YEAR) > 1900) {
                    DateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");
                    String out = outputFormat.format(date);
                    dateOfBirth.setText(out);
                }

            } else {
                dateOfBirth.setText("");
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public synchronized void onDataReceived(Response response) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The indicator is removed for every response, from either endpoint, whether or
                // not it succeeded.
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        String endPoint = NetworkGateway.getEndPoint(response);

        if (response.code() == 200) {
            if (endPoint.equals(URL.updateAddress)) {
                try {
                    // The body can be read only once, so it is read into a string a single time
                    // and parsed from that.
                    String responseString = response.body().string();
                    JSONObject data = new JSONObject(responseString);


                    // Only "success" and "failure" produce a message; any other value shows
                    // nothing, and the screen stays open.
                    String result = data.getString("message");


                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.equals("success")) {
                                Toast.makeText(getApplicationContext(), "Your contact information was successfully updated", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                                // On success the tab screen is started as a new task; this
                                // activity is not finished here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                startActivity(intent);

                            } else if (result.equals("failure")) {
                                Toast.makeText(getApplicationContext(), "There was an error updating your contact information.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    // A read or parse error is kept in toastMessage and shown by the common step
                    // at the end of the method.
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage( e.getMessage());
                }
            }
            else  if (endPoint.equals(URL.getAddress)) {
                try {
                    String responseString = response.body().string();
                    JSONObject data = new JSONObject(responseString);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUserInfo(data);
                        }
                    });

                } catch (Exception e) {
                    toastMessage = ErrorHandlerHelper.FilterErrorMessage( e.getMessage());
                }
            }
        } else {
            // For a non-200 reply the body's "Message" is used, and if it is missing or not JSON
            // the HTTP reason phrase is used instead.
            try {
                String responseString = response.body().string();
                JSONObject data = new JSONObject(responseString);

                toastMessage = data.getString("Message");
            } catch (Exception ex) {
                toastMessage = response.message();
            }
        }

        // toastMessage is written on the callback thread; its text is taken and cleared here, so a
        // later response does not repeat it, and shown on the main thread.
        final String msg = toastMessage;
        toastMessage = "";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (!msg.isEmpty()) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }


            }
        });


    }

    @Override
    public void onCallFailed(Call call, final Exception e) {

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
}

/*
 * Collects a new user's registration details, checks them on the device, posts them as JSON
 * through NetworkGateway, and handles the server's reply. A tap on the register button validates
 * the fields, shows a progress overlay and sends the request. The reply comes back through
 * onDataReceived or onCallFailed. Those callbacks remove the overlay and show toasts by posting to
 * mainHandler, so the UI work runs on the main looper. On success the user's profile and token are
 * stored in the "user" preferences, and the app opens TabActivity or ConfirmEmailActivity
 * depending on whether the email is already confirmed.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;
import com.dalretix.utilities.Utilities;

import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements NetworkInterface so that the gateway created in onCreate can deliver responses and
 * failures back to this activity.
 */
public class RegisterActivity extends AppCompatActivity implements NetworkInterface {
    private EditText firstName;
    private EditText middleName;
    private EditText suffix;
    private EditText lastName;
    private TextView email;
    private EditText password;
    private EditText confirmPassword;
    private EditText birthYear;
    private EditText phone;
    private Button registerButton, cancelButton, testAccountButton;
    private LayoutInflater inflater;
    /**
     * Bound to the main looper in onCreate; network callbacks post UI changes through it.
     */
    private Handler mainHandler;
    private ConstraintLayout parent;
    private EditText dateOfBirth;
    private LinearLayout dateOfBirthPickerLayout;
    private DatePicker dateOfBirthPicker;
    private NetworkGateway networkGateway;
    private TextView txtApiRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Passing this activity as the NetworkInterface is what routes the result of postRequest
        // to onDataReceived or onCallFailed.
        this.networkGateway = new NetworkGateway(this, getApplicationContext());
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root and kept in parent because ProgressIndicator later adds and
        // removes its overlay inside this layout; the views below are looked up on it before it
        // becomes the content view.
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_register, null);

        mainHandler = new Handler(getApplicationContext().getMainLooper());

        this.firstName = parent.findViewById(R.id.firstname);
        this.middleName = parent.findViewById(R.id.middlename);
        this.suffix = parent.findViewById(R.id.suffix);
        this.lastName = parent.findViewById(R.id.lastname);
        this.email = parent.findViewById(R.id.email);
        // The email is not typed here; it comes only from the launching intent's "Email" extra,
        // and validation later rejects it if it is empty or invalid.
        this.email.setText(getIntent().getStringExtra("Email"));
        this.password = parent.findViewById(R.id.password);
        this.confirmPassword = parent.findViewById(R.id.confirmpassword);
        this.birthYear = parent.findViewById(R.id.birthYear);
        this.phone = parent.findViewById(R.id.phone);



        this.registerButton =parent.findViewById(R.id.registerButton);
        this.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                attemptRegistration();

            }
        });
        this.cancelButton = parent.findViewById(R.id.cancelButton);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel behaves like the system back button.
                onBackPressed();
            }
        });
        this.testAccountButton = parent.findViewById(R.id.testAccountButton);
        this.testAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createTestUser();
            }
        });

        this.txtApiRoot = parent.findViewById(R.id.txtRootApi);
        // Shows which API root the build talks to.
        this.txtApiRoot.setText(URL.apiRoot);

        // The == compares string references, so the test-account button and root label are hidden
        // when apiRoot refers to the same object as productionApiRoot.
        if(URL.apiRoot == URL.productionApiRoot)
        {
            this.testAccountButton.setVisibility(View.GONE);
            this.txtApiRoot.setVisibility(View.GONE);

        }


        this.setContentView(parent);

    }



    /**
     * Hides the soft keyboard using the given view's window token; HIDE_NOT_ALWAYS leaves a
     * keyboard open if the user explicitly asked for it.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Fills the required fields other than email with sample values so the form can pass
     * validation, and tells the user the fixed password in a toast. Middle name and suffix are
     * left untouched.
     */
    private void createTestUser()
    {
        this.firstName.setText("Test ");
        this.lastName.setText("User ");
        this.password.setText("Abc123...");
        this.confirmPassword.setText("Abc123...");
        // Math.random() is in [0, 1), so the year falls in 1918 to 2017 after truncation; for
        // example, 0.5 gives 1968. It is always four digits and above 1900.
        String year = Integer.toString((int)(Math.random() * 100 + 1918));
        this.birthYear.setText(year);
        // Ten digits, matching the length the phone validation message asks for.
        this.phone.setText("8885551212");
        String message = "password set to " + "Abc123...";
        Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the request only when every local check passes. The overlay shown here is removed by
     * whichever network callback fires.
     */
    private void attemptRegistration()
    {
        if(this.isFieldsValidationSuccessful())
        {
            ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);
            try
            {
                JSONObject obj;
                obj = new JSONObject();
                obj.put("Email", this.email.getText().toString());
                obj.put("Password", this.password.getText().toString());
                obj.put("ConfirmPassword", this.confirmPassword.getText().toString());
                obj.put("FirstName", this.firstName.getText().toString());
                obj.put("LastName", this.lastName.getText().toString());
                obj.put("MiddleName", this.middleName.getText().toString());
                obj.put("Suffix", this.suffix.getText().toString());
                obj.put("BirthYear", this.birthYear.getText().toString());
                // The phone number goes through phoneNumberWithOnlyNumbers before it is sent,
                // while validation checks the raw text.
                obj.put("Phone", Utilities.getInstance().phoneNumberWithOnlyNumbers(this.phone.getText().toString()));
                obj.put("BirthYear", this.birthYear.getText().toString());
                // The installation id is read from the "installation" preferences; if nothing is
                // stored, an empty string is sent.
                SharedPreferences sharedPreferences = getSharedPreferences("installation",MODE_PRIVATE);
                String id = sharedPreferences.getString("InstallationId","");
                obj.put("InstallationId",id);
                String url = URL.registerNewUser;
                // Returns without waiting; the outcome arrives later through onDataReceived or
                // onCallFailed.
                this.networkGateway.postRequest(url, obj);




            } catch (Exception e) {
                // Any failure while building the JSON or starting the request is shown as the raw
                // exception text.
                this.showToast(e.toString());

            }
        }
    }


    /**
     * Checks run in a fixed order, and the first failure shows its own toast and returns false, so
     * the user sees one problem at a time. The birth year must have exactly four characters, be
     * above 1900 and be no later than the current calendar year. For example, "1900" passes the
     * length check but fails the next one.
     */
    private boolean isFieldsValidationSuccessful() {
        // The emptiness checks do not trim, so a field holding only spaces passes here; only the
        // email is trimmed, in the next check.
        if (this.firstName.getText().toString().isEmpty() ||
                this.lastName.getText().toString().isEmpty() ||
                this.email.getText().toString().isEmpty() ||
                this.password.getText().toString().isEmpty() ||
                this.confirmPassword.getText().toString().isEmpty()
        ) {
            Toast.makeText(getApplicationContext(), getString(R.string.fill_all_values_error), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Utilities.getInstance().isValidEmailId(this.email.getText().toString().trim()))
        {
            Toast.makeText(getApplicationContext(), "InValid Email Address.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!Utilities.getInstance().isValidPassword(this.password.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "Please make sure your password is at least 8 characters (upper and lower), and contains 1 number", Toast.LENGTH_SHORT).show();
            return false;

        }
        else if(!this.password.getText().toString().equals(this.confirmPassword.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "Your password and confirmation password do not match.", Toast.LENGTH_SHORT).show();
            return false;
        }

        else if(!(this.birthYear.getText().toString().length()  == 4))
        {
            Toast.makeText(getApplicationContext(), "Birth Year should be 4 digit(YYYY).", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!(Integer.parseInt(this.birthYear.getText().toString())  > 1900))
        {
            Toast.makeText(getApplicationContext(), "Birth Year should be greater than 1900.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!(Integer.parseInt(this.birthYear.getText().toString())  <= Calendar.getInstance().get(Calendar.YEAR)))
        {
            Toast.makeText(getApplicationContext(), "Birth year can not be greater than current year.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!Utilities.getInstance().isValidPhoneNumber(this.phone.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "Please make sure that your phone number is 10 digit and only numbers.", Toast.LENGTH_SHORT).show();
            return false;

        }

        return true;
    }




    /**
     * Uses the activity context with a long duration. Callers on other threads reach it through
     * mainHandler.
     */
    public void showToast(String message) {


        Toast.makeText(this,message, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onDataReceived(Response response) {
        // The overlay is removed first, on the main thread, whatever the response contains.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                ProgressIndicator.getInstance().removeProgressIndicator(parent);

            }
        });
        try
        {

            // The body is read into a string and parsed. A missing key makes getString throw,
            // which lands in the catch below.
            String responseString = response.body().string();
            JSONObject result  = new JSONObject(responseString);
            String status = result.getString("status");
            if(status.equals("success"))
            {
                JSONObject user = result.getJSONObject("user");
                String email = user.getString("Email");
                String firstName = user.getString("FirstName");
                String lastName = user.getString("LastName");
                // For a JSON null, getString yields the text "null". The replace turns that into
                // an empty string, so the name does not show the word.
                String middleName = user.getString("MiddleName").replace("null","");
                // get().toString() on JSONObject.NULL also yields "null", which is stripped the
                // same way.
                String suffix = user.get("Suffix").toString().replace("null","");
                String userId = user.getString("Id");
                Boolean emailConfirmed = user.getBoolean("EmailConfirmed");
                String token = result.getString("token");

                SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE );
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("Email", email);
                ed.putString("FirstName", firstName);
                ed.putString("LastName", lastName);
                ed.putString("UserId", userId);
                ed.putBoolean("EmailConfirmed", emailConfirmed);
                ed.putString("token", token);
                // Joins the name parts and collapses the gaps left by empty parts. For example,
                // "Test", "", "User", "" gives "Test  User ", then "Test User ", then "Test User"
                // after trim.
                ed.putString("FullName", (firstName +" "+ middleName +" "+ lastName +" "+ suffix).replace("  "," ").trim());

                // commit writes synchronously, so the stored user and token are in place before
                // the next activity starts.
                ed.commit();

                if(emailConfirmed)
                {

                    Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                    // FLAG_ACTIVITY_TASK_ON_HOME puts the launched task on top of the home screen,
                    // so pressing back from it goes home.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(getApplicationContext(), ConfirmEmailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);
                    // Only the unconfirmed-email path finishes this activity.
                    this.finish();
                }



            }
            else
            {
                // An error reply must carry a "message"; if it does not, getString throws and the
                // catch shows the exception instead.
                String message = result.getString("message");

                if(status != null && message != null)
                {
                    // Toasts must be shown on the UI thread, so the message is posted to
                    // mainHandler.
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            showToast("An error occurred.\r\n " +  message);

                        }
                    });
                }
            }

        }
        catch (final Exception ex)
        {
            // The exception text passes through ErrorHandlerHelper before it is shown.
            final String errorDetail = ErrorHandlerHelper.FilterErrorMessage(ex.toString());
            // The filtered text is computed before posting, and only the final string is captured
            // by the Runnable.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    showToast("An error occurred.\r\n" +  errorDetail);

                }
            });

        }


    }

    @Override
    public void onCallFailed(Call call, final Exception ex) {
        // Called when the request itself fails. The overlay removal and the error toast both run
        // on the main thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                showToast("An error occurred.\r\n" +  ErrorHandlerHelper.FilterErrorMessage(ex.toString()));

            }
        });

    }




}

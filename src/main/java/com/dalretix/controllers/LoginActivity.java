/*
 * Signs a user in against the login endpoint and routes them onward from stored account state.
 * onCreate inflates the layout and wires its buttons, but the view is attached only in onResume,
 * which first checks the "user" preferences and jumps to user selection, email confirmation or the
 * main tabs when an account is already stored. The login button posts email, password and
 * installation id through NetworkGateway. The reply comes back in onDataReceived, which saves the
 * profile and token to preferences and picks the next screen the same way. Callback UI work is
 * posted to mainHandler, and toastMessage carries the reply's message to that posted toast.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.helpers.SoftKeyboardHelper;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own NetworkInterface, so every reply to a request sent through networkGateway
 * arrives in onDataReceived or onCallFailed.
 */
public class LoginActivity extends AppCompatActivity implements NetworkInterface {

    private NetworkGateway networkGateway;

    /**
     * Time of the last accepted login tap, in SystemClock.elapsedRealtime milliseconds; starting
     * at 0 lets the first tap normally pass the 1000 ms check.
     */
    private long mLastClickTime = 0L;

    private Button loginButton;
    private Button registerButton;
    private Button forgotPasswordButton;
    private Button testAccountButton;
    private ConstraintLayout parent;
    private EditText usernameTextField, passwordTextField;
    private String username, password;
    private LayoutInflater inflater;
    private TextView txtApiRoot;
    private Handler mainHandler;
    /**
     * Loaded from preferences in onResume; the reply handler uses a local variable of the same
     * name instead.
     */
    private Boolean emailConfirmed;
    /**
     * Written while a reply is handled and read by the runnable posted at the end of
     * onDataReceived, which shows it only when non-empty and then clears it.
     */
    String toastMessage = "";

    /**
     * Static, so the position in the test account cycle lasts across instances of this activity
     * within the process.
     */
    static int testAccountIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        networkGateway = new NetworkGateway(this, getApplicationContext());
        
        // The layout is inflated by hand with no parent so the activity holds a reference to it
        // and can decide in onResume whether to attach it with setContentView at all.
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_main, null);

        // Handler on the main looper, used to run UI updates from the network callbacks.
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        usernameTextField = parent.findViewById(R.id.code);
        // Prefills the email field from the launching intent's "Email" extra.
        String userEmail = getIntent().getStringExtra("Email");
        usernameTextField.setText(userEmail);

        passwordTextField = parent.findViewById(R.id.password);
        registerButton = parent.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), EnterEmailActivity.class);
                startActivity(intent);
            }
        });

        loginButton = parent.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                // Recorded only for accepted taps, so a second tap less than 1000 ms after an
                // accepted one is dropped.
                mLastClickTime = SystemClock.elapsedRealtime();

                try {
                    hideSoftKeyboard();
                    String usernameText = usernameTextField.getText().toString();
                    String passwordText = passwordTextField.getText().toString();
                    // Both fields must be non-empty; otherwise only a toast is shown and no
                    // request is sent.
                    if (usernameText.equals("") || passwordText.equals("")) {
                        Toast.makeText(getApplicationContext(), "Invalid", Toast.LENGTH_LONG).show();
                    } else {

                        // The indicator stays up until onDataReceived or onCallFailed removes it.
                        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

                        JSONObject json = new JSONObject();

                        json.put("Email", usernameText);
                        json.put("Password", passwordText);

                        SharedPreferences prefs = getSharedPreferences("installation", Context.MODE_PRIVATE);

                        // InstallationId comes from the "installation" preferences, a separate
                        // file from "user"; when none is stored the default from getString is
                        // sent.
                        String installationId = prefs.getString("InstallationId", "");
                        json.put("InstallationId", installationId);

                        networkGateway.postRequest(URL.login, json);
                    }
                } catch (Exception e) {
                    e.toString();
                }
            }
        });

        forgotPasswordButton = parent.findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // Force the disclaimer if the user has not agreed to it yet
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checked on every tap of the background layout, so the disclaimer keeps reopening
                // until "Disclaimer_Agreed" is set in the "user" preferences.
                SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);

                Boolean disclaimerAgreed = prefs.getBoolean("Disclaimer_Agreed", false);

                if (!disclaimerAgreed)
                {
                    Intent intent = new Intent(getApplicationContext(), DisclaimerActivity.class);
                    startActivity(intent);
                }

            }
        });

        //TestingCode
        testAccountButton = parent.findViewById(R.id.testAccountButton);
        testAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Cycles through three credential pairs: index 0 fills the first pair, 1 the
               // second, and 2 reaches default, which fills the third and resets the index to 0,
               // so the fourth tap starts over.
               switch (testAccountIndex++){
                   case 0:
                       usernameTextField.setText("tester@demo.example");
                       passwordTextField.setText("TEST_PASSWORD_1");
                       break;

                   case 1:
                       usernameTextField.setText("user.one@demo.example");
                       passwordTextField.setText("TEST_PASSWORD_2");
                       break;

                   default:
                       testAccountIndex = 0;
                       usernameTextField.setText("user.two@demo.example");
                       passwordTextField.setText("TEST_PASSWORD_2");
               }
            }
        });


        txtApiRoot = parent.findViewById(R.id.txtRootApi);
        txtApiRoot.setText(URL.apiRoot);
        // When the API root is the production root, the test account button and the root label are
        // hidden; otherwise the label shows the root in use.
        if (URL.apiRoot == URL.productionApiRoot){
            testAccountButton.setVisibility(View.GONE);
            txtApiRoot.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to this screen, so a user already signed in is routed onward
        // instead of seeing the form.
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        username = prefs.getString("Email", "");
        password = prefs.getString("Password", "");

        emailConfirmed = prefs.getBoolean("EmailConfirmed", false);

        JSONArray linkedPatientsFromPrefs = null;

        // If the stored text is missing or doesn't parse as a JSON array, the exception leaves
        // linkedPatientsFromPrefs null and the outer else branch runs, which routes the same way
        // as an empty array.
        String linkedPatients = prefs.getString("linkedPatients","");
        try {
            linkedPatientsFromPrefs = new JSONArray(linkedPatients);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (linkedPatientsFromPrefs != null)
        {
            // Any stored linked patient sends the user to ChangeUserActivity in select mode; this
            // activity is not finished on this path.
            if (linkedPatientsFromPrefs.length() > 0){
                Intent intent = new Intent(getApplicationContext(), ChangeUserActivity.class);
                intent.putExtra("mode", "select");
                startActivity(intent);
                return;
            }
            else{
                // A stored email means a signed-in user: unconfirmed accounts go to
                // ConfirmEmailActivity, confirmed ones to TabActivity, and this activity finishes
                // so back does not return to the login form.
                if (!username.equals(""))
                {
                    if (!emailConfirmed)
                    {
                        Intent intent = new Intent(getApplicationContext(), ConfirmEmailActivity.class);
                        // With FLAG_ACTIVITY_TASK_ON_HOME, leaving the new task with back returns
                        // to the home screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        startActivity(intent);
                    }
                    this.finish();
                }
                else
                {
                    //It's all good - load the view
                    setContentView(parent);
                }
            }
        }
        else{
            // Same routing as the empty-array case above, reached when no linked patient list
            // could be read.
            if (!username.equals(""))
            {
                if (!emailConfirmed)
                {
                    Intent intent = new Intent(getApplicationContext(), ConfirmEmailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);
                }
                this.finish();
            }
            else
            {
                //It's all good - load the view
                setContentView(parent);
            }
        }
    }

    /**
     * Delegates to SoftKeyboardHelper with this activity; the login click calls it before reading
     * the fields.
     */
    public void hideSoftKeyboard(){
        SoftKeyboardHelper.hideSoftKeyBoard(this);
    }

    @Override
    public void onDataReceived(Response response) {

        // The progress indicator is removed on the main looper for every reply, success or error,
        // before the body is read.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        // Replies are routed by endpoint; only URL.login is handled, so a 200 reply from any other
        // endpoint sets no message.
        String loginEndPoint = NetworkGateway.getEndPoint(response);

        if (response.code() == 200)
        {
            try {
                // The body is read once here; any parse failure or missing field below lands in
                // the catch, and the exception text becomes the toast message.
                String result = response.body().string();
                JSONObject json = new JSONObject(result);

                if (loginEndPoint.equals(URL.login))
                {
                    if(json.getString("result").equals("success"))
                    {
                        JSONObject jsonUser = json.getJSONObject("user");

                        String email = jsonUser.getString("Email");
                        String primaryEmail = jsonUser.getString("UserName");

                        String firstName = jsonUser.getString("FirstName");
                        String lastName = jsonUser.getString("LastName");
                        String middleName = jsonUser.getString("MiddleName");
                        // Suffix is read with get().toString(), so a JSON null becomes the text
                        // "null", which is stripped below.
                        String suffix = jsonUser.get("Suffix").toString();

                        String userId = jsonUser.getString("Id");
                        Boolean emailConfirmed = jsonUser.getBoolean("EmailConfirmed");

                        String token =  json.getString("token");

                        SharedPreferences.Editor prefsEditor;

                        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
                        prefsEditor = prefs.edit();

                        // Removes every occurrence of the substring "null", turning a null middle
                        // name into an empty string.
                        middleName = middleName.replace("null", "");

                        suffix = suffix.replace("null", "");

                        String fullName = firstName + " " + middleName + " " + lastName + " " + suffix;

                        // Collapses the double spaces left by empty parts: "Ann", "", "Lee", ""
                        // gives "Ann  Lee ", then "Ann Lee " after replace, then "Ann Lee" after
                        // trim.
                        String cleanName = fullName.replace("  ", " ").trim();

                        prefsEditor.putString("Email", email);

                        // UserName is stored as PrimaryEmail, with Email as the fallback when
                        // UserName is empty.
                        if (!primaryEmail.isEmpty()){
                            prefsEditor.putString("PrimaryEmail", primaryEmail);
                        }
                        else {
                            prefsEditor.putString("PrimaryEmail", email);
                        }

                        // Drops any stored password; the session token is saved below.
                        prefsEditor.remove("Password");
                        prefsEditor.putString("FirstName", firstName);
                        prefsEditor.putString("LastName", lastName);
                        prefsEditor.putString("MiddleName", middleName);
                        prefsEditor.putString("Suffix", suffix);
                        prefsEditor.putString("FullName", cleanName);
                        prefsEditor.putString("UserId", userId);
                        prefsEditor.putBoolean("EmailConfirmed", emailConfirmed);
                        prefsEditor.putString("token", token);
                        // commit writes synchronously, so the saved profile is in place before the
                        // next screen starts and reads it.
                        prefsEditor.commit();

                        int userCount = 0;

                        // Linked patients are read only for confirmed accounts; unconfirmed ones
                        // go straight to ConfirmEmailActivity.
                        if (emailConfirmed)
                        {
                            if (!json.isNull("linkedPatients")){

                                JSONArray linkedPatients;

                                if (!json.isNull("linkedPatients"))
                                {
                                    linkedPatients = json.getJSONArray("linkedPatients");

                                    for(int i = 0; i < linkedPatients.length(); i++){
                                        // Each element is cast to JSONObject; a non-object element
                                        // throws ClassCastException, which the outer catch turns
                                        // into the toast message after the profile has already
                                        // been committed.
                                        JSONObject child = (JSONObject) linkedPatients.get(i);
                                        userCount++;
                                    }

                                    prefsEditor.putString("linkedPatients", linkedPatients.toString());
                                }
                                else
                                {
                                    prefsEditor.putString("linkedPatients", null);
                                }

                                // A second commit saves the linked patient list on top of the
                                // profile written above.
                                prefsEditor.commit();

                                // With at least one linked patient the user picks whom to act as;
                                // the return skips the welcome toast.
                                if (userCount > 0){
                                    Intent intent = new Intent(getApplicationContext(), ChangeUserActivity.class);
                                    intent.putExtra("mode", "select");
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                            }

                            // Reached with a null or empty linked patient list; this branch opens
                            // the tabs and sets a welcome toast.
                            Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            startActivity(intent);
                            toastMessage = "Hi " + firstName + " " + lastName + "\r\nWelcome to Dalretix!";
                        }
                        else {
                            Intent intent = new Intent(getApplicationContext(), ConfirmEmailActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            startActivity(intent);
                            this.finish();
                        }

                    }
                    else
                    {
                        // A 200 reply whose result is not "success" shows the server's lowercase
                        // "message" field.
                        toastMessage = json.getString("message");
                    }
                }
            }
            catch (Exception ex)
            {
                toastMessage = ex.toString();
            }
        }
        else
        {
            try {
                // Error bodies carry the text under "Message" with a capital M; if the body is not
                // JSON or lacks that key, the HTTP status message is shown instead.
                String resultError = response.body().string();
                JSONObject json = new JSONObject(resultError);
                toastMessage = json.getString("Message");
            }catch (Exception ex){
                toastMessage = response.message();
            }
        }

        // Posted last, so the toast follows the indicator removal queued at the top of this
        // method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (!toastMessage.isEmpty()) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    toastMessage = "";
                }
            }
        });

    }


    @Override
    public void onCallFailed(Call call, Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
                // The exception text is passed through ErrorHandlerHelper.FilterErrorMessage
                // before it is shown.
                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            }
        });
    }

}

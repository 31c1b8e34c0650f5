/*
 * Sends the entered email to the password-reset endpoint and reports the server's answer. The
 * reply's "message", or a filtered exception text when the body can't be parsed, becomes
 * toastMessage. Then, on the main thread, the indicator is removed, a 200 reply opens
 * LoginActivity in a new task, and the message is toasted. Each toast also empties the email field
 * through showToast, and transport failures take the same route with a fixed prefix.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity  implements NetworkInterface {
    private Button sendPasswordButton;
    private EditText emailText;
    private ConstraintLayout parent;
    private NetworkGateway networkGateway;
    private LayoutInflater inflater;
    private Handler mainHandler;
    String toastMessage = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkGateway = new NetworkGateway(this, getApplicationContext());
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater)getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_forgot_password, null);

        emailText = parent.findViewById(R.id.emailForgotPassword);
        sendPasswordButton = parent.findViewById(R.id.sendPasswordResetLink);

        sendPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPasswordLink();
            }
        });

        setContentView(parent);
    }

    /**
     * Empties the email field after every message, on success and on failure alike.
     */
    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        emailText.setText("");
    }
    /**
     * The address is sent as typed, with no format check before the request.
     */
    private void sendPasswordLink(){
        ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
        progressIndicator.displayProgressIndicator(inflater, parent);

        try {
            JSONObject json = new JSONObject();
            json.put("Email", emailText.getText().toString());
            networkGateway.postRequest(URL.resetPassword, json);

        } catch (Exception e) {
            String strError = e.toString();
        }
    }

    @Override
    public void onDataReceived(Response response) {
        try {
            // The body is read on the callback thread before posting. Only the status code is
            // checked inside the Runnable.
            String s = response.body().string();
            JSONObject jObject = new JSONObject(s);
            toastMessage = jObject.getString("message");

        } catch (Exception e) {
            toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.getMessage());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
                progressIndicator.removeProgressIndicator(parent);
                if(response.code() == 200) {

                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    // NEW_TASK with TASK_ON_HOME starts LoginActivity in a new task, and leaving
                    // that task returns to the home screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);
                }
                    // Runs for every status. After a 200 it is shown right after LoginActivity has
                    // been started.
                    showToast(toastMessage);
            }
        });
    }

    @Override
    public void onCallFailed(Call call, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // inform user processing ends with error messages
                ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
                progressIndicator.removeProgressIndicator(parent);
                // The filtered text is appended directly after the period, with no space between
                // them.
                showToast("There was an error sending reset password link." + ErrorHandlerHelper.FilterErrorMessage(e.getMessage()));
            }
        });
    }
}

/*
 * Lets a user whose email is not yet confirmed resend the confirmation email or check its status.
 * Both buttons call postEmail, which shows the progress indicator and posts the stored email to
 * one of two endpoints through NetworkGateway. Replies come back to onDataReceived. On a confirmed
 * answer it stores EmailConfirmed and opens TabActivity; otherwise it fills toastMessage. All UI
 * work is posted to mainHandler.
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

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Shown while the stored user's email is not confirmed. It can ask the server to send the
 * confirmation email again, and checks whether the email has been confirmed; once it has, the
 * flag is stored and the home screen opens.
 */
public class ConfirmEmailActivity extends AppCompatActivity implements NetworkInterface {

    private NetworkGateway networkGateway;
    private ConstraintLayout parent;
    private LayoutInflater inflater;
    private Handler mainHandler;
    private TextView emailTextView;
    private Button resendButton, checkButton;
    private String email;
    String toastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkGateway = new NetworkGateway(this, getApplicationContext());
        // Bound to the main looper so that view, toast and navigation work runs on the main
        // thread, whichever thread the network callbacks arrive on.
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_confirm_email, null);

        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        // Read once here. It is the current Email, which ChangeUserActivity replaces when a linked
        // patient is picked, or an empty string if none is stored.
        email = prefs.getString("Email", "");

        emailTextView = parent.findViewById(R.id.emailTextView);
        emailTextView.setText(email);

        resendButton = parent.findViewById(R.id.resendButton);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postEmail(URL.sendEmailConfirmationRequest);
            }
        });

        checkButton = parent.findViewById(R.id.checkButton);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postEmail(URL.checkEmailConfirmation);
            }
        });

        setContentView(parent);
    }

    /**
     * Both endpoints take the same body, {"Email": email}. The indicator shown here is removed at
     * the start of onDataReceived or onCallFailed.
     */
    private void postEmail(String url) {
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {
            JSONObject json = new JSONObject();
            json.put("Email", email);
            networkGateway.postRequest(url, json);
        } catch (Exception e) {
            String strError = e.toString();
        }
    }

    @Override
    public void onDataReceived(Response response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        String url = NetworkGateway.getEndPoint(response);

        if (response.code() == 200) {
            try {
                // The body is parsed for both endpoints, so a resend reply whose body is not a
                // JSON object goes to the catch and toasts the exception text instead of the sent
                // message.
                JSONObject json = new JSONObject(response.body().string());

                if (url.equals(URL.sendEmailConfirmationRequest)) {
                    toastMessage = "A confirmation email has been sent to " + email + ".";
                } else if (url.equals(URL.checkEmailConfirmation)) {
                    // getBoolean throws when the key is missing, which also lands in the catch.
                    // When the email is confirmed, toastMessage stays empty, so only the
                    // navigation happens.
                    if (json.getBoolean("EmailConfirmed")) {
                        SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
                        // commit writes synchronously, so the flag is saved before TabActivity is
                        // started.
                        editor.putBoolean("EmailConfirmed", true);
                        editor.commit();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                                // NEW_TASK with TASK_ON_HOME places the new task over the home
                                // screen, so back from TabActivity leaves the app instead of
                                // returning here; finish also drops this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                startActivity(intent);
                                finish();
                            }
                        });
                    } else {
                        toastMessage = "Your email is not confirmed yet. Please open the link in the email we sent you.";
                    }
                }
            } catch (Exception e) {
                toastMessage = e.toString();
            }
        } else {
            try {
                JSONObject json = new JSONObject(response.body().string());
                // An error body with a Message string supplies the text; otherwise the HTTP reason
                // phrase from response.message() is used.
                toastMessage = json.getString("Message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Empty text means there is nothing to report. Clearing it after the toast keeps a
                // later reply from repeating this message.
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
                // The exception text goes through FilterErrorMessage, which turns connection
                // resets, socket timeouts and an unexpected end of stream into Network Failure.
                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            }
        });
    }
}

/*
 * Asks for an email address, checks its format, and asks the server whether the address is known.
 * A reply with "result" equal to "success" opens LoginActivity; any other result opens
 * RegisterActivity, and both carry the address as the "Email" extra. Outside the production API an
 * empty field is first filled with a random test address instead of sending a request. Replies
 * arrive through the NetworkInterface callbacks, which post indicator removal and toasts to
 * mainHandler; toastMessage carries the text from the callback to the posted toast.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.dalretix.utilities.Utilities;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class EnterEmailActivity extends AppCompatActivity implements NetworkInterface {

    private Button continueButton;
    private Button cancelButton;
    private NetworkGateway networkGateway;
    private EditText email;
    private ConstraintLayout parent;
    private LayoutInflater inflater;
    private Handler mainHandler;
    /**
     * Written in onDataReceived and read in the Runnable it posts. It is cleared only after a
     * toast is shown, and an empty string means there is no message.
     */
    String toastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout)inflater.inflate(R.layout.activity_enter_email, null);
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        networkGateway = new NetworkGateway(this, getApplicationContext());
        email = parent.findViewById(R.id.email);
        continueButton = parent.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lookupEmail();
            }
        });
        cancelButton = parent.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setContentView(parent);
    }

    private void lookupEmail() {
        String _email = email.getText().toString();
        // outside production, an empty field is filled with a random test address
        if(_email.equals("")) {
            if(URL.apiRoot != URL.productionApiRoot) {
                int r = (int)(Math.random() * 1000000 + 1);
                email.setText("test"+Integer.toString(r)+"@testmail.example");
                email.setTextColor(Color.RED);
                return;
            }
        }
        // Validation checks the trimmed text, but the request sends _email as typed.
        if (isFieldsValidationSuccessful()) {
            ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
            progressIndicator.displayProgressIndicator(inflater,parent);

            try {
                JSONObject json = new JSONObject();
                json.put("Email", _email);
                networkGateway.postRequest(URL.lookupEmail, json);
            } catch (Exception e) {
                String strError = e.toString();
                showToast(strError);
            }
        }
    }

    private boolean isFieldsValidationSuccessful() {
        // Shows its own short toast on failure, so callers only need the boolean.
        if (!Utilities.getInstance().isValidEmailId(email.getText().toString().trim())) {
            Toast.makeText(getApplicationContext(), "Invalid Email Address.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDataReceived(Response response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
                progressIndicator.removeProgressIndicator(parent);
            }
        });
        final String url = NetworkGateway.getEndPoint(response);
        if (response.code() == 200) {
            try {
                String s = response.body().string();
                JSONObject jObject = new JSONObject(s);
                // Only the lookupEmail endpoint is handled. Other 200 replies leave toastMessage
                // as it was.
                if(url.equals(URL.lookupEmail)) {
                    try {
                        String result = jObject.getString("result");
                        if (result.equals("success")) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.putExtra("Email", email.getText().toString());
                            startActivity(intent);
                            // If "message" is missing, the catch below toasts the HTTP reason
                            // phrase, and LoginActivity has already been started.
                            toastMessage = jObject.getString("message");
                        } else {
                            Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                            intent.putExtra("Email", email.getText().toString());
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        toastMessage = response.message();
                    }
                }
            } catch (Exception e) {
                toastMessage = e.toString();
            }
        } else {
            try {
                String s = response.body().string();
                JSONObject jObject = new JSONObject(s);
                // Error bodies here use the lowercase key "message". When parsing fails, the HTTP
                // reason phrase is shown instead.
                toastMessage = jObject.getString("message");
            } catch (Exception e) {
                toastMessage = response.message();
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the Runnable runs, not when it is posted.
                if(!toastMessage.isEmpty()) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    toastMessage = "";
                }
            }
        });
    }

    @Override
    public void onCallFailed(Call call, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator progressIndicator = ProgressIndicator.getInstance();
                progressIndicator.removeProgressIndicator(parent);
                // The exception's toString(), including its class name, is passed through the
                // filter before display.
                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            }
        });
    }
}

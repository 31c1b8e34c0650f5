package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the account holder and the linked patients saved in the "user" preferences. Picking one
 * makes that person the current patient and opens the home screen; the log out button clears the
 * stored user. Started with "mode" = "select" by LoginActivity and with no extra by TabActivity;
 * both modes show the same choices.
 */
public class ChangeUserActivity extends AppCompatActivity {

    private ConstraintLayout parent;
    private LayoutInflater inflater;
    private LinearLayout userList;
    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_change_user, null);

        userList = parent.findViewById(R.id.userList);

        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);

        // The holder's names are kept under the Primary keys once a linked patient has been
        // picked, because picking overwrites Email, FirstName, LastName, MiddleName, Suffix and
        // FullName. RegisterActivity saves no PrimaryEmail, MiddleName or Suffix, so until then the
        // current Email and FullName are the holder's.
        JSONObject holder = new JSONObject();
        try {
            holder.put("Email", prefs.getString("PrimaryEmail", prefs.getString("Email", "")));
            holder.put("FirstName", prefs.getString("PrimaryFirstName", prefs.getString("FirstName", "")));
            holder.put("LastName", prefs.getString("PrimaryLastName", prefs.getString("LastName", "")));
            holder.put("MiddleName", prefs.getString("PrimaryMiddleName", prefs.getString("MiddleName", "")));
            holder.put("Suffix", prefs.getString("PrimarySuffix", prefs.getString("Suffix", "")));
            holder.put("FullName", prefs.getString("PrimaryFullName", prefs.getString("FullName", "")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addUserRow(holder, true);

        try {
            JSONArray linkedPatients = new JSONArray(prefs.getString("linkedPatients", ""));
            for (int i = 0; i < linkedPatients.length(); i++) {
                addUserRow(linkedPatients.getJSONObject(i), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logoutButton = parent.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logout();
            }
        });

        setContentView(parent);
    }

    private void addUserRow(final JSONObject user, final boolean isHolder) {
        Button row = new Button(this);
        row.setAllCaps(false);
        row.setText(fullName(user));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectUser(user, isHolder);
            }
        });
        userList.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The stored FullName where there is one (the holder's), else built as LoginActivity builds it.
     */
    private String fullName(JSONObject user) {
        if (!user.optString("FullName").isEmpty()) {
            return user.optString("FullName");
        }
        String middleName = user.optString("MiddleName").replace("null", "");
        String suffix = user.optString("Suffix").replace("null", "");
        String fullName = user.optString("FirstName") + " " + middleName + " " + user.optString("LastName") + " " + suffix;
        return fullName.replace("  ", " ").trim();
    }

    private void selectUser(JSONObject user, boolean isHolder) {
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (!isHolder && !prefs.contains("PrimaryFirstName")) {
            if (!prefs.contains("PrimaryEmail")) {
                editor.putString("PrimaryEmail", prefs.getString("Email", ""));
            }
            editor.putString("PrimaryFirstName", prefs.getString("FirstName", ""));
            editor.putString("PrimaryLastName", prefs.getString("LastName", ""));
            editor.putString("PrimaryMiddleName", prefs.getString("MiddleName", ""));
            editor.putString("PrimarySuffix", prefs.getString("Suffix", ""));
            editor.putString("PrimaryFullName", prefs.getString("FullName", ""));
        }

        editor.putString("Email", user.optString("Email"));
        editor.putString("FirstName", user.optString("FirstName"));
        editor.putString("LastName", user.optString("LastName"));
        editor.putString("MiddleName", user.optString("MiddleName").replace("null", ""));
        editor.putString("Suffix", user.optString("Suffix").replace("null", ""));
        editor.putString("FullName", fullName(user));
        editor.commit();

        Intent intent = new Intent(getApplicationContext(), TabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Same as TabActivity.Logout: clears the stored user and restarts at LoginActivity.
     */
    public void Logout() {
        SharedPreferences.Editor edit = getSharedPreferences("user", MODE_PRIVATE).edit();
        edit.clear();
        edit.commit();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }
}

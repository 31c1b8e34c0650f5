/*
 * Stateless helpers that the screens reach through one lazily created instance. They cover regex
 * checks on email, password and phone input, sorting a drug JSON array by description, and mapping
 * a severity level or level-of-evidence string to drawables and label text. The severity mappings
 * share one rule: levels 1 to 4 win, and any other level falls back to the level of evidence.
 */
package com.dalretix.utilities;

import com.dalretix.R;
import com.dalretix.helpers.SeverityHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shared checks and display mappings used by the screens.
 */
public class Utilities {

    private static Utilities instance;

    /**
     * Requires a local part, an @, a dotted domain and a final label of at least two letters;
     * matches() anchors the whole string anyway.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    public boolean isValidEmailId(String email) {
        return EMAIL.matcher(email).matches();
    }

    /**
     * At least 8 characters with an uppercase letter, a lowercase letter and a number, as
     * RegisterActivity's message asks.
     */
    public boolean isValidPassword(String password) {
        return password.length() >= 8
                && password.matches(".*[A-Z].*")
                && password.matches(".*[a-z].*")
                && password.matches(".*[0-9].*");
    }

    /**
     * Ten digits, whatever formatting surrounds them.
     */
    public boolean isValidPhoneNumber(String phone) {
        // Only digits, the characters ()+-. and spaces are allowed, and exactly ten digits must
        // remain. So "(555) 000-1111" passes, while "+1 555 000 1111", with eleven digits, fails.
        return phone.matches("[0-9()+\\-. ]*") && phoneNumberWithOnlyNumbers(phone).length() == 10;
    }

    public String phoneNumberWithOnlyNumbers(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    /**
     * The same item objects, ordered by DispensableDrugDesc.
     */
    public JSONArray getSortedDrugList(JSONArray items) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Descriptions are trimmed and compared case-sensitively, so uppercase names sort
                // before lowercase ones. A missing key reads as an empty string and sorts first.
                return a.optString("DispensableDrugDesc").trim().compareTo(b.optString("DispensableDrugDesc").trim());
            }
        });
        return new JSONArray(list);
    }

    public static int loeDrugImageResource(String loe) {
        if ("1".equals(loe)) {
            return R.drawable.loe_1;
        } else if ("2".equals(loe)) {
            return R.drawable.loe_2;
        } else if ("3".equals(loe)) {
            return R.drawable.loe_3;
        } else if ("4".equals(loe)) {
            return R.drawable.loe_4;
        }
        // Any other value, null included, falls to the level-zero image.
        return R.drawable.loe_0;
    }

    /**
     * Drug-to-gene levels 1 to 4 as SeverityHelper names them; without one, the level of evidence.
     */
    public int drugSeverityImageResource(int severityLevel, String loe) {
        switch (severityLevel) {
            case 1:
                return R.drawable.severity_1;
            case 2:
                return R.drawable.severity_2;
            case 3:
                return R.drawable.severity_3;
            case 4:
                return R.drawable.severity_4;
            default:
                return loeDrugImageResource(loe);
        }
    }

    public String drugSeverityString(int severityLevel, String loe) {
        if (severityLevel >= 1 && severityLevel <= 4) {
            return SeverityHelper.getDrugToGeneSeverity(severityLevel);
        }
        // An LOE of 1 to 4 gets its own label; anything else falls back to SeverityHelper's text
        // for the out-of-range level.
        if (loeDrugImageResource(loe) != R.drawable.loe_0) {
            return "Level of Evidence: " + loe;
        }
        return SeverityHelper.getDrugToGeneSeverity(severityLevel);
    }

    public int drugSeverityDisclosureImageResource(int severityLevel, String loe) {
        if (severityLevel >= 1 && severityLevel <= 4) {
            return R.drawable.disclosure_interactions;
        }
        return R.drawable.disclosure_loe;
    }
}

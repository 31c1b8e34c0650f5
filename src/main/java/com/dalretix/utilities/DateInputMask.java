/*
 * Formats a date field as it is typed. The watcher registers itself when constructed, and after
 * each change it rebuilds the text from its digits and writes it back only when the result
 * differs.
 */
package com.dalretix.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a date field in MM/DD/YYYY as it is typed: digits only, slashes put in after the month
 * and the day, at most eight digits.
 */
public class DateInputMask implements TextWatcher {

    private final EditText input;
    private boolean editing;

    public DateInputMask(EditText input) {
        this.input = input;
        this.input.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace call below fires this callback again, and this flag makes that nested call
        // return at once.
        if (editing) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (digits.length() > 8) {
            digits = digits.substring(0, 8);
        }
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            masked.append(digits.charAt(i));
            // A slash follows the second and fourth digits only when more digits come after them,
            // so "1234" becomes "12/34" and "12345678" becomes "12/34/5678".
            if ((i == 1 || i == 3) && i < digits.length() - 1) {
                masked.append('/');
            }
        }
        // Text that is already masked is left as it is.
        if (!masked.toString().equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), masked.toString());
            editing = false;
        }
    }
}

/*
 * Exercises the contact-info screen for a new account. The first test loads, edits, saves and
 * reloads the info; the second checks that bad phone and birth-date input is rejected. Each test
 * waits until the phone field holds the account's stored digits, so the server's data has arrived
 * before any field is changed. digits strips everything but 0-9, so formatted and plain phone
 * numbers compare alike. type appends one character at a time, so the birth-date field can format
 * the text as each key arrives.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalretix.controllers.TabActivity;
import com.dalretix.controllers.UpdateInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Contact info (UpdateInfoActivity). */
public class ContactInfoTest extends AppTestBase {

    @Test
    public void editsAndSavesTheContactInfo() throws Exception {
        signIn(newAccount(), PASSWORD);
        UpdateInfoActivity screen = start(UpdateInfoActivity.class, new Intent());
        // The phone may be shown formatted, so only its digits are compared.
        await(() -> digits(screen, R.id.phone).equals("5550001111"));

        field(screen, R.id.address).setText("9 Lake Road");
        field(screen, R.id.city).setText("Chicago");
        field(screen, R.id.state).setText("IL");
        field(screen, R.id.zipcode).setText("60601");
        field(screen, R.id.phone).setText("(312) 555-0199");
        // Typed key by key so the field can insert its slashes: 07041985 becomes 07/04/1985.
        type(field(screen, R.id.birthDate), "07041985");
        assertEquals("07/04/1985", field(screen, R.id.birthDate).getText().toString());
        screen.findViewById(R.id.updateInfoButton).performClick();

        Intent home = awaitNext(screen);
        assertEquals(TabActivity.class.getName(), home.getComponent().getClassName());
        // The toast is read after the next screen was started, so the save has already finished.
        assertEquals("Your contact information was successfully updated", ShadowToast.getTextOfLatestToast());

        UpdateInfoActivity again = start(UpdateInfoActivity.class, new Intent());
        // A fresh screen loads from the server again; the birth date showing is taken as the sign
        // that the load is done.
        await(() -> field(again, R.id.birthDate).getText().toString().equals("07/04/1985"));
        assertEquals("9 Lake Road", field(again, R.id.address).getText().toString());
        assertEquals("Chicago", field(again, R.id.city).getText().toString());
        assertEquals("IL", field(again, R.id.state).getText().toString());
        assertEquals("60601", field(again, R.id.zipcode).getText().toString());
        // The phone was entered as (312) 555-0199; only its ten digits must come back.
        assertEquals("3125550199", digits(again, R.id.phone));
    }

    @Test
    public void aBadPhoneOrBirthDateIsNotSaved() throws Exception {
        signIn(newAccount(), PASSWORD);
        UpdateInfoActivity screen = start(UpdateInfoActivity.class, new Intent());
        await(() -> digits(screen, R.id.phone).equals("5550001111"));
        // Next calendar year, so the last case is a future year whatever today's date is.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Each case holds a phone, a birth date to type and the expected toast; only one of the
        // two fields is bad in each case.
        String[][] cases = {
                {"555-0199", "07041985", "Please make sure that your phone number is 10 digit and only numbers."},
                {"5550001111", "070485", "Date Of Birth should be formatted (MM/DD/YYYY)."},
                {"5550001111", "01011900", "Birth year should be greater than 1900."},
                {"5550001111", "0101" + nextYear, "Birth year can not be greater than current year."},
        };
        for (String[] c : cases) {
            field(screen, R.id.phone).setText(c[0]);
            // Cleared first so the keys typed below don't add to the previous case's date.
            field(screen, R.id.birthDate).setText("");
            type(field(screen, R.id.birthDate), c[1]);
            screen.findViewById(R.id.updateInfoButton).performClick();
            // Runs the pending main-thread work, so the validation toast has been shown before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The typed date is the assertion message, naming the case that failed.
            assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
            // Loading... would mean a request went out in spite of the bad input.
            assertFalse(c[1], visibleTexts(screen.getWindow().getDecorView()).contains("Loading...")); // nothing sent
        }
    }

    private static EditText field(UpdateInfoActivity screen, int id) {
        return screen.findViewById(id);
    }

    private static String digits(UpdateInfoActivity screen, int id) {
        // For example, (312) 555-0199 gives 3125550199.
        return field(screen, id).getText().toString().replaceAll("[^0-9]", "");
    }

    /** Types the text one key at a time. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }
}

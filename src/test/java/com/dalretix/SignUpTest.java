/*
 * Drives sign-up through Robolectric activities: from login to entering an email, then either back
 * to login for a known address or on to registration and email confirmation for a new one. lookUp
 * starts each activity from the intent the previous one launched, so the path follows the app's
 * own navigation, and awaitNext waits out the server round trip. fill sets all six register fields
 * at once, so each case can vary a single field. The results are read back from the user
 * preferences and from the mails the server records.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretix.controllers.ConfirmEmailActivity;
import com.dalretix.controllers.EnterEmailActivity;
import com.dalretix.controllers.LoginActivity;
import com.dalretix.controllers.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.StandInServer;

/** Sign up. */
public class SignUpTest extends AppTestBase {

    /**
     * Starts login, follows its register button into EnterEmailActivity, submits the address and
     * returns whichever activity the lookup opens next.
     */
    private static Intent lookUp(String email) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.registerButton).performClick();
        EnterEmailActivity enter = start(EnterEmailActivity.class, shadowOf(login).getNextStartedActivity());
        ((EditText) enter.findViewById(R.id.email)).setText(email);
        enter.findViewById(R.id.continueButton).performClick();
        return awaitNext(enter);
    }

    @Test
    public void knownEmailGoesToLoginWithTheEmailFilledIn() {
        Intent next = lookUp("casey.lee@example.com");

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, next);
        // The known email is handed to login and shown in the field with id code.
        assertEquals("casey.lee@example.com", ((EditText) login.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void newEmailRegistersAndGoesOnToConfirmEmail() {
        // The nanosecond suffix keeps the address unused from run to run, so the lookup treats it
        // as new.
        String email = "new" + System.nanoTime() + "@example.com";
        Intent next = lookUp(email);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        RegisterActivity register = start(RegisterActivity.class, next);
        // The phone number is entered formatted, and registration accepts it in that form.
        fill(register, "Ann", "Lee", PASSWORD, PASSWORD, "1990", "(217) 555-0100");
        register.findViewById(R.id.registerButton).performClick();

        assertEquals(ConfirmEmailActivity.class.getName(), awaitNext(register).getComponent().getClassName());
        // The defaults are chosen to fail if a key is missing: an empty name, and true for
        // EmailConfirmed, which must read false after registering.
        assertEquals(email, user().getString("Email", ""));
        assertEquals("Ann Lee", user().getString("FullName", ""));
        assertFalse(user().getBoolean("EmailConfirmed", true));
        // All mails sent to the address are joined, and one of them must contain ConfirmEmail.
        assertTrue(String.join(" ", StandInServer.mailsTo(email)).contains("ConfirmEmail"));
    }

    @Test
    public void registerRejectsEachInvalidField() {
        // The activity is started directly with the Email extra, skipping the lookup.
        RegisterActivity register = start(RegisterActivity.class, new Intent().putExtra("Email", "ann@example.com"));
        // The year is computed at run time so this case always stays one year in the future.
        String nextYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1);
        // Each row changes one field of an otherwise valid form and gives the expected start of
        // the toast. The password secret12 has eight characters but no capital, and it still draws
        // the message that begins with the length rule.
        String[][] cases = {
                {"", "Lee", PASSWORD, PASSWORD, "1990", "2175550100", "Please fill in all the required fields."},
                {"Ann", "Lee", "secret12", "secret12", "1990", "2175550100", "Please make sure your password is at least 8 characters"},
                {"Ann", "Lee", PASSWORD, "Secret124", "1990", "2175550100", "Your password and confirmation password do not match."},
                {"Ann", "Lee", PASSWORD, PASSWORD, "90", "2175550100", "Birth Year should be 4 digit(YYYY)."},
                {"Ann", "Lee", PASSWORD, PASSWORD, "1900", "2175550100", "Birth Year should be greater than 1900."},
                {"Ann", "Lee", PASSWORD, PASSWORD, nextYear, "2175550100", "Birth year can not be greater than current year."},
                {"Ann", "Lee", PASSWORD, PASSWORD, "1990", "555-0100", "Please make sure that your phone number is 10 digit"},
        };
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3], c[4], c[5]);
            register.findViewById(R.id.registerButton).performClick();
            // startsWith lets a message carry more text after the checked part. The toast is also
            // the assert message, so a failure shows what actually appeared.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(c[6]));
        }
        ((TextView) register.findViewById(R.id.email)).setText("ann@example");
        fill(register, "Ann", "Lee", PASSWORD, PASSWORD, "1990", "2175550100");
        register.findViewById(R.id.registerButton).performClick();
        assertEquals("InValid Email Address.", ShadowToast.getTextOfLatestToast());
        // None of the eight attempts opened another screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /**
     * setText replaces each value, so the loop reuses one activity with nothing left over from the
     * previous case.
     */
    static void fill(RegisterActivity register, String first, String last, String password, String confirm, String year, String phone) {
        ((EditText) register.findViewById(R.id.firstname)).setText(first);
        ((EditText) register.findViewById(R.id.lastname)).setText(last);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        ((EditText) register.findViewById(R.id.confirmpassword)).setText(confirm);
        ((EditText) register.findViewById(R.id.birthYear)).setText(year);
        ((EditText) register.findViewById(R.id.phone)).setText(phone);
    }
}

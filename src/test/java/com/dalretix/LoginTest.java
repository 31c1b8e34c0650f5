/*
 * Tests LoginActivity, both through the signIn helper and by driving the form directly, asserting
 * on the Intent it starts and the user preferences it stores. Three destinations are covered. A
 * confirmed account goes home, an account with linked patients goes to ChangeUserActivity in
 * "select" mode, and an unconfirmed registration goes to ConfirmEmailActivity.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.ConfirmEmailActivity;
import com.dalretix.controllers.LoginActivity;
import com.dalretix.controllers.TabActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Log in. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginSavesTheUserAndOpensHome() throws Exception {
        String email = newAccount();
        Intent next = signIn(email, PASSWORD);

        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, user().getString("Email", ""));
        assertEquals("Robin Test", user().getString("FullName", ""));
        assertTrue(user().getBoolean("EmailConfirmed", false));
        // The password is not kept among the stored user preferences.
        assertFalse(user().contains("Password"));
    }

    @Test
    public void accountWithLinkedPatientsOpensChangeUser() {
        Intent next = signIn("alex.morgan@example.com", PASSWORD);

        assertEquals(ChangeUserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("select", next.getStringExtra("mode"));
    }

    @Test
    public void formErrorsAreToastedAndAnUnconfirmedAccountMustConfirm() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Idling two seconds of looper time lets delayed startup work run before the first click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        login.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An empty form is rejected on the device with "Invalid", and no screen opens.
        assertEquals("Invalid", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.code)).setText("casey.lee@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("Wrong123");
        login.findViewById(R.id.loginButton).performClick();
        await(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login stores no email.
        assertEquals("", user().getString("Email", ""));

        // The account from register signs in unconfirmed, so login leads to email confirmation
        // instead of home.
        String email = register();
        assertEquals(ConfirmEmailActivity.class.getName(), signIn(email, PASSWORD).getComponent().getClassName());
        assertFalse(user().getBoolean("EmailConfirmed", true));
    }
}

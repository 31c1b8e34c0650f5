/*
 * Opens the forgot-password screen from login and sends two reset requests. An unknown address
 * gets an error toast and starts no screen. The new account's address reopens login, shows a
 * confirmation toast, clears the field and leaves a mail containing a reset link.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalretix.controllers.ForgotPasswordActivity;
import com.dalretix.controllers.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Forgot password. */
public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void requestsAResetLinkAndReopensLogin() throws Exception {
        String email = newAccount();
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.forgotPasswordButton).performClick();
        // The intent the login button recorded is started by hand to reach the forgot-password
        // screen.
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity());
        EditText field = forgot.findViewById(R.id.emailForgotPassword);

        field.setText("nobody@example.com");
        forgot.findViewById(R.id.sendPasswordResetLink).performClick();
        await(() -> "No account uses this email.".equals(ShadowToast.getTextOfLatestToast()));
        // Null: the error starts no screen, so the user can correct the address.
        assertNull(shadowOf(forgot).getNextStartedActivity());

        field.setText(email);
        forgot.findViewById(R.id.sendPasswordResetLink).performClick();
        assertEquals(LoginActivity.class.getName(), awaitNext(forgot).getComponent().getClassName());
        assertEquals("A password reset link was sent to your email.", ShadowToast.getTextOfLatestToast());
        // The field is emptied after the request succeeds.
        assertEquals("", field.getText().toString());
        // All mails to the address are joined, so the link may sit in any of them.
        assertTrue(String.join(" ", StandInServer.mailsTo(email)).contains("/Account/ResetPassword?email="));
    }
}

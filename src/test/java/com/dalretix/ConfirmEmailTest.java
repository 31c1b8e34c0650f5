/*
 * Registers an account and signs in to the email-confirmation screen, then walks through a resend,
 * a check before confirming, opening the mailed link and a check after it. The resend must produce
 * a second mail to the address. The first check must leave EmailConfirmed false. Once the link has
 * been fetched over HTTP, the check moves on to the home tabs, stores the flag and finishes the
 * screen.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.dalretix.controllers.ConfirmEmailActivity;
import com.dalretix.controllers.TabActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** Confirm the email. */
public class ConfirmEmailTest extends AppTestBase {

    @Test
    public void resendCheckConfirmAndGoOnHome() throws Exception {
        String email = register();
        ConfirmEmailActivity confirm = start(ConfirmEmailActivity.class, signIn(email, PASSWORD));
        assertEquals(email, ((TextView) confirm.findViewById(R.id.emailTextView)).getText().toString());

        confirm.findViewById(R.id.resendButton).performClick();
        await(() -> ("A confirmation email has been sent to " + email + ".").equals(ShadowToast.getTextOfLatestToast()));
        List<String> mails = StandInServer.mailsTo(email);
        // Two mails: the one already waiting before the tap, plus the resend.
        assertEquals(2, mails.size());

        confirm.findViewById(R.id.checkButton).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your email is not confirmed yet."));
        assertTrue(!user().getBoolean("EmailConfirmed", false));

        // The link is taken from the second mail, the resent one; \S+ stops at whitespace, so only
        // the URL is matched.
        Matcher link = Pattern.compile("http://\\S+ConfirmEmail\\S+").matcher(mails.get(1));
        assertTrue(link.find());
        // Opening the stream and reading it to the end sends the GET request for the link before
        // the second check.
        try (InputStream in = new java.net.URL(link.group()).openStream()) {
            in.readAllBytes();
        }
        confirm.findViewById(R.id.checkButton).performClick();
        assertEquals(TabActivity.class.getName(), awaitNext(confirm).getComponent().getClassName());
        assertTrue(user().getBoolean("EmailConfirmed", false));
        assertTrue(confirm.isFinishing());
    }
}

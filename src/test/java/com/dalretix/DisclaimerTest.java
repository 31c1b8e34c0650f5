/*
 * Checks that tapping the login screen before agreeing opens the disclaimer, that agreeing stores
 * Disclaimer_Agreed and finishes the disclaimer, and that a second tap afterwards opens nothing.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalretix.controllers.DisclaimerActivity;
import com.dalretix.controllers.LoginActivity;

import org.junit.Test;

/** The disclaimer. */
public class DisclaimerTest extends AppTestBase {

    @Test
    public void tappingLoginBeforeAgreeingOpensTheDisclaimerAndAgreeStoresIt() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // The tap goes to the title's parent, the container of the login screen.
        View screen = (View) login.findViewById(R.id.loginTitle).getParent();
        screen.performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());

        DisclaimerActivity disclaimer = start(DisclaimerActivity.class, next);
        disclaimer.findViewById(R.id.disclaimer_agree).performClick();
        assertTrue(user().getBoolean("Disclaimer_Agreed", false));
        assertTrue(disclaimer.isFinishing());

        screen.performClick();
        // Null: with the flag stored, the tap no longer starts the disclaimer.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}

/*
 * Exercises switching between the account holder and linked patients, and logging out. Picking a
 * row in the user list writes the chosen patient's email and full name into the shared "user"
 * preferences and opens the home screen, whose data then follows that patient. Logging out clears
 * those preferences and restarts at login in a new task. The row helper matches a list child by
 * its exact text, so each test looks patients up by their displayed full name.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.LoginActivity;
import com.dalretix.controllers.MedicationActivity;
import com.dalretix.controllers.RegisterActivity;
import com.dalretix.controllers.TabActivity;

import org.junit.Test;

import java.util.List;

/** Change user and log out. */
public class ChangeUserTest extends AppTestBase {

    /**
     * Every child of the user list is treated as a TextView; the failure message lists what was
     * shown.
     */
    private static View row(ChangeUserActivity change, String name) {
        ViewGroup list = change.findViewById(R.id.userList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + visibleTexts(list));
    }

    @Test
    public void pickALinkedPatientSeeTheirMedicationsAndPickTheHolderBack() throws Exception {
        ChangeUserActivity change = start(ChangeUserActivity.class, signIn("alex.morgan@example.com", PASSWORD));
        // The holder comes first, then the linked patients.
        assertEquals(List.of("Alex J Morgan", "Jamie Morgan"), visibleTexts(change.findViewById(R.id.userList)));
        row(change, "Jamie Morgan").performClick();
        Intent next = awaitNext(change);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // The switch is already in the preferences before the home screen is started.
        assertEquals("jamie.morgan@example.com", user().getString("Email", ""));

        TabActivity tab = home(next);
        assertEquals("Jamie Morgan", ((TextView) tab.findViewById(R.id.userNameTextView)).getText().toString());
        tab.findViewById(R.id.medication).performClick();
        MedicationActivity meds = start(MedicationActivity.class, shadowOf(tab).getNextStartedActivity());
        View list = meds.findViewById(android.R.id.content);
        await(() -> visibleTexts(list).contains("Metoprolol Tartrate 50 MG Oral Tablet"));
        assertTrue(visibleTexts(list).contains("Amoxicillin 500 MG Oral Capsule"));
        assertFalse(visibleTexts(list).contains("Warfarin Sodium 5 MG Oral Tablet"));

        // The user icon on the home screen reopens the picker.
        tab.findViewById(R.id.userIcon).performClick();
        change = start(ChangeUserActivity.class, shadowOf(tab).getNextStartedActivity());
        row(change, "Alex J Morgan").performClick();
        assertEquals(TabActivity.class.getName(), awaitNext(change).getComponent().getClassName());
        assertEquals("alex.morgan@example.com", user().getString("Email", ""));
        // Switching back restores the holder's full name, middle initial included.
        assertEquals("Alex J Morgan", user().getString("FullName", ""));
    }

    @Test
    public void aHolderWhoSignedUpKeepsTheMiddleName() {
        // A unique email on each run keeps this registration from colliding with earlier ones.
        RegisterActivity register = start(RegisterActivity.class, new Intent().putExtra("Email", "tamsin" + System.nanoTime() + "@example.com"));
        ((EditText) register.findViewById(R.id.middlename)).setText("Rhea");
        SignUpTest.fill(register, "Tamsin", "Okafor", PASSWORD, PASSWORD, "1990", "2175550100");
        register.findViewById(R.id.registerButton).performClick();
        awaitNext(register);

        // The picker shows the new holder with first, middle and last name joined.
        row(start(ChangeUserActivity.class, new Intent()), "Tamsin Rhea Okafor").performClick();
        assertEquals("Tamsin Rhea Okafor", user().getString("FullName", ""));
    }

    @Test
    public void homeOpensChangeUserWhichLogsOut() throws Exception {
        TabActivity tab = home(signIn("casey.lee@example.com", PASSWORD));
        tab.findViewById(R.id.changeUsers).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(ChangeUserActivity.class.getName(), next.getComponent().getClassName());
        // Back on the home screen also leads to the picker rather than leaving the app.
        tab.onBackPressed();
        assertEquals(ChangeUserActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

        ChangeUserActivity change = start(ChangeUserActivity.class, next);
        assertEquals(List.of("Casey Lee"), visibleTexts(change.findViewById(R.id.userList)));
        change.findViewById(R.id.logoutButton).performClick();
        Intent login = shadowOf(change).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // These flags clear the back stack, so Back from login cannot return to a signed-in
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(user().getAll().isEmpty());
        assertTrue(change.isFinishing());
    }
}

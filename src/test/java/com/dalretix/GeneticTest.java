/*
 * Tests where the two genetic buttons on the home tabs lead. For the signInAlex account, which has
 * linked results, both buttons open the genetic report. For a new account without results, both
 * open sample-code entry, which starts the no-results screen and then checks codes until one is
 * accepted. click taps a button and returns the intent it started, or null if none was started.
 * The last part shows that the buttons fall back to code entry while the patient profile can't be
 * loaded.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.EnterCodeActivity;
import com.dalretix.controllers.NoGeneticResultsActivity;
import com.dalretix.controllers.SendReportActivity;
import com.dalretix.controllers.TabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The genetic buttons, the no-results screen and entering a sample code. */
public class GeneticTest extends AppTestBase {
    private static Intent click(TabActivity tab, int button) {
        tab.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only intents not
        // yet read.
        return shadowOf(tab).getNextStartedActivity();
    }

    @Test
    public void linkedResultsOpenTheGeneticReport() throws Exception {
        TabActivity tab = home(signInAlex());

        for (int button : new int[] {R.id.sendReportGeneticButton, R.id.profileGeneticButton}) {
            Intent next = click(tab, button);
            assertEquals(SendReportActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("genetic", next.getStringExtra("reportType"));
        }
        // The home screen stored the account's linked sample.
        assertEquals("GX-1001", user().getString("SampleID", ""));
    }

    @Test
    public void withoutResultsTheCodeIsVerified() throws Exception {
        TabActivity tab = home(signIn(newAccount(), PASSWORD));
        // The empty loop drains the queued intents, so each click below reads only the intent it
        // started.
        while (shadowOf(tab).getNextStartedActivity() != null) {
            // drops Lifestyle, opened for an account without lifestyle data
        }
        for (int button : new int[] {R.id.sendReportGeneticButton, R.id.profileGeneticButton}) {
            assertEquals(EnterCodeActivity.class.getName(), click(tab, button).getComponent().getClassName());
        }

        EnterCodeActivity enter = start(EnterCodeActivity.class, click(tab, R.id.profileGeneticButton));
        // Code entry first starts the no-results screen on its own.
        assertEquals(NoGeneticResultsActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
        await(() -> user().contains("SampleCode"));
        EditText code = enter.findViewById(R.id.code);

        code.setText("GX-0000");
        // Counted before the tap, so the wait below sees only the toast this tap produces.
        int toasts = ShadowToast.shownToastCount();
        enter.findViewById(R.id.checkResultsButton).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("There was an issue with that code.  Please check your code and reenter.", ShadowToast.getTextOfLatestToast());
        // A rejected code leaves GenesProcessed false.
        assertFalse(user().getBoolean("GenesProcessed", false));

        code.setText("GX-4004");
        enter.findViewById(R.id.checkResultsButton).performClick();
        await(() -> user().getBoolean("GenesProcessed", false));
        // An accepted code becomes the stored SampleID.
        assertEquals("GX-4004", user().getString("SampleID", ""));
        assertEquals(View.VISIBLE, enter.findViewById(R.id.successBackground).getVisibility());
        // Nothing starts at once; the success background shows first, and the report intent is
        // awaited after it.
        assertNull(shadowOf(enter).getNextStartedActivity());
        Intent report = awaitNext(enter);
        assertEquals(SendReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("genetic", report.getStringExtra("reportType"));

        // While the patient info can't be had, the buttons don't open the genetic report.
        user().edit().putString("Email", "nobody@example.com").putString("UserId", "none").commit();
        // A new home screen with an unknown email and user id makes the profile request fail.
        TabActivity failed = start(TabActivity.class, new Intent(tab, TabActivity.class));
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No patient profile"));
        while (shadowOf(failed).getNextStartedActivity() != null) {
            // drops Lifestyle
        }
        // Without a profile, the genetic button opens code entry instead of the report.
        assertEquals(EnterCodeActivity.class.getName(), click(failed, R.id.profileGeneticButton).getComponent().getClassName());
    }
}

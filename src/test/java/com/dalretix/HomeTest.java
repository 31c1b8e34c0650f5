/*
 * Tests the home screen, TabActivity, by starting it under different accounts and reading the
 * Intents it fires. The next helper clicks one icon and reduces the resulting Intent to its short
 * class name plus any "reportType" or "pdfUrl" extra, so each expectation is a single string.
 * lifestyleSet writes a private static flag on TabActivity by reflection. Because the flag is
 * static, it outlives each activity, so the tests that touch it set it before starting the screen.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalretix.constants.URL;
import com.dalretix.controllers.AllergyActivity;
import com.dalretix.controllers.CovidWarningsActivity;
import com.dalretix.controllers.DrugClassesActivity;
import com.dalretix.controllers.HistoryActivity;
import com.dalretix.controllers.LifestyleActivity;
import com.dalretix.controllers.LoginActivity;
import com.dalretix.controllers.LookupDrugActivity;
import com.dalretix.controllers.MedicationActivity;
import com.dalretix.controllers.NoGeneticResultsActivity;
import com.dalretix.controllers.PDFViewerActivity;
import com.dalretix.controllers.SendReportActivity;
import com.dalretix.controllers.TabActivity;
import com.dalretix.controllers.UpdateInfoActivity;
import com.dalretix.controllers.WarningsActivity;

import org.junit.Test;

/** The home screen. */
public class HomeTest extends AppTestBase {

    private static void lifestyleSet(boolean value) throws Exception {
        // getDeclaredField with setAccessible reaches the private field, and passing null to set
        // works because the field is static.
        java.lang.reflect.Field field = TabActivity.class.getDeclaredField("lifestyleSet");
        field.setAccessible(true);
        field.set(null, value);
    }

    private static String next(TabActivity tab, int icon) {
        tab.findViewById(icon).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        // A report Intent carries reportType and a PDF Intent carries pdfUrl. When neither is
        // present, extra is null and only the class name is returned, e.g.
        // ".controllers.DrugClassesActivity".
        String extra = next.hasExtra("reportType") ? next.getStringExtra("reportType") : next.getStringExtra("pdfUrl");
        return next.getComponent().getShortClassName() + (extra == null ? "" : " " + extra);
    }

    @Test
    public void refreshesPatientInfoAndShowsTheLinkedMessageOnlyOnce() throws Exception {
        signIn("alex.morgan@example.com", PASSWORD);
        lifestyleSet(false);
        TabActivity tab = home(new Intent());

        // This account has genetic results and linked patients, so the refresh must store
        // GenesProcessed, the sample ID and the linked list in the user preferences.
        assertEquals(3, ((TabHost) tab.findViewById(R.id.tabHost)).getTabWidget().getTabCount());
        assertTrue(user().getBoolean("GenesProcessed", false));
        assertEquals("GX-1001", user().getString("SampleID", ""));
        assertTrue(user().getString("linkedPatients", "").contains("jamie.morgan@example.com"));
        assertEquals(TabActivity.GeneticButtonType.GENETICCODEVERIFIED, tab.findViewById(R.id.sendReportGeneticButton).getTag());
        assertTrue(((TextView) tab.findViewById(R.id.modal_description)).getText().toString().contains("now successfully linked"));
        assertNull(shadowOf(tab).getNextStartedActivity()); // lifestyle data exists
        tab.findViewById(R.id.ok_button).performClick();
        assertNull(tab.findViewById(R.id.modal_description));
        assertEquals(".controllers.SendReportActivity genetic", next(tab, R.id.profileGeneticButton));
        assertEquals(".controllers.DrugClassesActivity", next(tab, R.id.drugClasses));

        // A second home screen for the same user shows no linked-patient message, so the message
        // appears only once.
        assertNull(home(new Intent()).findViewById(R.id.modal_description));
    }

    @Test
    public void noSampleAndNoLifestyleDataOpensLifestyle() throws Exception {
        // The flag is set to true here, yet Lifestyle still opens, so the redirect rests on the
        // new account having no lifestyle data.
        lifestyleSet(true);
        TabActivity tab = home(signIn(newAccount(), PASSWORD));

        assertEquals(LifestyleActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        assertFalse(user().getBoolean("GenesProcessed", true));
        assertEquals("", user().getString("SampleID", null));
        assertEquals(TabActivity.GeneticButtonType.GENETICCODENOTVERIFIED, tab.findViewById(R.id.profileGeneticButton).getTag());
        assertNull(tab.findViewById(R.id.modal_description));
        // Without a verified genetic code, the genetic button leads to code entry instead of a
        // report.
        assertEquals(".controllers.EnterCodeActivity", next(tab, R.id.sendReportGeneticButton));
    }

    @Test
    public void eachIconOpensItsScreen() throws Exception {
        TabActivity tab = home(signIn("casey.lee@example.com", PASSWORD));
        // This account opens nothing on its own, so every Intent read below comes from an icon
        // click.
        assertNull(shadowOf(tab).getNextStartedActivity());

        assertEquals(".controllers.MedicationActivity", next(tab, R.id.medication));
        assertEquals(".controllers.HistoryActivity", next(tab, R.id.history));
        assertEquals(".controllers.AllergyActivity", next(tab, R.id.allergies));
        assertEquals(".controllers.LifestyleActivity", next(tab, R.id.lifestyle));
        assertEquals(".controllers.SendReportActivity basic", next(tab, R.id.basicReport));
        assertEquals(".controllers.SendReportActivity advanced", next(tab, R.id.advancedReport));
        assertEquals(".controllers.WarningsActivity", next(tab, R.id.warnings));
        assertEquals(".controllers.UpdateInfoActivity", next(tab, R.id.contactinfo));
        assertEquals(".controllers.CovidWarningsActivity", next(tab, R.id.covid));
        assertEquals(".controllers.LookupDrugActivity", next(tab, R.id.medicationConflicts));
        // For this account the drugClasses icon opens NoGeneticResultsActivity, while the account
        // with processed genes gets DrugClassesActivity.
        assertEquals(".controllers.NoGeneticResultsActivity", next(tab, R.id.drugClasses));
        assertEquals(".controllers.PDFViewerActivity " + URL.healthAlertsPDF, next(tab, R.id.healthcareUpdates));
    }

    @Test
    public void anUnauthorizedReplyLogsOut() throws Exception {
        lifestyleSet(false);
        // A stored session whose token the server rejects, so the first authorized request fails.
        user().edit().putString("Email", "casey.lee@example.com").putString("UserId", "3f6c1a52-0b7e-4d1a-9a55-6a1d2c000002")
                .putString("token", "bogus").putBoolean("EmailConfirmed", true).commit();
        TabActivity tab = start(TabActivity.class, new Intent());

        Intent next = awaitNext(tab);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(user().getAll().isEmpty());
        assertTrue(tab.isFinishing());
        // The sleep and idle let late replies reach the main looper, so the loop below can check
        // that nothing opened Lifestyle after logout.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent other; (other = shadowOf(tab).getNextStartedActivity()) != null; ) {
            assertFalse(other.getComponent().getClassName(), other.getComponent().getClassName().equals(LifestyleActivity.class.getName()));
        }
    }
}

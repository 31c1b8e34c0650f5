/*
 * Tests SendReportActivity for the four report types, both emailed and viewed. fill sets the
 * email, confirmation, phone and zip fields. submit clicks until the screen toasts "Preparing
 * report.", and assertPdfShown then waits for PDFViewer2Activity and checks that the cached
 * Report.pdf begins with the PDF signature. Sent mail is read back per address through mailsTo.
 * Failing form checks, a server refusal and an unwritable file are each toasted instead of opening
 * the viewer.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.PDFViewer2Activity;
import com.dalretix.controllers.SendReportActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/** Reports, after the email, phone and zip checks; emailed, or shown. */
public class ReportTest extends AppTestBase {

    /**
     * The phone and zip must match the signed-in profile for the view and send checks to pass.
     */
    private static final String PHONE = "2175550142";
    private static final String ZIP = "62701";

    @Test
    public void eachReportTypeIsEmailedAndShownAsAPdf() throws Exception {
        signInAlex();
        // A random recipient keeps this test's mail apart from any other's, so the count of four
        // is exact.
        String recipient = "report." + UUID.randomUUID() + "@example.com";
        List<String> titles = new ArrayList<>();
        // The single-drug report also needs the drug's IDs and description as extras.
        for (Intent intent : List.of(report("basic"), report("advanced"), report("genetic"),
                report("singledrug").putExtra("DispensableDrugID", "100101").putExtra("DrugDesc", "Warfarin Sodium 5 MG Oral Tablet")
                        .putExtra("DrugNameID", "2001"))) {
            SendReportActivity screen = start(SendReportActivity.class, intent);
            titles.add(((TextView) screen.findViewById(R.id.title)).getText().toString());
            fill(screen, recipient, recipient, PHONE, ZIP);
            submit(screen, R.id.sendReportButton);
            assertPdfShown(screen);
        }

        assertEquals(List.of("Basic Report", "Advanced Report", "Genetic Report", "Single Drug Report"), titles);
        List<String> mails = StandInServer.mailsTo(recipient);
        // One mail per report type, in the order the reports were sent.
        assertEquals(4, mails.size());
        assertTrue(mails.get(0).startsWith("The basic report for Alex J Morgan"));
        assertTrue(mails.get(1).startsWith("The advanced report"));
        assertTrue(mails.get(2).startsWith("The genetic report"));
        assertTrue(mails.get(3).startsWith("The single drug report"));
    }

    @Test
    public void viewingNeedsMatchingEmailPhoneAndZipAndMailsNothing() throws Exception {
        signInAlex();
        String typed = "view." + UUID.randomUUID() + "@example.com";
        // The count is read before starting, so the assertion below counts only this screen's
        // toasts.
        int toasts = ShadowToast.shownToastCount();
        SendReportActivity screen = start(SendReportActivity.class, report("basic"));
        fill(screen, typed, typed, PHONE, ZIP);
        int clicks = submit(screen, R.id.viewReportButton);
        assertPdfShown(screen);
        // One toast per click, then "OK": neither reply (the profile's address, the PDF) shows an empty one.
        assertEquals(toasts + clicks + 1, ShadowToast.shownToastCount());
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        // Viewing mails nothing, not even to the typed address.
        assertTrue(StandInServer.mailsTo(typed).isEmpty());

        // Each failing check shows its toast instead of "Preparing report.", which comes before every request.
        fill(screen, typed, "other@example.com", PHONE, ZIP);
        assertToastOnClick(screen, R.id.viewReportButton, "Please check email addresses again.");
        fill(screen, typed, typed, "2175550000", ZIP);
        assertToastOnClick(screen, R.id.viewReportButton, "Please enter the phone number that matches your profile.");
        fill(screen, typed, typed, PHONE, "62702");
        assertToastOnClick(screen, R.id.viewReportButton, "Please enter the zip code that matches your profile.");
        fill(screen, "", "", PHONE, ZIP);
        // Blank addresses pass for viewing, as the next test shows, but are refused for sending.
        assertToastOnClick(screen, R.id.sendReportButton, "Invalid email");
    }

    @Test
    public void aRefusedOrUnsavedReportIsToastedAndOpensNothing() throws Exception {
        signIn("casey.lee@example.com", PASSWORD); // no genetic results linked
        SendReportActivity screen = start(SendReportActivity.class, report("genetic"));
        // Blank addresses with this account's own phone and zip pass the form checks, so the
        // refusal comes from the server.
        fill(screen, "", "", "5035550199", "97201");
        submit(screen, R.id.viewReportButton);

        await(() -> "No genetic results are linked to this account.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The report arrives but can't be written where the viewer reads it.
        File blocked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Report.pdf/kept");
        assertTrue(blocked.mkdirs());
        screen = start(SendReportActivity.class, report("basic"));
        fill(screen, "", "", "5035550199", "97201");
        submit(screen, R.id.viewReportButton);

        await(() -> ShadowToast.getTextOfLatestToast().contains("Report.pdf"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The child goes first, since a directory must be empty to be deleted.
        blocked.delete();
        blocked.getParentFile().delete();
    }

    private static Intent report(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), SendReportActivity.class).putExtra("reportType", type);
    }

    private static void fill(SendReportActivity screen, String email, String confirm, String phone, String zip) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.confirmEmail)).setText(confirm);
        ((EditText) screen.findViewById(R.id.phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.zip)).setText(zip);
    }

    /**
     * Clicks as a user would until the report is being prepared: until the profile's phone and zip
     * have arrived, a click fails the phone check. Returns the number of clicks.
     */
    private static int submit(SendReportActivity screen, int button) {
        // Removing the old PDF means assertPdfShown can only pass on a file written for this
        // request.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "Report.pdf").delete();
        int[] clicks = {0};
        // clicks is a one-element array so the lambda can update it.
        await(() -> {
            screen.findViewById(button).performClick();
            clicks[0]++;
            return "Preparing report.".equals(ShadowToast.getTextOfLatestToast());
        });
        return clicks[0];
    }

    private static void assertPdfShown(SendReportActivity screen) throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Report.pdf");
        Intent viewer = awaitNext(screen);
        assertEquals(PDFViewer2Activity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Report.pdf", viewer.getStringExtra("pdfFilename"));
        // ISO-8859-1 maps each byte to one char, so the header check works on the raw bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    private static void assertToastOnClick(SendReportActivity screen, int button, String toast) {
        screen.findViewById(button).performClick();
        // Checked right after the click, so these form checks must toast synchronously.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}

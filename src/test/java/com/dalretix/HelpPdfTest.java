/*
 * Checks that every help entry point opens the PDF viewer with its own document. For each screen
 * in a fixed table, it starts the activity, clicks the help control and reads the next started
 * Intent. It then starts PDFViewerActivity with that same Intent and inspects the URL its WebView
 * loaded. The expected PDF URL is checked twice: once as the "pdfUrl" extra, and once as the "url"
 * query parameter of the embedded Google Drive viewer address.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dalretix.constants.URL;
import com.dalretix.controllers.AddAllergyActivity;
import com.dalretix.controllers.AddDiseaseActivity;
import com.dalretix.controllers.AddMedicationActivity;
import com.dalretix.controllers.AllergyActivity;
import com.dalretix.controllers.HistoryActivity;
import com.dalretix.controllers.LifestyleActivity;
import com.dalretix.controllers.MedicationActivity;
import com.dalretix.controllers.PDFViewerActivity;
import com.dalretix.controllers.TabActivity;
import com.dalretix.controllers.UpdateInfoActivity;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

/** The help icons and Healthcare Updates open their PDF (PDFViewerActivity). */
public class HelpPdfTest extends AppTestBase {

    @Test
    public void eachHelpIconShowsItsPdf() {
        signIn("casey.lee@example.com", PASSWORD); // the screens only read
        // A LinkedHashMap keeps insertion order, so the screens are exercised in the listed order
        // and a failure points at a predictable entry.
        Map<Class<? extends Activity>, String> pdfs = new LinkedHashMap<>();
        pdfs.put(MedicationActivity.class, URL.myMedicationsPDF);
        pdfs.put(AddMedicationActivity.class, URL.addMedPDF);
        pdfs.put(HistoryActivity.class, URL.medHistoryPDF);
        pdfs.put(AddDiseaseActivity.class, URL.addIllnessPDF);
        pdfs.put(AllergyActivity.class, URL.allergyPDF);
        pdfs.put(AddAllergyActivity.class, URL.addAllergyPDF);
        pdfs.put(LifestyleActivity.class, URL.lifestylePDF);
        pdfs.put(UpdateInfoActivity.class, URL.contactInfoPDF);
        pdfs.put(TabActivity.class, URL.healthAlertsPDF);

        for (Map.Entry<Class<? extends Activity>, String> screen : pdfs.entrySet()) {
            Activity activity = start(screen.getKey(), new Intent());
            // TabActivity has no help icon; its Healthcare Updates control opens the health-alerts
            // PDF instead, so the view id is chosen per screen.
            activity.findViewById(screen.getKey() == TabActivity.class ? R.id.healthcareUpdates : R.id.helpIcon).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PDFViewerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(screen.getValue(), next.getStringExtra("pdfUrl"));

            WebView web = start(PDFViewerActivity.class, next).findViewById(R.id.pdfDisplayWebview);
            Uri shown = Uri.parse(shadowOf(web).getLastLoadedUrl());
            // The assertion message is the whole loaded URL, so a mismatch shows what was actually
            // loaded.
            assertTrue(shown.toString(), shown.toString().startsWith("https://drive.google.com/viewerng/viewer?embedded=true&url="));
            // getQueryParameter decodes the value, so the unencoded PDF URL is compared with the
            // one in the table.
            assertEquals(screen.getValue(), shown.getQueryParameter("url"));
        }
    }
}

/*
 * Checks the three ways to look up a drug before taking it. Searching by name lists matches, and a
 * modal then either passes the picked drug's ids, description and ingredient ids to the
 * compatibility check or opens its side-effect text. Scanning a barcode feeds zxing's result back
 * into the lookup screen, which resolves the code on the server and opens the compatibility check
 * directly. The NDC help opens a PDF guide. The helpers simulate the scanner by catching its start
 * intent and delivering a result for it.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.constants.URL;
import com.dalretix.controllers.DrugInfoActivity;
import com.dalretix.controllers.LookupDrugActivity;
import com.dalretix.controllers.MedicationCompatibilityActivity;
import com.dalretix.controllers.NDCLookupActivity;
import com.dalretix.controllers.PDFViewerActivity;
import com.dalretix.controllers.SelectMedicationActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Check a new drug by name, by barcode, or the NDC help. */
public class CheckDrugTest extends AppTestBase {

    @Test
    public void byNameChecksInteractionsOrShowsSideEffects() throws Exception {
        LookupDrugActivity lookup = start(LookupDrugActivity.class, new Intent());
        lookup.findViewById(R.id.nameButton).performClick();
        SelectMedicationActivity select = start(SelectMedicationActivity.class, awaitNext(lookup));
        ((Switch) select.findViewById(R.id.searchSwitch)).setChecked(true);
        ((EditText) select.findViewById(R.id.enterDrugText)).setText("5 mg");
        RecyclerView list = select.findViewById(R.id.list_recycler_view);
        // Waiting for exactly two rows ensures the reply to the full text is applied before the
        // stale reply is injected.
        await(() -> list.getChildCount() == 2);
        assertEquals(List.of("Clopidogrel 75 MG Oral Tablet", "Warfarin Sodium 5 MG Oral Tablet"), visibleTexts(list));
        // A reply to an earlier text, arriving last, leaves the list alone.
        select.onDataReceived(reply(URL.getDrugs + "?searchText=5%20m", "{\"Items\": []}"));
        // An always-true condition still idles the main looper once, so the injected reply is
        // processed before the count is read.
        await(() -> true);
        assertEquals(2, list.getChildCount());

        // The second row is warfarin; the modal's first button opens the compatibility check, and
        // its second opens the side-effect text.
        list.getChildAt(1).performClick();
        select.findViewById(R.id.modal_button_one).performClick();
        Intent check = awaitNext(select);
        assertEquals(MedicationCompatibilityActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("100101", check.getStringExtra("DispensableDrugID"));
        assertEquals("Warfarin Sodium 5 MG Oral Tablet", check.getStringExtra("DrugDesc"));
        assertEquals("2001", check.getStringExtra("DrugNameID"));
        assertEquals(List.of(7001), check.getIntegerArrayListExtra("Ingredients"));

        list.getChildAt(0).performClick();
        select.findViewById(R.id.modal_button_two).performClick();
        Intent info = awaitNext(select);
        assertEquals(DrugInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Clopidogrel 75 MG Oral Tablet", info.getStringExtra("Drug"));
        assertEquals("Side effects: bleeding, bruising, stomach upset, diarrhea.", info.getStringExtra("Text"));
        // Without DrugNameID the tap must fail with the parse error and open no modal.
        assertIncompleteRowRefused(select, "{\"DispensableDrugID\": \"100101\", \"DispensableDrugDesc\": \"Warfarin Sodium 5 MG Oral Tablet\"}");
    }

    @Test
    public void barcodeOpensCompatibilityWithThePackagedDrugAndItsIngredients() {
        Intent check = scan("312345222338");

        assertEquals(MedicationCompatibilityActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("100109", check.getStringExtra("DispensableDrugID"));
        assertEquals("Nirmatrelvir 150 MG / Ritonavir 100 MG Oral Tablet Dose Pack", check.getStringExtra("DrugDesc"));
        assertEquals("2009", check.getStringExtra("DrugNameID"));
        // A combination pack carries one ingredient id per component, in order.
        assertEquals(List.of(7009, 7010), check.getIntegerArrayListExtra("Ingredients"));
    }

    @Test
    public void upcDropsItsFirstAndLastDigitAndPadsTheProductCode() {
        // 312345678906 -> NDC11 12345067890, the stand-in's package of warfarin.
        assertEquals("100101", scan("312345678906").getStringExtra("DispensableDrugID"));
    }

    @Test
    public void aCancelledScanOrADrugWithoutSideEffectsTextOpensNothing() {
        LookupDrugActivity lookup = start(LookupDrugActivity.class, new Intent());
        // Delivering RESULT_CANCELED with no data simulates the user backing out of the scanner.
        shadowOf(lookup).receiveResult(openScanner(lookup), Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        // A code too short for a product code finds no drug.
        shadowOf(lookup).receiveResult(openScanner(lookup), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1234"));
        await(() -> "There was no drug found with that NDC".equals(ShadowToast.getTextOfLatestToast()));
        // The loading overlay must be removed after a lookup that finds nothing.
        assertFalse(visibleTexts(lookup.getWindow().getDecorView()).contains("Loading..."));

        SelectMedicationActivity select = start(SelectMedicationActivity.class, new Intent());
        ((EditText) select.findViewById(R.id.enterDrugText)).setText("amox");
        RecyclerView list = select.findViewById(R.id.list_recycler_view);
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        select.findViewById(R.id.modal_button_two).performClick();
        // The single match has no side-effect text, so the screen shows the not-available toast
        // and starts nothing.
        await(() -> select.getString(R.string.side_effect_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void ndcHelpOpensTheSearchByNdcGuide() {
        LookupDrugActivity lookup = start(LookupDrugActivity.class, new Intent());
        lookup.findViewById(R.id.ndcButton).performClick();
        NDCLookupActivity ndc = start(NDCLookupActivity.class, awaitNext(lookup));
        ndc.findViewById(R.id.helpIcon).performClick();

        Intent help = awaitNext(ndc);
        assertEquals(PDFViewerActivity.class.getName(), help.getComponent().getClassName());
        // The guide's address is read from the URL constants, so the test follows any change
        // there.
        assertEquals(URL.searchByNDCPDF, help.getStringExtra("pdfUrl"));
    }

    /** Taps "Scan Barcode", returns the zxing result for this code and returns the screen opened next. */
    private static Intent scan(String upc) {
        LookupDrugActivity lookup = start(LookupDrugActivity.class, new Intent());
        // receiveResult hands the lookup screen the scanner's intent with a result, as if zxing
        // had returned.
        shadowOf(lookup).receiveResult(openScanner(lookup), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", upc));
        return awaitNext(lookup);
    }

    /** Taps "Scan Barcode"; returns the scanner's intent, started for its result. */
    private static Intent openScanner(LookupDrugActivity lookup) {
        lookup.findViewById(R.id.barcodeButton).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(lookup).getNextStartedActivityForResult();
        // The request code must be zxing's own, since the result is delivered under that code.
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        // The same intent also sits in the plain started-activity queue; taking it here keeps
        // awaitNext from returning the scanner later.
        assertEquals(scanner.intent, shadowOf(lookup).getNextStartedActivity());
        return scanner.intent;
    }
}

/*
 * Drives the medication-compatibility screen for one drug and checks its five result tiles, the
 * details screen a tile opens and the intent the report button starts. Each test builds the screen
 * with checkWarfarin, waits in awaitTiles until all five tiles exist, and then reads them through
 * describe and text, which find TextViews by id inside each tile. The gene result depends on a
 * SampleID in the user prefs. The first test waits for the home screen to store one. The second
 * never stores one. The third links a sample through the API and writes SampleID itself before the
 * check starts.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.DrugInteractionActivity;
import com.dalretix.controllers.MedicationCompatibilityActivity;
import com.dalretix.controllers.SendReportActivity;
import com.dalretix.controllers.TabActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A new drug checked against the profile, the details of one kind, its report. */
public class CompatibilityTest extends AppTestBase {

    /**
     * Drug description sent as DrugDesc; the detail rows and the report intent must echo it
     * exactly, so it is defined once.
     */
    private static final String WARFARIN = "Warfarin Sodium 5 MG Oral Tablet";

    @Test
    public void tilesShowEachKindsMostSevereResultAndOpenItsDetails() {
        // The home screen refreshes the patient's info and stores the linked sample.
        start(TabActivity.class, signInAlex());
        // Without this wait the check could start before SampleID is stored and would then lose
        // its gene result, as the second test shows.
        await(() -> user().getString("SampleID", "").equals("GX-1001"));

        MedicationCompatibilityActivity check = checkWarfarin();
        ViewGroup tiles = awaitTiles(check);
        // The tiles come in a fixed order (gene, drug, illness, lifestyle, allergies), and each
        // shows the most severe result for its kind.
        assertEquals(List.of("Drug to Gene: Severe Conflict", "Drug to Drug: Moderate Conflict", "Drug to Illness: Moderate Conflict",
                "Drug to Lifestyle: Moderate Conflict", "Drug to Allergies: No Conflict"), describe(tiles));
        // performClick returns false when no click listener ran, so a tile with no conflict opens
        // nothing.
        assertFalse(tiles.getChildAt(4).performClick()); // nothing to show

        tiles.getChildAt(0).performClick();
        Intent details = awaitNext(check);
        // The severities extra is compared as a whole map, so any extra or missing entry fails
        // here.
        assertEquals(Map.of("0", "1", "1", "2"), details.getSerializableExtra("severities"));
        // The captured intent is started by hand, because Robolectric only records the activities
        // an activity starts and does not launch them.
        DrugInteractionActivity gene = start(DrugInteractionActivity.class, details);
        assertEquals("Drug to Gene", text(gene.getWindow().getDecorView(), R.id.subtitle));
        ViewGroup rows = gene.findViewById(R.id.interactions);
        assertEquals(2, rows.getChildCount());
        // A gene row joins the drug description with the gene and its genotype; the second row
        // says diplotype instead.
        assertEquals(WARFARIN + " and VKORC1 gene with genotype A/A", text(rows.getChildAt(0), R.id.drugGene));
        assertEquals("Major Interaction", text(rows.getChildAt(0), R.id.conflict));
        assertEquals("High warfarin sensitivity.", text(rows.getChildAt(0), R.id.message));
        assertEquals(WARFARIN + " and CYP2C9 gene with diplotype *1/*3", text(rows.getChildAt(1), R.id.drugGene));

        // The report button still works on the check screen after the details screen was opened
        // from it.
        check.findViewById(R.id.reportButton).performClick();
        Intent report = awaitNext(check);
        assertEquals(SendReportActivity.class.getName(), report.getComponent().getClassName());
        // A single-drug report gets the same three drug extras the check screen was started with.
        assertEquals("singledrug", report.getStringExtra("reportType"));
        assertEquals("100101", report.getStringExtra("DispensableDrugID"));
        assertEquals(WARFARIN, report.getStringExtra("DrugDesc"));
        assertEquals("2001", report.getStringExtra("DrugNameID"));
    }

    @Test
    public void withoutASampleTheGeneCheckIsSkippedAndOtherKindsShowNoGeneLines() {
        // As the pick leaves the prefs before the home screen stores the sample: no SampleID.
        signInAlex();

        MedicationCompatibilityActivity check = checkWarfarin();
        ViewGroup tiles = awaitTiles(check);
        // With no sample, the gene tile reads No Conflict instead of the Severe Conflict seen in
        // the first test.
        assertEquals("Drug to Gene: No Conflict", describe(tiles).get(0));

        // Tile 1 is the drug-to-drug tile; its details are opened to check that they carry no gene
        // data.
        tiles.getChildAt(1).performClick();
        Intent details = awaitNext(check);
        // A null here means the details intent was given no drugGenes extra at all.
        assertNull(details.getSerializableExtra("drugGenes"));
        View row = ((ViewGroup) start(DrugInteractionActivity.class, details).findViewById(R.id.interactions)).getChildAt(0);
        // The first line of the message names both drugs in upper case.
        assertEquals("WARFARIN SODIUM 5 MG ORAL TABLET AND ASPIRIN 81 MG ORAL TABLET, DELAYED RELEASE", text(row, R.id.message).split("\n")[0]);
        // GONE hides the row's drug-gene line and also frees its space.
        assertEquals(View.GONE, row.findViewById(R.id.drugGene).getVisibility());
    }
    @Test
    public void aGeneResultOfNoInteractionIsNoConflict() throws Exception {
        signInWith();
        // The new account's email is sent as UserID, linking sample GX-3003 to it.
        JSONObject link = new JSONObject().put("SampleCode", "GX-3003").put("UserID", user().getString("Email", ""));
        assertEquals("success", api("/api/patient/verifyCode", link).getString("message"));
        // SampleID is written directly, so the gene check runs without starting the home screen.
        user().edit().putString("SampleID", "GX-3003").commit();

        ViewGroup tiles = awaitTiles(checkWarfarin());
        assertEquals("Drug to Gene: No Conflict", describe(tiles).get(0));
        assertTrue(tiles.getChildAt(0).performClick()); // its details still open
    }

    /** Started with the extras SelectMedicationActivity's "Check Interactions" gives warfarin. */
    private static MedicationCompatibilityActivity checkWarfarin() {
        // Ingredients must be an ArrayList of Integer for putIntegerArrayListExtra, so the List.of
        // result is copied into one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedicationCompatibilityActivity.class)
                .putExtra("DispensableDrugID", "100101").putExtra("DrugDesc", WARFARIN).putExtra("DrugNameID", "2001")
                .putIntegerArrayListExtra("Ingredients", new ArrayList<>(List.of(7001)));
        return start(MedicationCompatibilityActivity.class, intent);
    }

    private static ViewGroup awaitTiles(MedicationCompatibilityActivity check) {
        ViewGroup tiles = check.findViewById(R.id.interactions);
        // The tiles fill in later than the screen starts, so reading them before all five exist
        // would see fewer children.
        await(() -> tiles.getChildCount() == 5);
        return tiles;
    }

    private static List<String> describe(ViewGroup tiles) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Each entry reads "title: conflict", for example "Drug to Gene: Severe Conflict".
            out.add(text(tiles.getChildAt(i), R.id.interactionTitle) + ": " + text(tiles.getChildAt(i), R.id.conflictTitle));
        }
        return out;
    }

    private static String text(View view, int id) {
        // The cast fails with ClassCastException if the id is not a TextView, and the call fails
        // with NullPointerException if the view has no such id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

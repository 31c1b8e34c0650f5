/*
 * Tests the drug-class list, where tapping a class expands its drugs under subclass headers and
 * tapping it again collapses them, along with the screens a drug row opens. rows and row idle the
 * main looper before reading the RecyclerView. rows joins each row's visible texts with " | ", and
 * row returns the first row showing a given text. image gives the drawable resource an ImageView
 * was created from. The first test follows the signInAlex account's data from the home tabs. The
 * second hands the screen built replies through onDataReceived to pin down the grouping and sort
 * order.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.constants.URL;
import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.DrugClassInteractionActivity;
import com.dalretix.controllers.DrugClassesActivity;
import com.dalretix.controllers.LoeMessageActivity;
import com.dalretix.controllers.TabActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** Drug classes, a class's drugs by subclass, a drug's gene interactions or its level of evidence. */
@Config(qualifiers = "w360dp-h1600dp")
public class DrugClassesTest extends AppTestBase {

    /** The texts of each row the list shows, one string a row. */
    private static List<String> rows(Activity screen, int list) {
        // Idling first lets pending adapter updates lay out; a RecyclerView only has children for
        // rows it has laid out, and the tall screen qualifier leaves room for all of them.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView view = screen.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(String.join(" | ", visibleTexts(view.getChildAt(i))));
        }
        return rows;
    }

    private static View row(Activity screen, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView view = screen.findViewById(R.id.drug_class_recycler_view);
        for (int i = 0; i < view.getChildCount(); i++) {
            // contains needs a whole visible text to be equal, not just part of one.
            if (visibleTexts(view.getChildAt(i)).contains(text)) {
                return view.getChildAt(i);
            }
        }
        // Throwing here names the missing text instead of failing later on a null click.
        throw new AssertionError("no row " + text);
    }

    private static int image(View row, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons compare
        // directly with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void classesDrugsAndTheirInteractionsOrEvidence() throws Exception {
        TabActivity tab = home(signInAlex());
        tab.findViewById(R.id.drugClasses).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(DrugClassesActivity.class.getName(), next.getComponent().getClassName());
        DrugClassesActivity classes = start(DrugClassesActivity.class, next);

        // At least two rows means the reply with the class list has been shown.
        await(() -> rows(classes, R.id.drug_class_recycler_view).size() >= 2);
        // A class row shows its name and its drug count.
        assertEquals(Arrays.asList("Analgesics | 2", "Antibiotics | 1", "Anticoagulants | 1"), rows(classes, R.id.drug_class_recycler_view).subList(0, 3));

        row(classes, "Analgesics").performClick();
        await(() -> rows(classes, R.id.drug_class_recycler_view).contains("NSAIDs"));
        // Expanding puts subclass headers and their drugs under the class: a drug with
        // interactions shows its severity, one without shows its level of evidence.
        assertEquals(Arrays.asList("Analgesics | 2", "NSAIDs", "Ibuprofen | Level of Evidence: 4", "Opioid Agonists",
                "Codeine | Minimal Interaction", "Antibiotics | 1"), rows(classes, R.id.drug_class_recycler_view).subList(0, 6));
        assertEquals(R.drawable.severity_3, image(row(classes, "Codeine"), R.id.imageview_drug_item_severity));
        // Severity rows and evidence rows carry different disclosure icons, matching the different
        // screens they open.
        assertEquals(R.drawable.disclosure_interactions, image(row(classes, "Codeine"), R.id.imageview_drug_item_disclosure));
        assertEquals(R.drawable.loe_4, image(row(classes, "Ibuprofen"), R.id.imageview_drug_item_severity));
        assertEquals(R.drawable.disclosure_loe, image(row(classes, "Ibuprofen"), R.id.imageview_drug_item_disclosure));

        // An evidence row opens the level-of-evidence screen and not the interactions screen.
        row(classes, "Ibuprofen").performClick();
        next = shadowOf(classes).getNextStartedActivity();
        assertEquals(LoeMessageActivity.class.getName(), next.getComponent().getClassName());
        LoeMessageActivity loe = start(LoeMessageActivity.class, next);
        assertEquals(Arrays.asList("Ibuprofen", "Level of Evidence: 4", "Only preliminary evidence links ibuprofen to CYP2C9.", "Close"),
                visibleTexts(loe.findViewById(android.R.id.content)));
        assertEquals(R.drawable.loe_4, image(loe.findViewById(android.R.id.content), R.id.loeIcon));

        // Tapping the expanded class collapses it, so the next class sits right under it again.
        row(classes, "Analgesics").performClick();
        assertEquals(Arrays.asList("Analgesics | 2", "Antibiotics | 1"), rows(classes, R.id.drug_class_recycler_view).subList(0, 2));
        row(classes, "Anticoagulants").performClick();
        await(() -> rows(classes, R.id.drug_class_recycler_view).contains("Coumarins"));
        assertTrue(rows(classes, R.id.drug_class_recycler_view).contains("Warfarin | Major Interaction"));
        row(classes, "Warfarin").performClick();
        next = shadowOf(classes).getNextStartedActivity();
        assertEquals(DrugClassInteractionActivity.class.getName(), next.getComponent().getClassName());
        DrugClassInteractionActivity interactions = start(DrugClassInteractionActivity.class, next);
        // Each row gives the pair, the effect and the advice, with the first two in upper case.
        assertEquals(Arrays.asList(
                "WARFARIN AND CYP2C9 WITH DIPLOTYPE *1/*3 | REDUCED WARFARIN METABOLISM: BLEEDING RISK AT USUAL DOSES. | A lower starting dose may be needed; monitor INR closely.",
                "WARFARIN AND VKORC1 WITH GENOTYPE A/A | HIGH WARFARIN SENSITIVITY. | A much lower dose is usually needed."),
                rows(interactions, R.id.drug_class_item_interaction_recycler_view));
    }

    private static String drug(String name, String subclass, int severity, String loe) {
        // Severity 0 gets an empty interaction list; any other severity gets a single entry.
        String interactions = severity == 0 ? "[]" : "[{\"Gene\":\"CYP2D6\"}]";
        // subclass goes in as raw JSON, so callers pass either a quoted string or null; Message is
        // always empty.
        return "{\"DrugName\":\"" + name + "\",\"Subclass\":" + subclass + ",\"Interactions\":" + interactions
                + ",\"HighestSeverityLevel\":" + severity + ",\"Loe\":\"" + loe + "\",\"Message\":\"\"}";
    }

    /** Groups by subclass (a null one last, as "No Subclass"); severity first, highest number first, else level of evidence. */
    @Test
    public void drugsAreGroupedBySubclassAndSorted() {
        DrugClassesActivity classes = start(DrugClassesActivity.class, new Intent());
        // No one is signed in: the server answers 404, and the test gives the screen its own replies.
        await(() -> ShadowToast.shownToastCount() >= 1);
        // The class list reply is delivered by calling onDataReceived directly, as a server reply
        // would be.
        classes.onDataReceived(reply(URL.getDrugClasses, "[{\"Class\":\"Test Class\",\"DrugCount\":7}]"));
        row(classes, "Test Class").performClick();
        // The second toast comes from the failed drug request the tap started.
        await(() -> ShadowToast.shownToastCount() >= 2);
        classes.onDataReceived(reply(URL.getDrugsForDrugClass, "{\"results\":{\"Drugs\":[" + String.join(",",
                drug("B-loe3", "\"Beta\"", 0, "3"), drug("A-sev1", "\"Alpha\"", 1, "1"), drug("Z-drug", "null", 0, "2"),
                drug("B-none", "\"Beta\"", 0, ""), drug("A-none", "\"Alpha\"", 0, "1"), drug("B-loe1", "\"Beta\"", 0, "1"),
                drug("A-sev3", "\"Alpha\"", 3, "2")) + "]}}"));

        // In Alpha, A-sev3 comes before A-sev1 because the higher number sorts first, and both
        // come before A-none, which has no interactions. In Beta, where no drug has interactions,
        // evidence 1 comes before 3 and empty evidence goes last with the no-data text. The null
        // subclass goes last, under No Subclass.
        assertEquals(Arrays.asList("Test Class | 7", "Alpha", "A-sev3 | Minimal Interaction", "A-sev1 | Major Interaction",
                "A-none | Level of Evidence: 1", "Beta", "B-loe1 | Level of Evidence: 1", "B-loe3 | Level of Evidence: 3",
                "B-none | No pharmacogenetic data available", "No Subclass", "Z-drug | Level of Evidence: 2"),
                rows(classes, R.id.drug_class_recycler_view));
    }
}

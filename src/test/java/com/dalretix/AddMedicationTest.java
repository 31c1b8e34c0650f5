/*
 * Drives the add-medication screen end to end against the test server. Search text goes to the
 * server, the replies fill the list, and a confirmed pick is saved and appears on the medication
 * list once that list resumes. The second test checks that two characters trigger no search while
 * three do, and that the server refuses a medication already on the account.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dalretix.controllers.AddMedicationActivity;
import com.dalretix.controllers.MedicationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Add a medication (AddMedicationActivity). */
public class AddMedicationTest extends AppTestBase {

    private static final String METOPROLOL = "Metoprolol Tartrate 50 MG Oral Tablet";
    private static final String DEXAMETHASONE = "Dexamethasone 6 MG Oral Tablet";

    @Test
    public void searchesByNameAndAddsThePick() throws Exception {
        signInWith();
        // The medication list is kept as a controller so it can be paused and resumed later.
        ActivityController<MedicationActivity> meds = Robolectric.buildActivity(MedicationActivity.class, new Intent()).setup();
        meds.get().findViewById(R.id.add_med_button).performClick();
        AddMedicationActivity add = start(AddMedicationActivity.class, awaitNext(meds.get()));

        ((EditText) add.findViewById(R.id.enterDrugText)).setText("met");
        await(() -> rows(add).equals(List.of(METOPROLOL)));
        // Anywhere in the name: the server answers metoprolol first, the screen sorts by description.
        add.findViewById(R.id.searchSwitch).performClick();
        await(() -> rows(add).equals(List.of(DEXAMETHASONE, METOPROLOL)));

        click(add, METOPROLOL);
        add.findViewById(R.id.yes_button).performClick();
        await(add::isFinishing);

        // The new row is awaited only after the list screen has been paused and resumed.
        meds.pause().resume();
        await(() -> rows(meds.get()).equals(List.of(METOPROLOL)));
    }

    @Test
    public void shortTextIsNotSearchedAndADuplicateIsRefused() throws Exception {
        signInWith(new String[]{"100106", "2006", METOPROLOL});
        AddMedicationActivity add = start(AddMedicationActivity.class, new Intent());
        EditText text = add.findViewById(R.id.enterDrugText);

        text.setText("de");
        // The loading overlay shows that a search request was sent.
        assertFalse(visibleTexts(add.getWindow().getDecorView()).contains("Loading..."));
        text.setText("met");
        assertTrue(visibleTexts(add.getWindow().getDecorView()).contains("Loading..."));
        await(() -> rows(add).equals(List.of(METOPROLOL)));

        click(add, METOPROLOL);
        add.findViewById(R.id.yes_button).performClick();
        await(() -> "This medication is already in your list.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        // A row object without DrugNameID must be refused with the parse error, and no
        // confirmation modal may open.
        assertIncompleteRowRefused(add, "{\"DispensableDrugID\": \"100106\", \"DispensableDrugDesc\": \"" + METOPROLOL + "\"}");
    }
}

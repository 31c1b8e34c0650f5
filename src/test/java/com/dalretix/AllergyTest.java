/*
 * Checks the allergy screens through the app's UI, with allergens seeded directly by API calls.
 * The first test covers listing, deleting, substring search and adding. The second checks that
 * adding an allergen already on the account keeps the add screen open and shows the server's
 * message. Each test signs in a freshly registered account, so the lists start empty.
 */
package com.dalretix;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.dalretix.controllers.AddAllergyActivity;
import com.dalretix.controllers.AllergyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Allergies (AllergyActivity, AddAllergyActivity). */
public class AllergyTest extends AppTestBase {

    private static final String OPIOIDS = "Opioid Analgesics";

    @Test
    public void listsRemovesSearchesAndAddsAllergens() throws Exception {
        signIn(newAccount(), PASSWORD);
        addAllergen("900", "Penicillins");
        addAllergen("901", "Salicylates");
        ActivityController<AllergyActivity> allergies = Robolectric.buildActivity(AllergyActivity.class, new Intent()).setup();
        // The two seeded allergens are expected in the order they were added.
        await(() -> rows(allergies.get()).equals(List.of("Penicillins", "Salicylates")));

        click(allergies.get(), "Penicillins");
        allergies.get().findViewById(R.id.delete_button).performClick();
        await(() -> rows(allergies.get()).equals(List.of("Salicylates")));
        // This row carries only an id and a description, without the concept type the seeded ones
        // have; tapping it must show the parse error and open no modal.
        assertIncompleteRowRefused(allergies.get(), "{\"AllergyID\": \"901\", \"AllergyDesc\": \"Salicylates\"}");

        allergies.get().findViewById(R.id.add_allergy_button).performClick();
        AddAllergyActivity add = start(AddAllergyActivity.class, awaitNext(allergies.get()));
        add.findViewById(R.id.searchSwitch).performClick(); // anywhere in the name
        ((EditText) add.findViewById(R.id.enterDrugText)).setText("alg");
        // Substring mode finds the class from letters in the middle of its name.
        await(() -> rows(add).equals(List.of(OPIOIDS)));
        click(add, OPIOIDS);
        add.findViewById(R.id.yes_button).performClick();
        await(add::isFinishing);

        allergies.pause().resume();
        // After the list screen resumes, the added allergen follows the remaining one.
        await(() -> rows(allergies.get()).equals(List.of("Salicylates", OPIOIDS)));
    }

    @Test
    public void aDuplicateAddShowsTheServersMessage() throws Exception {
        signIn(newAccount(), PASSWORD);
        addAllergen("902", OPIOIDS);
        AddAllergyActivity add = start(AddAllergyActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.enterDrugText)).setText("opi");
        await(() -> rows(add).equals(List.of(OPIOIDS)));
        click(add, OPIOIDS);
        add.findViewById(R.id.yes_button).performClick();
        await(() -> "This allergy is already in your list.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }

    private static void addAllergen(String id, String description) throws Exception {
        // Posts straight to the server with the signed-in user's credentials, without going
        // through the add screen.
        api("/api/patient/addAllergy", new JSONObject().put("AllergyID", id).put("AllergyDesc", description).put("AllergyConceptType", "1"));
    }
}

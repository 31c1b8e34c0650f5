/*
 * Drives the medical-history screens against the server. Conditions are first added directly
 * through the api helper, then listed, removed, searched for and added through the UI. The list
 * activity is built with an ActivityController so the test can pause and resume it, after which it
 * must show the condition added in AddDiseaseActivity. A second test checks that a duplicate add
 * and a rejected token each surface the server's message as a toast.
 */
package com.dalretix;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.dalretix.controllers.AddDiseaseActivity;
import com.dalretix.controllers.HistoryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Medical history (HistoryActivity, AddDiseaseActivity). */
public class HistoryTest extends AppTestBase {

    @Test
    public void listsRemovesSearchesAndAddsConditions() throws Exception {
        signIn(newAccount(), PASSWORD);
        addCondition("3002", "Asthma");
        addCondition("3003", "Hypertension");
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class, new Intent()).setup();
        await(() -> rows(history.get()).equals(List.of("Asthma", "Hypertension")));

        click(history.get(), "Asthma");
        history.get().findViewById(R.id.delete_button).performClick();
        await(() -> rows(history.get()).equals(List.of("Hypertension")));
        assertIncompleteRowRefused(history.get(), "{\"DiseaseID\": \"3003\"}");

        history.get().findViewById(R.id.add_history_button).performClick();
        AddDiseaseActivity add = start(AddDiseaseActivity.class, awaitNext(history.get()));
        add.findViewById(R.id.searchSwitch).performClick(); // anywhere in the name
        ((EditText) add.findViewById(R.id.enterDrugText)).setText("ulc");
        // With the switch on, "ulc" matches inside "Peptic Ulcer", which a match only at the start
        // of the name would miss.
        await(() -> rows(add).equals(List.of("Peptic Ulcer")));
        click(add, "Peptic Ulcer");
        add.findViewById(R.id.yes_button).performClick();
        await(add::isFinishing);

        // Pausing then resuming re-runs the activity's resume path, and only after that is the
        // list expected to hold the new condition.
        history.pause().resume();
        await(() -> rows(history.get()).equals(List.of("Hypertension", "Peptic Ulcer")));
    }

    @Test
    public void serverMessagesAreToasted() throws Exception {
        signIn(newAccount(), PASSWORD);
        addCondition("3003", "Hypertension");
        AddDiseaseActivity add = start(AddDiseaseActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.enterDrugText)).setText("hyp");
        await(() -> rows(add).equals(List.of("Hypertension")));
        click(add, "Hypertension");
        add.findViewById(R.id.yes_button).performClick();
        // Hypertension was already added through the API, so the server refuses the second add and
        // the screen must stay open.
        await(() -> "This condition is already in your list.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());

        // Replacing the saved token with a value the server does not accept makes the history load
        // come back unauthorized.
        user().edit().putString("token", "expired").commit();
        start(HistoryActivity.class, new Intent());
        await(() -> "Authorization has been denied for this request.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void addCondition(String id, String description) throws Exception {
        api("/api/patient/addDisease", new JSONObject().put("DiseaseID", id).put("DiseaseDesc", description));
    }
}

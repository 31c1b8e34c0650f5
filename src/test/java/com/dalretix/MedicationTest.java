/*
 * Tests MedicationActivity and DrugInfoActivity for a user signed in by signInWith. signInWith
 * takes one array per medication, holding two IDs and the description that appears as the row
 * text. Listing and removal are checked through the rows and click helpers. The side-effects
 * screen is checked for the text it shows, what text-to-speech says, and that speech is shut down
 * when the screen is destroyed.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.controllers.DrugInfoActivity;
import com.dalretix.controllers.MedicationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** My medications (MedicationActivity, DrugInfoActivity). */
public class MedicationTest extends AppTestBase {

    private static final String WARFARIN = "Warfarin Sodium 5 MG Oral Tablet";
    private static final String ASPIRIN = "Aspirin 81 MG Oral Tablet, Delayed Release";
    private static final String AMOXICILLIN = "Amoxicillin 500 MG Oral Capsule";

    @Test
    public void listsTheMedicationsAndRemovesOne() throws Exception {
        signInWith(new String[]{"100101", "2001", WARFARIN}, new String[]{"100104", "2004", ASPIRIN},
                new String[]{"100105", "2005", AMOXICILLIN});
        MedicationActivity meds = start(MedicationActivity.class, new Intent());
        await(() -> rows(meds).equals(List.of(WARFARIN, ASPIRIN, AMOXICILLIN)));

        click(meds, ASPIRIN);
        meds.findViewById(R.id.delete_button).performClick();

        await(() -> rows(meds).equals(List.of(WARFARIN, AMOXICILLIN)));
        assertIncompleteRowRefused(meds, "{\"DispensableDrugID\": \"100101\", \"DrugDesc\": \"" + WARFARIN + "\"}");
    }

    @Test
    public void sideEffectsAreShownAndSpokenOrSaidToBeMissing() throws Exception {
        signInWith(new String[]{"100101", "2001", WARFARIN}, new String[]{"100105", "2005", AMOXICILLIN});
        MedicationActivity meds = start(MedicationActivity.class, new Intent());
        await(() -> rows(meds).size() == 2);

        click(meds, WARFARIN);
        meds.findViewById(R.id.view_more_info_button).performClick();
        Intent next = awaitNext(meds);
        // An ActivityController is kept so the screen can be destroyed later and the speech
        // shutdown checked.
        ActivityController<DrugInfoActivity> screen = Robolectric.buildActivity(DrugInfoActivity.class, next).setup();
        DrugInfoActivity info = screen.get();
        String shown = ((TextView) info.findViewById(R.id.sideEffect_desc)).getText().toString();
        assertTrue(shown, shown.startsWith("Side effects: bleeding gums, easy bruising"));
        assertEquals("Side Effects for " + WARFARIN, ((TextView) info.findViewById(R.id.sideEffect_title)).getText().toString());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init listener is fired by hand with SUCCESS; the spoken text must then be the title,
        // a period, two spaces and the shown description.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Side Effects for " + WARFARIN + ".  " + shown, tts.getLastSpokenText());
        screen.destroy();
        // Destroying the screen must shut its TextToSpeech down.
        assertTrue(tts.isShutdown());

        // The amoxicillin monograph has no "S" section.
        click(meds, AMOXICILLIN);
        meds.findViewById(R.id.view_more_info_button).performClick();
        // The expected text is read from the app's string resources, so the test follows any
        // change in its wording.
        String missing = meds.getString(R.string.side_effect_not_available);
        await(() -> missing.equals(ShadowToast.getTextOfLatestToast()));
    }
}

/*
 * Checks the COVID-19 warnings screen, first for the signInAlex account with its medications and
 * then for a new account with none. For the first account, the tiles are compared by the first
 * line of each message through firstLines, and the info icon leads to the list of COVID drugs. For
 * the new account, the screen is built one lifecycle step at a time, so a TextWatcher can be put
 * on the subtitle before the screen starts. The watcher records whether each text change arrives
 * on the main thread.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.CovidDrugListActivity;
import com.dalretix.controllers.CovidWarningsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The COVID-19 check and the list of its drugs. */
public class CovidTest extends AppTestBase {

    @Test
    public void medicationsAreScreenedWithTheCovidDrugs() {
        signInAlex();

        CovidWarningsActivity covid = start(CovidWarningsActivity.class, new Intent());
        ViewGroup tiles = covid.findViewById(R.id.interactions);
        // The tiles arrive later, so they are read only once at least one exists.
        await(() -> tiles.getChildCount() > 0);

        // Only pairs of one of alex's drugs with a COVID drug, at severity 1 or 2, the most severe first:
        // warfarin + aspirin (both his) and codeine + nirmatrelvir/ritonavir (3) are left out.
        String paxlovid = "NIRMATRELVIR 150 MG / RITONAVIR 100 MG ORAL TABLET DOSE PACK";
        assertEquals(List.of("SIMVASTATIN 40 MG ORAL TABLET AND " + paxlovid, "WARFARIN SODIUM 5 MG ORAL TABLET AND " + paxlovid),
                firstLines(tiles, R.id.message));
        // The first kept pair is reported as a drug-to-drug interaction.
        assertEquals("Drug to Drug Interaction", ((TextView) tiles.getChildAt(0).findViewById(R.id.conflict)).getText().toString());

        covid.findViewById(R.id.infoIcon).performClick();
        // The intent the icon started is launched by hand, because Robolectric only records it.
        CovidDrugListActivity list = start(CovidDrugListActivity.class, awaitNext(covid));
        assertEquals(List.of("Dexamethasone", "Nirmatrelvir-Ritonavir"), firstLines(list.findViewById(R.id.interactions), R.id.item_text));
    }

    @Test
    public void withoutMedicationsTheSubtitleSaysToAddThem() throws Exception {
        signIn(newAccount(), PASSWORD);
        // Waits for the sign-in toast, so the count checked at the end starts from a known one.
        await(() -> ShadowToast.shownToastCount() == 1); // LoginActivity's welcome

        // Only create runs here, so the watcher is in place before start, resume and visible run.
        ActivityController<CovidWarningsActivity> screen = Robolectric.buildActivity(CovidWarningsActivity.class, new Intent()).create();
        TextView subtitle = screen.get().findViewById(R.id.subtitle);
        // A thread-safe list, since the watcher runs on whatever thread changes the text.
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        subtitle.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        screen.start().postCreate(null).resume().visible();
        await(() -> subtitle.getText().toString().startsWith("In order to perform a COVID-19 drug check"));

        // Exactly one change, made on the main thread; a change from another thread would add
        // false.
        assertEquals(List.of(true), onMainThread);
        assertEquals(0, ((ViewGroup) screen.get().findViewById(R.id.interactions)).getChildCount());
        // Still one toast: the empty medication list adds none of its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static List<String> firstLines(ViewGroup tiles, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // split("\n")[0] keeps the text up to the first newline; text without one is kept
            // whole.
            out.add(((TextView) tiles.getChildAt(i).findViewById(id)).getText().toString().split("\n")[0]);
        }
        return out;
    }
}

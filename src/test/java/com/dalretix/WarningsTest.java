/*
 * Checks which interaction tiles the warnings screen builds, in what order and at what severity:
 * for an account with a linked sample, one without a sample, a new empty account, and an email
 * with no profile. openWarnings starts WarningsActivity and waits until its interactions container
 * has tiles. describe turns each tile's conflict text and severity bar colour into a kind and a
 * level. Gene warnings come from a separate genetodrug request, and the general screening tiles
 * still appear around them.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalretix.constants.URL;
import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.TabActivity;
import com.dalretix.controllers.WarningsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** My warnings. */
public class WarningsTest extends AppTestBase {

    @Test
    public void geneWarningsLeadEachSeverityThenTheProfileScreening() {
        // The home screen refreshes the patient's info and stores the linked sample.
        start(TabActivity.class, signInAlex());
        // Warnings are opened only after the sample ID is stored, which the gene tiles below
        // depend on.
        await(() -> user().getString("SampleID", "").equals("GX-1001"));

        ViewGroup tiles = openWarnings();

        // Tiles are grouped by level, 1 then 2 then 3, and within a level gene tiles come first;
        // there are eleven in all.
        assertEquals(List.of("Drug to Gene Interaction 1", "Drug to Disease Contraindication 1", "Drug to Food Interaction 1",
                "Drug to Food Interaction 1", "Drug to Allergy Interaction 1",
                "Drug to Gene Interaction 2", "Drug to Gene Interaction 2", "Drug to Disease Contraindication 2",
                "Drug to Drug Interaction 2", "Drug to Food Interaction 2",
                "Drug to Gene Interaction 3"), describe(tiles));
        assertEquals("Warfarin Sodium 5 MG Oral Tablet and VKORC1 gene with genotype A/A", text(tiles.getChildAt(0), R.id.drugGene));
        // Only the first line of the message is compared; the double space before AND is part of
        // the expected text.
        assertEquals("Aspirin 81 MG Oral Tablet, Delayed Release  AND PEPTIC ULCER", text(tiles.getChildAt(1), R.id.message).split("\n")[0]);
        // Tiles that are not gene tiles hide the drug-gene line.
        assertEquals(View.GONE, tiles.getChildAt(1).findViewById(R.id.drugGene).getVisibility());

        // A gene entry that can't be read is told, and the profile screening still comes.
        WarningsActivity warnings = start(WarningsActivity.class, new Intent());
        ViewGroup again = warnings.findViewById(R.id.interactions);
        // The normal eleven tiles must arrive first, so the injected reply comes after the first
        // load.
        await(() -> again.getChildCount() == 11);
        // A gene reply whose item has only a severity is fed straight into the listener callback.
        // The screen shows the JSONException in a toast and still adds the screening tiles.
        warnings.onDataReceived(reply(URL.getInteractions, "[{\"SeverityLevel\": 1}]"));
        await(() -> again.getChildCount() > 11);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("JSONException"));
    }

    @Test
    public void withoutASampleOnlyTheScreeningIsAsked() {
        signIn("casey.lee@example.com", PASSWORD);

        ViewGroup tiles = openWarnings();

        // Without a sample, the single screening tile is all that appears.
        assertEquals(List.of("Drug to Disease Contraindication 3"), describe(tiles));
        // The genetodrug reply is the only one WarningsActivity logs under "ITEMS".
        assertTrue("genetodrug answered", ShadowLog.getLogsForTag("ITEMS").isEmpty());
    }

    @Test
    public void anEmptyProfileOrAServerErrorShowsAMessageTile() throws Exception {
        // A fresh account has no medications, so the list holds only one message tile.
        signIn(newAccount(), PASSWORD);
        ViewGroup tiles = openWarnings();
        assertTrue(text(tiles.getChildAt(0), R.id.message).startsWith("No interactions found..."));

        // Changing the stored email to one with no profile makes the next open fail; the server's
        // message appears both in a tile and in a toast.
        user().edit().putString("Email", "nobody@example.com").commit();
        tiles = openWarnings();
        assertEquals("No patient profile for 'nobody@example.com'.", text(tiles.getChildAt(0), R.id.message));
        assertEquals("No patient profile for 'nobody@example.com'.", ShadowToast.getTextOfLatestToast());
    }
    private static ViewGroup openWarnings() {
        ViewGroup tiles = start(WarningsActivity.class, new Intent()).findViewById(R.id.interactions);
        // Returns as soon as one tile is present; callers that need a full count wait again.
        await(() -> tiles.getChildCount() > 0);
        return tiles;
    }

    /** Each tile's kind and level (1 red, 2 yellow, 3 yellow-green: the severity bar's colour). */
    private static List<String> describe(ViewGroup tiles) {
        // A matching colour's index plus one gives the level; a colour not in the list leaves
        // level 0.
        List<String> colours = List.of("#FF0000", "#FFFF00", "#BBE000");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // The bar's background is cast to ColorDrawable, so this needs a plain colour
            // background.
            int colour = ((ColorDrawable) tiles.getChildAt(i).findViewById(R.id.severityBarLayout).getBackground()).getColor();
            int level = 0;
            for (int l = 0; l < colours.size(); l++) {
                if (Color.parseColor(colours.get(l)) == colour) {
                    level = l + 1;
                }
            }
            // The kind and level are joined by a space, for example "Drug to Gene Interaction 1"
            // for a bar coloured #FF0000.
            out.add(text(tiles.getChildAt(i), R.id.conflict) + " " + level);
        }
        return out;
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }
}

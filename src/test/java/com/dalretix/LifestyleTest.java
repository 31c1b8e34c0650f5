/*
 * Tests LifestyleActivity, whose table holds a row with a switch per answer plus a Save button
 * row. The "lifestyleSet" user preference turning true is taken as the sign that the server's
 * answers are shown, so each test waits for it before touching the table. cell finds a row by its
 * visible text, and switchedOn reads back the labels of checked rows in table order.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dalretix.controllers.LifestyleActivity;
import com.dalretix.controllers.TabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Lifestyle (LifestyleActivity). */
public class LifestyleTest extends AppTestBase {

    @Test
    public void savesTheAnswersAndLoadsThemBackFromTheServer() throws Exception {
        signIn(newAccount(), PASSWORD);
        LifestyleActivity screen = start(LifestyleActivity.class, new Intent());
        await(() -> user().getBoolean("lifestyleSet", false)); // the server's answers are shown
        // Each click toggles one switch, and the read-back after reload must equal this list
        // exactly. The items are therefore listed in the table's own order.
        List<String> chosen = List.of("Soy", "Coffee", "Smoking?", "Over 70?");
        for (String item : chosen) {
            cell(screen, item).findViewById(R.id.switcher).performClick();
        }
        cell(screen, "Save").findViewById(R.id.lifestyleButton).performClick();

        Intent home = awaitNext(screen);
        assertEquals(TabActivity.class.getName(), home.getComponent().getClassName());
        // Save reopens home as a new task with the old task cleared; masking keeps only these two
        // flags, so any others don't matter.
        int restart = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(restart, home.getFlags() & restart);
        assertEquals("Your lifestyle information was successfully updated", ShadowToast.getTextOfLatestToast());

        user().edit().remove("lifestyleSet").commit(); // so that what shows comes from the server alone
        LifestyleActivity again = start(LifestyleActivity.class, new Intent());
        await(() -> user().getBoolean("lifestyleSet", false));
        assertEquals(chosen, switchedOn(again));
    }

    @Test
    public void aFailedSaveSaysWhy() {
        signIn("casey.lee@example.com", PASSWORD);
        LifestyleActivity screen = start(LifestyleActivity.class, new Intent());
        await(() -> user().getBoolean("lifestyleSet", false));

        // Calling the failure callback directly with an IOException simulates a lost connection
        // without involving the server.
        screen.onCallFailed(null, new IOException("Connection reset"));
        // Idling lets work posted to the main looper run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network Failure", ShadowToast.getTextOfLatestToast());
    }

    /** The table's row (or button) that shows this text. */
    private static View cell(LifestyleActivity screen, String text) {
        ViewGroup table = screen.findViewById(R.id.tableView);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Only ViewGroup children count as rows, and the first one showing the text is
            // returned.
            if (table.getChildAt(i) instanceof ViewGroup && visibleTexts(table.getChildAt(i)).contains(text)) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> switchedOn(LifestyleActivity screen) {
        List<String> on = new ArrayList<>();
        ViewGroup table = screen.findViewById(R.id.tableView);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Rows without a switch give null and are skipped.
            Switch toggle = table.getChildAt(i).findViewById(R.id.switcher);
            if (toggle != null && toggle.isChecked()) {
                on.add(((TextView) table.getChildAt(i).findViewById(R.id.itemTextView)).getText().toString());
            }
        }
        return on;
    }
}

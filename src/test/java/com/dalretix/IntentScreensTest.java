/*
 * Opens screens that are reached only through an Intent and checks what they show and how they
 * close. shown collects the visible texts under the activity's content view, so each screen's
 * contents are asserted as an ordered list. The reminder test drives spinners through pick. pick
 * idles the main looper after each selection so the selection has been handled before any
 * visibility is checked.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.VideoView;

import com.dalretix.controllers.BarcodeScannerActivity;
import com.dalretix.controllers.DrugToGeneActivity;
import com.dalretix.controllers.GeneAllergyActivity;
import com.dalretix.controllers.GeneAncestryActivity;
import com.dalretix.controllers.GuidanceModalActivity;
import com.dalretix.controllers.HelpVideoActivity;
import com.dalretix.controllers.MessageActivity;
import com.dalretix.controllers.ReminderInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens that only an Intent starts. */
public class IntentScreensTest extends AppTestBase {

    private static List<String> shown(Activity screen) {
        return visibleTexts(screen.findViewById(android.R.id.content));
    }

    @Test
    public void plainScreensOpenAndClose() {
        String url = "https://example.com/help/intro.mp4";
        // The URL travels in the "videoUrl" extra and must reach the VideoView unchanged.
        HelpVideoActivity video = start(HelpVideoActivity.class, new Intent().putExtra("videoUrl", url));
        VideoView player = video.findViewById(R.id.dalretixVideo);
        assertEquals(url, shadowOf(player).getVideoURIString());
        // Tapping the player closes the screen.
        player.performClick();
        assertTrue(video.isFinishing());

        MessageActivity message = start(MessageActivity.class, new Intent());
        assertEquals(Arrays.asList("Coming soon", "This test is not available yet.", "Close"), shown(message));
        message.findViewById(R.id.close_button).performClick();
        assertTrue(message.isFinishing());

        GuidanceModalActivity guidance = start(GuidanceModalActivity.class, new Intent());
        assertTrue(shown(guidance).contains("Guidance"));
        ((ViewGroup) guidance.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(guidance.isFinishing());

        assertEquals(Arrays.asList("Gene Allergy"), shown(start(GeneAllergyActivity.class, new Intent())));
        assertEquals(Arrays.asList("Gene Ancestry"), shown(start(GeneAncestryActivity.class, new Intent())));
        BarcodeScannerActivity scanner = start(BarcodeScannerActivity.class, new Intent());
        assertEquals(Arrays.asList("Scan a Barcode"), shown(scanner));
        // Unlike the other screens here, the scanner stays open after starting.
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void drugToGeneShowsItsFiveTiles() {
        LinearLayout tiles = start(DrugToGeneActivity.class, new Intent()).findViewById(R.id.interactions);
        List<String> texts = new ArrayList<>();
        List<Integer> faces = new ArrayList<>();
        // Each tile's visible texts are joined with " | " into one string, and its face image is
        // identified by the drawable resource it was created from.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            texts.add(String.join(" | ", visibleTexts(tiles.getChildAt(i))));
            faces.add(shadowOf(((ImageView) tiles.getChildAt(i).findViewById(R.id.riskFace)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList("Drug to Gene | Severe Conflict", "Drug to Drug | Moderate Conflict", "Drug to Illness | Low Conflict",
                "Drug to Lifestyle | No Conflict", "Drug to Allergies | No Conflict"), texts);
        // Severe maps to the very high risk face and Moderate to the high risk face, while Low and
        // No Conflict share the low risk face.
        assertEquals(Arrays.asList(R.drawable.very_high_risk_face, R.drawable.high_risk_face, R.drawable.low_risk_face,
                R.drawable.low_risk_face, R.drawable.low_risk_face), faces);
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderFrequencyShowsItsControls() {
        ReminderInfoActivity reminder = start(ReminderInfoActivity.class, new Intent());
        // Idling first lets the spinners' initial selections settle before their defaults are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner frequency = reminder.findViewById(R.id.frequency_spinner);
        Spinner times = reminder.findViewById(R.id.frequency_extend_spinner);
        ViewGroup daily = reminder.findViewById(R.id.daily_timer_layout);
        View weekly = reminder.findViewById(R.id.weekly_timer_layout);
        assertEquals("g", ((Spinner) reminder.findViewById(R.id.dosage_measure_spinner)).getSelectedItem());
        assertEquals("As Needed", frequency.getSelectedItem());

        // Position 1 shows the daily layout and a times spinner with 24 choices, while the weekly
        // layout stays hidden.
        pick(frequency, 1);
        assertEquals(View.VISIBLE, daily.getVisibility());
        assertEquals(View.VISIBLE, times.getVisibility());
        assertEquals(View.GONE, weekly.getVisibility());
        assertEquals(24, times.getCount());
        // Choosing position 2 in the times spinner yields three time fields, one more than the
        // position.
        pick(times, 2);
        // The time fields sit two levels inside the daily layout.
        ViewGroup fields = (ViewGroup) ((ViewGroup) daily.getChildAt(0)).getChildAt(0);
        assertEquals(3, fields.getChildCount());

        EditText first = (EditText) fields.getChildAt(0);
        first.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:05 is set on the dialog and must appear in 12-hour form as "2:05 PM" once the
        // positive button is pressed.
        picker.updateTime(14, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2:05 PM", first.getText().toString());

        pick(frequency, 2);
        assertEquals(View.VISIBLE, weekly.getVisibility());
        // Position 0, "As Needed", hides every timing control again.
        pick(frequency, 0);
        assertEquals(View.GONE, daily.getVisibility());
        assertEquals(View.GONE, weekly.getVisibility());
        assertEquals(View.GONE, times.getVisibility());
    }
}

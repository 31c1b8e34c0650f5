/*
 * Checks that the support popup opens both from the home tab's support icon and from the
 * no-genetic-results screen's support button, and that its close button finishes it. The test
 * signs in, waits for the home tab to load, then starts each next activity from the intent the
 * previous one launched.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalretix.controllers.NoGeneticResultsActivity;
import com.dalretix.controllers.SupportPopupActivity;
import com.dalretix.controllers.TabActivity;

import org.junit.Test;

/** Support. */
public class SupportTest extends AppTestBase {

    @Test
    public void homeAndNoGeneticResultsOpenSupportWhichCloses() throws Exception {
        TabActivity tab = start(TabActivity.class, signIn("casey.lee@example.com", PASSWORD));
        // A tag on the genetic-profile button marks the home tab as loaded, so the taps below act
        // on a filled screen.
        await(() -> tab.findViewById(R.id.profileGeneticButton).getTag() != null);
        // The sleep and then the main-looper idle let work posted by the load run before the first
        // click.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        tab.findViewById(R.id.supportIcon).performClick();
        assertEquals(SupportPopupActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

        // For this account, drug classes lead to NoGeneticResultsActivity instead of a list.
        tab.findViewById(R.id.drugClasses).performClick();
        NoGeneticResultsActivity none = start(NoGeneticResultsActivity.class, shadowOf(tab).getNextStartedActivity());
        none.findViewById(R.id.supportButton).performClick();
        Intent next = shadowOf(none).getNextStartedActivity();
        assertEquals(SupportPopupActivity.class.getName(), next.getComponent().getClassName());

        SupportPopupActivity support = start(SupportPopupActivity.class, next);
        support.findViewById(R.id.close_button).performClick();
        assertTrue(support.isFinishing());
    }
}

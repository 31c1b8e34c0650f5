/*
 * Tests VideoActivity, the launch screen, which writes an installation ID into the "installation"
 * preferences, then opens LoginActivity and finishes. The version check is driven by system
 * properties holding the minimum and latest version codes. With the minimum at 31, an upgrade
 * dialog holds the launch. With only the latest at 32, a toast notes the newer build and Login
 * still opens.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.dalretix.controllers.LoginActivity;
import com.dalretix.controllers.VideoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch and the version check. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launchMakesTheInstallationIdAndOpensLogin() {
        VideoActivity video = start(VideoActivity.class, new Intent());
        String id = RuntimeEnvironment.getApplication().getSharedPreferences("installation", Context.MODE_PRIVATE).getString("InstallationId", "");

        // Any non-empty value passes; the ID's format is not checked.
        assertFalse(id.isEmpty());
        assertEquals(LoginActivity.class.getName(), awaitNext(video).getComponent().getClassName());
        assertTrue(video.isFinishing());
    }

    @Test
    public void versionCheckForcesAnUpgradeOrNotesANewerBuild() {
        System.setProperty("standin.latestVersionCode", "32");
        try {
            System.setProperty("standin.minimumVersionCode", "31");
            VideoActivity video;
            try {
                video = start(VideoActivity.class, new Intent());
                await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            } finally {
                // The minimum is cleared right after the first launch, so the second launch sees
                // only the latest code.
                System.clearProperty("standin.minimumVersionCode");
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("You must upgrade", shadowOf(dialog).getTitle().toString());
            // Version code 32 is shown to the user as "1.32".
            assertTrue(shadowOf(dialog).getMessage().toString().contains("1.32 is available"));
            // The upgrade dialog holds the launch, so Login is not opened.
            assertNull(shadowOf(video).getNextStartedActivity());

            // A newer build that is not required is only noted; Login still opens.
            VideoActivity newer = start(VideoActivity.class, new Intent());
            assertEquals(LoginActivity.class.getName(), awaitNext(newer).getComponent().getClassName());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("A newer build exists. Version 1.32"));
        } finally {
            // Cleared in finally so a failure cannot leak the property into later tests.
            System.clearProperty("standin.latestVersionCode");
        }
    }
}

package com.dalretix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalretix.controllers.LoginActivity;
import com.dalretix.controllers.VideoActivity;

import org.junit.Test;

/**
 * The app's start (README): the launcher activity under Robolectric, through the version check to
 * the login screen, whose texts it prints.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Intent next = awaitNext(start(VideoActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = start(LoginActivity.class, next);
        System.out.println("Login screen shows:");
        for (String text : visibleTexts(login.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}

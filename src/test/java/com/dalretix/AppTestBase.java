package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.controllers.ChangeUserActivity;
import com.dalretix.controllers.LoginActivity;
import com.dalretix.controllers.TabActivity;
import com.dalretix.interfaces.RecyclerItemClickListener;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), started once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** Idles the main looper until the condition holds; OkHttp answers on its own threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent awaitNext(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a user sees on the screen: text views, buttons and the hints of empty fields. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Logs in through LoginActivity and returns the screen it opens next. */
    public static Intent signIn(String email, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.code)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // LoginActivity ignores a click within a second of the last one, or of the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((Button) login.findViewById(R.id.loginButton)).performClick();
        return awaitNext(login);
    }

    /** Registers an account on the stand-in server, not yet confirmed; returns its email. */
    public static String register() throws Exception {
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        post("/Account/RegisterMobileUser", new JSONObject().put("Email", email).put("Password", PASSWORD)
                .put("ConfirmPassword", PASSWORD).put("FirstName", "Robin").put("LastName", "Test").put("MiddleName", "")
                .put("Suffix", "").put("BirthYear", "1980").put("Phone", "5550001111").put("InstallationId", "tests"));
        return email;
    }

    /** Registers and confirms an account (no lifestyle data yet); returns its email. */
    public static String newAccount() throws Exception {
        String email = register();
        Matcher link = Pattern.compile("http://\\S+ConfirmEmail\\S+").matcher(String.join(" ", StandInServer.mailsTo(email)));
        assertTrue(link.find());
        try (InputStream in = new java.net.URL(link.group()).openStream()) {
            in.readAllBytes();
        }
        return email;
    }

    /** Signs a fresh account in and gives it these medications (id, name id, description). */
    public static void signInWith(String[]... drugs) throws Exception {
        signIn(newAccount(), PASSWORD);
        for (String[] d : drugs) {
            api("/api/patient/addDrug", new JSONObject().put("DispensableDrugID", d[0]).put("DrugNameID", d[1]).put("DrugDesc", d[2]));
        }
    }

    /** Signs the seeded account holder in and picks him in ChangeUserActivity; returns the home screen's intent. */
    public static Intent signInAlex() {
        ChangeUserActivity pick = start(ChangeUserActivity.class, signIn("alex.morgan@example.com", PASSWORD));
        ((ViewGroup) pick.findViewById(R.id.userList)).getChildAt(0).performClick();
        return awaitNext(pick);
    }

    /** Opens the home screen and waits for its patient-info refresh to be applied. */
    public static TabActivity home(Intent intent) throws InterruptedException {
        TabActivity tab = start(TabActivity.class, intent);
        await(() -> tab.findViewById(R.id.profileGeneticButton).getTag() != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    /** Posts the body, with the signed-in user's email and token, to the server; returns the reply. */
    public static JSONObject api(String path, JSONObject body) throws Exception {
        return post(path, body.put("Email", user().getString("Email", "")));
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new java.net.URL(URL_ROOT + path).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.setRequestProperty("X-Auth-Token", user().getString("token", ""));
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The rows a list screen shows. */
    public static List<String> rows(Activity screen) {
        return visibleTexts(screen.findViewById(R.id.list_recycler_view));
    }

    public static void click(Activity screen, String row) {
        RecyclerView list = screen.findViewById(R.id.list_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (visibleTexts(item).contains(row)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Taps a row that lacks one of its fields: the error is shown and no modal offers to act on it. */
    public static void assertIncompleteRowRefused(Activity screen, String row) throws Exception {
        ((RecyclerItemClickListener) screen).onRecyclerItemClick(new JSONObject(row));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("JSONException"));
        assertNull(screen.findViewById(R.id.modal_message));
    }

    /** A 200 reply to a request for this URL, as OkHttp hands it to a screen. */
    public static Response reply(String url, String body) {
        return new Response.Builder().request(new Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(body, MediaType.get("application/json"))).build();
    }

    /** The "user" preferences every screen reads. */
    public static SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static final String PASSWORD = "Secret123";
    public static final String URL_ROOT = System.getProperty("dalretix.apiRoot");
}

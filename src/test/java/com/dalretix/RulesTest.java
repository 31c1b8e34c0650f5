/*
 * Checks, under Robolectric, the helpers that the screen tests rely on: the severity colour and
 * label tables, filtering of error text, the network gateway's endpoint parsing and its handling
 * of unauthorized and upgrade-required replies, the medication and result comparators, validation
 * and mapping in Utilities, the date input mask and the progress indicator. The gateway tests post
 * real requests and poll with await until the Listener or the shadow application has recorded the
 * outcome. The Listener keeps the reply and notes whether an activity had already been started
 * when the reply arrived, so the tests can check the order of the two.
 */
package com.dalretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.constants.URL;
import com.dalretix.controllers.LoginActivity;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.helpers.SeverityHelper;
import com.dalretix.helpers.SortByDescription;
import com.dalretix.helpers.SortBySeverity;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.models.Medication;
import com.dalretix.models.Result;
import com.dalretix.utilities.DateInputMask;
import com.dalretix.utilities.ProgressIndicator;
import com.dalretix.utilities.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/** The rules the jobs rest on: severity and error texts, the gateway, comparators and utilities. */
public class RulesTest extends AppTestBase {

    @Test
    public void severityHelperMapsEachLevel() {
        // Each expected colour pairs with the argument in the same position; the gene table takes
        // its level as a String, and levels 9 and 0 both give #FFFFFF.
        assertEquals(Arrays.asList("#FF0000", "#FFFF00", "#BBE000", "#4FC70D", "#FFFFFF", "#FFFFFF"), Arrays.asList(SeverityHelper.getDrugToGeneColor("1"),
                SeverityHelper.getDrugToGeneColor("2"), SeverityHelper.getDrugToGeneColor("3"), SeverityHelper.getDrugToGeneColor("4"),
                SeverityHelper.getDrugToGeneColor("9"), SeverityHelper.getDrugToGeneColor("0")));
        // There is one list per table, each filled in the level order 1, 2, 3, 4, 9, 0, so index i
        // in every assert below refers to the same level.
        List<String> drug = new ArrayList<>(), food = new ArrayList<>(), drugText = new ArrayList<>(), foodText = new ArrayList<>(),
                diseaseText = new ArrayList<>(), geneText = new ArrayList<>();
        for (int level : new int[] {1, 2, 3, 4, 9, 0}) {
            drug.add(SeverityHelper.getDrugToDrugColor(level));
            food.add(SeverityHelper.getDrugToFoodColor(level));
            // Only the text before the first " - " is compared, so the longer description after it
            // can change without breaking these checks; the level 9 drug check below looks at one
            // such tail.
            drugText.add(SeverityHelper.getDrugToDrugSeverity(level).split(" - ")[0]);
            foodText.add(SeverityHelper.getDrugToFoodSeverity(level).split(" - ")[0]);
            diseaseText.add(SeverityHelper.getDrugToDiseaseSeverity(level).split(" - ")[0]);
            // The gene severity text has no " - " part, so it is compared whole.
            geneText.add(SeverityHelper.getDrugToGeneSeverity(level));
        }
        // The drug, food and gene colour tables agree on levels 1 to 3 and differ only at 4, 9 and
        // 0. For drug, 9 takes the same colour as 4 and 0 takes #FFFFFF; for food, 4, 9 and 0 all
        // share #00FF00.
        assertEquals(Arrays.asList("#FF0000", "#FFFF00", "#BBE000", "#4FC70D", "#4FC70D", "#FFFFFF"), drug);
        assertEquals(Arrays.asList("#FF0000", "#FFFF00", "#BBE000", "#00FF00", "#00FF00", "#00FF00"), food);
        // Level 9 reads Unknown in the drug and disease tables but No information in the food
        // table; levels 4 and 0 read No information in all three.
        assertEquals(Arrays.asList("Severe Interaction", "Serious Interaction", "Moderate Interaction", "No information", "Unknown", "No information"), drugText);
        // The description after the separator for drug level 9 must mention Alternative Therapy.
        assertTrue(SeverityHelper.getDrugToDrugSeverity(9).contains("Alternative Therapy"));
        assertEquals(Arrays.asList("Most Significant", "More Significant", "Significant", "No information", "No information", "No information"), foodText);
        assertEquals(Arrays.asList("Contraindication", "Severe Warning", "Moderate", "No information", "Unknown", "No information"), diseaseText);
        // Gene severity treats 9 and 0 alike, as having no pharmacogenetic data, while level 4 is
        // a distinct No Interaction.
        assertEquals(Arrays.asList("Major Interaction", "Moderate Interaction", "Minimal Interaction", "No Interaction",
                "No pharmacogenetic data available", "No pharmacogenetic data available"), geneText);
    }

    @Test
    public void errorMessagesAreFiltered() {
        // A reset, a timeout and a truncated stream each collapse to the same Network Failure
        // text, whatever exception class, host or detail follows.
        assertEquals("Network Failure", ErrorHandlerHelper.FilterErrorMessage("java.net.SocketException: Connection reset"));
        assertEquals("Network Failure", ErrorHandlerHelper.FilterErrorMessage("java.net.SocketTimeoutException: timeout"));
        assertEquals("Network Failure", ErrorHandlerHelper.FilterErrorMessage("unexpected end of stream on Connection{127.0.0.1}"));
        // A message that matches none of the network patterns comes back unchanged.
        assertEquals("No patient profile", ErrorHandlerHelper.FilterErrorMessage("No patient profile"));
    }

    /** Records what the gateway hands over and whether LoginActivity had been started by then. */
    private static class Listener implements NetworkInterface {
        /**
         * This field may be written away from the test thread and is polled by await; volatile
         * makes each write visible to that polling.
         */
        volatile Response response;
        volatile Intent startedBefore;

        @Override
        public void onDataReceived(Response response) {
            // peekNextStartedActivity looks without consuming, so the test can still fetch the
            // same intent later. A null here means nothing had been started when the reply was
            // delivered.
            startedBefore = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            this.response = response;
        }

        @Override
        public void onCallFailed(Call call, Exception ex) {
            // Any failed call raises an AssertionError that carries the exception, instead of
            // being ignored.
            throw new AssertionError(ex);
        }
    }

    @Test
    public void gatewayEndPointsAndUnauthorizedReplies() throws Exception {
        // The URL carries a query string, so the check below shows that getEndPoint drops
        // everything from the question mark on.
        Request request = new Request.Builder().url(URL.getPatientDrugs + "?Email=a%40b.com&x=1").build();
        Response built = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK").build();
        assertEquals(URL.getPatientDrugs, NetworkGateway.getEndPoint(built));
        // The same endpoint comes back when there is no query at all.
        assertEquals(URL.getPatientDrugs, NetworkGateway.getEndPoint(built.newBuilder().request(new Request.Builder().url(URL.getPatientDrugs).build()).build()));

        // An invalid token is stored so that the post below is answered with 401, as asserted.
        user().edit().putString("token", "bogus").commit();
        Listener listener = new Listener();
        new NetworkGateway(listener, RuntimeEnvironment.getApplication()).postRequest(URL.getPatientDrugs, new JSONObject().put("Email", "alex.morgan@example.com"));
        // The test waits for both the reply and the started activity, because the order check
        // below needs both to have happened.
        await(() -> listener.response != null && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(401, listener.response.code());
        // Null proves the listener received the 401 reply before LoginActivity was started.
        assertNull(listener.startedBefore);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the gateway was given the application context,
        // and Android requires this flag when starting an activity from a non-activity context.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void upgradeRequiredOpensTheStoreInANewTask() throws Exception {
        // Holds the status passed to System.exit. The one-element array lets the anonymous manager
        // write it, and -1 means no exit has been attempted yet.
        int[] exit = {-1};
        // The current manager is saved so the finally block can restore it; leaving the custom one
        // installed would turn every later System.exit in this JVM into an exception.
        SecurityManager before = System.getSecurityManager();
        Listener listener = new Listener();
        try {
            // Both checkPermission overloads allow everything, so only checkExit has any effect.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                // Records the status, then throws so that System.exit returns to its caller with
                // an exception instead of ending the test JVM.
                @Override
                public void checkExit(int status) {
                    exit[0] = status;
                    throw new SecurityException("exit stopped by the test");
                }
            });
            // With this property set to 31, the post below is expected to be treated as needing an
            // upgrade, which the assertions after the finally block confirm.
            System.setProperty("standin.minimumVersionCode", "31");
            new NetworkGateway(listener, RuntimeEnvironment.getApplication()).postRequest(URL.getPatientDrugs, new JSONObject());
            // The wait is only for the exit attempt; the store activity must already have been
            // started by then, because it is read right after the finally block without any
            // further wait.
            await(() -> exit[0] != -1);
        } finally {
            // Both are undone in finally, so a failing await does not leave the property or the
            // manager in place for later tests.
            System.clearProperty("standin.minimumVersionCode");
            System.setSecurityManager(before);
        }
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalretix", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The gateway asked to exit with status 0.
        assertEquals(0, exit[0]);
        // The upgrade reply is never passed on to the listener.
        assertNull(listener.response);
    }

    @Test
    public void comparatorsOrderMedicationsAndResults() {
        // The descriptions differ in case and in leading and trailing spaces. The expected order
        // 1, 2, 3 matches a case-sensitive comparison of trimmed text: Aspirin, Warfarin, then
        // aspirin, because upper-case letters sort before lower-case ones. Without trimming, the
        // leading space would put Warfarin first.
        List<Medication> meds = new ArrayList<>(Arrays.asList(new Medication("2", " Warfarin", "b"), new Medication("1", "Aspirin ", "a"),
                new Medication("3", "aspirin", "c")));
        Collections.sort(meds, new SortByDescription());
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(meds.get(0).ID, meds.get(1).ID, meds.get(2).ID));

        List<Result> results = new ArrayList<>();
        for (int severity : new int[] {3, 1, 9, 2}) {
            Result result = new Result();
            result.severity = severity;
            results.add(result);
        }
        // Severities sort in ascending number, so 9 comes after the levels 1 to 3.
        Collections.sort(results, new SortBySeverity());
        assertEquals(Arrays.asList(1, 2, 3, 9), Arrays.asList(results.get(0).severity, results.get(1).severity, results.get(2).severity, results.get(3).severity));
    }

    @Test
    public void utilitiesCheckAndMap() throws Exception {
        Utilities u = Utilities.getInstance();
        assertTrue(u.isValidEmailId("alex.morgan@example.com"));
        // A domain with no dot after the at sign is rejected.
        assertFalse(u.isValidEmailId("alex.morgan@example"));
        // A space in the local part is rejected.
        assertFalse(u.isValidEmailId("alex morgan@example.com"));
        assertTrue(u.isValidPassword("Secret123"));
        // Each weak password breaks one rule: seven characters, no upper case, no lower case, or
        // no digit. The password is used as the assert message, so a failure names the one that
        // passed.
        for (String weak : new String[] {"Secre12", "secret123", "SECRET123", "SecretOne"}) {
            assertFalse(weak, u.isValidPassword(weak));
        }
        assertTrue(u.isValidPhoneNumber("2175550142"));
        // Brackets, a space and a hyphen around ten digits are accepted. Nine digits, an eleventh
        // leading digit, or a letter are rejected.
        assertTrue(u.isValidPhoneNumber("(217) 555-0142"));
        assertFalse(u.isValidPhoneNumber("217555014"));
        assertFalse(u.isValidPhoneNumber("1 (217) 555-0142"));
        assertFalse(u.isValidPhoneNumber("217555014x"));
        // The formatting characters are removed, leaving the ten digits.
        assertEquals("2175550142", u.phoneNumberWithOnlyNumbers("(217) 555-0142"));

        // In the sorted result, assertSame checks that the array holds these same JSONObject
        // instances, only reordered.
        JSONObject w = new JSONObject().put("DispensableDrugDesc", "Warfarin"), a = new JSONObject().put("DispensableDrugDesc", " Aspirin"),
                c = new JSONObject().put("DispensableDrugDesc", "Codeine");
        JSONArray sorted = u.getSortedDrugList(new JSONArray().put(w).put(a).put(c));
        assertSame(a, sorted.get(0));
        assertSame(c, sorted.get(1));
        assertSame(w, sorted.get(2));

        // Evidence levels 1 to 4 each have their own drawable; "5" and null both fall back to
        // loe_0.
        assertEquals(Arrays.asList(R.drawable.loe_1, R.drawable.loe_2, R.drawable.loe_3, R.drawable.loe_4, R.drawable.loe_0, R.drawable.loe_0),
                Arrays.asList(Utilities.loeDrugImageResource("1"), Utilities.loeDrugImageResource("2"), Utilities.loeDrugImageResource("3"),
                        Utilities.loeDrugImageResource("4"), Utilities.loeDrugImageResource("5"), Utilities.loeDrugImageResource(null)));
        // With severity 1 to 4 the severity image is used, even though evidence "3" is given. At
        // severity 0 the evidence image for "2" is chosen, and severity 9 with an empty evidence
        // string gives loe_0.
        assertEquals(Arrays.asList(R.drawable.severity_1, R.drawable.severity_2, R.drawable.severity_3, R.drawable.severity_4, R.drawable.loe_2, R.drawable.loe_0),
                Arrays.asList(u.drugSeverityImageResource(1, "3"), u.drugSeverityImageResource(2, "3"), u.drugSeverityImageResource(3, "3"),
                        u.drugSeverityImageResource(4, "3"), u.drugSeverityImageResource(0, "2"), u.drugSeverityImageResource(9, "")));
        // When severity is 0, the text names the evidence level if it is "3" and gives the no-data
        // text if it is "0"; a set severity gives its interaction text.
        assertEquals(Arrays.asList("Major Interaction", "No Interaction", "Level of Evidence: 3", "No pharmacogenetic data available"),
                Arrays.asList(u.drugSeverityString(1, "3"), u.drugSeverityString(4, "0"), u.drugSeverityString(0, "3"), u.drugSeverityString(0, "0")));
        // The disclosure image follows the same choice: the interactions image when a severity is
        // given, and the evidence image when severity is 0.
        assertEquals(R.drawable.disclosure_interactions, u.drugSeverityDisclosureImageResource(2, "0"));
        assertEquals(R.drawable.disclosure_loe, u.drugSeverityDisclosureImageResource(0, "1"));
    }

    @Test
    public void dateMaskAndProgressIndicator() {
        EditText date = new EditText(RuntimeEnvironment.getApplication());
        // The mask object is not kept; the test relies on it acting through the field it was
        // given.
        new DateInputMask(date);
        // Digits are appended one at a time, as typing would. Ten digits go in, but the mask
        // inserts the slashes and stops at MM/DD/YYYY, so the last two digits, 99, are dropped.
        for (char digit : "0314196899".toCharArray()) {
            date.append(String.valueOf(digit));
        }
        assertEquals("03/14/1968", date.getText().toString());

        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ConstraintLayout first = new ConstraintLayout(RuntimeEnvironment.getApplication());
        ConstraintLayout second = new ConstraintLayout(RuntimeEnvironment.getApplication());
        // getInstance returns one shared indicator, so state from one call carries into the next.
        ProgressIndicator progress = ProgressIndicator.getInstance();
        progress.displayProgressIndicator(inflater, first);
        // Showing twice in the same layout still leaves one child, so repeated calls do not stack
        // indicators.
        progress.displayProgressIndicator(inflater, first);
        assertEquals(1, first.getChildCount());
        progress.removeProgressIndicator(first);
        assertEquals(0, first.getChildCount());
        // A second remove, when nothing is shown, must not throw.
        progress.removeProgressIndicator(first);
        // Showing in a second layout moves the single indicator there and leaves the first layout
        // empty.
        progress.displayProgressIndicator(inflater, first);
        progress.displayProgressIndicator(inflater, second);
        assertEquals(0, first.getChildCount());
        assertEquals(1, second.getChildCount());
        // Removed so the shared instance is not left attached for later tests.
        progress.removeProgressIndicator(second);
    }
}

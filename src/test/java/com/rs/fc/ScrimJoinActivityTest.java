/*
 * Robolectric tests for ScrimJoinActivity walk its flow: pick spots, name players, review, read
 * the rules and confirm. Each test talks to a real HttpServer on a free local port. The server
 * keeps the last form it got for each page in received and answers with the body set in answers.
 * open() writes the API base URL, token, username and balance into shared preferences before the
 * activity is built. Responses come back on worker threads and are posted to the main looper, so
 * every wait goes through waitFor, which drains that looper until a condition holds.
 */
package com.rs.fc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScrimJoinActivityTest {

    private HttpServer server;
    /**
     * Maps a page name such as "rules.php" to the body it returns. A page with no entry answers
     * with an empty body, still with status 200.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Holds only the latest form per page, because each request overwrites it. Tests that read it
     * must therefore check after the request they care about.
     */
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    private ScrimJoinActivity activity;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from getAddress for the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash turns "/scrim_joiners.php" into the key
            // "scrim_joiners.php".
            String page = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                // Only values are URL-decoded, and a pair without '=' is dropped. This is enough
                // for the plain field names the screen sends.
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // The header is stored alongside the form fields. A missing header shows up as the
            // string "null".
            form.put("Authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            received.put(page, form);
            byte[] answer = answers.getOrDefault(page, "").getBytes(StandardCharsets.UTF_8);
            // The status is always 200, so failure cases are driven only by the body text.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Defaults for every test: spot 2 is taken, and rules exist for both Squad and Solo.
        // Individual tests overwrite these before calling open.
        answers.put("scrim_joiners.php", "{\"OccupiedSlots\":[2]}");
        answers.put("rules.php", "{\"Squad\":\"No emulators.\",\"Solo\":\"Solo rules.\"}");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void open(int slotSize, int totalSlots) {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the values are in place before the activity reads them
        // during setup.
        context.getSharedPreferences("Api", Context.MODE_PRIVATE).edit()
                .putString("Url", url)
                .putString("token", "tok123").commit();
        context.getSharedPreferences("Auth", Context.MODE_PRIVATE).edit().putString("username", "rahim").commit();
        context.getSharedPreferences("INFO", Context.MODE_PRIVATE).edit().putString("Balance", "250.75").commit();
        Intent intent = new Intent(context, ScrimJoinActivity.class)
                .putExtra("scrim_id", 7).putExtra("totalslots", totalSlots).putExtra("slotsize", slotSize)
                .putExtra("mode", "Squad").putExtra("title", "Night Cup").putExtra("entryfee", 50);
        // setup() takes the activity through create, start and resume, which starts the slot and
        // rules requests.
        activity = Robolectric.buildActivity(ScrimJoinActivity.class, intent).setup().get();
        // Both requests must have been answered: the rules text is filled and the loading view is
        // hidden. Waiting for only one would let assertions race the other.
        waitFor(() -> text(R.id.rulesText).length() > 0 && view(R.id.loadingView).getVisibility() == View.GONE);
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any callbacks the worker threads have posted since the last pass.
            // Without this the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The wait fails the test after 10 seconds rather than hanging, and polls every 10 ms
            // in between.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The grid is walked depth-first and views tagged "title" are skipped, so index n-1 is spot n,
     * whether spots sit in per-team groups or directly in the grid.
     */
    private List<TextView> spots() {
        List<TextView> spots = new ArrayList<>();
        collectSpots((ViewGroup) view(R.id.slotsGrid), spots);
        return spots;
    }

    private void collectSpots(ViewGroup group, List<TextView> spots) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) collectSpots((ViewGroup) child, spots);
            else if (!"title".equals(child.getTag())) spots.add((TextView) child);
        }
    }

    private void tap(int... spotNumbers) {
        // Spot numbers are 1-based, matching the numbers the spots display.
        for (int n : spotNumbers) spots().get(n - 1).performClick();
    }

    private void next() {
        view(R.id.nextBtn).performClick();
    }

    private void fillNames(String... names) {
        // Each row's first child is the EditText, and its second child is the character counter
        // checked in j3.
        LinearLayout container = (LinearLayout) view(R.id.namesContainer);
        for (int i = 0; i < names.length; i++) {
            ((EditText) ((ViewGroup) container.getChildAt(i)).getChildAt(0)).setText(names[i]);
        }
    }

    private int colorOf(View v) {
        // This assumes the background is a GradientDrawable with a solid color, as the spots and
        // team cards use.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    /**
     * With team size 4, spots 5 and 6 are both in team 2. The three next() calls go from spots to
     * names, then to review, then to the rules step.
     */
    private void reachRules() {
        tap(5, 6);
        next();
        fillNames("Ann", "Bob");
        next();
        next();
    }

    @Test
    public void j1_openingLoadsOccupiedSlotsAndDrawsOneGroupPerTeam() {
        open(4, 8);
        assertEquals("7", received.get("scrim_joiners.php").get("scrim_id"));
        GridLayout grid = (GridLayout) view(R.id.slotsGrid);
        // 8 spots with a team size of 4 give 2 team groups.
        assertEquals(2, grid.getChildCount());
        assertEquals(View.VISIBLE, view(R.id.step1View).getVisibility());
        List<TextView> spots = spots();
        assertEquals(8, spots.size());
        assertEquals("-", spots.get(1).getText().toString());
        assertFalse(spots.get(1).isEnabled());
        // Spot 2 is occupied. Clicking it must not select it, so next() still finds nothing
        // selected.
        spots.get(1).performClick();
        next();
        assertEquals("Please select at least 1 slot", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j1_soloReadsTheJoinersAnswerIntoFiveColumns() {
        // The second joiner has no slot_number and must be ignored. Only spot 3 becomes taken.
        answers.put("scrim_joiners.php", "{\"Joiners\":[{\"slot_number\":3},{\"name\":\"x\"}]}");
        open(1, 10);
        GridLayout grid = (GridLayout) view(R.id.slotsGrid);
        assertEquals(5, grid.getColumnCount());
        // With team size 1 the 10 spots sit directly in a five-column grid, with no team groups.
        assertEquals(10, grid.getChildCount());
        assertEquals("-", spots().get(2).getText().toString());
        assertEquals("4", spots().get(3).getText().toString());
    }

    @Test
    public void j1_failuresShowToastsAndRulesTexts() throws Exception {
        answers.put("scrim_joiners.php", "<html>oops</html>");
        answers.put("rules.php", "not json");
        open(4, 8);
        assertEquals("Error parsing slots", ShadowToast.getTextOfLatestToast());
        assertEquals("Failed to parse rules.", text(R.id.rulesText));

        // Once the server is stopped, the reopened activity's requests fail to connect. The screen
        // must still draw all 8 spots and show the network messages.
        server.stop(0);
        activity.finish();
        open(4, 8);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.step1View).getVisibility());
        assertEquals(8, spots().size());
        assertEquals("Failed to load rules. Please check your internet connection.", text(R.id.rulesText));
    }

    @Test
    public void j2_tappingSelectsAndUnselectsWithinTheTeamSize() {
        open(2, 8);
        tap(1);
        assertEquals(0xFF9C27B0, colorOf(spots().get(0)));
        // The third ancestor of a spot is its team card, which is tinted while one of its spots is
        // selected.
        assertEquals(0xFFF3EDF7, colorOf((View) spots().get(0).getParent().getParent().getParent()));
        tap(1);
        assertEquals("1", spots().get(0).getText().toString());
        assertEquals(0xFFFFFFFF, colorOf(spots().get(0)));
        // With team size 2, spots 3 and 4 form team 2 and fill the limit of 2, so spot 5 is
        // refused.
        tap(3, 4, 5);
        assertEquals("You can select up to 2 slots", ShadowToast.getTextOfLatestToast());
        assertEquals("5", spots().get(4).getText().toString());
        // Tapping 4 unselects it and leaves 3 in team 2, so spot 5 in team 3 is refused for being
        // in another team.
        tap(4, 5);
        assertEquals("You can select spots of one team only", ShadowToast.getTextOfLatestToast());
        assertEquals("5", spots().get(4).getText().toString());
    }

    @Test
    public void j3_namesStepShowsFieldsBalanceAndRequiredFee() {
        open(4, 8);
        tap(5, 6);
        next();
        assertEquals(View.VISIBLE, view(R.id.step2View).getVisibility());
        assertEquals(2, ((LinearLayout) view(R.id.namesContainer)).getChildCount());
        // A balance of "250.75" is shown without its decimals, and the fee is 50 per selected spot
        // times 2 spots, giving 100.
        assertEquals("250 TK", text(R.id.balanceText));
        assertEquals("Required: 100 TK", text(R.id.requiredFeeText));
        fillNames("An extremely long player name");
        ViewGroup first = (ViewGroup) ((LinearLayout) view(R.id.namesContainer)).getChildAt(0);
        // Input is cut at 20 characters. The second field is left empty, which is why next() is
        // refused.
        assertEquals(20, ((EditText) first.getChildAt(0)).getText().length());
        assertEquals("20/20", ((TextView) first.getChildAt(1)).getText().toString());
        next();
        assertEquals("Please enter all player names", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.step2View).getVisibility());
    }

    @Test
    public void j4_reviewShowsModeNamesTeamPositionAndPayable() {
        open(4, 8);
        tap(5, 6);
        next();
        fillNames(" Ann ", "Bob");
        next();
        assertEquals(View.VISIBLE, view(R.id.step3View).getVisibility());
        assertEquals("SQUAD", text(R.id.regGameModeText));
        // Names are trimmed before they are shown.
        assertEquals("Ann\nBob", text(R.id.regPlayersText));
        // Spots 5 and 6 with team size 4 are in team 2, and positions are the spots' overall
        // numbers, not their place within the team.
        assertEquals("Slot 2 Position 5, 6", text(R.id.regSlotText));
        assertEquals("100 TK", text(R.id.regPayableText));
    }

    @Test
    public void j4_reviewOfSoloAndOtherTeamSizes() {
        reviewSpotFour(1, 10);
        assertEquals("SOLO", text(R.id.regGameModeText));
        assertEquals("Slot 4", text(R.id.regSlotText));
        activity.finish();

        reviewSpotFour(3, 9);
        // With team size 3, spot 4 is the first spot of team 2, giving "Slot 2 Position 4".
        assertEquals("3 VS 3", text(R.id.regGameModeText));
        assertEquals("Slot 2 Position 4", text(R.id.regSlotText));
    }

    private void reviewSpotFour(int slotSize, int totalSlots) {
        open(slotSize, totalSlots);
        tap(4);
        next();
        fillNames("Ann");
        next();
    }

    @Test
    public void j5_rulesOfTheMatchModeAreShownOnStepFour() {
        open(4, 8);
        // The token from preferences is sent as a Bearer Authorization header.
        assertEquals("Bearer tok123", received.get("rules.php").get("Authorization"));
        reachRules();
        assertEquals(View.VISIBLE, view(R.id.step4View).getVisibility());
        assertEquals("No emulators.", text(R.id.rulesText));
        assertEquals("Confirm Join", ((TextView) view(R.id.nextBtn)).getText().toString());
        activity.finish();

        // A rules answer with no key for the match mode gives the fallback text.
        answers.put("rules.php", "{\"Solo\":\"Solo rules.\"}");
        open(4, 8);
        assertEquals("Rules not available for this match.", text(R.id.rulesText));
    }

    @Test
    public void j6_confirmPostsTheJoinAndReloadsSlots() {
        open(4, 8);
        reachRules();
        // The answers are changed only after reaching step 4, so the reload after a successful
        // join sees spots 5 and 6 as taken.
        answers.put("join_scrim.php", "{\"status\":\"success\",\"message\":\"ok\"}");
        answers.put("scrim_joiners.php", "{\"OccupiedSlots\":[2,5,6]}");
        next();
        waitFor(() -> !spots().get(4).isEnabled());
        Map<String, String> join = received.get("join_scrim.php");
        assertEquals("7", join.get("scrim_id"));
        // Spots are sent comma-joined without spaces, while names are joined with ", ". entryfee
        // is the per-player 50, not the 100 total.
        assertEquals("5,6", join.get("slot_number"));
        assertEquals("Ann, Bob", join.get("player_names"));
        assertEquals("rahim", join.get("username"));
        assertEquals("Squad", join.get("mode"));
        assertEquals("Night Cup", join.get("title"));
        assertEquals("50", join.get("entryfee"));
        assertEquals("Joined successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.step1View).getVisibility());
        assertEquals("-", spots().get(5).getText().toString());
        assertEquals("Next", ((TextView) view(R.id.nextBtn)).getText().toString());
    }

    @Test
    public void j6_refusedOrUnreadableJoinStaysOnStepFour() {
        open(4, 8);
        reachRules();
        // A join refused with status "error" shows the server's message and stays on step 4, with
        // the button still reading Confirm Join.
        answers.put("join_scrim.php", "{\"status\":\"error\",\"message\":\"Slot 5 is already taken\"}");
        next();
        waitFor(() -> view(R.id.step4View).getVisibility() == View.VISIBLE);
        assertEquals("Slot 5 is already taken", ShadowToast.getTextOfLatestToast());
        assertEquals("Confirm Join", ((TextView) view(R.id.nextBtn)).getText().toString());

        // A body that is not JSON must also keep the user on step 4.
        answers.put("join_scrim.php", "Fatal error");
        next();
        waitFor(() -> view(R.id.step4View).getVisibility() == View.VISIBLE);
        assertEquals("Error processing response", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j7_backStepsBackAndClosesOnStepOne() {
        open(4, 8);
        tap(5);
        next();
        // On step 2, back returns to step 1 without closing. Only a second back press on step 1
        // finishes the activity.
        view(R.id.backBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.step1View).getVisibility());
        assertEquals(View.GONE, view(R.id.step2View).getVisibility());
        assertFalse(activity.isFinishing());
        view(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives the launched activity through its engine-facing jobs and checks what reaches the native
 * side through the calls ShadowNativeNDKLibrary records. The jobs covered are surface size and
 * frames, touches, pause and resume, the back button, connectivity broadcasts, the server-time
 * request against a local HTTP server, vibration, sharing, the rate dialog and links. Tests that
 * compare exact call lists clear the list after start(). Each test calls idle() so work posted to
 * the main looper has run before it asserts.
 */
package com.ixvorix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityJobsTest extends GameTest {
    /**
     * The same list GameTest.heard searches, so clearing it here also affects heard().
     */
    private static final List<String> calls = ShadowNativeNDKLibrary.calls;

    private String storePage() {
        // The Play web page for this package. Sharing puts it in the share text, and rating opens
        // it when no store app handles the market link.
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    private void connectivityChanged() {
        // Sends the system connectivity broadcast the activity's receiver listens for; idle() then
        // runs the receiver's work.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Pointer i has id ids[i] and sits at (10 * id, 10 * id + 1). */
    private boolean touch(int action, int... ids) {
        // Builds a multi-pointer event from scratch. For ids 3 and 7 the pointers sit at (30, 31)
        // and (70, 71), which is where the expected nativeTouch coordinates come from.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * ids[i];
            coords[i].y = 10 * ids[i] + 1;
        }
        // Returns whether the view consumed the event, so a test can see a disabled view refuse
        // it.
        return activity.graphicsView.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The engine asks for the server time; true once Volley has delivered the answer. */
    private boolean syncServerTime() throws Exception {
        final boolean[] finished = {false};
        engine("SyncServerTime");
        // Volley calls this listener when a request finishes, whether with an answer or an error,
        // so the network-error case below can also wait on it.
        activity.requestQueue.addRequestFinishedListener(request -> finished[0] = true);
        // Polls at most 1000 times at 10 ms each, about ten seconds in all, and idles the main
        // looper each time so Volley's delivery can run.
        for (int i = 0; i < 1000 && !finished[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        return finished[0];
    }

    private Long serverTimeHeard() {
        for (String call : calls) {
            if (call.startsWith("nativeSetServerTime(")) {
                // 20 is the length of "nativeSetServerTime(", and the dropped last character is
                // the closing parenthesis, which leaves only the number.
                return Long.valueOf(call.substring(20, call.length() - 1));
            }
        }
        return null;
    }

    private void assertRateDueADayAfter(long since) {
        // rateNextTime minus one day must fall between since and now, so the prompt was scheduled
        // exactly a day after some moment during the test.
        long due = UserDefaults.rateNextTime(activity) - 24 * 60 * 60;
        assertTrue(due >= since && due <= System.currentTimeMillis() / 1000);
    }

    private static void chooseRateItem(int item) {
        // Item 0 is rate now, 1 is later and 2 is never, following the order of the delegate's
        // rate strings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void surfaceSizeAndFramesReachTheEngine() throws Exception {
        start();
        // The asset manager is handed over during launch, and the list is then cleared so that
        // only the renderer's calls are compared.
        assertTrue(heard("nativeInitAssetManager(" + activity.getApplication().getAssets() + ")"));
        calls.clear();
        // The renderer is called directly with a null GL object, since there is no real surface.
        activity.graphicsView.mRenderer.onSurfaceChanged(null, 640, 480);
        activity.graphicsView.mRenderer.onDrawFrame(null);
        activity.graphicsView.mRenderer.onDrawFrame(null);
        idle();
        assertEquals(Arrays.asList("nativeResize(640, 480)", "nativeRender()", "nativeRender()"), calls);
        // Right after launch LaunchTest finds the delegate's colour here. Once the surface has
        // changed and frames have been drawn, the background is transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.graphicsView.getBackground()).getColor());
    }

    @Test
    public void touchesReachTheEngine() throws Exception {
        start();
        calls.clear();
        touch(MotionEvent.ACTION_DOWN, 3);
        // Pointer index 1 is shifted into the action's index bits, so this event concerns only the
        // second pointer, id 7.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3, 7);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3, 7);
        touch(MotionEvent.ACTION_UP, 3);
        // The last three nativeTouch flags read as down, move and up. A cancel is reported like an
        // up, as the final expected entry shows.
        assertTrue(touch(MotionEvent.ACTION_CANCEL, 3));
        assertEquals(Arrays.asList(
                "nativeTouch(3, 30.0, 31.0, true, false, false)",
                "nativeTouch(7, 70.0, 71.0, true, false, false)",
                "nativeTouch(7, 70.0, 71.0, false, false, true)",
                "nativeTouch(3, 30.0, 31.0, false, false, true)",
                "nativeTouch(3, 30.0, 31.0, false, false, true)"), calls);
    }

    @Test
    public void disabledViewTakesNoTouchesAndMoveSendsEveryPointer() throws Exception {
        start();
        calls.clear();
        activity.graphicsView.setEnabled(false);
        // A disabled view returns false, and nothing reaches the engine.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 3));
        assertTrue(calls.isEmpty());
        activity.graphicsView.setEnabled(true);
        // Unlike down and up, a move reports every pointer in the event, each with the move flag
        // set.
        touch(MotionEvent.ACTION_MOVE, 1, 3);
        assertEquals(Arrays.asList(
                "nativeTouch(1, 10.0, 11.0, false, true, false)",
                "nativeTouch(3, 30.0, 31.0, false, true, false)"), calls);
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTheReceiver() throws Exception {
        start();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        calls.clear();
        instrumentation.callActivityOnPause(activity);
        connectivityChanged();
        // Pausing pauses the engine and opens its pause menu. The broadcast sent while paused adds
        // nothing, so the receiver is inactive until resume.
        assertEquals(Arrays.asList("nativeSetPauseGame(true)", "nativeShowPauseGameMenu()"), calls);
        calls.clear();
        instrumentation.callActivityOnResume(activity);
        connectivityChanged();
        // After resume, the same broadcast again asks the engine to reload the server time.
        assertEquals(Arrays.asList("nativeSetPauseGame(false)", "nativeAskReloadServerTime()"), calls);
    }

    @Test
    public void backButtonRaisesThePauseMenuThenFinishes() throws Exception {
        start();
        // The pause menu is raised, and the activity still finishes.
        activity.onBackPressed();
        assertTrue(heard("nativeShowPauseGameMenu()"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityBackReloadsServerTimeAndChecksConsent() throws Exception {
        start();
        // With consent stored, a connectivity change also resends the ad-removed state. Without
        // it, as in the pause test, only the server-time reload is heard.
        UserDefaults.agreeGDPR(activity);
        calls.clear();
        connectivityChanged();
        assertTrue(heard("nativeAskReloadServerTime()"));
        assertTrue(heard("nativeSetAdRemoved(false)"));
    }

    @Test
    public void connectivityChangeWhileOfflineDoesNothing() throws Exception {
        start();
        UserDefaults.agreeGDPR(activity);
        // A null active network means offline, and the broadcast then produces no calls at all.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        calls.clear();
        connectivityChanged();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void serverTimeReachesTheEngine() throws Exception {
        HttpServer server = TimeServer.start();
        try {
            start();
            long before = System.currentTimeMillis() / 1000;
            assertTrue(syncServerTime());
            long raw = serverTimeHeard();
            // The time passed to the engine is in seconds and must fall between the moments before
            // and after the request.
            assertTrue(raw >= before && raw <= System.currentTimeMillis() / 1000);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingOrNonPositiveRawAndNetworkErrorLeaveTheTimeAlone() throws Exception {
        // The handler reads body[0] on every request, so the test can change the answer between
        // syncs.
        final String[] body = {"{}"};
        HttpServer server = TimeServer.start();
        try {
            // Replaces TimeServer's handler on the same path with one that returns the chosen
            // body.
            server.removeContext("/time.php");
            server.createContext("/time.php", exchange -> {
                byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            start();
            assertTrue(syncServerTime());
            // The first answer had no raw field; this one has raw of zero, which must also be
            // ignored.
            body[0] = "{\"raw\":0}";
            assertTrue(syncServerTime());
        } finally {
            server.stop(0);
        }
        // With the server stopped, this request fails. Across all three syncs, nothing set the
        // time.
        assertTrue(syncServerTime());
        assertNull(serverTimeHeard());
    }

    @Test
    public void vibrateLasts500Milliseconds() throws Exception {
        start();
        engine("DoVibrate");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void shareOffersTextAndStoreLinkAndNotifiesTheEngine() throws Exception {
        start();
        engine("ShowShareScreen", "Beat my score");
        // The share sheet is started for a result, which is what lets the engine be told once the
        // user comes back.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Share the game", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Beat my score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(storePage(), share.getStringExtra(Intent.EXTRA_TEXT));
        // The engine is notified from the activity result, not when the chooser opens.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(heard("nativeNotifyUserSharedApp()"));
    }

    @Test
    public void shareFallsBackToTheAppTitleAndAnyResultNotifies() throws Exception {
        start();
        // Wrapped in an array so the reflective call passes one null argument instead of a null
        // argument array.
        engine("ShowShareScreen", new Object[] {null});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ixvorix", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Even a cancelled result notifies the engine, so the notice does not say whether anything
        // was shared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(heard("nativeNotifyUserSharedApp()"));
    }

    @Test
    public void rateDialogNowOpensTheStoreAndDisablesIt() throws Exception {
        start();
        engine("ShowRateDialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Rate now", "Later", "Never"}, shadowOf(dialog).getItems());
        chooseRateItem(0);
        // The market link is tried first. It opens here because Robolectric starts any intent
        // while activity checks are off.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        engine("ShowRateDialog");
        // Rating disabled the prompt, so asking again shows no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateLaterKeepsOrMovesTheTimeAndNeverDisablesIt() throws Exception {
        start();
        UserDefaults.setRateNextTime(5L, activity);
        // With 0, Later leaves the stored time at 5. With 9 below, Later stores 9.
        activity.showRateScreenIfNotDisabled(0);
        chooseRateItem(1);
        assertEquals(5L, (long) UserDefaults.rateNextTime(activity));
        activity.showRateScreenIfNotDisabled(9);
        chooseRateItem(1);
        assertEquals(9L, (long) UserDefaults.rateNextTime(activity));
        activity.showRateScreenIfNotDisabled(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Never disables the prompt, so neither call below shows a new dialog.
        chooseRateItem(2);
        activity.showRateScreenIfNotDisabled(0);
        activity.showRateScreenIfNeedByDefault();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateByDefaultSchedulesADayAheadThenShowsOnceDue() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        start();
        // The first launch shows no dialog but schedules one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertRateDueADayAfter(now);
        // Moving the due time into the past makes the next launch show the dialog.
        UserDefaults.setRateNextTime(now - 1, activity);
        start();
        chooseRateItem(1);
        // Later on the default prompt pushes it a day ahead again.
        assertRateDueADayAfter(now);
    }

    @Test
    public void rateNowOpensTheWebPageWhereNoStoreAppCan() throws Exception {
        start();
        // With activity checks on, only intents that resolve are started. Only the web page
        // resolves, to the browser registered below, so the market link fails and the page opens
        // instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage())), browser);
        engine("ShowRateDialog");
        chooseRateItem(0);
        assertEquals(storePage(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksOpenTheTermsAndTheGivenUrl() throws Exception {
        start();
        engine("ShowTerms");
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://ixvorix.example/terms", terms.getDataString());
        // ShowBrowser opens whatever address the engine passes.
        engine("ShowBrowser", "https://ixvorix.example/news");
        assertEquals("https://ixvorix.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

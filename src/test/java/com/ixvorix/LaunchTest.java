/*
 * Checks what a launch hands the engine and how it sets up the window and layouts. It also checks
 * that a few helper factories return working platform objects.
 */
package com.ixvorix;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint;
import android.view.WindowManager;

import com.google.firebase.Timestamp$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;

import java.util.PriorityQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends GameTest {

    @Test
    public void launchTellsTheEngineAndBuildsTheLayouts() throws Exception {
        start();
        assertTrue(heard("nativeInitDocPath(" + activity.getFilesDir().getAbsolutePath() + ")"));
        assertTrue(heard("nativeInitGame(" + activity.getResources().getDisplayMetrics().density + ")"));
        // The asset manager is the very first call the engine receives.
        assertTrue(ShadowNativeNDKLibrary.calls.get(0).startsWith("nativeInitAssetManager(android.content.res.AssetManager"));
        assertTrue(heard("nativeSetAdRemoved(false)"));
        // The window is fullscreen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The graphics view sits inside the main layout, which sits inside the root layout.
        assertSame(activity.mainLayout, activity.graphicsView.getParent());
        assertSame(activity.rootLayout, activity.mainLayout.getParent());
        assertEquals(activity.gameDelegate.backgroundColor(), ((ColorDrawable) activity.graphicsView.getBackground()).getColor());
        assertNotNull(activity.billingEngine);
        assertNotNull(activity.adManager);
    }

    @Test
    public void kotlinHelpersReturnTheirPlatformObjects() {
        // The returned queue orders its elements naturally, so the smaller one comes out first.
        PriorityQueue<Integer> queue = Timestamp$$ExternalSyntheticApiModelOutline0.m(null);
        queue.add(2);
        queue.add(1);
        assertEquals(Integer.valueOf(1), queue.peek());
        assertEquals(new PerformancePoint(1920, 1080, 60), Timestamp$$ExternalSyntheticApiModelOutline0.m(1920, 1080, 60));
        assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.newPlaybackMetricsBuilder().build());
        assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m());
    }
}

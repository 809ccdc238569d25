/*
 * Base for the Robolectric tests. Before each test it resets the singletons and static caches that
 * would otherwise carry state from one test to the next. start() launches the manifest's launcher
 * activity, and engine() calls NativeNDKLibrary's private static methods by reflection, as the
 * native side would. Calls from Java into the engine are recorded by ShadowNativeNDKLibrary, which
 * heard() searches.
 */
package com.ixvorix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.TestStore;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the manifest's launcher, as Android does, with the statics that outlive a
 * test reset, and makes the engine's calls into Java as the engine does through JNI.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Set by start(); a second start() replaces it with a fresh activity.
     */
    protected BaseGameActivity activity;

    @Before
    public void resetStatics() throws Exception {
        // Nulling each instance field makes the next Instance() call build a new singleton.
        for (Class<?> c : new Class<?>[] {GDPR.class, Analitics.class, FirebaseAnalytics.class}) {
            setStatic(c, "instance", null);
        }
        // Both readiness caches start false in each test, which AdsTest's false-then-true check
        // relies on.
        setStatic(NativeNDKLibrary.class, "IsInterstitialAdReadyCache", false);
        setStatic(NativeNDKLibrary.class, "IsRewardAdReadyCache", false);
        NativeNDKLibrary.eventListener = null;
        // Clears the store's paying flag and what it owns, since both live in statics.
        TestStore.reset();
        ShadowNativeNDKLibrary.calls.clear();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected BaseGameActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launch intent, so this launches whatever activity
        // the app declares as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume; idle() then runs what they posted.
        activity = (BaseGameActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's call into Java: one of NativeNDKLibrary's private static methods. */
    protected static Object engine(String name, Object... args) throws Exception {
        // Matches by name only and takes the first method found, so args must fit that method's
        // parameters for invoke to succeed.
        for (Method method : NativeNDKLibrary.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(null, args);
                // Idles after each call so work the method posted to the main looper is done
                // before the caller asserts.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The debug build's consent: the first UpdateGDPR shows the form, the second stores. */
    protected static void consent(boolean forbidAnalytics, boolean forbidPersonalizedAds) throws Exception {
        // The first UpdateGDPR returns false and shows the form. The engine hears nothing until
        // the negative button is clicked, and the second call then returns true.
        assertEquals(false, engine("UpdateGDPR", forbidAnalytics, forbidPersonalizedAds));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertFalse(heard("nativeNotifyGdprConsentFinished()"));
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(heard("nativeNotifyGdprConsentFinished()"));
        assertEquals(true, engine("UpdateGDPR", forbidAnalytics, forbidPersonalizedAds));
    }

    protected static boolean heard(String call) {
        return ShadowNativeNDKLibrary.calls.contains(call);
    }
}

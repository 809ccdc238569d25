/*
 * Persists small game settings in the private preferences file game_info: the ad-removal flag, the
 * next rate-prompt time, GDPR agreement and the two GDPR opt-out flags. Each call fetches the
 * preferences again and each setter commits synchronously, so a read made right after a set sees
 * the new value. Flags are stored as ints, where 1 means set and any other value, including a
 * missing key, means not set.
 */
package com.ixvorix;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    private static SharedPreferences SharedDefaults(Context ctx) {
        return(ctx.getSharedPreferences("game_info",
                Context.MODE_PRIVATE));
    }

    private static String AdKey = "user";
    private static Integer AdActive = 0;
    private static Integer AdDisabled = 1;

    public static boolean isAdRemoved(Context context)
    {
        SharedPreferences sharedDefaults = SharedDefaults(context);
        // A missing key yields AdActive, so a fresh install reports ads as not removed; only a
        // stored 1 counts as removed.
        int adState = sharedDefaults.getInt(AdKey, AdActive);
        return adState == AdDisabled;
    }

    public static void setAdRemoved(Boolean v, Context context)
    {
        SharedPreferences sharedDefaults = SharedDefaults(context);
        SharedPreferences.Editor editor = sharedDefaults.edit();
        // A null v throws NullPointerException when unboxed here, before anything is written.
        int adState = v ? AdDisabled : AdActive;
        editor.putInt(AdKey, adState);
        editor.commit();
    }

    private static String NextRateTimeKey = "nextRateTime";

    public static Long rateNextTime(Context ctx)
    {
        SharedPreferences sharedDefaults = SharedDefaults(ctx);

        // Returns 0 when no time has been stored.
        return sharedDefaults.getLong(NextRateTimeKey, 0);
    }

    public static void setRateNextTime(Long timeInSeconds, Context ctx)
    {
        SharedPreferences sharedDefaults = SharedDefaults(ctx);

        SharedPreferences.Editor editor = sharedDefaults.edit();
        editor.putLong(NextRateTimeKey, timeInSeconds);
        editor.commit();
    }

    private static String isAlreadyAgreeGDPRKey = "isAlreadyAgreeGDPR";

    public static boolean isAlreadyAgreeGDPR(Context context)
    {
        SharedPreferences sharedDefaults = SharedDefaults(context);
        int agree = sharedDefaults.getInt(isAlreadyAgreeGDPRKey, 0);

        return agree == 1;
    }

    public static void agreeGDPR(Context context)
    {
        SharedPreferences sharedDefaults = SharedDefaults(context);
        SharedPreferences.Editor editor = sharedDefaults.edit();

        // Nothing in this class writes 0 back, so once agreed, isAlreadyAgreeGDPR stays true until
        // the preferences are cleared.
        editor.putInt(isAlreadyAgreeGDPRKey, 1);

        editor.commit();
    }

    private static String isForbidAnalyticsKey = "isForbidAnalytics";

    public static boolean isForbidAnalytics(Context context)
    {
        SharedPreferences sharedDefaults = SharedDefaults(context);
        int forbid = sharedDefaults.getInt(isForbidAnalyticsKey, 0);

        return forbid == 1;
    }

    private static String isForbidPersonalizedAdsKey = "isForbidPersonalizedAds";

    public static boolean isForbidPersonalizedAds(Context context)
    {
        SharedPreferences sharedDefaults = SharedDefaults(context);
        int forbid = sharedDefaults.getInt(isForbidPersonalizedAdsKey, 0);

        return forbid == 1;
    }

    public static void forbidAnalyticsAndPersonalizedAds(Boolean forbidAnalytics, Boolean forbidPersonalizedAds, Context context)
    {
        SharedPreferences sharedDefaults = SharedDefaults(context);
        SharedPreferences.Editor editor = sharedDefaults.edit();

        // Both flags go through one editor and one commit, so they are stored together; a null
        // argument throws on unboxing before the commit.
        editor.putInt(isForbidAnalyticsKey, forbidAnalytics ? 1 : 0);
        editor.putInt(isForbidPersonalizedAdsKey, forbidPersonalizedAds ? 1 : 0);

        editor.commit();
    }
}

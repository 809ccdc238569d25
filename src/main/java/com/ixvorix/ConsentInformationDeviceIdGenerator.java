/*
 * Produces the hashed device id that the consent SDK expects when a device is registered as a test
 * device. It reads the Android ID, falls back to a fixed word when none is available, and returns
 * its MD5 as 32 uppercase hex digits.
 */
package com.ixvorix;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConsentInformationDeviceIdGenerator {
    private final Context context;

    public ConsentInformationDeviceIdGenerator(Context context) {
        // Holds the application context rather than the given one, so keeping this object does not
        // retain an Activity.
        this.context = context.getApplicationContext();
    }

    public String getHashedDeviceId() {
        ContentResolver contentResolver = this.context.getContentResolver();
        String deviceId;
        if (contentResolver == null) {
            deviceId = null;
        } else {
            // Reads the secure setting keyed "android_id" through the content resolver; a missing
            // resolver leaves the id null.
            deviceId = Settings.Secure.getString(contentResolver, "android_id");
        }

        if (deviceId == null) {
            // Any null id is hashed as the fixed word "emulator", so such devices all yield the
            // same hash.
            deviceId = "emulator";
        }

        return this.md5(deviceId);
    }

    /**
     * Makes up to three attempts to get an MD5 digest; it returns null if all three attempts fail,
     * or if formatting throws an ArithmeticException.
     */
    private String md5(String s) {
        int i = 0;

        while(i < 3) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                // BigInteger with signum 1 reads the digest as positive, and %032X left-pads with
                // zeros to 32 uppercase hex digits.
                return String.format("%032X", new BigInteger(1, digest.digest()));
            } catch (ArithmeticException e) {
                return null;
            } catch (NoSuchAlgorithmException e) {
                ++i;
            }
        }

        return null;
    }
}

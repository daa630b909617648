/*
 * Stores one username and password pair in encrypted shared preferences, together with an expiry
 * timestamp, and hands the pair back only until that timestamp passes. The constructor builds an
 * AES-256-GCM master key and opens the encrypted preference file, so every other method relies on
 * it having succeeded. saveCredentials stamps a new expiry on each save. getCredentials checks the
 * expiry before reading, and clearCredentials wipes the whole file.
 */
package com.lorlatro.galacticdrive;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class CredentialManager {
    private static final String PREF_NAME = "SecureCredentials";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_EXPIRY = "expiry";

    /**
     * Keys are encrypted deterministically with AES-256-SIV, so the same key name always maps to
     * the same stored entry, while values use AES-256-GCM.
     */
    private final SharedPreferences securePrefs;

    public CredentialManager(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            securePrefs = EncryptedSharedPreferences.create(
                    context,
                    PREF_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // Wraps checked key-store and file errors in an unchecked exception, so no instance
            // ever exists without securePrefs.
            throw new RuntimeException("Failed to initialize CredentialManager", e);
        }
    }

    public void saveCredentials(String username, String password) {
        // 2678400000 ms is 31 × 24 × 3600 × 1000; each save restarts the window from now rather
        // than extending the old one.
        long expiryTime = System.currentTimeMillis() + 2678400000L; // 31 days from now
        securePrefs.edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putLong(KEY_EXPIRY, expiryTime)
                .apply();
    }

    public String[] getCredentials() {
        // A missing expiry reads as 0, so when nothing was ever saved the check below is true, and
        // the call clears the file and returns null.
        long expiryTime = securePrefs.getLong(KEY_EXPIRY, 0);
        if (System.currentTimeMillis() > expiryTime) {
            // Credentials have expired, clear them
            securePrefs.edit().clear().apply();
            return null;
        }

        String username = securePrefs.getString(KEY_USERNAME, null);
        String password = securePrefs.getString(KEY_PASSWORD, null);
        // Returns a two-element array with the username first, or null if either value is absent.
        return (username != null && password != null) ?
                new String[]{username, password} : null;
    }

    public void clearCredentials() {
        // Removes the expiry as well, so a later getCredentials sees 0 and treats the state as
        // expired.
        securePrefs.edit().clear().apply();
    }
}

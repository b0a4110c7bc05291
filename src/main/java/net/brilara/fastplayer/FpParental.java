/*
 * Stores a four-digit parental PIN as a salted PBKDF2 hash and uses it to gate turning the filter
 * on or off and editing blocked groups. restricted flags items whose group or title looks adult by
 * keyword, or whose normalized group is in the blocked set, but only while the filter is enabled.
 */
package net.brilara.fastplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class FpParental {
    private final SharedPreferences prefs;
    FpParental(Context context) { prefs = context.getSharedPreferences("fp_parental", Context.MODE_PRIVATE); }
    boolean configured() { return prefs.contains("hash") && prefs.contains("salt"); }
    boolean enabled() { return prefs.getBoolean("enabled", false); }
    private byte[] derive(String pin, byte[] salt) throws Exception {
        // 120000 iterations of HMAC-SHA1 give a 256-bit hash; the PIN characters are cleared even
        // when derivation fails.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120000, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }
    boolean createPin(String pin) {
        // A PIN can be created only once; the filter starts disabled and commit reports whether
        // the write succeeded.
        if (configured() || enabled() || !pin.matches("[0-9]{4}")) return false;
        try {
            byte[] salt = new byte[32]; new SecureRandom().nextBytes(salt);
            return prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString("hash", Base64.encodeToString(derive(pin, salt), Base64.NO_WRAP))
                    .putBoolean("enabled", false).commit();
        } catch (Exception ignored) { return false; }
    }
    synchronized boolean verify(String pin) {
        if (!configured() || !pin.matches("[0-9]{4}")) return false;
        // During a lockout every attempt fails without hashing; the lock is measured in wall-clock
        // time.
        long now = System.currentTimeMillis(); if (now < prefs.getLong("locked_until", 0)) return false;
        try {
            byte[] salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP);
            byte[] stored = Base64.decode(prefs.getString("hash", ""), Base64.NO_WRAP);
            boolean ok = MessageDigest.isEqual(stored, derive(pin, salt));
            if (ok) prefs.edit().remove("failures").remove("locked_until").commit();
            else {
                int failures = prefs.getInt("failures", 0) + 1;
                SharedPreferences.Editor edit = prefs.edit();
                // The fifth consecutive failure locks for 30 seconds and resets the counter, so
                // every further five misses lock again.
                if (failures >= 5) { edit.putLong("locked_until", now + 30000); failures = 0; }
                edit.putInt("failures", failures).commit();
            }
            return ok;
        } catch (Exception ignored) { return false; }
    }
    boolean setEnabled(String pin, boolean enabledValue) { return verify(pin) && prefs.edit().putBoolean("enabled", enabledValue).commit(); }
    /**
     * Strips accents through NFD decomposition: " Adúltos" becomes "adultos".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
    boolean adult(String value) {
        String n = normalize(value);
        // Keywords must stand alone between non-alphanumerics: "Filmes Adultos" and "+18 Canal"
        // match, "adultery" does not.
        return n.matches(".*(?:^|[^a-z0-9])(adult[oa]?s?|xxx|porn[a-z]*|erotic[oa]?s?|18\\+|\\+18)(?:$|[^a-z0-9]).*");
    }
    boolean restricted(String group, String title) {
        if (!enabled()) return false;
        // Manual entries match only in normalized form; setGroup and saveGroups store them so.
        return adult(group) || adult(title) || prefs.getStringSet("blocked", new HashSet<>()).contains(normalize(group));
    }
    HashSet<String> manualGroups() { return new HashSet<>(prefs.getStringSet("blocked", new HashSet<>())); }
    boolean saveGroups(String pin, HashSet<String> groups) {
        HashSet<String> normalized = new HashSet<>(); for (String group : groups) normalized.add(normalize(group));
        return verify(pin) && prefs.edit().putStringSet("blocked", normalized).commit();
    }
    boolean setGroup(String pin, String group, boolean blocked) {
        // A copy is edited because the set returned by getStringSet must not be modified in place.
        if (!verify(pin)) return false; HashSet<String> groups = new HashSet<>(prefs.getStringSet("blocked", new HashSet<>()));
        if (blocked) groups.add(normalize(group)); else groups.remove(normalize(group));
        return prefs.edit().putStringSet("blocked", groups).commit();
    }
}

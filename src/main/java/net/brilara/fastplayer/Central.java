/*
 * Keeps one device identity for a remote HTTPS JSON API: a random 32-byte bearer key and a device
 * ID issued by the server. Both are stored in SharedPreferences, encrypted with an AES-GCM key
 * held in the Android keystore. register() creates the key if needed, first tries a Blockstore
 * restore, and otherwise registers to obtain the ID. Every API call runs register() first and then
 * posts through requestWithKey with the stored key. status() copies the identity to Blockstore,
 * tied to a hash of ANDROID_ID, and recover() reinstalls a known ID and key only after the server
 * confirms them.
 */
package net.brilara.fastplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Central {
    final SharedPreferences prefs;
    final Context context;
    final String alias = "FastPlayerSecure", base = "https://central.example/api/v1/";
    /**
     * Blockstore entry name under which the identity JSON is stored and looked up.
     */
    private static final String BLOCKSTORE_KEY = "fastplayer.identity.v1";
    /**
     * Holds the last payload Blockstore confirmed, so repeated status() calls skip storing
     * identical bytes; it is written from the success callback and read by the caller's thread.
     */
    private volatile String savedPayload = "";
    Central(Context c) { context = c.getApplicationContext(); prefs = c.getSharedPreferences("central_secure", Context.MODE_PRIVATE); }
    /**
     * Synchronized so two threads cannot both find the alias missing and generate two keys; the
     * key is created once and reused by every encrypt and decrypt.
     */
    synchronized SecretKey secret() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore"); keys.load(null);
        if (!keys.containsAlias(alias)) {
            KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build()); g.generateKey();
        }
        return (SecretKey) keys.getKey(alias, null);
    }
    /**
     * Each init draws a fresh IV. The pref name is bound as AAD, so a value copied under another
     * name fails authentication in read(). Output is "iv:ciphertext" in unwrapped Base64, which
     * never contains ':'.
     */
    String encrypted(String name, String value) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, secret()); c.updateAAD(name.getBytes("UTF-8"));
        return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(c.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
    }
    /**
     * commit() writes synchronously, so a false result becomes an exception instead of a silently
     * lost value.
     */
    void save(String name, String value) throws Exception { if (!prefs.edit().putString(name, encrypted(name, value)).commit()) throw new IOException("Falha ao salvar configuracao"); }
    /**
     * Returns "" for a missing entry, which every caller treats as "not set yet"; a tampered value
     * or one stored under another name makes doFinal throw.
     */
    String read(String name) throws Exception {
        String stored = prefs.getString(name, ""); if (stored.isEmpty()) return "";
        String[] p = stored.split(":", 2); Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Rebuilds the GCM parameters from the stored IV with a 128-bit tag.
        c.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
        c.updateAAD(name.getBytes("UTF-8")); return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), "UTF-8");
    }
    /**
     * Returns "" when ANDROID_ID is null, blank or equal to one fixed value; otherwise 64
     * lowercase hex chars of SHA-256 over a prefixed ID, each byte masked with 255 so -1 prints as
     * "ff".
     */
    String installation() throws Exception {
        String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (s == null || s.trim().isEmpty() || "9774d56d682e549c".equals(s)) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(("FastPlayer:Android:v1:" + s).getBytes("UTF-8"))) sb.append(String.format(Locale.ROOT, "%02x", b & 255));
        return sb.toString();
    }
    /**
     * Uses whatever key is stored; register() saves a key before its own first request.
     */
    JSONObject request(String path, JSONObject body) throws Exception { return requestWithKey(path, body, read("key")); }
    JSONObject requestWithKey(String path, JSONObject body, String key) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx response ends in the generic HTTP error below;
            // connect and read each time out after 15 seconds.
            c.setRequestMethod("POST"); c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache"); c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("Authorization", "Bearer " + key); c.setDoOutput(true);
            // Fixed-length streaming sends the exact byte count of the UTF-8 body.
            byte[] b = body.toString().getBytes("UTF-8"); c.setFixedLengthStreamingMode(b.length); try (OutputStream o = c.getOutputStream()) { o.write(b); }
            // Known error codes become user-facing messages; only 200 and 201 reach the body
            // parser.
            int code = c.getResponseCode(); if (code == 429) throw new IOException("Muitas consultas. Tente novamente.");
            if (code == 409) throw new IOException("Este aparelho já foi cadastrado. Recupere seu dispositivo em Ajustes.");
            if (code == 400) throw new IOException("Cadastro inválido ou identificação do aparelho indisponível.");
            if (code == 403) throw new IOException("Acesso ou licença não autorizado.");
            if (code == 404) throw new IOException("Código do provedor não encontrado.");
            if (code == 401) throw new IOException("Dispositivo não autorizado."); if (code != 200 && code != 201) throw new IOException("Central: HTTP " + code);
            // Checks the cap before writing, so 3,998,000 bytes held plus a 4096-byte read
            // (4,002,096) throws before anything beyond 4,000,000 is buffered.
            ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] temp = new byte[4096]; int r; while ((r = in.read(temp)) != -1) { if (out.size() + r > 4000000) throw new IOException("Resposta muito grande"); out.write(temp, 0, r); } }
            return new JSONObject(out.toString("UTF-8"));
        } finally { c.disconnect(); }
    }
    /**
     * Blockstore is used only when Play services report SUCCESS.
     */
    private boolean blockstoreSupported() { return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS; }
    /**
     * Best effort only: it returns silently if inputs or the installation hash are missing, and
     * swallows every exception. The record stays on the device, since cloud backup is off.
     */
    private void protectIdentity(String id, String key) {
        try {
            if (!blockstoreSupported() || id.isEmpty() || key.isEmpty()) return; String installation = installation(); if (installation.isEmpty()) return;
            String payload = new JSONObject().put("id", id).put("key", key).put("installation", installation).toString(); if (payload.equals(savedPayload)) return;
            Blockstore.getClient(context).storeBytes(new StoreBytesData.Builder().setKey(BLOCKSTORE_KEY).setBytes(payload.getBytes("UTF-8")).setShouldBackupToCloud(false).build())
                    .addOnSuccessListener(done -> { savedPayload = payload; Log.i("FastPlayerRecovery", "Identidade protegida"); });
        } catch (Exception ignored) { }
    }
    /**
     * Blocks for up to 5 seconds on Tasks.await, so it must run off the main thread. A record is
     * accepted only if its installation hash equals the current one. recover() then checks it
     * against the server and saves it, and the restored ID is returned, or "" on any failure.
     */
    private String restoreIdentity() {
        try {
            if (!blockstoreSupported()) return ""; String installation = installation(); if (installation.isEmpty()) return "";
            RetrieveBytesResponse response = Tasks.await(Blockstore.getClient(context).retrieveBytes(new RetrieveBytesRequest.Builder().setKeys(Collections.singletonList(BLOCKSTORE_KEY)).build()), 5, TimeUnit.SECONDS);
            if (!response.getBlockstoreDataMap().containsKey(BLOCKSTORE_KEY)) return "";
            byte[] bytes = response.getBlockstoreDataMap().get(BLOCKSTORE_KEY).getBytes(); JSONObject identity = new JSONObject(new String(bytes, "UTF-8"));
            if (!installation.equals(identity.optString("installation"))) return "";
            recover(identity.getString("id"), identity.getString("key")); Log.i("FastPlayerRecovery", "Identidade recuperada"); return identity.getString("id");
        } catch (Exception ignored) { return ""; }
    }
    /**
     * Synchronized like recover(), which restoreIdentity calls on the same lock reentrantly. The
     * restore runs before any key is generated, so a restored key is not replaced. 32 random bytes
     * give 43 URL-safe chars without padding, exactly what recover() accepts.
     */
    synchronized String register() throws Exception {
        if (read("device").isEmpty()) { String migrated = restoreIdentity(); if (!migrated.isEmpty()) return migrated; }
        if (read("key").isEmpty()) { byte[] k = new byte[32]; new SecureRandom().nextBytes(k); save("key", Base64.encodeToString(k, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)); }
        // The server's ID must be "FP-" plus 16 hex digits before it is saved; a later call then
        // returns the stored ID without contacting the server.
        String id = read("device"); if (id.isEmpty()) { JSONObject r = request("register", new JSONObject().put("platform", "Android").put("installation", installation())); id = r.getString("device_id"); if (!id.matches("FP-[A-Fa-f0-9]{16}")) throw new IOException("Identificador invalido"); save("device", id); } return id;
    }
    /**
     * Drops the "pilot" pref, then backs up the device_id echoed by the server together with the
     * stored key.
     */
    JSONObject status() throws Exception { JSONObject result = request("status", new JSONObject().put("device_id", register()).put("installation", installation())); prefs.edit().remove("pilot").apply(); protectIdentity(result.optString("device_id"), read("key")); return result; }
    /**
     * Normalizes the ID to uppercase and checks both formats. It refuses to bind a different ID
     * when one is already stored. The pair is verified by calling status with the recovery key,
     * and the echoed ID and platform must match.
     */
    synchronized JSONObject recover(String device, String key) throws Exception {
        String id = device.trim().toUpperCase(Locale.ROOT), recovery = key.trim(); if (!id.matches("FP-[A-F0-9]{16}") || !recovery.matches("[A-Za-z0-9_-]{43}")) throw new IOException("Confira o ID e a chave individual de recuperação.");
        String current = read("device"); if (!current.isEmpty() && !current.equals(id)) throw new IOException("Este aplicativo já está vinculado a outro ID. Contate o suporte.");
        JSONObject result = requestWithKey("status", new JSONObject().put("device_id", id).put("installation", installation()), recovery); if (!id.equals(result.optString("device_id")) || !"Android".equals(result.optString("platform"))) throw new IOException("Dispositivo incompatível.");
        // Key and device are written in one commit, so a failure never leaves one saved without
        // the other.
        if (!prefs.edit().putString("key", encrypted("key", recovery)).putString("device", encrypted("device", id)).remove("pilot").commit()) throw new IOException("Não foi possível salvar a recuperação.");
        return result;
    }
    /**
     * Like the calls below, it runs register() first, so the first use may also register the
     * device.
     */
    JSONObject provider(String code) throws Exception { return request("provider", new JSONObject().put("device_id", register()).put("code", code)); }

    JSONObject portalPair() throws Exception { return request("portal/pair", new JSONObject().put("device_id", register())); }
    JSONObject syncLocal(JSONArray localInventory) throws Exception { return request("sync", new JSONObject().put("device_id", register()).put("local_inventory", localInventory)); }

    /**
     * Sends either a hide-all flag or a one-element playlist list, and only a response with
     * "saved": true counts as success.
     */
    void hideLists(String playlistId, boolean allPlaylists) throws Exception {
        JSONObject body = new JSONObject().put("device_id", register());
        if (allPlaylists) body.put("hide_all_playlists", true); else body.put("hide_playlists", new JSONArray().put(playlistId));
        JSONObject result = request("sync", body);
        if (!result.optBoolean("saved", false)) throw new IOException("Exclusao remota nao confirmada");
    }
    JSONObject sync() throws Exception { return request("sync", new JSONObject().put("device_id", register())); }
}

/*
 * Robolectric tests of the main screen's status line, device recovery and expiry formatting, built
 * on the helpers inherited from AppTest. Each test starts MainActivity, then checks the status
 * text, the toasts, or the dialogs it opens. recovery() opens the recovery form through the
 * Ajustes menu, and recover() fills and submits that form. The recovery test uses both helpers to
 * replay a fresh install that must recover its old identity.
 */
package net.brilara.fastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StatusTest extends AppTest {
    @Test
    public void startRegistersAndShowsTheInactiveLicence() throws Exception {
        MainActivity activity = start();
        String id = activity.central.read("device");
        // The device id is "FP-" followed by 16 uppercase hex digits, for example
        // FP-0123456789ABCDEF.
        assertTrue(id.matches("FP-[0-9A-F]{16}"));
        assertEquals("ID " + id + " · Licença inativa", activity.status.getText().toString());
    }

    @Test
    public void missingAndroidIdIsShownOnlyWhenVerbose() throws Exception {
        // With ANDROID_ID cleared before the activity is built, registration cannot succeed. The
        // sleep, and an await whose condition is already true, let pending work finish before the
        // test checks that no toast has appeared yet.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(1000);
        await(() -> true);
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Only a tap on the status line brings up the error toast, and the line itself keeps the
        // querying text.
        activity.status.performClick();
        awaitToast("Cadastro inválido ou identificação do aparelho indisponível.");
        assertEquals("Consultando a central...", activity.status.getText().toString());
    }

    static AlertDialog recovery(MainActivity activity) throws Exception {
        click(activity.getWindow().getDecorView(), "Ajustes");
        choose(awaitAlert("Recuperar dispositivo"), "Recuperar dispositivo");
        return awaitAlert("Recuperar");
    }

    static void recover(MainActivity activity, String id, String key) throws Exception {
        AlertDialog form = recovery(activity);
        // The form's first field takes the id and its second the key. The caller then waits for
        // the toast that the submission produces.
        edit(form, 0).setText(id);
        edit(form, 1).setText(key);
        press(form, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void notedIdAndKeyRecoverTheDeviceOnAFreshInstall() throws Exception {
        MainActivity first = start();
        String shown = String.join("\n", texts(recovery(first).getWindow().getDecorView()));
        // The key pattern is 43 characters of the URL-safe Base64 alphabet, which is the unpadded
        // length for 32 bytes: 32 × 8 / 6 = 42.7, rounded up to 43.
        String id = shown.replaceAll("(?s).*ID: (FP-[0-9A-F]{16}).*", "$1");
        String key = shown.replaceAll("(?s).*Chave de recuperação: ([A-Za-z0-9_-]{43}).*", "$1");
        assertEquals(first.central.read("device"), id);
        assertEquals(first.central.read("key"), key);

        // A fresh install: its own identity is gone, and registering again is refused (409).
        RuntimeEnvironment.getApplication().getSharedPreferences("central_secure", 0).edit().clear().commit();
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        fresh.status.performClick();
        awaitToast("Este aparelho já foi cadastrado. Recupere seu dispositivo em Ajustes.");

        // A five-character key is refused as malformed before any identity check.
        recover(fresh, id.toLowerCase(), "short");
        awaitToast("Confira o ID e a chave individual de recuperação.");
        // The key is rotated left by one character and the first character is replaced at the end
        // with 'B' if it was 'A', otherwise with 'A'. This way even an all-'A' key changes, while
        // the length stays 43.
        recover(fresh, id, key.substring(1) + (key.charAt(0) == 'A' ? "B" : "A"));
        awaitToast("Dispositivo não autorizado.");
        // The lower-case id succeeds with the right key, so the id is matched without regard to
        // case.
        recover(fresh, id.toLowerCase(), key);
        awaitToast("Dispositivo recuperado.");
        await(() -> fresh.status.getText().toString().equals("ID " + id + " · Licença inativa"));
        assertEquals(key, fresh.central.read("key"));
    }

    @Test
    public void expiryIsTheDateInSaoPaulo() throws Exception {
        MainActivity activity = start();
        // Expiry dates are given in São Paulo time (UTC−3). 03:00Z is midnight on the 17th there,
        // 02:59:59Z is still the 16th, and an explicit −03:00 offset gives the same day. Text that
        // does not parse, even with one trailing character, comes back unchanged.
        assertEquals("17/01/2027", activity.expiry("2027-01-17T03:00:00Z"));
        assertEquals("16/01/2027", activity.expiry("2027-01-17T02:59:59Z"));
        assertEquals("17/01/2027", activity.expiry("2027-01-17T00:00:00-03:00"));
        assertEquals("em breve", activity.expiry("em breve"));
        assertEquals("2027-01-17T03:00:00Zx", activity.expiry("2027-01-17T03:00:00Zx"));
    }
}

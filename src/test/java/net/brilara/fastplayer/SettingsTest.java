/*
 * Tests the Ajustes menu and the opening notice of MainActivity. It checks that the gold theme
 * carries over to BrowserActivity. It also covers the parental PIN, filter and blocked groups,
 * including lockout after wrong PINs, and when a notice from CentralStub's config is shown or
 * dropped. Notices are fetched on a thread named fp-opening-notice, so fetched joins that thread
 * and drains the main looper before reading the current dialog.
 */
package net.brilara.fastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import net.brilara.stub.CentralStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {
    static void settings(MainActivity activity, String item) throws Exception {
        click(activity.getWindow().getDecorView(), "Ajustes");
        choose(awaitAlert(item), item);
    }

    @Test
    public void chosenAppearanceRecreatesTheScreens() throws Exception {
        // The controller is kept so that controller.get() returns the activity as it is after the
        // theme change recreates the screens.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settings(controller.get(), "Aparência");
        choose(awaitAlert("Black & Gold"), "Black & Gold");
        MainActivity gold = controller.get();
        assertEquals(R.style.FastPlayerV7Gold, gold.getThemeResId());
        // The title turns gold and the status line grey under this theme.
        assertEquals(0xFFD4AF37, ((TextView) find(gold.getWindow().getDecorView(), "FASTPLAYER")).getCurrentTextColor());
        assertEquals(0xFFAAAAAA, gold.status.getCurrentTextColor());
        click(gold.getWindow().getDecorView(), "Internet");
        // The browser opened from the gold screen takes the same theme and heading colour.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(gold).getNextStartedActivity()).setup().get();
        assertEquals(R.style.FastPlayerV7Gold, browser.getThemeResId());
        assertEquals(0xFFD4AF37, browser.headingTitle.getCurrentTextColor());
    }

    static void parental(MainActivity activity, String pin, int button) throws Exception {
        settings(activity, "Controle dos pais");
        AlertDialog form = awaitAlert("Controle dos pais");
        edit(form, 0).setText(pin);
        press(form, button);
    }

    /**
     * Opens a library kind and reports whether group is listed. An empty library shows a toast
     * instead of a dialog, which also ends the wait and counts as not shown. The dialog is
     * dismissed and toasts reset so the next call starts clean.
     */
    static boolean libraryShows(MainActivity activity, String kind, String group) throws Exception {
        click(activity.getWindow().getDecorView(), kind);
        await(() -> dialog() instanceof AlertDialog && dialog().isShowing()
                || "Nenhum conteúdo. Adicione uma lista em Listas.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        boolean shown = dialog() != null && dialog().isShowing() && shows((AlertDialog) dialog(), group);
        if (dialog() != null) dialog().dismiss();
        org.robolectric.shadows.ShadowToast.reset();
        return shown;
    }

    @Test
    public void parentalFilterHidesAdultAndChosenGroups() throws Exception {
        MainActivity activity = start();
        parental(activity, "123", AlertDialog.BUTTON_POSITIVE);
        // Three digits are refused, because the PIN must have four.
        awaitToast("O PIN deve ter quatro dígitos.");
        parental(activity, "1234", AlertDialog.BUTTON_POSITIVE);
        awaitToast("PIN criado.");
        // Once a PIN exists, createPin refuses a second one.
        assertFalse(activity.parental.createPin("5678"));
        ListsTest.addByCode(activity, "FAST2026");
        awaitToast("Listas atualizadas.");

        // The right PIN with the positive button toggles the filter; here it turns it on, and at
        // the end it turns it off.
        parental(activity, "1234", AlertDialog.BUTTON_POSITIVE);
        awaitToast("Filtro ativado.");
        assertTrue(libraryShows(activity, "Filmes", "Filmes Ação"));
        // With the filter on, the adult group is hidden.
        assertFalse(libraryShows(activity, "Filmes", "Filmes Adultos"));
        // The neutral button opens the group picker instead of toggling the filter.
        parental(activity, "1234", AlertDialog.BUTTON_NEUTRAL);
        AlertDialog groups = awaitAlert("Grupos bloqueados");
        choose(groups, "Séries Drama");
        press(groups, AlertDialog.BUTTON_POSITIVE);
        awaitToast("Grupos salvos.");
        assertFalse(libraryShows(activity, "Séries", "Séries Drama"));
        // Saved groups are kept lowercased and without accents, so Séries Drama is stored as
        // series drama.
        assertTrue(activity.parental.manualGroups().contains("series drama"));
        // A name with a leading space still matches its group, which is then hidden.
        assertTrue(activity.parental.saveGroups("1234", new java.util.HashSet<>(java.util.Arrays.asList(" Filmes Ação"))));
        assertFalse(libraryShows(activity, "Filmes", "Filmes Ação"));

        // A wrong PIN changes nothing.
        parental(activity, "9999", AlertDialog.BUTTON_POSITIVE);
        awaitToast("PIN incorreto.");
        parental(activity, "1234", AlertDialog.BUTTON_POSITIVE);
        awaitToast("Filtro desativado.");
        // With the filter off, both the adult group and the manually blocked group show again.
        assertTrue(libraryShows(activity, "Filmes", "Filmes Adultos"));
        assertTrue(libraryShows(activity, "Séries", "Séries Drama"));
    }

    @Test
    public void fiveWrongPinsLockOutTheRightOne() throws Exception {
        FpParental parental = new FpParental(start());
        assertTrue(parental.createPin("2468"));
        // Five wrong tries lock verification, so the correct PIN then fails and setEnabled refuses
        // it too.
        for (int i = 0; i < 5; i++) assertFalse(parental.verify("1111"));
        assertFalse(parental.verify("2468"));
        assertFalse(parental.setEnabled("2468", true));
    }

    /**
     * This notice id is 32 lowercase hex characters; the uppercase form of it is refused in a
     * later test.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";

    /**
     * Puts an enabled notice into CentralStub's config with the given id, frequency and skip
     * delay; its image path carries the same id.
     */
    static void notice(String id, String frequency, int skip) throws Exception {
        CentralStub.config.put("notice", new JSONObject().put("enabled", true).put("id", id).put("frequency", frequency)
                .put("title", "Novidades").put("message", "Nova versão disponível.").put("skip_seconds", skip)
                .put("image", "/api/v1/opening-notice/image?platform=android&id=" + id));
    }

    /** The notice that the opening of the screen brought, once its fetch has ended. */
    static Dialog fetched() throws Exception {
        // Waits up to 5 s on each thread named fp-opening-notice, then runs pending main-thread
        // work so that any notice dialog gets shown.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("fp-opening-notice")) thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    @Test
    public void dailyNoticeShowsOnceWithItsCountdown() throws Exception {
        notice(ID, "daily", 5);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog shown = (AlertDialog) fetched();
        assertTrue(shown.isShowing());
        assertTrue(shows(shown, "Novidades"));
        assertTrue(shows(shown, "Nova versão disponível."));
        assertNotNull(ListsTest.image(shown.getWindow().getDecorView()).getDrawable());
        Button skip = shown.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Pular (5)", skip.getText().toString());
        assertFalse(skip.isEnabled());
        // After 6 s the 5 s countdown is over, so the label loses its count and the button is
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Pular", skip.getText().toString());
        assertTrue(skip.isEnabled());
        skip.performClick();
        assertFalse(shown.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup();
        // A daily notice that was already seen is not shown again, so the latest dialog is still
        // the earlier one.
        assertEquals(shown, fetched());
    }

    @Test
    public void noticeIsDroppedAfterATouchAPauseOrWhenInvalid() throws Exception {
        notice(ID, "opening", 10);
        ActivityController<MainActivity> touched = Robolectric.buildActivity(MainActivity.class).create().start();
        // A touch before resume drops the notice.
        touched.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        touched.resume();
        assertNull(fetched());
        // Pausing before the fetch ends drops the notice as well.
        Robolectric.buildActivity(MainActivity.class).create().start().resume().pause();
        assertNull(fetched());
        // An uppercase id is refused, and so is a skip of 7 seconds; the lowercase id with 10
        // seconds is shown.
        notice("0123456789ABCDEF0123456789ABCDEF", "opening", 10);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(fetched());
        notice(ID, "opening", 7);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(fetched());
        notice(ID, "opening", 10);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(fetched().isShowing());
    }
}

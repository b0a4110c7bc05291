/*
 * Drives BrowserActivity through Robolectric. Each test opens it the way the main screen does,
 * then checks the address bar, saved favourites, the order in which back presses act, and the
 * certificate-error dialog. open and go are shared with SettingsTest-style callers. go types into
 * the address field, presses Ir and returns the URL the WebView shadow last recorded, so a refused
 * entry shows up as the previous URL being returned again.
 */
package net.brilara.fastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BrowserTest extends AppTest {
    /**
     * Starts the main screen, clicks Internet and checks that the started intent targets
     * BrowserActivity. It then builds the browser from that same intent, so anything the intent
     * carries reaches it.
     */
    static BrowserActivity open() throws Exception {
        MainActivity main = start();
        click(main.getWindow().getDecorView(), "Internet");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    static String go(BrowserActivity browser, String typed) {
        browser.address.setText(typed);
        click(browser.getWindow().getDecorView(), "Ir");
        // The shadow keeps the last loaded URL across calls, so when the browser loads nothing
        // this returns the URL from an earlier call.
        return shadowOf(browser.web).getLastLoadedUrl();
    }

    @Test
    public void addressBarLoadsHttpsSearchesWordsAndRefusesHttp() throws Exception {
        BrowserActivity browser = open();
        assertEquals("https://exemplo.com.br", go(browser, "exemplo.com.br"));
        assertEquals(View.VISIBLE, browser.web.getVisibility());
        assertEquals("https://www.google.com/search?q=filmes%20de%20a%C3%A7%C3%A3o", go(browser, "filmes de ação"));
        // The plain http entry is refused with a toast, so the last loaded URL is still the search
        // from the line before.
        assertEquals("https://www.google.com/search?q=filmes%20de%20a%C3%A7%C3%A3o", go(browser, "http://exemplo.com.br"));
        assertEquals("Use um endereço HTTPS.", ShadowToast.getTextOfLatestToast());
        // Input that is only blanks loads nothing either.
        assertEquals("https://www.google.com/search?q=filmes%20de%20a%C3%A7%C3%A3o", go(browser, "   "));
        // allowed rejects an https URL that carries user info before the host.
        assertFalse(browser.allowed("https://user@exemplo.com.br/"));
    }

    @Test
    public void favouritesAreKeptAndRemovedByLongPress() throws Exception {
        BrowserActivity browser = open();
        click(browser.getWindow().getDecorView(), "+ Adicionar site");
        // The form has two fields, name first and address second.
        AlertDialog form = awaitAlert("Adicionar favorito");
        edit(form, 0).setText("Notícias");
        edit(form, 1).setText("noticias.example");
        press(form, AlertDialog.BUTTON_POSITIVE);
        // Tapping the saved favourite loads its address with https added, as the address bar does.
        click(browser.getWindow().getDecorView(), "Notícias");
        assertEquals("https://noticias.example", shadowOf(browser.web).getLastLoadedUrl());

        // A fresh activity built without the intent must read the favourite back from the browser
        // preferences, which shows it was persisted.
        BrowserActivity again = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        View favourite = find(again.getWindow().getDecorView(), "Notícias");
        assertTrue(favourite.performLongClick());
        press(awaitAlert("Remover este favorito?"), AlertDialog.BUTTON_POSITIVE);
        assertNull(find(again.getWindow().getDecorView(), "Notícias"));
        // After removal the stored favorites value is an empty JSON array, not a missing key.
        assertEquals("[]", again.getSharedPreferences("browser", 0).getString("favorites", ""));
    }

    @Test
    public void backLeavesFullScreenBeforeThePage() throws Exception {
        // Back acts in three steps: it leaves full screen, then hides the page, and only the third
        // press finishes the activity.
        BrowserActivity browser = open();
        go(browser, "exemplo.com.br");
        click(browser.getWindow().getDecorView(), "Tela cheia");
        assertTrue(browser.full);
        assertEquals(View.GONE, browser.topBar.getVisibility());
        browser.onBackPressed();
        assertFalse(browser.full);
        assertEquals(View.VISIBLE, browser.web.getVisibility());
        browser.onBackPressed();
        assertEquals(View.GONE, browser.web.getVisibility());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void certificateErrorStopsThePageAndOffersTheExternalBrowser() throws Exception {
        BrowserActivity browser = open();
        go(browser, "exemplo.com.br");
        // The WebViewClient is handed an untrusted-certificate error directly. A null certificate
        // is enough, because only the reaction is checked.
        shadowOf(browser.web).getWebViewClient().onReceivedSslError(browser.web, new android.webkit.SslErrorHandler(),
                new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://exemplo.com.br"));
        AlertDialog warning = awaitAlert("Certificado inválido no navegador interno. A validação de segurança permanece ativa.");
        assertEquals(View.GONE, browser.web.getVisibility());
        assertEquals("Abrir no navegador externo", warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Back while the warning is up closes the dialog without finishing the activity.
        browser.onBackPressed();
        assertFalse(warning.isShowing());
        assertFalse(browser.isFinishing());
    }
}

/*
 * Exercises the Listas menu of MainActivity end to end: adding lists by provider code or by URL,
 * the offer to fall back from HTTPS to HTTP, syncing with the central service, removing lists, and
 * the pairing QR. Results are read through the inventory JSON array, the catalog groups and its
 * item table, while CentralStub supplies codes, list files and remote playlists. The static
 * helpers listsMenu, addByCode and image are reused by PixTest and SettingsTest.
 */
package net.brilara.fastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import net.brilara.stub.CentralStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {
    /**
     * Opens Listas, waits for the menu dialog that shows item, then clicks that item inside the
     * dialog.
     */
    static void listsMenu(MainActivity activity, String item) throws Exception {
        click(activity.getWindow().getDecorView(), "Listas");
        click(awaitAlert(item).getWindow().getDecorView(), item);
    }

    static void addByCode(MainActivity activity, String code) throws Exception {
        listsMenu(activity, "Adicionar por código");
        AlertDialog form = awaitAlert("Adicionar por código");
        edit(form, 0).setText(code);
        press(form, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search for the first ImageView that has no id; views the layouts give an id to
     * are skipped. Returns null when no such view exists anywhere in the tree.
     */
    static ImageView image(android.view.View view) {
        if (view instanceof ImageView && view.getId() == android.view.View.NO_ID) return (ImageView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ImageView found = image(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void providerCodeFillsTheLibraryWithCovers() throws Exception {
        MainActivity activity = start();
        addByCode(activity, "FAST2026");
        awaitToast("Listas atualizadas.");
        // The provider code is lowercased into the list id, so FAST2026 gives prov-fast2026.
        assertEquals("prov-fast2026", activity.inventory().getJSONObject(0).getString("id"));

        click(activity.getWindow().getDecorView(), "TV ao vivo");
        choose(awaitAlert("Canais Abertos"), "Canais Abertos");
        AlertDialog rows = awaitAlert("Canal Exemplo");
        ImageView cover = image(rows.getWindow().getDecorView());
        // Covers arrive asynchronously, so the test waits for a bitmap drawable before checking
        // its width of 64.
        await(() -> cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

        click(activity.getWindow().getDecorView(), "Filmes");
        // The adult group is still listed because no parental filter is set here; SettingsTest
        // checks that it is hidden.
        assertTrue(shows(awaitAlert("Filmes Ação"), "Filmes Adultos"));
        click(activity.getWindow().getDecorView(), "Séries");
        choose(awaitAlert("Séries Drama"), "Séries Drama");
        awaitAlert("Série Exemplo S01E01");
    }

    @Test
    public void unknownProviderCodeIsShown() throws Exception {
        addByCode(start(), "NADA");
        awaitToast("Código do provedor não encontrado.");
    }

    @Test
    public void failedHttpsOffersHttpAndLoadsIt() throws Exception {
        MainActivity activity = start();
        listsMenu(activity, "Adicionar por URL");
        AlertDialog form = awaitAlert("Adicionar por URL");
        // No HTTPS answers at media.example: a connection error, not a certificate one.
        edit(form, 0).setText(" https://media.example/files/lista.m3u\n");
        // The typed URL has a leading space and a trailing newline; the stored URL checked below
        // has neither.
        press(form, AlertDialog.BUTTON_POSITIVE);
        // The failure is a connection error rather than a certificate one, so the dialog offers
        // the HTTP address.
        AlertDialog offer = awaitAlert("Falha na conexão segura");
        press(offer, AlertDialog.BUTTON_POSITIVE);
        awaitToast("Listas atualizadas.");
        // Accepting the offer stores the http form of the same URL.
        assertEquals("http://media.example/files/lista.m3u", activity.inventory().getJSONObject(0).getString("url"));
        // Kind 1, the one PlaylistParser.classify gives films, holds two groups from this list.
        assertEquals(2, activity.catalog.groups("1").size());
    }

    @Test
    public void certificateFailureOffersNoHttp() throws Exception {
        // canOffer must refuse whatever exception this HTTPS request to localhost throws, while it
        // accepts a plain ConnectException.
        Exception failure = null;
        try {
            new java.net.URL("https://localhost/files/lista.m3u").openConnection().getInputStream();
        } catch (Exception e) {
            failure = e;
        }
        assertNotNull(failure);
        assertFalse(FpListUrl.canOffer(failure));
        assertTrue(FpListUrl.canOffer(new java.net.ConnectException("Connection refused")));
        // http returns null for this portal address, so no HTTP form is offered for it.
        assertEquals(null, FpListUrl.http("https://portal.example/lista.m3u"));
    }

    @Test
    public void syncBringsTheCentralsListsAndRemovalHidesThem() throws Exception {
        MainActivity activity = start();
        // The remote lists are filed under the device id kept in central storage.
        String device = activity.central.read("device");
        CentralStub.portalList(device, new JSONObject().put("id", "portal-1").put("name", "Lista do portal").put("url", "https://central.example/files/lista.m3u"));
        CentralStub.portalList(device, new JSONObject().put("id", "portal-2").put("name", "Outra lista").put("url", "https://central.example/files/lista.m3u"));
        CentralStub.portalList(device, new JSONObject().put("id", "portal-3").put("name", "Lista oculta").put("url", "https://central.example/files/lista.m3u"));
        listsMenu(activity, "Sincronizar");
        awaitToast("Listas atualizadas.");
        assertEquals(3, activity.inventory().length());
        // groups(null) spans every kind; four is the count the three lists give.
        assertEquals(4, activity.catalog.groups(null).size());

        // Another installation of this ID drops a list: the next sync takes its rows out of the catalog.
        activity.central.hideLists("portal-3", false);
        // The reset lets awaitToast see the new toast instead of the earlier one with the same
        // text.
        ShadowToast.reset();
        listsMenu(activity, "Sincronizar");
        awaitToast("Listas atualizadas.");
        assertEquals(2, activity.inventory().length());
        // The hidden list's rows are deleted from item, while the other list keeps its rows.
        assertEquals(0, DatabaseUtils.queryNumEntries(activity.catalog.getReadableDatabase(), "item", "list = ?", new String[] {"portal-3"}));
        assertTrue(DatabaseUtils.queryNumEntries(activity.catalog.getReadableDatabase(), "item", "list = ?", new String[] {"portal-2"}) > 0);

        // Each list is an entry of the Listas menu under its name, which opens its own actions.
        listsMenu(activity, "Lista do portal");
        choose(awaitAlert("Remover"), "Remover");
        awaitToast("Lista removida.");
        // Removal also reaches the central copy, leaving portal-2 as the only remote playlist.
        JSONArray remote = activity.central.sync().getJSONArray("playlists");
        assertEquals(1, remote.length());
        assertEquals("portal-2", remote.getJSONObject(0).getString("id"));
        assertEquals("portal-2", activity.inventory().getJSONObject(0).getString("id"));

        listsMenu(activity, "Remover todas");
        press(awaitAlert("Remover todas as listas?"), AlertDialog.BUTTON_POSITIVE);
        awaitToast("Listas removidas.");
        assertEquals(0, activity.inventory().length());
        assertEquals(0, activity.central.sync().getJSONArray("playlists").length());
        // Removing every list also empties the catalog.
        assertTrue(activity.catalog.groups(null).isEmpty());
    }

    @Test
    public void portalPairingShowsTheQr() throws Exception {
        MainActivity activity = start();
        listsMenu(activity, "Parear com o portal");
        // The QR is drawn as a 512 by 512 bitmap.
        AlertDialog qr = awaitAlert("Leia o código com o celular para enviar listas pelo portal.");
        Bitmap bitmap = ((BitmapDrawable) image(qr.getWindow().getDecorView()).getDrawable()).getBitmap();
        assertEquals(512, bitmap.getWidth());
        assertEquals(512, bitmap.getHeight());
        try {
            // A token of 43 characters must be refused with IllegalArgumentException; getting past
            // create fails the test.
            FpPortalQr.create("https://example.com/listas/#t=" + "a".repeat(43));
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException expected) { }
    }
}

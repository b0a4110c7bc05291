/*
 * Checks the rules under lists and the library. PlaylistDownload must refuse bad redirects, retry
 * short bodies, stop on cancel and seal its cache files. PlaylistParser must produce the right
 * rows and kinds, CatalogStore must keep old rows when a load fails, and CoverLoader must refuse
 * downgraded redirects. Before each test, extra HTTPS routes are added to CentralStub's server,
 * and a fresh 256-bit AES key is made for sealing downloads. As the assertions show, parsed rows
 * are arrays of title, URL, kind, group, logo and tvg id.
 */
package net.brilara.fastplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.brilara.stub.CentralStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the lists and the library rest on. */
public class RulesTest extends AppTest {
    /**
     * This one-entry playlist is the body of the short response and the text loaded into the
     * catalog.
     */
    static final String LIST = "#EXTM3U\n#EXTINF:-1 group-title=\"Canais\",Canal\nhttps://central.example/live/1.ts\n";
    /**
     * Counts requests to /test/short, so only the first response is cut short.
     */
    static final AtomicInteger SHORT_BODY = new AtomicInteger();
    SecretKey key;
    /**
     * Collects the progress messages that download reports.
     */
    List<String> progress = new ArrayList<>();

    static void context(String path, HttpHandler handler) {
        // The server outlives each test, so a route registered earlier is kept and the duplicate
        // error ignored.
        try { CentralStub.https.createContext(path, handler); } catch (IllegalArgumentException alreadyThere) { }
    }

    static HttpHandler redirect(String location) {
        return exchange -> {
            exchange.getResponseHeaders().set("Location", location);
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        };
    }

    @Before
    public void contexts() throws Exception {
        context("/test/external", redirect("https://portal.example/files/lista.m3u"));
        context("/test/down", redirect("http://central.example/files/lista.m3u"));
        context("/test/cover-down", redirect("http://media.example/files/capa.png"));
        // The first answer declares more bytes than its (chunked) body holds.
        context("/test/short", exchange -> {
            byte[] body = LIST.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first request gets half the bytes; for a body of N bytes that is N/2 with
                // integer division. Later requests get all N.
                out.write(body, 0, SHORT_BODY.incrementAndGet() == 1 ? body.length / 2 : body.length);
            }
        });
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        key = generator.generateKey();
    }

    File cache() { return RuntimeEnvironment.getApplication().getCacheDir(); }

    PlaylistDownload.Result download(String url, AtomicBoolean cancelled) throws Exception {
        // Uses a fresh AtomicReference on each call and feeds progress texts into the progress
        // list.
        return PlaylistDownload.download(cache(), url, key, cancelled, new AtomicReference<>(), progress::add);
    }

    /**
     * Returns the message of the exception download throws, and fails the test if the download
     * succeeds.
     */
    String failure(String url, AtomicBoolean cancelled) {
        try {
            download(url, cancelled);
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("downloaded");
    }

    static String read(InputStream in) throws Exception {
        try (InputStream stream = in) { return new String(stream.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test
    public void downloadRefusesForeignAndInsecureRedirects() {
        // A redirect to another host is blocked, and a redirect to the same host over http is
        // refused as insecure.
        assertEquals("Redirecionamento externo bloqueado.", failure("https://central.example/test/external", new AtomicBoolean()));
        assertEquals("Redirecionamento inseguro.", failure("https://central.example/test/down", new AtomicBoolean()));
    }

    @Test
    public void downloadRetriesAShortBodyAndStopsOnCancel() throws Exception {
        SHORT_BODY.set(0);
        PlaylistDownload.Result result = download("https://central.example/test/short", new AtomicBoolean());
        // The cut first answer forces a second attempt out of three, which progress reports.
        assertTrue(progress.toString(), progress.contains("Conectando ao provedor...\nTentativa 2 de 3"));
        // open decrypts the cached file with the same key back to the original text.
        assertEquals(LIST, read(PlaylistDownload.open(result.file, key)));

        progress.clear();
        AtomicBoolean cancelled = new AtomicBoolean();
        try {
            // The callback cancels on its first call, so the download stops after a single
            // progress message.
            PlaylistDownload.download(cache(), "https://central.example/files/lista.m3u", key, cancelled, new AtomicReference<>(), text -> {
                progress.add(text);
                cancelled.set(true);
            });
            fail("downloaded");
        } catch (Exception e) {
            assertEquals("Cancelado", e.getMessage());
        }
        assertEquals(1, progress.size());
        // Only the file from the first download remains, so the cancelled run leaves no playlist-
        // file behind.
        assertEquals(1, cache().list((dir, name) -> name.startsWith("playlist-")).length);
    }

    @Test
    public void openRejectsACutOrChangedFile() throws Exception {
        File file = download("https://central.example/files/lista.m3u", new AtomicBoolean()).file;
        byte[] sealed = Files.readAllBytes(file.toPath());
        // Dropping the last 32 bytes must make reading through open fail with IOException.
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) { cut.setLength(sealed.length - 32); }
        try { read(PlaylistDownload.open(file, key)); fail("cut file read"); } catch (java.io.IOException expected) { }
        // Flipping one bit must fail too, so open checks the content and does not only decrypt it.
        sealed[20] ^= 1;
        Files.write(file.toPath(), sealed);
        try { read(PlaylistDownload.open(file, key)); fail("changed file read"); } catch (java.io.IOException expected) { }
    }

    /**
     * Collects the parser's rows. reset clears them, so the result holds only rows put after the
     * last reset.
     */
    static List<String[]> parse(String text, String url) throws Exception {
        List<String[]> rows = new ArrayList<>();
        PlaylistParser.parse(new BufferedReader(new StringReader(text)), url, new PlaylistParser.Sink() {
            @Override public void reset() { rows.clear(); }
            @Override public void put(String[] row) { rows.add(row); }
        });
        return rows;
    }

    @Test
    public void parserResolvesEntriesKeepsQuotedCommasAndClassifiesByPathFirst() throws Exception {
        List<String[]> rows = parse("#EXTM3U\n#EXTINF:-1 tvg-id=\"a.br\" tvg-logo=\"../capas/a.png\" group-title=\"Filmes, Ação\",Título, com vírgula\n"
                + "video/a.mp4\n#EXTINF:-1 group-title=\"Filmes\",Episódio\n/series/b.mp4\n", "https://h.example/listas/l.m3u");
        assertArrayEquals(new String[] {"Título, com vírgula", "https://h.example/listas/video/a.mp4", "1", "Filmes, Ação",
                "https://h.example/capas/a.png", "a.br"}, rows.get(0));
        assertEquals("https://h.example/series/b.mp4", rows.get(1)[1]);
        // The /series/ path makes this kind 2 even though its group says Filmes. Without such a
        // path, classify goes by the group name, so Séries gives 2 and Variedades gives 0.
        assertEquals("2", rows.get(1)[2]);
        assertEquals("2", PlaylistParser.classify("Séries", "/video/x"));
        assertEquals("0", PlaylistParser.classify("Variedades", "/video/x"));
    }

    @Test
    public void hlsMediaPlaylistBecomesItsFallbackRow() throws Exception {
        // A media playlist of segments yields one row that points at the playlist URL itself, with
        // kind 0 and group Transmissões.
        List<String[]> rows = parse("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\nseg2.ts\n", "https://h.example/ao-vivo.m3u8");
        assertEquals(1, rows.size());
        assertArrayEquals(new String[] {"Transmissão HLS", "https://h.example/ao-vivo.m3u8", "0", "Transmissões", "", ""}, rows.get(0));
    }

    @Test
    public void catalogKeepsTheOldRowsWhenAParseFails() throws Exception {
        MainActivity activity = start();
        CatalogStore catalog = activity.catalog;
        catalog.load("l1", new BufferedReader(new StringReader(LIST)), "https://central.example/l1.m3u");
        try {
            // A list with no entries is rejected with IOException, and the earlier rows stay.
            catalog.load("l1", new BufferedReader(new StringReader("#EXTM3U\n")), "https://central.example/l1.m3u");
            fail("empty list loaded");
        } catch (java.io.IOException expected) { }
        assertEquals("[Canais]", catalog.groups("0").toString());
        try (android.database.Cursor rows = catalog.rows("0", "Canais")) {
            assertTrue(rows.moveToNext());
            assertEquals("Canal", rows.getString(0));
            assertEquals("", catalog.open(rows.getBlob(1)));
        }
    }

    @Test
    public void coverIsNotTakenFromAnHttpsToHttpRedirect() throws Exception {
        // A direct http cover is fetched, but an https address that redirects to http gives null.
        assertNotNull(CoverLoader.download("http://media.example/files/capa.png"));
        assertNull(CoverLoader.download("https://central.example/test/cover-down"));
    }
}

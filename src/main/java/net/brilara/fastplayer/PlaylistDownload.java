/*
 * Downloads a remote list over HTTP or HTTPS, following only same-host redirects and making up to
 * three attempts, and streams the body into a temporary file as a sequence of AES-GCM records.
 * `open` turns that file back into a plain byte stream, decrypting one record at a time. Each
 * record is a 4-byte length, a 12-byte IV and the ciphertext with its tag. The block index is
 * bound in as associated data, and an empty record marks the end. The caller shares `cancelled`
 * and `active` with other threads, so they can abort the transfer, and must pass the same key to
 * both methods.
 */
package net.brilara.fastplayer;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Provider-list download and protected temporary storage.
 *
 * Download is streamed directly to a temporary file, encrypted block-by-block
 * with AES-GCM. Reading it back holds just one 256 KiB block of file data in
 * memory; it never decrypts the full file into a byte array.
 */
final class PlaylistDownload {
    /**
     * 768 MiB, i.e. 805,306,368 bytes, checked against both the declared Content-Length and the
     * running count of received bytes.
     */
    static final long LIMIT = 768L * 1024L * 1024L;
    /**
     * Plaintext bytes per record; the sealed form adds a 16-byte tag, which is why `open` accepts
     * lengths up to BLOCK + 16.
     */
    static final int BLOCK  = 256 * 1024;

    interface Progress { void show(String m); }

    static class Result {
        File file; String address; long bytes;
        Result(File f, String a, long b) { file=f; address=a; bytes=b; }
    }

    static class Failure extends IOException {
        Failure(String m) { super(m); }
    }

    /**
     * Throws a plain IOException rather than Failure, so inside `download` it lands in the retry
     * handler, which calls this again and rethrows it instead of retrying.
     */
    static void check(AtomicBoolean cancelled) throws IOException {
        if (cancelled.get()) throw new IOException("Cancelado");
    }

    /**
     * Re-initialising for every block leaves IV generation to the provider; an IV other than 12
     * bytes is rejected because `open` reads exactly 12. Using the block index as AAD makes
     * reordered or dropped records fail authentication. A size of 0 produces a tag-only record of
     * length 16.
     */
    static void record(DataOutputStream out, Cipher cipher, SecretKey key,
                       byte[] plain, int size, long block) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(ByteBuffer.allocate(8).putLong(block).array());
        byte[] sealed = cipher.doFinal(plain, 0, size);
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new IOException("IV inválido");
        out.writeInt(sealed.length);
        out.write(iv);
        out.write(sealed);
    }

    /**
     * Returns the temporary file, the final URL after redirects and the plaintext byte count. A
     * Failure aborts at once, while any other IOException is retried up to three attempts.
     */
    static Result download(File cacheDir, String address, SecretKey key,
                           AtomicBoolean cancelled,
                           AtomicReference<HttpURLConnection> active,
                           Progress progress) throws Exception {
        for (int attempt = 1; attempt <= 3; attempt++) {
            check(cancelled);
            // Each attempt gets a fresh file, which the finally block deletes unless `keep` was
            // set.
            File temp = File.createTempFile("playlist-", ".enc", cacheDir);
            boolean keep = false;
            HttpURLConnection http = null;
            try {
                URL url = new URL(address);
                progress.show("Conectando ao provedor...\nTentativa " + attempt + " de 3");
                int redirects = 0;
                while (true) {
                    check(cancelled);
                    String protocol = url.getProtocol();
                    // Runs on every hop, so a redirect cannot switch to another scheme or carry
                    // user info.
                    if (url.getUserInfo() != null ||
                            (!"http".equalsIgnoreCase(protocol) &&
                             !"https".equalsIgnoreCase(protocol)))
                        throw new Failure("Endereço inválido.");
                    http = (HttpURLConnection) url.openConnection();
                    // Publishing the connection lets another thread disconnect it to unblock a
                    // stalled read.
                    active.set(http);
                    http.setConnectTimeout(20000);
                    http.setReadTimeout(30000);
                    // Redirects are followed by hand so that each hop passes the scheme, host and
                    // downgrade checks below.
                    http.setInstanceFollowRedirects(false);
                    http.setRequestProperty("Accept-Encoding", "identity");
                    int status = http.getResponseCode();
                    if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                            status == HttpURLConnection.HTTP_MOVED_TEMP ||
                            status == HttpURLConnection.HTTP_SEE_OTHER ||
                            status == 307 || status == 308) {
                        String location = http.getHeaderField("Location");
                        // The post-increment allows five redirects; the sixth sees 5 and fails.
                        if (redirects++ >= 5 || location == null)
                            throw new Failure("Redirecionamento inválido.");
                        // Resolves a relative Location against the current URL.
                        URL next = new URL(url, location);
                        if (!url.getHost().equalsIgnoreCase(next.getHost()))
                            throw new Failure("Redirecionamento externo bloqueado.");
                        if ("https".equalsIgnoreCase(protocol) &&
                                !"https".equalsIgnoreCase(next.getProtocol()))
                            throw new Failure("Redirecionamento inseguro.");
                        http.disconnect(); active.set(null); url = next; continue;
                    }
                    break;
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new Failure("Resposta do provedor: HTTP " +
                            http.getResponseCode());
                String encoding = http.getContentEncoding();
                boolean gzip = "gzip".equalsIgnoreCase(encoding);
                if (encoding != null && !gzip &&
                        !"identity".equalsIgnoreCase(encoding))
                    throw new Failure("Compactação não reconhecida.");
                long expected = -1L;
                // For gzip, Content-Length counts compressed bytes, so it is not used. A missing
                // or unparsable header leaves -1, which disables the length comparison at the end.
                try { if (!gzip) expected = Long.parseLong(http.getHeaderField("Content-Length")); } catch(Exception ignored) {}
                if (expected > LIMIT) throw new Failure("Arquivo excede o limite de download.");
                long start = SystemClock.elapsedRealtime();
                long reported = start;
                long total = 0; long block = 0;
                byte[] plain = new byte[BLOCK];
                int fill = 0;
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                try (InputStream source = http.getInputStream();
                     InputStream raw = gzip ? new GZIPInputStream(source, 65536) :
                             new BufferedInputStream(source, 65536);
                     DataOutputStream out = new DataOutputStream(
                             new BufferedOutputStream(new FileOutputStream(temp), 65536))) {
                    int count;
                    // Reads continue from `fill`, and `fill` is reset whenever it reaches BLOCK,
                    // so the requested length is always positive.
                    while ((count = raw.read(plain, fill, plain.length - fill)) != -1) {
                        check(cancelled); fill += count; total += count;
                        long now = SystemClock.elapsedRealtime();
                        if (total > LIMIT) throw new Failure("Arquivo excede o limite de download.");
                        long elapsed = now - start;
                        // Measured only after a read returns; a read that hangs is bounded by the
                        // 30-second read timeout instead.
                        if (elapsed > 15L*60L*1000L) throw new Failure("Download excedeu o tempo limite.");
                        // Example: 600 KiB becomes blocks 0 and 1 of 256 KiB each, then an 88 KiB
                        // tail at the partial-block step and the empty marker as block 3.
                        if (fill == plain.length) {
                            record(out, cipher, key, plain, fill, block++);
                            fill = 0;
                        }
                        if (now - reported >= 1000L) {
                            final double mb = total / 1048576.0;
                            // The divisor is at least one second, so early reports do not inflate
                            // the speed.
                            final double speed = mb / Math.max(1.0, elapsed / 1000.0);
                            progress.show(String.format(Locale.US,
                                    "Baixando lista...\n\n%.1f MB recebidos\nVelocidade média: %.2f MB/s",
                                    mb, speed));
                            reported = now;
                        }
                    }
                    check(cancelled);
                    // EOFException is an IOException, so a short or long body triggers a retry.
                    if (expected >= 0 && expected != total)
                        throw new EOFException();
                    if (total == 0)
                        throw new Failure("O provedor enviou um arquivo vazio.");
                    if (fill > 0) record(out, cipher, key, plain, fill, block++);
                    // The end marker lets `open` tell a complete file from one truncated at a
                    // record boundary.
                    record(out, cipher, key, plain, 0, block); // authenticated EOF
                    out.flush();
                }
                // Set only after the try-with-resources has closed and flushed the file.
                keep = true;
                progress.show(String.format(Locale.US,
                        "Download concluído: %.1f MB\nOrganizando arquivo local...",
                        total / 1048576.0));
                return new Result(temp, url.toString(), total);
            } catch (Failure e) {
                // Rethrown here so the IOException handler below does not retry it.
                throw e;
            } catch (IOException e) {
                check(cancelled);
                if (attempt == 3) throw e;
                progress.show("Transferência interrompida.\nTentando novamente...");
                // Waits 1.5 s after the first attempt and 3 s after the second.
                Thread.sleep(1500L * attempt);
            } finally {
                if (http != null) http.disconnect();
                active.set(null);
                if (!keep) temp.delete();
            }
        }
        throw new IOException("Download interrompido");
    }

    /**
     * The returned stream owns the underlying file stream and closes it in `close`. It holds at
     * most one decrypted block in memory.
     */
    static InputStream open(File source, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(source), 65536));
        return new InputStream() {
            // Starts empty so that the first read pulls the first record.
            byte[] data = new byte[0]; int pos = 0; long block = 0; boolean done = false;
            boolean next() throws IOException {
                if (done) return false;
                try {
                    int length = in.readInt();
                    // 16 is a tag-only record, such as the end marker; anything outside this range
                    // is rejected before allocating.
                    if (length < 16 || length > BLOCK + 16)
                        throw new IOException("Bloco inválido");
                    byte[] iv = new byte[12]; byte[] sealed = new byte[length];
                    in.readFully(iv); in.readFully(sealed);
                    cipher.init(Cipher.DECRYPT_MODE, key,
                            new GCMParameterSpec(128, iv));
                    // Incrementing here mirrors the writer's numbering, so records are accepted
                    // only in the order they were written.
                    cipher.updateAAD(ByteBuffer.allocate(8)
                            .putLong(block++).array());
                    data = cipher.doFinal(sealed); pos = 0;
                    // The empty plaintext is the end marker; any byte after it is rejected, and
                    // `done` makes later reads return -1. A file cut off before the marker fails
                    // in readInt instead.
                    if (data.length == 0) {
                        if (in.read() != -1) throw new IOException("Dados extras no arquivo");
                        done = true; return false;
                    }
                    return true;
                } catch (Exception e) {
                    // Wraps every failure, including a failed tag check, as one IOException with
                    // the cause attached.
                    throw new IOException("Arquivo local incompleto ou inválido", e);
                }
            }
            public int read() throws IOException {
                if (pos >= data.length && !next()) return -1;
                return data[pos++] & 255;
            }
            public int read(byte[] out, int off, int len) throws IOException {
                if (len == 0) return 0;
                // Returns at most the rest of the current block, so callers must expect short
                // reads.
                if (pos >= data.length && !next()) return -1;
                int count = Math.min(len, data.length - pos);
                System.arraycopy(data, pos, out, off, count); pos += count;
                return count;
            }
            public void close() throws IOException { in.close(); }
        };
    }
}

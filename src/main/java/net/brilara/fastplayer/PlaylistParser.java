/*
 * Turns an M3U playlist, read line by line, into rows of six strings handed to a Sink: title,
 * absolute URL, kind code, group, logo and guide id. #EXTINF and #EXTGRP lines store pending
 * metadata that the next URL line uses and then clears. Caps on lines, characters and rows raise
 * IOException. A playlist that has #EXT-X- tags but no entry markers is replaced by a single row
 * pointing at the playlist itself.
 */
package net.brilara.fastplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaylistParser {
    /**
     * Matches key="value" pairs only; a value cannot contain a double quote.
     */
    static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9_-]+)\\s*=\\s*\"([^\"]*)\"");
    static final Pattern MARKS = Pattern.compile("\\p{M}");
    /**
     * parse calls reset only before writing the HLS fallback row, so it must discard every row
     * already put.
     */
    interface Sink { void reset() throws Exception; void put(String[] r) throws Exception; }
    private static final int MAX_LINES = 4_000_000;
    private static final int MAX_ROWS = 1_000_000;
    private static final int MAX_CHARS = 600_000_000;
    /**
     * Path markers win over the group text. For example, path /video/x with group "Séries" is
     * lowercased, decomposed and stripped of marks to "series", giving "2"; anything unmatched
     * gives "0".
     */
    static String classify(String group, String url) {
        String p = url.toLowerCase(Locale.ROOT);
        if (p.contains("/live/")) return "0";
        if (p.contains("/movie/")) return "1";
        if (p.contains("/series/")) return "2";
        String g = Normalizer.normalize(group.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        g = MARKS.matcher(g).replaceAll("").trim();
        if (g.startsWith("canais") || g.startsWith("canal") || g.startsWith("tv") || g.startsWith("live")) return "0";
        if (g.startsWith("serie") || g.startsWith("temporada")) return "2";
        if (g.startsWith("filme") || g.startsWith("movie") || g.startsWith("vod")) return "1";
        return "0";
    }
    static void parse(BufferedReader reader, String playlistUrl, Sink sink) throws Exception {
        URL base = new URL(playlistUrl);
        String raw;
        long lines = 0, rows = 0, chars = 0;
        boolean extm3u = false, hls = false, hasEntry = false;
        String group = "", logo = "", title = "", epg = "";
        while ((raw = reader.readLine()) != null) {
            lines++;
            if (lines > MAX_LINES) throw new IOException("Lista muito grande");
            chars += raw.length();
            if (chars > MAX_CHARS) throw new IOException("Lista muito grande");
            // A byte order mark is removed only on the first line.
            if (lines == 1) raw = raw.replace("\ufeff", "");
            String line = raw.trim();
            if (line.startsWith("#EXTM3U")) { extm3u = true; continue; }
            if (line.startsWith("#EXT-X-")) hls = true;
            if (line.startsWith("#EXTINF:")) {
                boolean quoted = false; int comma = -1;
                // the title starts after the first comma outside quoted attribute values
                for (int i = 0; i < line.length(); i++) { char c = line.charAt(i); if (c == '"') quoted = !quoted; if (c == ',' && !quoted) { comma = i; break; } }
                title = comma >= 0 ? line.substring(comma + 1).trim() : "Conteúdo";
                Matcher m = ATTR.matcher(comma >= 0 ? line.substring(0, comma) : line);
                // Cleared so attributes from an earlier #EXTINF that had no URL do not carry over.
                group = ""; logo = ""; epg = "";
                while (m.find()) {
                    String k = m.group(1).toLowerCase(Locale.ROOT); String v = m.group(2);
                    // hasEntry never resets, so one matching attribute anywhere marks the whole
                    // playlist as having entries.
                    switch (k) { case "group-title": group = v; hasEntry = true; break; case "tvg-logo": logo = v; hasEntry = true; break; case "tvg-id": epg = v; hasEntry = true; break; case "tvg-name": hasEntry = true; break; }
                }
                continue;
            }
            if (line.startsWith("#EXTGRP:")) { hasEntry = true; group = line.substring(8).trim(); continue; }
            if (line.isEmpty() || line.startsWith("#") || !extm3u) continue;
            try {
                URL entry = new URL(base, line);
                String proto = entry.getProtocol(), path = entry.getPath();
                if (path.contains("/live/") || path.contains("/movie/") || path.contains("/series/")) hasEntry = true;
                if (hls && !hasEntry) continue;
                if (entry.getUserInfo() == null && ("https".equalsIgnoreCase(proto) || "http".equalsIgnoreCase(proto))) {
                    // The row is counted before put, so the 1,000,001st kept row throws.
                    if (++rows > MAX_ROWS) throw new IOException("Limite da biblioteca");
                    String finalLogo = "";
                    // The logo resolves like the entry; a non-http(s) or malformed logo becomes
                    // "".
                    if (!logo.trim().isEmpty()) { try { URL lu = new URL(base, logo.trim()); if (lu.getUserInfo() == null && ("https".equalsIgnoreCase(lu.getProtocol()) || "http".equalsIgnoreCase(lu.getProtocol()))) finalLogo = lu.toString(); } catch (MalformedURLException ignored) { } }
                    sink.put(new String[] { title.isEmpty() ? "Conteúdo" : title, entry.toString(), classify(group, path), group, finalLogo, epg });
                }
            } catch (MalformedURLException ignored) { }
            group = ""; logo = ""; title = ""; epg = "";
        }
        // rows is set to 1 so the empty check below passes.
        if (hls && !hasEntry && extm3u) { sink.reset(); sink.put(new String[] { "Transmissão HLS", playlistUrl, "0", "Transmissões", "", "" }); rows = 1; }
        if (rows == 0) throw new IOException("Nenhum conteúdo encontrado");
    }
}

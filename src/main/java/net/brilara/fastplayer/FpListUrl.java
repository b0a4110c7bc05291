/*
 * Tidies user-entered URLs and handles failed https loads: clean strips line breaks and stacked
 * scheme prefixes and accepts only http or https with a host, http derives a plain-http variant,
 * and canOffer reads an exception chain to decide whether that variant may be offered.
 */
package net.brilara.fastplayer;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

final class FpListUrl {
    static String clean(String value) throws Exception {
        // Remove links duplicados ou múltiplas linhas
        value = value.trim().replaceAll("[\\r\\n\\t]","");
        while (value.matches("(?is)^https?://\\s*https?://.*")) {
            value = value.substring(value.indexOf("://") + 3).trim();
        }
        URL parsed = new URL(value);
        if (parsed.getHost().isEmpty() ||
                (!"http".equalsIgnoreCase(parsed.getProtocol()) &&
                        !"https".equalsIgnoreCase(parsed.getProtocol())))
            throw new IOException("URL invalida");
        return value;
    }
    static String http(String value) {
        try {
            URL parsed = new URL(value);
            if ("https".equalsIgnoreCase(parsed.getProtocol()) &&
                    !parsed.getHost().equalsIgnoreCase("portal.example"))
                return "http" + value.substring(value.indexOf(':'));
        } catch (Exception ignored) {

        }

        return null;
    }
    static boolean canOffer(Exception error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            // String.valueOf turns a null message into "null", so the contains checks never throw.
            String message = String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
            if (cause instanceof CertificateException || cause instanceof SSLPeerUnverifiedException
                    || message.contains("certificate") || message.contains("certificado")
                    || message.contains("hostname") || message.contains("trust anchor")
                    || message.contains("401") || message.contains("403"))
                return false;
            if (cause.getCause() == cause) break;
        }
        return true;
    }
}

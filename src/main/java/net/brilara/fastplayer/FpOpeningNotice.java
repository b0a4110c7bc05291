/*
 * Fetches an optional notice from the portal server at most once per instance and shows it in a
 * dialog whose skip button unlocks after a countdown. resume starts a background thread that
 * downloads and validates the JSON and an optional image within a 2.8 second budget, then posts to
 * the main thread. The post shows the dialog only if the activity is still in front, not paused
 * since, untouched by the user and within the budget. pause bumps the shared generation counter
 * and dismisses any dialog, and daily notices are remembered per id and São Paulo date so they
 * appear once a day.
 */
package net.brilara.fastplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FpOpeningNotice {
    private static final String HOST = "https://portal.example";
    static final boolean DIRECT_LINKS = true;
    private final Activity activity;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    /**
     * True between resume and pause; read on the main thread before showing.
     */
    private boolean foreground;
    /**
     * Set on the first resume, so later resumes after a pause never fetch again.
     */
    private boolean attempted;
    /**
     * Once the user has interacted before any dialog appears, a pending notice is dropped.
     */
    private boolean interacted;
    /**
     * Bumped by pause and resume; a fetch keeps its value and its result is shown only if no pause
     * came after it.
     */
    private int generation;

    FpOpeningNotice(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("fp_v80_notices", Context.MODE_PRIVATE);
    }

    /**
     * Returns the lower-cased installer package, an empty string when none is recorded, or
     * "unknown" if the lookup throws.
     */
    private String installer() {
        try {
            PackageManager pm = activity.getPackageManager();
            String value = pm.getInstallerPackageName(activity.getPackageName());
            return value == null ? "" : value.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    private boolean amazon() {
        return "amazon".equalsIgnoreCase(Build.MANUFACTURER) || installer().contains("amazon");
    }

    /**
     * Links are allowed only off Amazon devices and when the app has no installer or came through
     * one of the listed system package installers.
     */
    private boolean links() {
        String value = installer();
        return !amazon() &&
                (value.isEmpty() || value.equals("com.android.packageinstaller") ||
                        value.equals("com.google.android.packageinstaller") ||
                        value.equals("com.android.permissioncontroller") ||
                        value.equals("com.google.android.permissioncontroller"));
    }

    /**
     * Counts only while no dialog is up, so touches on the notice itself do not set the flag.
     */
    void interaction() {
        if (dialog == null) interacted = true;
    }

    void pause() {
        foreground = false;
        generation++;
        if (dialog != null) dialog.dismiss();
    }

    void resume(boolean television) {
        foreground = true;
        if (attempted) return;
        attempted = true;
        int snapshot = ++generation;
        // One deadline covers both downloads and the final show check; each fetch gets whatever
        // time is left.
        long deadline = SystemClock.elapsedRealtime() + 2800;
        String platform = amazon() ? "amazon" : television ? "android_tv" : "android";
        new Thread(() -> {
            try {
                JSONObject notice = new JSONObject(new String(fetch("/api/v1/opening-notice?platform=" + platform, 32768, deadline), "UTF-8"));
                if (!notice.optBoolean("enabled", false)) return;
                String id = notice.optString("id", "");
                // The id must be 32 lowercase hex characters; it also forms the daily key and the
                // image path.
                if (!id.matches("[a-f0-9]{32}")) return;
                String frequency = notice.optString("frequency", "");
                if (!frequency.equals("daily") && !frequency.equals("opening")) return;
                String day = day();
                // A daily notice already shown today under the same id is skipped; the key is
                // written only after a successful show.
                if (frequency.equals("daily") && prefs.getString("last", "").equals(id + ":" + day)) return;
                String title = notice.optString("title", "");
                String message = notice.optString("message", "");
                if (title.length() > 100 || message.length() > 1000) return;
                int skipSeconds = notice.optInt("skip_seconds", 0);
                if (skipSeconds != 5 && skipSeconds != 10) return;
                // When links are not allowed the link is emptied here, and show checks again.
                String link = links() ? notice.optString("link", "") : "";
                Bitmap image = null;
                String imagePath = notice.optString("image", "");
                if (!imagePath.isEmpty()) {
                    String allowed = "/api/v1/opening-notice/image?platform=" + platform + "&id=" + id;
                    // Only the exact image path for this platform and id is fetched; any other
                    // value leaves the notice without an image.
                    if (imagePath.equals(allowed)) try {
                        byte[] bytes = fetch(imagePath, 1048576, deadline);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        // Bounds are decoded first so oversized images are never allocated:
                        // 1920x1080 is exactly 2073600 pixels and passes, while 1920x1200
                        // (2304000) is rejected.
                        if (options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= 1920 && options.outHeight <= 1920 && options.outWidth * options.outHeight <= 2073600L) {
                            options.inJustDecodeBounds = false;
                            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Nothing visible remains, so no dialog is posted.
                if (title.isEmpty() && message.isEmpty() && image == null) return;
                final Bitmap finalImage = image;
                ui.post(() -> {
                    // Rechecked on the main thread because a pause, user input or activity
                    // teardown may have happened during the download.
                    if (foreground && snapshot == generation && !interacted && !activity.isFinishing() && !activity.isDestroyed() && SystemClock.elapsedRealtime() <= deadline)
                        show(id, day, frequency, title, message, finalImage, link, skipSeconds);
                });
            } catch (Exception ignored) {
            }
        }, "fp-opening-notice").start();
    }

    /**
     * Dates are taken in the America/Sao_Paulo zone, so daily notices reset at midnight there
     * rather than at device midnight.
     */
    private static String day() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return format.format(new Date());
    }

    private static byte[] fetch(String path, int maxBytes, long deadline) throws Exception {
        // Milliseconds left before the deadline; the int cast is enough because the deadline is at
        // most 2800 ms ahead.
        int remaining = (int) (deadline - SystemClock.elapsedRealtime());
        if (remaining <= 0) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(HOST + path).openConnection();
        // Redirects are not followed, so any answer other than 200, including 3xx, fails the
        // fetch.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Each timeout is the smaller of 1300 ms and the remaining budget, e.g. 900 ms left gives
        // 900 ms timeouts.
        connection.setConnectTimeout(Math.min(remaining, 1300));
        connection.setReadTimeout(Math.min(remaining, 1300));
        // A declared length above the cap fails early; an unknown length (-1) passes, so the read
        // loop enforces the cap as well.
        try (InputStream input = (connection.getResponseCode() == 200 && connection.getContentLength() <= maxBytes) ? connection.getInputStream() : null) {
            if (input == null) throw new IOException();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                // Aborts once the body would exceed maxBytes or the deadline passes mid-download.
                if (output.size() + count > maxBytes || SystemClock.elapsedRealtime() > deadline)
                    throw new IOException();
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 20 dp at density 1.5 gives 30.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private Uri safeLink(String value) {
        try {
            // Rejects long values and any whitespace, control character or backslash before
            // parsing; an empty link has no scheme and also yields null.
            if (value.length() > 2048 || value.matches(".*[\\s\\p{Cntrl}\\\\].*")) return null;
            URI uri = new URI(value);
            // Only https with a host, no user info and the default or 443 port is opened.
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) ? Uri.parse(value) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void show(String id, String day, String frequency, String title, String message, Bitmap image, String link, int skipSeconds) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(8));
        scroll.addView(content);
        if (image != null) {
            ImageView view = new ImageView(activity);
            view.setImageBitmap(image);
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setMaxHeight(dp(260));
            content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (!message.isEmpty()) {
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextSize(17);
            text.setPadding(0, dp(10), 0, dp(10));
            content.addView(text);
        }
        Uri safe = links() ? safeLink(link) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title.isEmpty() ? "Aviso FastPlayer" : title)
                .setView(scroll)
                .setNegativeButton("Pular (" + skipSeconds + ")", null);
        if (safe != null)
            builder.setPositiveButton("Abrir link", (d, which) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, safe));
                } catch (Exception ignored) {
                }
            });
        AlertDialog alert = builder.create();
        // Stored before show so pause can dismiss it; the dismiss listener clears the field only
        // if no newer dialog replaced it.
        dialog = alert;
        alert.setCanceledOnTouchOutside(false);
        alert.setOnDismissListener(d -> {
            if (dialog == alert) dialog = null;
        });
        try {
            alert.show();
        } catch (Exception e) {
            // A failed show clears the field and leaves the daily key unwritten, so the notice can
            // appear again.
            dialog = null;
            return;
        }
        if (frequency.equals("daily")) prefs.edit().putString("last", id + ":" + day).apply();
        // The button exists only after show; its listener is replaced to dismiss directly, and it
        // starts disabled.
        Button skip = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        skip.setEnabled(false);
        skip.setOnClickListener(v -> alert.dismiss());
        long end = SystemClock.elapsedRealtime() + skipSeconds * 1000L;
        // Countdown on the skip button until it becomes enabled
        ui.post(new Runnable() {
            @Override
            public void run() {
                // Stops polling once this dialog is dismissed or replaced.
                if (dialog != alert || !alert.isShowing()) return;
                long left = end - SystemClock.elapsedRealtime();
                if (left <= 0) {
                    skip.setText("Pular");
                    skip.setEnabled(true);
                    skip.requestFocus();
                } else {
                    // Rounds seconds up, so 4200 ms left shows 5; the label refreshes every 250
                    // ms.
                    skip.setText("Pular (" + ((left + 999) / 1000) + ")");
                    ui.postDelayed(this, 250);
                }
            }
        });
    }
}

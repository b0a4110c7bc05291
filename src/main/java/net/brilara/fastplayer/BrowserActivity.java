/*
 * Runs an in-app browser that only loads HTTPS pages, with a home menu of streaming-service
 * shortcuts and user favorites. One activity holds a menu panel and a WebView that take turns
 * being visible: showHome() pauses the page and rebuilds the menu, and open() hides the menu,
 * resumes the WebView and loads the URL. Address text goes through navigate() and then open(), and
 * both the WebViewClient and open() use allowed() as the one URL rule. Favorites live as a JSON
 * array in SharedPreferences, and every add or remove saves it and rebuilds the menu.
 */
package net.brilara.fastplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

// Navegador interno com atalhos de streaming e favoritos
public class BrowserActivity extends Activity {

    WebView web;
    ScrollView panel;
    LinearLayout root;
    LinearLayout topBar;
    LinearLayout bottomBar;
    TextView headingTitle;
    EditText address;
    LinearLayout menu;
    JSONArray favorites;
    final int BG = 0xFF080F1E;
    final int CARD = 0xFF17365D;
    final int BLUE = 0xFF2563EB;
    /**
     * True while the immersive mode set by fullscreen(true) is on; onBackPressed reads it so that
     * Back first leaves fullscreen before it goes back in history.
     */
    boolean full = false;
    /**
     * Keeps certificate-error dialogs to one per navigation; open() resets it, so later failures
     * on the same page only cancel quietly.
     */
    boolean sslShown = false;
    /**
     * Set only while a certificate dialog exists, and cleared by its dismiss listener, so
     * onBackPressed and onDestroy can close it.
     */
    android.app.AlertDialog sslDialog;

    /**
     * Hides the heading and both bars and sets immersive sticky system-UI flags; passing false
     * writes flags 0, which clears every flag set here and shows the bars again.
     */
    void fullscreen(boolean on) {
        full = on;

        int visibility = on ? View.GONE : View.VISIBLE;

        headingTitle.setVisibility(visibility);
        topBar.setVisibility(visibility);
        bottomBar.setVisibility(visibility);

        int flags = 0;

        if (on) {
            flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Converts dp to pixels by truncating; at density 1.5, dp(5) is 7.5 and becomes 7, and at
     * density 2.0, dp(42) gives 84.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Builds a focusable button whose background swaps to the highlight shape when focused or
     * pressed. A few known labels get their own fill and text color, and all other labels keep the
     * default fill.
     */
    Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(0xFFFFFFFF);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Clears the theme tint so it does not recolor the custom StateListDrawable set below.
        button.setBackgroundTintList(null);
        int fill = FpAppearance.color(CARD);

        switch (label) {
            case "NETFLIX":
                fill = 0xFF171717;
                button.setTextColor(0xFFE50914);
                break;
            case "Prime Video":
                fill = 0xFF102D43;
                button.setTextColor(0xFF00A8E1);
                break;
            case "Disney+":
                fill = 0xFF152653;
                break;
            case "HBO Max":
                fill = 0xFF241B48;
                break;
            case "Globoplay":
                fill = 0xFF42172B;
                button.setTextColor(0xFFFF648A);
                break;
            case "YouTube":
                fill = 0xFFF8FAFC;
                button.setTextColor(0xFFD90000);
                break;
        }

        // A StateListDrawable uses the first entry that matches, so the empty catch-all state must
        // stay last or it would hide the focused and pressed shapes.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
            new int[] {android.R.attr.state_focused},
            shape(FpAppearance.color(BLUE), 16)
        );
        drawable.addState(
            new int[] {android.R.attr.state_pressed},
            shape(FpAppearance.color(BLUE), 16)
        );
        drawable.addState(new int[] {}, shape(fill, 16));
        button.setBackground(drawable);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());

        return button;
    }

    void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    boolean allowed(String value) {
        try {
            URI uri = new URI(value);

            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getUserInfo() == null;
        } catch (Exception error) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        // Appearance must be loaded and the theme set before super.onCreate so the window and
        // views created later use it.
        FpAppearance.load(this);
        setTheme(FpAppearance.theme());
        super.onCreate(saved);
        getWindow().setStatusBarColor(FpAppearance.color(BG));
        getWindow().setNavigationBarColor(FpAppearance.color(BG));
        root = column();
        root.setBackgroundColor(FpAppearance.color(BG));
        root.setPadding(dp(8), dp(8), dp(8), dp(8));

        headingTitle = new TextView(this);
        headingTitle.setText("FASTPLAYER | INTERNET");
        headingTitle.setTextColor(FpAppearance.color(0xFF60A5FA));
        headingTitle.setTextSize(19);
        headingTitle.setTypeface(Typeface.DEFAULT_BOLD);
        headingTitle.setPadding(dp(8), dp(8), dp(0), dp(8));
        root.addView(headingTitle);

        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        // Back in the top bar walks the history of the visible WebView and falls back to the home
        // menu when there is nothing to go back to or the menu is showing.
        topBar.addView(button("‹", () -> {
            if (web.getVisibility() == View.VISIBLE && web.canGoBack()) {
                web.goBack();
            } else {
                showHome();
            }
        }), new LinearLayout.LayoutParams(dp(38), dp(42)));

        // showHome() leaves the history intact, so Forward from the menu shows and resumes the
        // WebView again before it steps forward.
        topBar.addView(button("›", () -> {
            if (web.canGoForward()) {
                panel.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                web.onResume();
                web.goForward();
            }
        }), new LinearLayout.LayoutParams(dp(38), dp(42)));

        address = new EditText(this);
        address.setSingleLine(true);
        address.setTextColor(0xFFFFFFFF);
        address.setHintTextColor(FpAppearance.color(0xFF94A3B8));
        address.setHint("Pesquisar ou digitar site");
        address.setTextSize(13);
        address.setBackground(shape(FpAppearance.color(0xFF19283E), 12));
        address.setPadding(dp(14), dp(8), dp(12), dp(8));
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        topBar.addView(address, new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1
        ));

        topBar.addView(button("Ir", this::navigate),
            new LinearLayout.LayoutParams(dp(44), dp(42)));

        // Reload only when a page is showing, because the hidden WebView is paused.
        topBar.addView(button("↻", () -> {
            if (web.getVisibility() == View.VISIBLE) {
                web.reload();
            }
        }), new LinearLayout.LayoutParams(dp(38), dp(42)));

        root.addView(topBar);

        // Any editor action, including the IME Go key, submits the address.
        address.setOnEditorActionListener((view, id, event) -> {
            navigate();
            return true;
        });

        bottomBar = new LinearLayout(this);
        bottomBar.addView(button("Início", this::showHome),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bottomBar.addView(button("Favorito +", this::addFavorite),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bottomBar.addView(button("Tela cheia", () -> {
            if (web.getVisibility() == View.VISIBLE) {
                fullscreen(true);
            } else {
                message("Abra um site primeiro.");
            }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bottomBar.addView(button("Sair", this::finish),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The panel and the WebView both have weight 1, but only one is visible at a time, so the
        // visible one fills all the height between the bars.
        panel = new ScrollView(this);
        menu = column();
        panel.addView(menu);
        root.addView(panel, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1
        ));

        web = new WebView(this);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(false);
        root.addView(web, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1
        ));

        root.addView(bottomBar);

        // Runs after the bars are filled, because it only changes margins of children that already
        // exist.
        applySpacing(topBar, 4);
        applySpacing(bottomBar, 4);
        bottomBar.setPadding(0, dp(6), 0, dp(4));
        topBar.setPadding(0, dp(4), 0, dp(8));

        panel.setFillViewport(true);
        WebSettings settings = web.getSettings();
        // Scripts and DOM storage are on, while file and content URLs, mixed content, pop-up
        // windows and geolocation are turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        // Third-party cookies are rejected for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String value) {
                // Returning true cancels the navigation, so any link that allowed() rejects does
                // nothing at all.
                return !allowed(value);
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request
            ) {
                return !allowed(request.getUrl().toString());
            }

            // Recursos HTTP sem criptografia recebem resposta vazia
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                // Plain-HTTP subresources get an empty body, and returning null lets every other
                // request load as usual.
                if ("http".equalsIgnoreCase(request.getUrl().getScheme())) {
                    return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        new ByteArrayInputStream(new byte[0])
                    );
                }

                return null;
            }

            @Override
            public void onReceivedSslError(
                WebView view,
                SslErrorHandler handler,
                SslError error
            ) {
                // The load is cancelled first in every case, so the dialog below can only offer
                // another browser and never lets the page continue.
                handler.cancel();

                if (sslShown
                    || isFinishing()
                    || isDestroyed()
                    || view.getVisibility() != View.VISIBLE) {
                    return;
                }

                sslShown = true;
                // The failing page's URL can be null or not pass allowed(), so the address bar
                // text is used as the fallback and checked again before the external button is
                // offered.
                String failedUrl = view.getUrl();
                String fallbackUrl =
                    failedUrl != null && allowed(failedUrl) ? failedUrl
                    : address.getText().toString();
                // Posted so the dialog is built after this callback returns; the activity can
                // finish or the page can be hidden in between, so the state is checked again.
                view.post(() -> {
                    if (isFinishing()
                        || isDestroyed()
                        || view.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    view.stopLoading();
                    showHome();

                    android.app.AlertDialog.Builder dialog =
                        new android.app.AlertDialog.Builder(BrowserActivity.this)
                            .setMessage(
                                "Certificado inválido no navegador interno. A validação de segurança permanece ativa."
                            )
                            .setNegativeButton("Cancelar", null);

                    if (allowed(fallbackUrl)) {
                        dialog.setPositiveButton(
                            "Abrir no navegador externo",
                            (ignored, result) -> openExternal(fallbackUrl)
                        );
                    }

                    sslDialog = dialog.create();
                    // Clears the field so Back and onDestroy no longer see a dismissed dialog.
                    sslDialog.setOnDismissListener(ignored -> sslDialog = null);
                    sslDialog.show();
                });
            }

            @Override
            public void onPageFinished(WebView view, String value) {
                // Does not overwrite the address while the user is typing in it.
                if (allowed(value) && !address.hasFocus()) {
                    address.setText(value);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every camera, microphone or other page permission request is denied.
                request.deny();
            }
        });

        web.setDownloadListener((value, agent, disposition, type, length) ->
            message("Downloads desativados no piloto."));

        // A missing preference yields "[]", and corrupt JSON falls back to an empty list instead
        // of crashing.
        try {
            favorites = new JSONArray(getSharedPreferences("browser", MODE_PRIVATE)
                .getString("favorites", "[]"));
        } catch (Exception e) {
            favorites = new JSONArray();
        }

        setContentView(root);
        showHome();
    }

    void navigate() {
        String value = address.getText().toString().trim();

        if (value.isEmpty()) {
            return;
        }

        if (value.startsWith("http://")) {
            message("Use um endereço HTTPS.");
            return;
        }

        if (!value.contains("://")) {
            if (value.contains(".") && !value.contains(" ")) {
                value = "https://" + value;
            } else {
                value = "https://www.google.com/search?q="
                    + Uri.encode(value);
            }
        }

        open(value);
    }

    /**
     * The only place that loads a typed or favorite URL in the WebView; it resets the
     * certificate-dialog guard and swaps the menu for the page before loading.
     */
    void open(String value) {
        if (!allowed(value)) {
            message("Endereço não permitido.");
            return;
        }

        sslShown = false;
        panel.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.onResume();
        address.setText(value);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(address.getWindowToken(), 0);
        address.clearFocus();
        web.loadUrl(value);
        web.requestFocus();
    }

    /**
     * Gives the URL to another app; the ACTION_VIEW call throws when nothing can handle it, and
     * that is shown as a toast.
     */
    void openExternal(String value) {
        if (!allowed(value)) {
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        } catch (Exception error) {
            message("Nenhum navegador externo disponível.");
        }
    }

    /**
     * Tries each package in order and stops at the first that starts; a missing app throws and the
     * next one is tried. If none start, one host is handed to the external browser and the rest
     * open inside this WebView.
     */
    void service(String value, String... packages) {
        for (String item : packages) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    .setPackage(item));
                return;
            } catch (Exception ignored) {
            }
        }

        if (value.contains("globoplay.globo.com")) {
            openExternal(value);
        } else {
            open(value);
        }
    }

    void heading(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(19);
        view.setTextColor(0xFFFFFFFF);
        view.setPadding(dp(8), dp(18), dp(0), dp(8));
        menu.addView(view);
    }

    /**
     * Puts two buttons of equal width, 88dp tall, in one row of the menu. showHome later runs
     * applySpacing on the row, which replaces these side margins and keeps the vertical ones.
     */
    void pair(Button left, Button right) {
        LinearLayout row = new LinearLayout(this);

        left.setTextSize(19);
        right.setTextSize(19);
        left.setTypeface(null, android.graphics.Typeface.BOLD);
        right.setTypeface(null, android.graphics.Typeface.BOLD);

        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(
            0,
            dp(88),
            1
        );

        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(
            0,
            dp(88),
            1
        );

        first.setMargins(dp(4), dp(5), dp(4), dp(5));
        second.setMargins(dp(4), dp(5), dp(4), dp(5));
        row.addView(left, first);
        row.addView(right, second);
        menu.addView(row);
    }

    /**
     * Leaves fullscreen, stops and pauses the page, and rebuilds the whole menu from scratch, so
     * it is also how the menu refreshes after favorites change.
     */
    void showHome() {
        fullscreen(false);
        web.stopLoading();
        web.onPause();
        web.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        address.setText("");
        menu.removeAllViews();

        heading("Seus serviços de streaming");

        pair(
            button("NETFLIX", () -> service(
                "https://www.netflix.com/",
                "com.netflix.mediaclient",
                "com.netflix.ninja"
            )),
            button("YouTube", () -> service(
                "https://www.youtube.com/",
                "com.google.android.youtube",
                "com.google.android.youtube.tv"
            ))
        );

        pair(
            button("Prime Video", () -> service(
                "https://www.primevideo.com/",
                "com.amazon.avod.thirdpartyclient"
            )),
            button("Disney+", () -> service(
                "https://www.disneyplus.com/",
                "com.disney.disneyplus"
            ))
        );

        pair(
            button("HBO Max", () -> service(
                "https://www.max.com/",
                "com.wbd.stream"
            )),
            button("Globoplay", () -> service(
                "https://globoplay.globo.com/",
                "com.globo.globotv"
            ))
        );

        heading("Meus favoritos");

        menu.addView(button("Portal.example", () -> open("https://portal.example/")));

        // optJSONObject returns null for entries that are not objects, and those are skipped
        // instead of breaking the menu.
        for (int index = 0; index < favorites.length(); index++) {
            JSONObject item = favorites.optJSONObject(index);

            if (item == null) {
                continue;
            }

            // Copies the index so the long-press handler removes this same array slot; showHome
            // then rebuilds, so the remaining favorites get new positions.
            int position = index;
            Button favorite = button(item.optString("name"),
                () -> open(item.optString("url")));
            favorite.setOnLongClickListener(view -> {
                new android.app.AlertDialog.Builder(this)
                    .setMessage("Remover este favorito?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Remover", (dialog, which) -> {
                        favorites.remove(position);
                        saveFavorites();
                        showHome();
                    })
                    .show();

                return true;
            });
            menu.addView(favorite);
        }

        menu.addView(button("+ Adicionar site", this::addFavorite));
        menu.setPadding(dp(4), dp(4), dp(4), dp(8));
        // Every direct child gets an 8dp bottom margin, and each nested row is spaced by
        // applySpacing.
        for (int index = 0; index < menu.getChildCount(); index++) {
            View child = menu.getChildAt(index);
            if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
                lp.bottomMargin = dp(8);
                child.setLayoutParams(lp);
            }
            if (child instanceof LinearLayout) {
                applySpacing((LinearLayout) child, 5);
            }
        }
    }

    /**
     * Writes the whole array back as one JSON string under the same key onCreate reads; apply()
     * saves in the background.
     */
    void saveFavorites() {
        getSharedPreferences("browser", MODE_PRIVATE)
            .edit()
            .putString("favorites", favorites.toString())
            .apply();
    }

    void addFavorite() {
        LinearLayout form = column();
        form.setPadding(dp(16), 0, dp(16), 0);

        EditText name = new EditText(this);
        name.setHint("Nome do atalho");

        EditText link = new EditText(this);
        link.setHint("https://site.com");

        if (web.getVisibility() == View.VISIBLE) {
            link.setText(web.getUrl());
            name.setText(web.getTitle());
        }

        form.addView(name);
        form.addView(link);

        new android.app.AlertDialog.Builder(this)
            .setTitle("Adicionar favorito")
            .setView(form)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salvar", (dialog, which) -> {
                try {
                    String value = link.getText().toString().trim();
                    String label = name.getText().toString().trim();

                    if (!value.contains("://")) {
                        value = "https://" + value;
                    }

                    if (!allowed(value)) {
                        message("Endereço inválido.");
                        return;
                    }

                    // Limits the list to 100 entries; the check runs before the append, so the
                    // 101st save is refused.
                    if (favorites.length() >= 100) {
                        message("Limite de favoritos.");
                        return;
                    }

                    JSONObject item = new JSONObject();
                    item.put(
                        "name",
                        label.isEmpty() ? Uri.parse(value).getHost() : label
                    );
                    item.put("url", value);
                    favorites.put(item);
                    saveFavorites();
                    showHome();
                } catch (Exception error) {
                    message("Não foi possível salvar.");
                }
            })
            .show();
    }

    /**
     * Back goes through these steps in order: close the certificate dialog, leave fullscreen, go
     * back in history, return to the menu, and finally finish the activity from the menu.
     */
    @Override
    public void onBackPressed() {
        if (sslDialog != null && sslDialog.isShowing()) {
            sslDialog.dismiss();
            return;
        }

        if (full) {
            fullscreen(false);
        } else if (web.getVisibility() == View.VISIBLE) {
            if (web.canGoBack()) {
                web.goBack();
            } else {
                showHome();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (web != null) {
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a visible WebView, so a page hidden by showHome() stays paused.
        if (web != null && web.getVisibility() == View.VISIBLE) {
            web.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (sslDialog != null) {
            sslDialog.dismiss();
        }
        if (web != null) {
            web.stopLoading();
            // Detaches the WebView from the layout before destroy() so no view holds a destroyed
            // WebView.
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Clears the first child's left margin and gives every later child a left gap of spacing dp;
     * buttons also get a 42dp minimum height.
     */
    void applySpacing(LinearLayout group, int spacing) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
                params.leftMargin = index == 0 ? 0 : dp(spacing);
                params.rightMargin = 0;
                child.setLayoutParams(params);
            }
            if (child instanceof Button) {
                child.setMinimumWidth(0);
                child.setMinimumHeight(dp(42));
            }
        }
    }
}

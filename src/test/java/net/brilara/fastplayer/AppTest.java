package net.brilara.fastplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.brilara.stub.AndroidKeyStoreStub;
import net.brilara.stub.CentralStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What every test does as the host: the keystore stand-in, an ANDROID_ID and the central stub. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ANDROID_ID = "5f3c9a7e21d4b680";

    @Before
    public void host() throws Exception {
        AndroidKeyStoreStub.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        CentralStub.start();
        CentralStub.reset();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.status.getText().toString().startsWith("ID "));
        return activity;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no " + text, view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static void awaitToast(String text) throws Exception { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /** Waits for a showing alert whose title, message, items or views hold the text. */
    static AlertDialog awaitAlert(String text) throws Exception {
        await(() -> dialog() instanceof AlertDialog && dialog().isShowing() && shows((AlertDialog) dialog(), text));
        return (AlertDialog) dialog();
    }

    static boolean shows(AlertDialog alert, String text) {
        ShadowAlertDialog shadow = shadowOf(alert);
        List<String> all = texts(alert.getWindow().getDecorView());
        all.add(String.valueOf(shadow.getTitle()));
        all.add(String.valueOf(shadow.getMessage()));
        if (alert.getListView() != null) for (CharSequence item : shadow.getItems()) all.add(item.toString());
        return all.contains(text);
    }

    static void press(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(AlertDialog alert, String item) {
        CharSequence[] items = shadowOf(alert).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(item)) shadowOf(alert).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText edit(Dialog dialog, int index) { return edits(dialog.getWindow().getDecorView()).get(index); }

    static List<EditText> edits(View view) {
        List<EditText> edits = new ArrayList<>();
        if (view instanceof EditText) edits.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits.addAll(edits(((ViewGroup) view).getChildAt(i)));
        return edits;
    }
}

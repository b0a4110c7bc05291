/*
 * Covers buying a licence by Pix. The flow runs through choosing a plan, entering an e-mail,
 * showing and copying the payment code, resuming or cancelling an unpaid order, and renewing once
 * CentralStub marks the order paid. The pending order lives in central storage under
 * retail_pending_v80. Tests read it to check that it is kept, cleared on cancel or payment, and
 * never written for a bad e-mail.
 */
package net.brilara.fastplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.brilara.stub.CentralStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PixTest extends AppTest {
    /**
     * These are dialog titles that several tests wait for.
     */
    static final String PLANS = "Ativar ou renovar licença", ORDER = "Pedido Pix — R$ 19,90";

    /**
     * Returns whatever dialog the Licença button opened, without waiting for it.
     */
    static AlertDialog licence(MainActivity activity) {
        click(activity.getWindow().getDecorView(), "Licença");
        return (AlertDialog) dialog();
    }

    static void email(MainActivity activity, String email) throws Exception {
        licence(activity);
        choose(awaitAlert(PLANS), "30 dias — R$ 19,90");
        AlertDialog form = awaitAlert("Os dias serão acrescentados à validade existente. Informe seu e-mail para gerar o Pix.");
        edit(form, 0).setText(email);
        press(form, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Chains email and the order confirmation to reach the Pix dialog.
     */
    static AlertDialog pix(MainActivity activity) throws Exception {
        email(activity, "cliente@exemplo.com.br");
        press(awaitAlert(ORDER), AlertDialog.BUTTON_POSITIVE);
        return awaitAlert("Pix FastPlayer");
    }

    @Test
    public void unpaidOrderIsShownCopiedKeptAndCancelled() throws Exception {
        MainActivity activity = start();
        licence(activity);
        assertArrayEquals(new CharSequence[] {"30 dias — R$ 19,90", "90 dias — R$ 49,90", "365 dias — R$ 149,90"},
                shadowOf(awaitAlert(PLANS)).getItems());
        AlertDialog pix = pix(activity);
        assertTrue(ListsTest.image(pix.getWindow().getDecorView()).getDrawable() != null);
        // The neutral button copies the payment code to the clipboard.
        press(pix, AlertDialog.BUTTON_NEUTRAL);
        String code = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // Only the code's opening characters and a segment carrying 19.90 are checked; the code is
        // not parsed.
        assertTrue(code, code.startsWith("000201") && code.contains("540519.90"));
        awaitToast("Código Pix copiado.");
        press(awaitAlert(ORDER), AlertDialog.BUTTON_POSITIVE);
        // Positive on the Pix dialog checks the payment; while it is unpaid, the order stays
        // pending.
        press(awaitAlert("Pix FastPlayer"), AlertDialog.BUTTON_POSITIVE);
        awaitAlert("Pagamento ainda não confirmado. Retome este pedido quando necessário.");

        // A new activity reopens the pending order from storage instead of showing the plan list.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        licence(restarted);
        AlertDialog order = awaitAlert(ORDER);
        click(order.getWindow().getDecorView(), "Cancelar e escolher outro plano");
        press(awaitAlert("Cancelar pedido Pix?"), AlertDialog.BUTTON_POSITIVE);
        awaitAlert(PLANS);
        // Cancelling empties the stored order.
        assertEquals("", restarted.central.read("retail_pending_v80"));
    }

    @Test
    public void invalidEmailShowsTheErrorAndOrdersNothing() throws Exception {
        MainActivity activity = start();
        email(activity, "cliente@");
        awaitAlert("Não foi possível concluir. Se já iniciou um Pix, retome o mesmo pedido. Não pague novamente.");
        // An invalid e-mail leaves no pending order behind.
        assertEquals("", activity.central.read("retail_pending_v80"));
    }

    @Test
    public void paidOrderRenewsTheLicence() throws Exception {
        MainActivity activity = start();
        AlertDialog pix = pix(activity);
        // The order id is taken from the stored pending JSON. Marking that CentralStub order paid
        // makes the next check succeed.
        CentralStub.ORDERS.get(new JSONObject(activity.central.read("retail_pending_v80")).getString("id")).status = "paid";
        press(pix, AlertDialog.BUTTON_POSITIVE);
        AlertDialog renewed = awaitAlert("Licença renovada");
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        // The expected expiry is now plus 30 days of 86400000 ms, formatted as a São Paulo
        // calendar day because that is the form the dialog must show.
        String expires = day.format(new Date(System.currentTimeMillis() + 30L * 86400000L));
        assertEquals("Validade: " + expires, shadowOf(renewed).getMessage().toString());
        assertEquals("", activity.central.read("retail_pending_v80"));
        // The status line changes later than the dialog, so the test waits for it.
        await(() -> activity.status.getText().toString().endsWith("Licença até " + expires));
    }
}

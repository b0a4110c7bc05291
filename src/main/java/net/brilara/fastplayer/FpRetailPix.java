/*
 * Runs a Pix purchase of license days against the central: it lists plans, asks for the payer
 * e-mail, reserves a quote, generates or recovers the Pix code, checks payment and cancels. Every
 * network step goes through run, which shows a blocking progress dialog, runs a Work on a
 * background thread and passes its result to a Done on the UI thread. The open order is stored
 * under one key: open and email look there first so an existing order is resumed, and check and
 * cancel clear it only when the central confirms the order is renewed or safe to replace. The
 * usual path is open, email, resume, showPix, check, with cancel reachable from resume and
 * showPix.
 */
package net.brilara.fastplayer;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class FpRetailPix {
    // Shared across instances so only one central request runs at a time.
    static boolean busy; final MainActivity activity; final Central central;
    FpRetailPix(MainActivity activity, Central central){this.activity=activity;this.central=central;}

    /**
     * Every dialog path is gated on this, so nothing is shown on an activity that is finishing or
     * destroyed.
     */
    boolean alive(){return !activity.isFinishing()&&!activity.isDestroyed();}
    void error(){if(alive()) new android.app.AlertDialog.Builder(activity).setMessage("Não foi possível concluir. Se já iniciou um Pix, retome o mesmo pedido. Não pague novamente.").setPositiveButton("OK",null).show();}
    /**
     * The call returns silently while another request is in flight. Exceptions from w become a
     * null result and exceptions from d are caught, and both show error. busy is cleared on the UI
     * thread before the alive check.
     */
    void run(Work w, Done d){if(busy||!alive())return;busy=true;android.app.ProgressDialog p=new android.app.ProgressDialog(activity);p.setMessage("Consultando a central...");p.setCancelable(false);p.show();new Thread(()->{JSONObject r=null;try{r=w.run();}catch(Exception ignored){}final JSONObject out=r;activity.runOnUiThread(()->{busy=false;if(!alive())return;p.dismiss();try{if(out==null)error();else d.run(out);}catch(Exception e){error();}});}).start();}

    /**
     * The given body is changed in place: device_id from central.register() is added, and the
     * endpoint is prefixed with "pix/".
     */
    JSONObject call(String endpoint,JSONObject body)throws Exception{return central.request("pix/"+endpoint,body.put("device_id",central.register()));}
    // The open Pix order is kept locally so it is resumed instead of paid twice.
    String pending()throws Exception{return central.read("retail_pending_v80");}

    /**
     * If an order is stored, it is resumed without contacting the central. Otherwise each plan
     * becomes a label, for example days 30 and retail_cents 1990 give "30 dias — R$ 19,90". The
     * chosen index w selects the plan in arr, and an empty list shows error.
     */
    void open(){run(()->{String s=pending();return s.isEmpty()?call("plans",new JSONObject()):new JSONObject().put("pending",new JSONObject(s));},o->{if(o.has("pending")){resume(o.getJSONObject("pending"));return;}JSONArray arr=o.getJSONArray("plans");String[] labels=new String[arr.length()];for(int i=0;i<labels.length;i++){JSONObject x=arr.getJSONObject(i);labels[i]=x.getInt("days")+" dias — "+money(x.getInt("retail_cents"));}if(labels.length==0){error();return;}new android.app.AlertDialog.Builder(activity).setTitle("Ativar ou renovar licença").setItems(labels,(d,w)->{try{email(arr.getJSONObject(w));}catch(Exception e){error();}}).setNegativeButton("Voltar",null).show();});}
    /**
     * The pt-BR locale gives a decimal comma: 1990 becomes 1990/100.0 = 19.9, formatted as "R$
     * 19,90".
     */
    String money(int cents){return String.format(new Locale("pt","BR"),"R$ %.2f",cents/100.0);}

    /**
     * The trimmed address is validated before any request. Inside the work, a stored order is
     * checked again and wins over a new quote. The saved order takes id, days and cents from the
     * quote response, not the chosen plan, and is saved before resume so it survives a restart.
     */
    void email(JSONObject plan)throws Exception{int days=plan.getInt("days"),cents=plan.getInt("retail_cents");EditText e=new EditText(activity);e.setHint("E-mail do pagador");e.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);e.setSingleLine(true);new android.app.AlertDialog.Builder(activity).setTitle(days+" dias — "+money(cents)).setMessage("Os dias serão acrescentados à validade existente. Informe seu e-mail para gerar o Pix.").setView(e).setNegativeButton("Cancelar",null).setPositiveButton("Continuar",(d,w)->{String mail=e.getText().toString().trim();if(!android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()){error();return;}run(()->{if(!pending().isEmpty())return new JSONObject().put("pending",new JSONObject(pending()));JSONObject q=call("quote",new JSONObject().put("days",days));JSONObject x=new JSONObject().put("id",q.getString("id")).put("days",q.getInt("days")).put("cents",q.getInt("cents")).put("email",mail);central.save("retail_pending_v80",x.toString());return new JSONObject().put("pending",x);},o->resume(o.getJSONObject("pending")));}).show();}

    /**
     * If the central reports paid, control goes to check so a paid order is never dropped. The
     * stored order is cleared only for canceled with safe_to_replace, and then open shows the
     * plans again.
     */
    void cancel(JSONObject o){new android.app.AlertDialog.Builder(activity).setTitle("Cancelar pedido Pix?").setMessage("O pedido será consultado na central antes do cancelamento.").setNegativeButton("Voltar",null).setPositiveButton("Cancelar pedido",(d,w)->run(()->{JSONObject r=call("cancel",new JSONObject().put("order_id",o.getString("id")));if(r.optBoolean("safe_to_replace")&&"canceled".equals(r.optString("status")))central.save("retail_pending_v80","");return r;},r->{if("paid".equals(r.optString("status")))check(o);else if(r.optBoolean("safe_to_replace")&&"canceled".equals(r.optString("status")))open();else error();})).show();}

    android.widget.Button cancelButton(JSONObject o){android.widget.Button b=new android.widget.Button(activity);b.setText("Cancelar e escolher outro plano");b.setOnClickListener(v->cancel(o));return b;}

    /**
     * "create" is always sent with the stored order id and e-mail, so pressing it again targets
     * the same order.
     */
    void resume(JSONObject o)throws Exception{String id=o.getString("id");int cents=o.getInt("cents");new android.app.AlertDialog.Builder(activity).setTitle("Pedido Pix — "+money(cents)).setView(cancelButton(o)).setMessage("Plano de "+o.getInt("days")+" dias. Retome o mesmo pedido para evitar cobranças duplicadas.").setPositiveButton("Gerar / recuperar Pix",(d,w)->run(()->call("create",new JSONObject().put("order_id",id).put("email",o.getString("email"))),r->showPix(o,r))).setNeutralButton("Consultar pagamento",(d,w)->check(o)).setNegativeButton("Fechar",null).show();}
    /**
     * A paid status or an empty qr_code leads to check instead. The image is 220 dp tall, for
     * example 440 px at density 2.0. Copying closes the dialog, so resume reopens the order.
     */
    void showPix(JSONObject o,JSONObject r)throws Exception{if("paid".equals(r.optString("status"))){check(o);return;}String qr=r.optString("qr_code","");if(qr.isEmpty()){check(o);return;}LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(20,12,20,12);ImageView iv=new ImageView(activity);byte[] img=Base64.decode(r.getString("qr_code_base64"),Base64.DEFAULT);iv.setImageBitmap(BitmapFactory.decodeByteArray(img,0,img.length));iv.setAdjustViewBounds(true);int h=(int)(220*activity.getResources().getDisplayMetrics().density);root.addView(iv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,h));TextView tv=new TextView(activity);tv.setText("Valor: "+money(o.getInt("cents"))+"\nPague pelo aplicativo do banco. Depois consulte o pagamento.");root.addView(tv);root.addView(cancelButton(o));new android.app.AlertDialog.Builder(activity).setTitle("Pix FastPlayer").setView(root).setNeutralButton("Copiar Pix",(d,w)->{activity.copyPix(qr);try{resume(o);}catch(Exception e){error();}}).setPositiveButton("Já paguei",(d,w)->check(o)).setNegativeButton("Fechar",null).show();}

    /**
     * The stored order is cleared only for canceled with safe_to_replace, or for paid and renewed
     * with a non-empty expires_at. Any other status keeps it and offers to resume.
     */
    void check(JSONObject o){run(()->{JSONObject r=call("check",new JSONObject().put("order_id",o.getString("id")));if(("canceled".equals(r.optString("status"))&&r.optBoolean("safe_to_replace"))||("paid".equals(r.optString("status"))&&r.optBoolean("renewed")&&!r.optString("expires_at").isEmpty()))central.save("retail_pending_v80","");return r;},r->{if("paid".equals(r.optString("status"))&&r.optBoolean("renewed")){activity.refresh(false);new android.app.AlertDialog.Builder(activity).setTitle("Licença renovada").setMessage("Validade: "+activity.expiry(r.getString("expires_at"))).setPositiveButton("OK",null).show();}else if("canceled".equals(r.optString("status"))&&r.optBoolean("safe_to_replace"))open();else new android.app.AlertDialog.Builder(activity).setMessage("Pagamento ainda não confirmado. Retome este pedido quando necessário.").setPositiveButton("Voltar",(d,w)->{try{resume(o);}catch(Exception e){error();}}).setNegativeButton("Fechar",null).show();});}
    /**
     * Work runs off the UI thread and Done runs on it. Either may throw, and run turns that into
     * error.
     */
    interface Work{JSONObject run()throws Exception;} interface Done{void run(JSONObject o)throws Exception;}
}

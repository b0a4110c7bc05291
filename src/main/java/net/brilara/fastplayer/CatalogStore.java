/*
 * Keeps the parsed lists in one SQLite table, a row per item: list id, title, url, kind, group,
 * logo and guide id. url and logo are sealed with AES-GCM under the Central's keystore key, as the
 * 12-byte IV followed by the ciphertext, and open() reverses that. load() swaps a list's rows in
 * one transaction, so a parse that fails keeps the rows it had.
 */
package net.brilara.fastplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class CatalogStore extends SQLiteOpenHelper implements PlaylistParser.Sink {
    final Central central;
    private SecretKey key;
    /**
     * The list that load() is parsing; put() and reset() write under it.
     */
    private String loading = "";

    CatalogStore(Context context, Central central) {
        super(context, "catalog.db", null, 1);
        this.central = central;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE item (list TEXT NOT NULL, title TEXT NOT NULL, url BLOB NOT NULL, kind TEXT NOT NULL, "
                + "grp TEXT NOT NULL, logo BLOB NOT NULL, guide TEXT NOT NULL)");
        db.execSQL("CREATE INDEX item_kind ON item (kind, grp)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) { }

    private synchronized SecretKey key() throws Exception {
        if (key == null) key = central.secret();
        return key;
    }

    byte[] seal(String value) throws Exception {
        if (value.isEmpty()) return new byte[0];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV(), sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    String open(byte[] sealed) throws Exception {
        if (sealed == null || sealed.length == 0) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, 12));
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    synchronized void load(String list, BufferedReader reader, String address) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            loading = list;
            reset();
            PlaylistParser.parse(reader, address, this);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void reset() {
        remove(loading);
    }

    @Override
    public void put(String[] r) throws Exception {
        ContentValues values = new ContentValues();
        values.put("list", loading);
        values.put("title", r[0]);
        values.put("url", seal(r[1]));
        values.put("kind", r[2]);
        values.put("grp", r[3]);
        values.put("logo", seal(r[4]));
        values.put("guide", r[5]);
        getWritableDatabase().insertOrThrow("item", null, values);
    }

    /**
     * The groups of one kind, or of every kind when kind is null.
     */
    ArrayList<String> groups(String kind) {
        ArrayList<String> groups = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(kind == null ? "SELECT DISTINCT grp FROM item ORDER BY grp"
                : "SELECT DISTINCT grp FROM item WHERE kind = ? ORDER BY grp", kind == null ? null : new String[] {kind})) {
            while (c.moveToNext()) groups.add(c.getString(0));
        }
        return groups;
    }

    /**
     * Title and sealed logo of the rows of one kind and group, in list order.
     */
    Cursor rows(String kind, String group) {
        return getReadableDatabase().rawQuery("SELECT title, logo FROM item WHERE kind = ? AND grp = ? ORDER BY rowid",
                new String[] {kind, group});
    }

    void remove(String list) {
        getWritableDatabase().delete("item", "list = ?", new String[] {list});
    }
}

/*
 * Keeps a local SQLite database, "transito.db" at version 1, with plate types, articles and their
 * amounts, temporary remittances, and one configuration row holding a web service URL. onCreate
 * drops and recreates the four tables, then seeds the URL from a string resource. onUpgrade drops
 * every table and rebuilds them through onCreate, so an upgrade discards all stored rows. The
 * query methods return cursors whose first column is aliased _id and leave them open for the
 * caller; getUrlWebService instead closes its own cursor and the database.
 */
package com.daldenor.hyttransitoapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransitoDB extends SQLiteOpenHelper {

    /**
     * Kept so onCreate can read the default URL resource and pathDB can resolve the database file.
     */
    Context contexto;

    public TransitoDB(Context context) {
        super(context, "transito.db", null, 1);
        this.contexto = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS tipo_placa");
        db.execSQL("CREATE TABLE tipo_placa (id_tipo_placa INTEGER PRIMARY KEY, tipo_placa TEXT)");

        db.execSQL("DROP TABLE IF EXISTS articulos");
        db.execSQL("CREATE TABLE articulos (codigo_articulo TEXT PRIMARY KEY, descripcion TEXT, monto REAL)");

        db.execSQL("DROP TABLE IF EXISTS tmp_remisiones");
        db.execSQL("CREATE TABLE tmp_remisiones (boleta TEXT PRIMARY KEY, placa TEXT, fecha TEXT, lugar TEXT, monto REAL, articulos TEXT)");

        db.execSQL("DROP TABLE IF EXISTS configuracion");
        db.execSQL("CREATE TABLE configuracion (url TEXT)");

        // Seeds the single configuration row that getUrlWebService reads as column 0.
        db.execSQL("insert into configuracion values ('" + contexto.getString(R.string.urlDefault) + "')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tipo_placa");
        db.execSQL("DROP TABLE IF EXISTS articulos");
        db.execSQL("DROP TABLE IF EXISTS tmp_remisiones");
        db.execSQL("DROP TABLE IF EXISTS configuracion");

        onCreate(db);
    }

    public String getUrlWebService() {
        String resultado = "";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM configuracion", null);

        // With no configuration row, the empty string is returned.
        if (cursor.moveToFirst())
            resultado = cursor.getString(0);

        cursor.close();
        db.close();

        return resultado;
    }

    public Cursor getTipoPlaca() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        return sqLiteDatabase.rawQuery("SELECT id_tipo_placa AS _id, tipo_placa AS nombre FROM tipo_placa ORDER BY tipo_placa", null);
    }

    public Cursor getArticulos(String descripcion, String codigo) {
        Cursor resultado = null;
        // Holds the connector for the code filter: "where " when no description filter was added,
        // "and " after one. For example, descripcion "luz" and codigo "12" produce "where
        // descripcion like '%luz%' and codigo_articulo like '%12%' order by codigo_articulo"; both
        // blank gives every article.
        String consulta = "where ";
        // printf turns monto into text with two decimals, so the column comes back as a string.
        String query = "SELECT codigo_articulo AS _id, descripcion, printf('%.2f', monto) as monto FROM articulos ";

        if (descripcion.trim().length() > 0) {
            descripcion = descripcion.replace("'", "");
            query += "where descripcion like '%" + descripcion.trim() + "%' ";
            consulta = "and ";
        }

        if (codigo.trim().length() > 0) {
            codigo = codigo.replace("'", "");
            query += consulta + "codigo_articulo like '%" + codigo.trim() + "%' ";
        }

        query += "order by codigo_articulo";
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        resultado = sqLiteDatabase.rawQuery(query, null);

        if (resultado != null)
            resultado.moveToFirst();

        return resultado;
    }

    public Cursor getRemisiones(String placa) {
        Cursor resultado = null;
        String query = "SELECT boleta AS _id, placa, fecha, lugar, printf('%.2f', monto) as monto, articulos FROM tmp_remisiones ";
        String[] argumentos = null;

        // A blank placa lists every remittance; otherwise both sides are upper-cased, so the match
        // ignores case, and the untrimmed value is bound as the argument.
        if (placa.trim().length() > 0) {
            query += "where upper(placa) = ? ";
            argumentos = new String[]{placa.toUpperCase()};
        }

        // fecha is TEXT, so rows sort by string order.
        query += "order by fecha";
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        resultado = sqLiteDatabase.rawQuery(query, argumentos);

        if (resultado != null)
            resultado.moveToFirst();

        return resultado;
    }

    public String pathDB() {
        return contexto.getDatabasePath("transito.db").getAbsolutePath();
    }
}

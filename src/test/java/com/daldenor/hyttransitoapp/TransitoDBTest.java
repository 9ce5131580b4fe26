/*
 * Robolectric tests of TransitoDB on a new database per test: the default web-service URL, article
 * search that drops quotes from its filters and formats amounts with two decimals, and remission
 * lookup by plate ignoring letter case.
 */
package com.daldenor.hyttransitoapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitoDBTest {
    private final Context contexto = RuntimeEnvironment.getApplication();
    private final TransitoDB dbTransito = new TransitoDB(contexto);

    @Test
    public void urlWebServiceEsUrlDefaultEnUnaBaseNueva() {
        assertEquals(contexto.getString(R.string.urlDefault), dbTransito.getUrlWebService());
    }

    @Test
    public void articulosSinComillasYConMontoDeDosDecimales() {
        SQLiteDatabase db = dbTransito.getWritableDatabase();
        // Rows are inserted by column position: code, description, amount.
        db.execSQL("INSERT INTO articulos VALUES ('10', 'Pasar en rojo', 5)");
        db.execSQL("INSERT INTO articulos VALUES ('20', 'Sin casco', 12.5)");

        // Quotes are removed from both filters: "ro'jo" still finds Pasar en rojo and "'1" finds
        // code 10, and the stored amount 5 comes back as "5.00".
        Cursor articulos = dbTransito.getArticulos("ro'jo", "'1");
        assertEquals(1, articulos.getCount());
        assertEquals("10", articulos.getString(0));
        assertEquals("5.00", articulos.getString(2));
        // A description of one space matches both rows, so blank filters select everything.
        assertEquals(2, dbTransito.getArticulos(" ", "").getCount());
    }

    @Test
    public void remisionesPorPlacaSinDistinguirMayusculas() {
        SQLiteDatabase db = dbTransito.getWritableDatabase();
        db.execSQL("INSERT INTO tmp_remisiones VALUES ('A-1', 'P-123abc', '2026-02-01', 'Zona 1', 300, '145')");
        db.execSQL("INSERT INTO tmp_remisiones VALUES ('A-2', 'M-9', '2026-01-01', 'Zona 2', 10, '146')");

        Cursor remisiones = dbTransito.getRemisiones("p-123ABC");
        assertEquals(1, remisiones.getCount());
        assertEquals("A-1", remisiones.getString(0));
        assertEquals("300.00", remisiones.getString(4));

        // An empty plate returns every remission, with A-2 first.
        remisiones = dbTransito.getRemisiones("");
        assertEquals(2, remisiones.getCount());
        assertEquals("A-2", remisiones.getString(0));
    }
}

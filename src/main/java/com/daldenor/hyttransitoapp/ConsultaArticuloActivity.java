/*
 * Article lookup screen: it queries TransitoDB.getArticulos with the typed description and code,
 * binds the resulting cursor to the list with alternating row backgrounds, and shows the row
 * count. The search runs once in onCreate with both boxes empty, and again on each tap of the
 * search button. Each run closes the previous cursor and replaces the adapter. Menu choices go to
 * TransitoUtil.AbrirOpcionMenu.
 */
package com.daldenor.hyttransitoapp;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class ConsultaArticuloActivity extends AppCompatActivity {
    private EditText txtDescripcion;
    private EditText txtCodigo;
    private Button btnBuscar;
    private TextView lblResultados;
    private ListView lstArticulos;

    Cursor cursor;
    SimpleCursorAdapter cursorAdapter;

    TransitoDB dbTransito = new TransitoDB(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_articulo);

        txtDescripcion = findViewById(R.id.txtDescripcion);
        txtCodigo = findViewById(R.id.txtCodigo);
        btnBuscar = findViewById(R.id.btnBuscar);
        lblResultados = findViewById(R.id.lblResultadosArticulos);
        lstArticulos = findViewById(R.id.lstArticulos);

        BuscarArticulos();

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuscarArticulos();
            }
        });
    }

    void BuscarArticulos() {
        // CursorAdapter needs an _id column, and here it doubles as the article code shown in each
        // row; the three column names pair up by position with the three view ids below.
        final String[] from = new String[] {"_id", "descripcion", "monto"};
        final int[] to = new int[] {
                R.id.tv_articulo_codigo,
                R.id.tv_articulo_descripcion,
                R.id.tv_articulo_monto};

        // The old cursor is released before the new query; the adapter still pointing at it is
        // replaced a few lines later, before the list draws again.
        if (cursor != null) cursor.close();
        cursor = dbTransito.getArticulos(txtDescripcion.getText().toString(), txtCodigo.getText().toString());

        cursorAdapter = new SimpleCursorAdapter(this, R.layout.busquedaarticuloscontrolinfo,
                cursor, from, to, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Alterna el fondo de las filas
                if (position % 2 == 1) {
                    view.setBackgroundResource(R.drawable.selector_1);
                } else {
                    view.setBackgroundResource(R.drawable.selector_2);
                }
                return view;
            }
        };

        lstArticulos.setAdapter(cursorAdapter);
        // With 4 matching rows this reads "RESULTADO: 4 Artículos"; the wording is fixed here, not
        // taken from string resources.
        lblResultados.setText("RESULTADO: " + cursor.getCount() + " Artículos");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return TransitoUtil.AbrirOpcionMenu(this, item.getItemId()) || super.onOptionsItemSelected(item);
    }
}

/*
 * Screen that shows the saved web-service URL and, when the save button is tapped, writes the
 * edited text into the configuracion table through TransitoDB, then confirms with a toast. Its
 * options menu is menu_app, and every choice is handed to TransitoUtil.AbrirOpcionMenu, which
 * opens the chosen screen and finishes this one.
 */
package com.daldenor.hyttransitoapp;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ConfiguracionActivity extends AppCompatActivity {
    private EditText txtUrl;
    private Button btnGuardar;

    TransitoDB dbTransito = new TransitoDB(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);

        txtUrl = findViewById(R.id.txtUrl);
        btnGuardar = findViewById(R.id.btnGuardar);

        txtUrl.setText(dbTransito.getUrlWebService());

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SQLiteDatabase db = dbTransito.getWritableDatabase();
                // The UPDATE has no WHERE clause, so it overwrites the url of every row, and an
                // empty box stores an empty URL, which the import screen then answers with the
                // configure-URL message.
                db.execSQL("UPDATE configuracion SET url = ?", new Object[] {txtUrl.getText().toString()});
                db.close();
                Toast.makeText(ConfiguracionActivity.this, R.string.msgConfiguracionGuardada, Toast.LENGTH_SHORT).show();
            }
        });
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

/*
 * Start screen: it only shows its layout and the shared menu_app options menu, whose choices
 * TransitoUtil.AbrirOpcionMenu turns into a move to another screen.
 */
package com.daldenor.hyttransitoapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class InicioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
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

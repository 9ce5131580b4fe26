/*
 * Static helpers shared by the activities: a network check used before calling the service, and
 * the menu dispatcher that each activity's onOptionsItemSelected calls first, falling back to the
 * default handling when it returns false.
 */
package com.daldenor.hyttransitoapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TransitoUtil {

    public static boolean TieneConexionInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // True only when the system reports an active network that is connected; with no active
        // network the info is null and the result is false.
        return red != null && red.isConnected();
    }

    // Abre la pantalla de una opcion de menu_app y cierra la actual; false si la opcion no es del menu.
    public static boolean AbrirOpcionMenu(Activity actividad, int id) {
        Class<?> pantalla;
        switch (id) {
            case R.id.action_articulos:
                pantalla = ConsultaArticuloActivity.class;
                break;
            case R.id.action_importar_catalogos:
                pantalla = ImportarCatalogosActivity.class;
                break;
            case R.id.action_configuracion:
                pantalla = ConfiguracionActivity.class;
                break;
            case R.id.action_inicio:
                pantalla = InicioActivity.class;
                break;
            case R.id.action_remisiones:
                pantalla = ConsultaRemisionesActivity.class;
                break;
            default:
                return false;
        }
        // Choosing any option, even the screen already shown, starts a new instance and finishes
        // the caller, so menu navigation replaces the current screen instead of stacking screens.
        actividad.startActivity(new Intent(actividad, pantalla));
        actividad.finish();
        return true;
    }
}

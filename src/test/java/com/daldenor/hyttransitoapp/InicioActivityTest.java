/*
 * Robolectric tests of navigation: the launcher intent must resolve to InicioActivity, its menu
 * must hold five items, and each of the five menu options, chosen from each of the five screens,
 * must start the matching activity. The second test relies on pantallas and opciones listing
 * screens and menu ids in the same order.
 */
package com.daldenor.hyttransitoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    @Test
    public void laAppAbreInicioConSuMenu() {
        // Asks the package manager which activity of this app answers a launcher intent, as
        // declared in the manifest.
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(lanzador, 0);
        assertEquals(InicioActivity.class.getName(), info.activityInfo.name);

        Activity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(inicio);
        inicio.onCreateOptionsMenu(menu);
        // Five matches the five ids AbrirOpcionMenu handles, so adding a menu item changes this
        // count.
        assertEquals(5, menu.size());
        assertEquals("Consultar remisiones", menu.findItem(R.id.action_remisiones).getTitle().toString());
    }

    @Test
    public void cadaOpcionDelMenuAbreSuPantallaDesdeCadaPantalla() {
        Class<?>[] pantallas = {InicioActivity.class, ConsultaRemisionesActivity.class, ConsultaArticuloActivity.class,
                ImportarCatalogosActivity.class, ConfiguracionActivity.class};
        int[] opciones = {R.id.action_inicio, R.id.action_remisiones, R.id.action_articulos,
                R.id.action_importar_catalogos, R.id.action_configuracion};
        for (Class<?> desde : pantallas) {
            @SuppressWarnings("unchecked")
            Activity actividad = Robolectric.buildActivity((Class<Activity>) desde).setup().get();
            for (int i = 0; i < opciones.length; i++) {
                actividad.onOptionsItemSelected(new RoboMenuItem(opciones[i]));
                // getNextStartedActivity removes the intent it returns, so each iteration sees
                // only the screen opened by that option; the assert message names the screen it
                // was chosen from.
                Intent abierta = shadowOf(actividad).getNextStartedActivity();
                assertEquals(desde.getSimpleName(), pantallas[i].getName(), abierta.getComponent().getClassName());
            }
        }
    }
}

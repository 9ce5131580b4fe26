/*
 * End-to-end Robolectric tests against ServicioRemisiones on a loopback port, loaded from
 * stubs/servicio/datos.txt. Before each test the server starts, AsyncTasks are set to run inline,
 * a device id is set, and the server URL is saved by tapping through ConfiguracionActivity. After
 * each test the server stops. Tests tap buttons, idle the main looper so posted results are
 * delivered, and check toasts, labels and list rows.
 */
package com.daldenor.hyttransitoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servicio.ServicioRemisiones;

/** The screens that reach the web service, driven as a user taps them, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicioRemisionesTest {
    private final Context contexto = RuntimeEnvironment.getApplication();
    private ServicioRemisiones servicio;
    private String url;

    @Before
    public void iniciarServicio() throws IOException {
        // Port 0 lets the JDK pick a free port, read back by getPuerto; the data path is relative,
        // so tests must run from the directory that holds stubs.
        servicio = new ServicioRemisiones(0, Paths.get("stubs/servicio/datos.txt"));
        // The AsyncTasks run where they are started; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The unauthorized-device test swaps this for "otro", so this value has to be one of the
        // device ids the service's data accepts.
        Settings.Secure.putString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        url = "http://localhost:" + servicio.getPuerto();
        // Saving through the real screen means each test also runs ConfiguracionActivity's update.
        guardarUrl(url);
    }

    @After
    public void detenerServicio() {
        servicio.detener();
    }

    private void guardarUrl(String url) {
        ConfiguracionActivity configuracion = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        ((EditText) configuracion.findViewById(R.id.txtUrl)).setText(url);
        configuracion.findViewById(R.id.btnGuardar).performClick();
    }

    /**
     * Clicks, idles the main looper so results posted by the inline AsyncTask are handled, and
     * returns the newest toast's text, which is an earlier toast if the click showed none.
     */
    private static String pulsar(Activity actividad, int boton) {
        actividad.findViewById(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String importar() {
        return pulsar(Robolectric.buildActivity(ImportarCatalogosActivity.class).setup().get(), R.id.btnImportar);
    }

    private static String texto(Activity actividad, int id) {
        return texto(actividad.getWindow().getDecorView(), id);
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    @Test
    public void configuracionMuestraLaUrlGuardadaYUnaEnBlancoPideConfigurarla() {
        assertEquals(url, texto(Robolectric.buildActivity(ConfiguracionActivity.class).setup().get(), R.id.txtUrl));

        // With an empty URL saved, importing answers with msgConfigurarUrl.
        guardarUrl("");
        assertEquals(contexto.getString(R.string.msgConfigurarUrl), importar());
    }

    @Test
    public void importarLlenaLosCatalogosDesdeElServicio() {
        assertEquals(contexto.getString(R.string.msgProcesoFinalizado), importar());

        TransitoDB db = new TransitoDB(contexto);
        Cursor tipos = db.getTipoPlaca();
        // The last of the three plate types must be P, so this depends on both datos.txt and the
        // row order of getTipoPlaca.
        assertEquals(3, tipos.getCount());
        tipos.moveToLast();
        assertEquals("P", tipos.getString(tipos.getColumnIndexOrThrow("nombre")));
        // Code 146 with an empty description selects one article; columns 1 and 2 are description
        // and amount, the amount with two decimals.
        Cursor articulos = db.getArticulos("", "146");
        assertEquals("Estacionarse en lugar prohibido", articulos.getString(1));
        assertEquals("150.50", articulos.getString(2));
    }

    @Test
    public void importarSinServicioConservaLosCatalogosYSinRedAvisa() {
        importar();
        servicio.detener();
        // After the server stops, importing fails with an "Error: " toast, and the counts show the
        // first import's three plate types and four articles are kept.
        assertTrue(importar().startsWith("Error: "));
        assertEquals(3, new TransitoDB(contexto).getTipoPlaca().getCount());
        assertEquals(4, new TransitoDB(contexto).getArticulos("", "").getCount());

        // With no active network TieneConexionInternet is false, and its message, not the server
        // error, is what importing shows.
        shadowOf((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(contexto.getString(R.string.msgConexionInternet), importar());
    }

    /**
     * Selects the spinner row whose column 1 equals tipoPlaca (no match keeps the default), idles
     * so the selection is delivered, types the plate and taps consult.
     */
    private ConsultaRemisionesActivity consultar(String tipoPlaca, String placa) {
        ConsultaRemisionesActivity consulta = Robolectric.buildActivity(ConsultaRemisionesActivity.class).setup().get();
        Spinner tipos = consulta.findViewById(R.id.cmbPlaca);
        for (int i = 0; i < tipos.getCount(); i++) {
            if (tipoPlaca.equals(((Cursor) tipos.getItemAtPosition(i)).getString(1))) {
                tipos.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) consulta.findViewById(R.id.txtPlaca)).setText(placa);
        pulsar(consulta, R.id.btnConsultar);
        return consulta;
    }

    @Test
    public void consultarListaLasRemisionesDeLaPlaca() {
        importar();
        // Spaces around the plate and its letter case must not prevent a match.
        ConsultaRemisionesActivity consulta = consultar("P", " 123abc ");

        assertEquals(contexto.getString(R.string.msgConsultaRealizada), ShadowToast.getTextOfLatestToast());
        assertEquals("RESULTADO: 2 Remisiones", texto(consulta, R.id.lblResultadosRemisiones));
        ListView lista = consulta.findViewById(R.id.lstResultados);
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("B-2040", texto(fila, R.id.tv_remision_boleta));
        assertEquals("p-123abc", texto(fila, R.id.tv_remision_placa));
        assertEquals("2026-02-14", texto(fila, R.id.tv_remision_fecha));
        assertEquals("Zona 10, bulevar", texto(fila, R.id.tv_remision_lugar));
        // Amounts come back with two decimals, and the check on rows 0 and 1 pins the list order
        // to B-2040 then A-1001.
        assertEquals("650.50", texto(fila, R.id.tv_remision_monto));
        assertEquals("146, 180", texto(fila, R.id.tv_remision_articulos));
        assertEquals("A-1001", texto(lista.getAdapter().getView(1, null, lista), R.id.tv_remision_boleta));
    }

    @Test
    public void consultarSinCatalogosSinPlacaSinServicioYDesdeUnDispositivoNoAutorizado() {
        ConsultaRemisionesActivity consulta = Robolectric.buildActivity(ConsultaRemisionesActivity.class).setup().get();
        // Without imported catalogs the screen warns on opening and leaves the consult button
        // disabled.
        assertEquals("Debe importar los catálogos", ShadowToast.getTextOfLatestToast());
        assertFalse(consulta.findViewById(R.id.btnConsultar).isEnabled());

        importar();
        consultar("P", "");
        assertEquals(contexto.getString(R.string.msgIngresarPlaca), ShadowToast.getTextOfLatestToast());

        Settings.Secure.putString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID, "otro");
        // For an unknown device the service answers an ERROR element, shown as the not-authorized
        // toast and zero results.
        consulta = consultar("P", "123ABC");
        assertEquals(contexto.getString(R.string.msgDispositivoNoAutorizado), ShadowToast.getTextOfLatestToast());
        assertEquals("RESULTADO: 0 Remisiones", texto(consulta, R.id.lblResultadosRemisiones));

        servicio.detener();
        consultar("P", "123ABC");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    @Test
    public void consultaArticuloFiltraPorDescripcionYPorCodigo() {
        importar();
        ConsultaArticuloActivity articulos = Robolectric.buildActivity(ConsultaArticuloActivity.class).setup().get();
        // Opening the screen already runs a search with empty filters, which lists all four
        // imported articles.
        assertEquals("RESULTADO: 4 Artículos", texto(articulos, R.id.lblResultadosArticulos));

        ((EditText) articulos.findViewById(R.id.txtDescripcion)).setText("exceso");
        articulos.findViewById(R.id.btnBuscar).performClick();
        assertEquals("RESULTADO: 2 Artículos", texto(articulos, R.id.lblResultadosArticulos));

        ((EditText) articulos.findViewById(R.id.txtCodigo)).setText("18");
        articulos.findViewById(R.id.btnBuscar).performClick();
        ((EditText) articulos.findViewById(R.id.txtDescripcion)).setText("escolar");
        articulos.findViewById(R.id.btnBuscar).performClick();
        ListView lista = articulos.findViewById(R.id.lstArticulos);
        assertEquals(1, lista.getCount());
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("181", texto(fila, R.id.tv_articulo_codigo));
        assertEquals("Exceso de velocidad en zona escolar", texto(fila, R.id.tv_articulo_descripcion));
        assertEquals("750.00", texto(fila, R.id.tv_articulo_monto));

        ((EditText) articulos.findViewById(R.id.txtDescripcion)).setText("");
        ((EditText) articulos.findViewById(R.id.txtCodigo)).setText("14");
        articulos.findViewById(R.id.btnBuscar).performClick();
        assertEquals(2, lista.getCount());
    }
}

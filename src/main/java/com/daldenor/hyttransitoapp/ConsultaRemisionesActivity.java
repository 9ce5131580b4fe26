/*
 * Lets a user look up remisiones for a plate. The plate type picked in the spinner (filled from
 * the local catalogue) and the typed plate number form both the SOAP request and the local filter.
 * A click clears tmp_remisiones and starts ConsultaRemisionesAsync, which calls consultaPlaca off
 * the UI thread, parses the XML reply and inserts each DATO into tmp_remisiones. Back on the UI
 * thread, BuscarRemisiones loads those rows into the ListView through TransitoDB.getRemisiones. A
 * toast then reports the outcome from strError and strErrorWs, which the click handler resets and
 * the background step fills.
 */
package com.daldenor.hyttransitoapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConsultaRemisionesActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private Spinner spTipoPlaca;
    private EditText txtPlaca;
    private Button btnConsultar;
    private TextView lblResultados;
    private ListView lstResultados;
    private View mProgressView;
    private View mFormView;

    SQLiteDatabase db;
    Cursor cursor;
    SimpleCursorAdapter cursorAdapter;
    /**
     * Id and name of the plate type chosen in the spinner; they stay -1 and empty until the
     * spinner's listener reports a selection.
     */
    Integer vIdTipoPlaca = -1;
    String vTipoPlaca = "";
    String strUrl = "";
    /**
     * Raw text of the last SOAP response, parsed again as an XML document.
     */
    String strResultado = "";
    int vResultados = 0;
    /**
     * CODIGO text of the reply's ERROR element; the value "1" skips the row import and selects the
     * msgDispositivoNoAutorizado toast.
     */
    String strErrorWs = "";
    /**
     * Message of any exception caught in ConsultaRemisionesWs; onPostExecute shows it ahead of any
     * other outcome.
     */
    String strError = "";
    /**
     * Android ID, sent as the id_dispositivo request parameter.
     */
    String strIdDispositivo = "";

    TransitoDB dbTransito = new TransitoDB(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_remisiones);

        spTipoPlaca = findViewById(R.id.cmbPlaca);
        txtPlaca = findViewById(R.id.txtPlaca);
        btnConsultar = findViewById(R.id.btnConsultar);
        lblResultados = findViewById(R.id.lblResultadosRemisiones);
        lstResultados = findViewById(R.id.lstResultados);
        mFormView = findViewById(R.id.consulta_remisiones_form);
        mProgressView = findViewById(R.id.consulta_remisiones_progress);

        //Obtener identificador del dispositivo
        strIdDispositivo = Settings.Secure.getString(getContentResolver(), 
            Settings.Secure.ANDROID_ID);

        cargarTipoPlaca();

        btnConsultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request runs asynchronously, so the button becomes clickable again at the
                // end of this handler, before the request finishes.
                btnConsultar.setClickable(false);
                // Both error fields are cleared before each attempt so onPostExecute does not
                // report the previous query's result.
                strErrorWs = "";
                strError = "";
                //Verificar conexion
                if (TransitoUtil.TieneConexionInternet(ConsultaRemisionesActivity.this)) {
                    //Borrar remisiones temporales
                    db = dbTransito.getWritableDatabase();
                    // The temporary table is emptied before the URL and plate are checked, so even
                    // a rejected attempt clears the stored results; the ListView keeps showing
                    // them until BuscarRemisiones runs again.
                    db.execSQL("DELETE FROM tmp_remisiones");
                    //Obtener Url del Ws
                    strUrl = dbTransito.getUrlWebService();
                    if (strUrl.trim().equals("")) {
                        Toast.makeText(ConsultaRemisionesActivity.this, R.string.msgConfigurarUrl, Toast.LENGTH_SHORT).show();
                    } else {
                        if (txtPlaca.getText().toString().trim().equals("")) {
                            Toast.makeText(ConsultaRemisionesActivity.this, R.string.msgIngresarPlaca, Toast.LENGTH_SHORT).show();
                        } else {
                            // ConsultaRemisionesWs opens its own TransitoDB and database, so
                            // closing db right after launching the task does not cut off its
                            // inserts.
                            new ConsultaRemisionesAsync().execute();
                        }
                    }
                    db.close();

                    // Oculta el teclado virtual
                    try {
                        // A failure while hiding the keyboard is ignored, since the query does not
                        // depend on it.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(btnConsultar.getWindowToken(), 0);
                    } catch (Exception ex) {}
                } else {
                    Toast.makeText(ConsultaRemisionesActivity.this, R.string.msgConexionInternet, Toast.LENGTH_SHORT).show();
                }
                btnConsultar.setClickable(true);
            }
        });
    }

    /**
     * Rebuilds the list from tmp_remisiones each time the screen returns to the front. Exceptions
     * from the lookup or the requery are swallowed, so a failed reload shows no error.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            BuscarRemisiones();
            cursor.requery();
        } catch (Exception e) {}
    }

    /**
     * Replaces the list's cursor and adapter with a fresh filtered query of tmp_remisiones. The
     * old cursor is closed first, and the TransitoDB helper is closed and recreated so each call
     * uses a new helper. The from and to arrays pair each column with the row view at the same
     * index.
     */
    void BuscarRemisiones() {
        final String[] from = new String[] {
                "_id", "placa", "fecha", "lugar", "monto", "articulos"};
        final int[] to = new int[] {
                R.id.tv_remision_boleta,
                R.id.tv_remision_placa,
                R.id.tv_remision_fecha,
                R.id.tv_remision_lugar,
                R.id.tv_remision_monto,
                R.id.tv_remision_articulos};

        if (cursor != null) cursor.close();
        dbTransito.close();
        dbTransito = new TransitoDB(this);
        // The filter is the plate type, a hyphen, then the typed number with apostrophes removed
        // and trimmed: type "P" and input " 12'3 " give "P-123".
        String filtro = vTipoPlaca + "-" + txtPlaca.getText().toString().replace("'", "").trim();

        cursor = dbTransito.getRemisiones(filtro);

        cursorAdapter = new SimpleCursorAdapter(this, R.layout.busquedaremisionescontrolinfo,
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

        lstResultados.setAdapter(cursorAdapter);
        // The count comes from the cursor just bound, so the label matches the rows shown.
        lblResultados.setText("RESULTADO: " + cursor.getCount() + " Remisiones");
    }

    /**
     * Runs on the AsyncTask's background thread. It sends tipo_placa, id_dispositivo and
     * numero_placa (cleaned the same way as the local filter) to consultaPlaca, then copies the
     * reply into tmp_remisiones. Any network, parsing or missing-element exception ends the work
     * and puts its message in strError. Rows inserted before that point remain, since no
     * transaction wraps the loop.
     */
    void ConsultaRemisionesWs() {
        //Construir Parametros del Web Service
        String NAMESPACE = strUrl + "/app/ws/";
        String METHOD_NAME = "consultaPlaca";
        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
        String URL = strUrl + "/app/ws/ws_consulta_remisiones.php?wsdl";
        TransitoDB dbTransitoAsync = new TransitoDB(this);
        SQLiteDatabase db_asinc = dbTransitoAsync.getWritableDatabase();
        
        try {
            //Ejecutar Web Service
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            //Asignar Parametros
            request.addProperty("tipo_placa", vTipoPlaca);
            request.addProperty("numero_placa", txtPlaca.getText().toString().replace("'", "").trim());
            request.addProperty("id_dispositivo", strIdDispositivo);
            
            SoapSerializationEnvelope enve = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
            // Selects ksoap2's non-.NET serialization for the request envelope.
            enve.dotNet = false;
            enve.setOutputSoapObject(request);
            
            HttpTransportSE ht = new HttpTransportSE(URL);
            
            //Se agrega para grabar la trasanccion
            ht.debug = true;
            
            List <HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            // These headers ask the server not to keep the connection open after this call.
            headerList.add(new HeaderProperty("connection", "close"));
            headerList.add(new HeaderProperty("KeepAlive", "false"));
            
            ht.call(SOAP_ACTION, enve, headerList);
            strResultado = enve.getResponse().toString();
            
            ht.reset();
            ht.getServiceConnection().disconnect();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(strResultado)));
            // normalize merges adjacent text nodes, so each field's value is the first child of
            // its element, as the getNodeValue chains below expect.
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("ERROR");
            // strErrorWs ends up with the CODIGO text of the first ERROR element; with no ERROR
            // element it stays empty and the rows are imported.
            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Element elementError = (Element) nodeList.item(0);
                strErrorWs = elementError.getElementsByTagName("CODIGO").item(0).getChildNodes().item(0).getNodeValue();
            }
            // Only code "1" suppresses the import; any other code, or none, lets the DATO rows
            // through.
            if (!"1".equals(strErrorWs)) {
                NodeList nodeLstAdj = doc.getElementsByTagName("DATO");
                for (int s = 0; s < nodeLstAdj.getLength(); s++) {
                    Element elementAdj = (Element) nodeLstAdj.item(s);

                    // An element that is missing or has no text makes these chained calls throw,
                    // which abandons the remaining rows through the catch.
                    String serie = elementAdj.getElementsByTagName("serie").item(0).getChildNodes().item(0).getNodeValue();
                    String boleta = elementAdj.getElementsByTagName("boleta").item(0).getChildNodes().item(0).getNodeValue();
                    // A non-blank serie is prefixed to the ticket number: serie " A " and boleta
                    // "123" give "A-123". A blank serie leaves boleta as sent.
                    if (!serie.trim().equals("")) {
                        boleta = serie.trim() + "-" + boleta;
                    }

                    // Values are bound as parameters, so quotes in the reply cannot break the
                    // statement.
                    db_asinc.execSQL("insert into tmp_remisiones (boleta, placa, fecha, lugar, monto, articulos) values (?, ?, ?, ?, ?, ?)",
                            new Object[] {
                                    boleta,
                                    elementAdj.getElementsByTagName("placa").item(0).getChildNodes().item(0).getNodeValue(),
                                    elementAdj.getElementsByTagName("fecha_infraccion").item(0).getChildNodes().item(0).getNodeValue(),
                                    elementAdj.getElementsByTagName("lugar_infraccion").item(0).getChildNodes().item(0).getNodeValue(),
                                    elementAdj.getElementsByTagName("valor_infraccion").item(0).getChildNodes().item(0).getNodeValue(),
                                    elementAdj.getElementsByTagName("articulos").item(0).getChildNodes().item(0).getNodeValue()});
                }
            }
        } catch (Exception e) {
            strError = e.getMessage();
        }
        // Reached on both paths because the catch does not rethrow.
        db_asinc.close();
    }

    /**
     * Binds the spinner to the plate-type cursor from TransitoDB and shows its nombre column. An
     * empty catalogue disables the spinner, the plate field and the button, because no query can
     * be built without a plate type.
     */
    private void cargarTipoPlaca() {
        //Obtener Tipos de Placa
        Cursor cursor = dbTransito.getTipoPlaca();

        final String[] from = new String[] {"nombre"};
        final int[] to = new int[] {R.id.txtSpinner};

        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, cursor, from, to,0);
        spTipoPlaca.setAdapter(dataAdapter);

        if (dataAdapter.getCount() < 1) {
            Toast.makeText(this, "Debe importar los catálogos", Toast.LENGTH_SHORT).show();
            spTipoPlaca.setEnabled(false);
            txtPlaca.setEnabled(false);
            btnConsultar.setEnabled(false);
        }

        spTipoPlaca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter is cursor-based, so the item is the cursor positioned on the
                // selected row. Its _id and nombre become the values that are sent and filtered
                // on.
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
                vIdTipoPlaca = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                vTipoPlaca = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background call, so the
     * progress view covers the form for the whole request.
     */
    private class ConsultaRemisionesAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            ConsultaRemisionesWs();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is reloaded before the toast, so results show even when an error is
            // reported. An exception message wins; otherwise strErrorWs chooses between
            // msgConsultaRealizada and msgDispositivoNoAutorizado.
            BuscarRemisiones();
            showProgress(false);
            if (!"".equals(strError)) {
                Toast.makeText(ConsultaRemisionesActivity.this, "Error: " + strError, Toast.LENGTH_SHORT).show();
            } else if (!"1".equals(strErrorWs)) {
                Toast.makeText(ConsultaRemisionesActivity.this, R.string.msgConsultaRealizada, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ConsultaRemisionesActivity.this, R.string.msgDispositivoNoAutorizado, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Swaps the form and the progress view. On API 13 and above it sets the final visibility at
     * once, fades alpha over the platform's short animation time and sets visibility again when
     * each fade ends. On older versions it only toggles visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Each handled item starts its screen and finishes this one, so activities do not pile up;
        // choosing action_remisiones restarts this screen with a fresh form.
        switch (id){
            case R.id.action_articulos:
                startActivity(new Intent(this, ConsultaArticuloActivity.class));
                finish();
                return true;
            case R.id.action_importar_catalogos:
                startActivity(new Intent(this, ImportarCatalogosActivity.class));
                finish();
                return true;
            case R.id.action_configuracion:
                startActivity(new Intent(this, ConfiguracionActivity.class));
                finish();
                return true;
            case R.id.action_inicio:
                startActivity(new Intent(this, InicioActivity.class));
                finish();
                return true;
            case R.id.action_remisiones:
                startActivity(new Intent(this, ConsultaRemisionesActivity.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

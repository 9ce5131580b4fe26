/*
 * Replaces the local plate-type and article catalogues with copies downloaded from the configured
 * SOAP service. A click checks connectivity and the stored URL, clears strError and starts
 * ImportarCatalogosAsync. That task hides the form behind a progress view and runs
 * ImportarTipoPlaca, then ImportarArticulos, on a background thread. Each import deletes its table
 * and inserts every DATO element of the reply inside one transaction, so a failure leaves that
 * table's old rows. strError, shared by both imports, decides the final toast.
 */
package com.daldenor.hyttransitoapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class ImportarCatalogosActivity extends AppCompatActivity {
    private Button btnImportar;

    private View mProgressView;
    private View mFormView;

    String strUrl = "";
    String strResultado = "";
    /**
     * Null until a click sets it to "" before the task starts; each failing import overwrites it
     * with its exception message.
     */
    String strError;
    TransitoDB dbTransito = new TransitoDB(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importar_catalogos);

        btnImportar = findViewById(R.id.btnImportar);
        mFormView = findViewById(R.id.importar_catalogos_form);
        mProgressView = findViewById(R.id.importar_catalogos_progress);

        btnImportar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The import runs asynchronously, so the button becomes clickable again at the end
                // of this handler, not when the import ends.
                btnImportar.setClickable(false);
                //Verificar Conexion
                if (TransitoUtil.TieneConexionInternet(ImportarCatalogosActivity.this)) {
                    //Obtener Url del Ws
                    strUrl = dbTransito.getUrlWebService();
                    if (strUrl.trim().equals("")) {
                        Toast.makeText(ImportarCatalogosActivity.this, R.string.msgConfigurarUrl, Toast.LENGTH_SHORT).show();
                    } else {
                        // Cleared before each run so the previous run's error is not reported
                        // again.
                        strError = "";
                        new ImportarCatalogosAsync().execute();
                    }
                } else {
                    Toast.makeText(ImportarCatalogosActivity.this, R.string.msgConexionInternet, Toast.LENGTH_SHORT).show();
                }
                btnImportar.setClickable(true);
            }
        });
    }

    /**
     * Empties both catalogue tables directly, without the transactions the import methods use, so
     * nothing brings the rows back if a later step fails.
     */
    void BorrarDatos() {
        SQLiteDatabase db = dbTransito.getWritableDatabase();
        // Borrar Tipo de Placa
        db.execSQL("DELETE FROM tipo_placa");
        // Borrar Articulos
        db.execSQL("DELETE FROM articulos");
    }

    /**
     * Downloads plate types through consultaCatTipoPlaca, which takes no parameters, and rewrites
     * tipo_placa with them. The delete and the inserts share one transaction opened before the
     * request.
     */
    void ImportarTipoPlaca() {
        //Construir Parametros del Web Service
        String NAMESPACE = strUrl + "/app/ws/";
        String METHOD_NAME = "consultaCatTipoPlaca";
        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
        String URL = strUrl + "/app/ws/ws_consulta_remisiones.php?wsdl";
        // Comes from the activity's shared helper and is closed at the end, so the next import
        // reopens it through getWritableDatabase.
        SQLiteDatabase db_async = dbTransito.getWritableDatabase();
        // El borrado se deshace si la descarga falla
        db_async.beginTransaction();

        // Borrar Tipo de Placa
        db_async.execSQL("DELETE FROM tipo_placa");

        try {
            //Ejecutar Web Service
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            SoapSerializationEnvelope enve = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
            enve.dotNet = false;
            enve.setOutputSoapObject(request);

            HttpTransportSE ht = new HttpTransportSE(URL);
            
            //Se agrega para grabar la trasanccion
            ht.debug = true;
            
            List <HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("connection", "close"));
            headerList.add(new HeaderProperty("KeepAlive", "false"));
            
            ht.call(SOAP_ACTION, enve, headerList);
            strResultado = enve.getResponse().toString();
            
            ht.reset();
            ht.getServiceConnection().disconnect();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(strResultado)));
            doc.getDocumentElement().normalize();
            // Each DATO needs non-empty id_tipo_placa and tipo_placa children; a missing one
            // throws and discards the whole table's changes.
            NodeList nodeLstAdj = doc.getElementsByTagName("DATO");
            for (int s = 0; s < nodeLstAdj.getLength(); s++) {
                Element elementAdj = (Element) nodeLstAdj.item(s);

                db_async.execSQL("INSERT INTO tipo_placa (id_tipo_placa, tipo_placa) VALUES (?, ?)",
                new Object[] {
                        elementAdj.getElementsByTagName("id_tipo_placa").item(0).getChildNodes().item(0).getNodeValue(),
                        elementAdj.getElementsByTagName("tipo_placa").item(0).getChildNodes().item(0).getNodeValue()});
            }
            // The transaction is marked successful only after the last insert. An exception skips
            // this, so endTransaction rolls back the delete and any rows added; otherwise it
            // commits.
            db_async.setTransactionSuccessful();
        } catch (Exception e) {
            strError = e.getMessage();
        }
        db_async.endTransaction();
        db_async.close();
    }

    /**
     * Same flow as ImportarTipoPlaca for the article catalogue. consultaCatArticulos fills
     * articulos with codigo_articulo, descripcion and monto from each DATO, in one transaction
     * with the delete.
     */
    void ImportarArticulos() {
        String NAMESPACE = strUrl + "/app/ws/";
        String METHOD_NAME = "consultaCatArticulos";
        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
        String URL = strUrl + "/app/ws/ws_consulta_remisiones.php?wsdl";
        SQLiteDatabase db_async = dbTransito.getWritableDatabase();
        // El borrado se deshace si la descarga falla
        db_async.beginTransaction();

        // Borrar articulos
        db_async.execSQL("DELETE FROM articulos");

        try {
            //Ejecutar Web Serivce
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope enve = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
            enve.dotNet = false;
            enve.setOutputSoapObject(request);

            HttpTransportSE ht = new HttpTransportSE(URL);
            
            //Se agrega para grabar la trasanccion
            ht.debug = true;
            
            List <HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("connection", "close"));
            headerList.add(new HeaderProperty("KeepAlive", "false"));
            
            ht.call(SOAP_ACTION, enve, headerList);
            ht.getServiceConnection().disconnect();
            strResultado = enve.getResponse().toString();
            
            ht.reset();
            ht.getServiceConnection().disconnect();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(strResultado)));
            doc.getDocumentElement().normalize();
            NodeList nodeLstAdj = doc.getElementsByTagName("DATO");
            for (int s = 0; s < nodeLstAdj.getLength(); s++) {
                Element elementAdj = (Element) nodeLstAdj.item(s);

                // A row with a missing or empty field throws here, which discards every article
                // inserted so far along with the delete.
                db_async.execSQL("INSERT INTO articulos (codigo_articulo, descripcion, monto) VALUES (?, ?, ?)",
                new Object[] {
                        elementAdj.getElementsByTagName("codigo_articulo").item(0).getChildNodes().item(0).getNodeValue(),
                        elementAdj.getElementsByTagName("descripcion").item(0).getChildNodes().item(0).getNodeValue(),
                        elementAdj.getElementsByTagName("monto").item(0).getChildNodes().item(0).getNodeValue()});
            }
            db_async.setTransactionSuccessful();
        } catch (Exception e) {
            // strError keeps only the latest failure, because success never clears it: if plate
            // types fail and articles succeed, the plate-type message is still reported.
            strError = e.getMessage();
        }
        db_async.endTransaction();
        db_async.close();
    }

    private class ImportarCatalogosAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            // The imports run one after the other on the same background thread. Each commits or
            // rolls back on its own, so one catalogue can be replaced while the other keeps its
            // old data.
            ImportarTipoPlaca();
            ImportarArticulos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Any strError other than "" gives the error toast; only when it is still "" does
            // msgProcesoFinalizado show.
            showProgress(false);
            if (!"".equals(strError)) {
                Toast.makeText(ImportarCatalogosActivity.this, "Error: " + strError, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ImportarCatalogosActivity.this, R.string.msgProcesoFinalizado, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Swaps the form and the progress view. On API 13 and above visibility is set immediately,
     * alpha fades over the short animation time, and visibility is set again when each fade ends;
     * older versions only toggle visibility.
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

        // Each handled item opens its activity and finishes this one; choosing
        // action_importar_catalogos restarts this screen.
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
}

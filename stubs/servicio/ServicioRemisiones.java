// Stand-in for the remisiones web service (<url>/app/ws/ws_consulta_remisiones.php), which can't be
// had here: a small SOAP 1.1 server on the JDK's HTTP server. It answers the three methods that the
// app calls, each from the data in datos.txt beside this file.
// Start it: java stubs/servicio/ServicioRemisiones.java [puerto] [datos]
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the data file once at construction, skipping blank lines and lines starting with "#",
 * splitting each remaining line on "|" and filing the fields after the first under the first field
 * as the row type. It then serves SOAP 1.1 on the loopback address. Each request's first Body
 * child names the method, and that child's child elements become the parameters. The reply wraps
 * escaped result XML in a return element. consultaPlaca answers ERROR code 1 unless id_dispositivo
 * matches a dispositivo row. Otherwise it returns the remision rows whose third field equals
 * tipo_placa-numero_placa, ignoring case. Parse errors and unknown methods give an HTTP 500 Fault.
 */
public class ServicioRemisiones {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    // Campos de cada DATO, en el orden de las columnas de datos.txt
    private static final String[] TIPO_PLACA = {"id_tipo_placa", "tipo_placa"};
    private static final String[] ARTICULO = {"codigo_articulo", "descripcion", "monto"};
    private static final String[] REMISION = {"serie", "boleta", "placa", "fecha_infraccion",
            "lugar_infraccion", "valor_infraccion", "articulos"};

    private final Map<String, List<String[]>> datos = new HashMap<>();
    private final HttpServer server;

    public ServicioRemisiones(int puerto, Path archivo) throws IOException {
        for (String linea : Files.readAllLines(archivo, StandardCharsets.UTF_8)) {
            if (linea.isBlank() || linea.startsWith("#")) {
                continue;
            }
            String[] campos = linea.split("\\|", -1);
            datos.computeIfAbsent(campos[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(campos, 1, campos.length));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/app/ws/ws_consulta_remisiones.php", this::atender);
        server.start();
    }

    public int getPuerto() {
        return server.getAddress().getPort();
    }

    public void detener() {
        server.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        int estado = 200;
        String cuerpo;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document pedido = factory.newDocumentBuilder().parse(intercambio.getRequestBody());
            Element metodo = hijos(pedido.getElementsByTagNameNS(ENV, "Body").item(0)).get(0);
            Map<String, String> parametros = new HashMap<>();
            for (Element parametro : hijos(metodo)) {
                parametros.put(parametro.getLocalName(), parametro.getTextContent());
            }
            String nombre = metodo.getLocalName() + "Response";
            cuerpo = "<ns1:" + nombre + " xmlns:ns1=\"" + escapar(metodo.getNamespaceURI()) + "\"><return>"
                    + escapar(responder(metodo.getLocalName(), parametros)) + "</return></ns1:" + nombre + ">";
        } catch (Exception e) {
            estado = 500;
            cuerpo = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
                    + escapar(String.valueOf(e.getMessage())) + "</faultstring></SOAP-ENV:Fault>";
        }
        byte[] respuesta = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
                + "\"><SOAP-ENV:Body>" + cuerpo + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        intercambio.sendResponseHeaders(estado, respuesta.length);
        try (OutputStream out = intercambio.getResponseBody()) {
            out.write(respuesta);
        }
    }

    // El texto XML que el servicio devuelve para un metodo y sus parametros
    private String responder(String metodo, Map<String, String> parametros) {
        StringBuilder xml = new StringBuilder("<RESULTADO>");
        switch (metodo) {
            case "consultaCatTipoPlaca":
                for (String[] fila : filas("tipo_placa")) {
                    dato(xml, TIPO_PLACA, fila);
                }
                break;
            case "consultaCatArticulos":
                for (String[] fila : filas("articulo")) {
                    dato(xml, ARTICULO, fila);
                }
                break;
            case "consultaPlaca":
                boolean autorizado = false;
                for (String[] fila : filas("dispositivo")) {
                    autorizado |= fila[0].equals(parametros.get("id_dispositivo"));
                }
                if (!autorizado) {
                    xml.append("<ERROR><CODIGO>1</CODIGO><DESCRIPCION>Dispositivo no autorizado</DESCRIPCION></ERROR>");
                    break;
                }
                String placa = parametros.get("tipo_placa") + "-" + parametros.get("numero_placa");
                for (String[] fila : filas("remision")) {
                    if (fila[2].equalsIgnoreCase(placa)) {
                        dato(xml, REMISION, fila);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Metodo desconocido: " + metodo);
        }
        return xml.append("</RESULTADO>").toString();
    }

    private List<String[]> filas(String tipo) {
        return datos.getOrDefault(tipo, new ArrayList<>());
    }

    private static void dato(StringBuilder xml, String[] campos, String[] valores) {
        xml.append("<DATO>");
        for (int i = 0; i < campos.length; i++) {
            xml.append('<').append(campos[i]).append('>').append(escapar(valores[i])).append("</").append(campos[i]).append('>');
        }
        xml.append("</DATO>");
    }

    private static List<Element> hijos(Node padre) {
        List<Element> elementos = new ArrayList<>();
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                elementos.add((Element) n);
            }
        }
        return elementos;
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path archivo = Paths.get(args.length > 1 ? args[1] : "stubs/servicio/datos.txt");
        new ServicioRemisiones(puerto, archivo);
        System.out.println("Servicio de remisiones en http://localhost:" + puerto + "/app/ws/ws_consulta_remisiones.php");
    }
}

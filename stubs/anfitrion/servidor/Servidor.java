// Stand-in for the app's update server, which can't be had here: a small working replacement on the JDK's own HTTP server.
// Start: java stubs/anfitrion/servidor/Servidor.java PORT FOLDER (it listens on 127.0.0.1 only).
// FOLDER holds the web packages, named <app id>-<version>.zip. For ?ap=<app id>, /$/aplicaciones/toma-aplicacion.php
// answers {"vs": its highest version, "rp": that package's address}, or {} when it holds none for that app;
// /paquetes/<file> serves the package. Both answer any method.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Servidor {
    public static void main(String[] args) throws IOException {
        HttpServer servidor = Inicia(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("http://127.0.0.1:" + servidor.getAddress().getPort() + " serves " + args[1]);
    }

    public static HttpServer Inicia(int puerto, final File carpeta) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/$/aplicaciones/toma-aplicacion.php", intercambio -> {
            String aplicacion = "";
            String consulta = intercambio.getRequestURI().getRawQuery();
            for (String parametro : (consulta == null ? "" : consulta).split("&")) {
                if (parametro.startsWith("ap=")) aplicacion = URLDecoder.decode(parametro.substring(3), StandardCharsets.UTF_8);
            }
            int version = 0;
            String paquete = null;
            File[] archivos = carpeta.listFiles();
            for (File archivo : archivos == null ? new File[0] : archivos) {
                String nombre = archivo.getName();
                if (!nombre.startsWith(aplicacion + "-") || !nombre.endsWith(".zip")) continue;
                try {
                    int numero = Integer.parseInt(nombre.substring(aplicacion.length() + 1, nombre.length() - 4));
                    if (numero > version) {
                        version = numero;
                        paquete = nombre;
                    }
                } catch (NumberFormatException e) {
                    // not a version number: not a package of this app
                }
            }
            String respuesta = (paquete == null) ? "{}" : "{\"vs\":\"" + version + "\",\"rp\":\"/paquetes/" + paquete + "\"}";
            Responde(intercambio, respuesta.getBytes(StandardCharsets.UTF_8));
        });
        servidor.createContext("/paquetes/", intercambio -> {
            File paquete = new File(carpeta, new File(intercambio.getRequestURI().getPath()).getName());
            if (paquete.isFile()) {
                Responde(intercambio, Files.readAllBytes(paquete.toPath()));
            } else {
                intercambio.sendResponseHeaders(404, -1);
                intercambio.close();
            }
        });
        servidor.start();
        return servidor;
    }

    static void Responde(HttpExchange intercambio, byte[] contenido) throws IOException {
        intercambio.getRequestBody().readAllBytes();
        intercambio.sendResponseHeaders(200, contenido.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(contenido);
        }
    }
}

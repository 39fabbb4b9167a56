/*
 * Static helpers for files on the device and downloads from a URL: existence checks, recursive
 * search and delete, move, folder creation, text read and write, saving a bitmap as PNG and zip
 * extraction. The two network methods each start a new thread and hand their result back on the UI
 * thread through Aplicacion.actividad, so Aplicacion.Inicia must have run; the callbacks use the
 * two nested interfaces. The reading, writing and unzipping methods catch exceptions and print
 * them instead of throwing.
 */
package co.evdara;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Trabaja con archivos en el dispositivo o red.
 * 
 * Requiere de los siguientes permisos en el manifiesto:
 * <uses-permission android:name="android.permission.INTERNET"/>
 * <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
 * <uses-permission android:name="android.permission.READ_EXTERNAL_STORAGE"/>
 */

public class Archivos {
    //Interfaz para obtener texto:
    public interface AccionRecibeTexto {
        /**
         * Called on the UI thread with the downloaded text, which is empty or partial if the
         * download failed.
         */
        public void RecibeTexto(String texto);
    }

    //Interfaz para avisar que terminó una acción:
    public interface AccionRecibe {
        /**
         * Called on the UI thread only after GuardaRed has finished writing the file.
         */
        public void Recibe();
    }

    public static boolean Existe(String ruta) {
        //Verifica si un archivo o carpeta existe:
        if (TextUtils.isEmpty(ruta)) return false;
        return new File(ruta).exists();
    }

    public static String Busca(final String nombre, String desde) {
        //Busca un archivo a partir de una carpeta:
        if (TextUtils.isEmpty(nombre) || TextUtils.isEmpty(desde)) return "";
        // Depth-first; the first match in listFiles order wins, and that order is not sorted.
        File archivo = BuscaRecursivo(nombre, new File(desde));
        return (archivo == null) ? "" : archivo.getAbsolutePath();
    }

    static File BuscaRecursivo(String nombre, File desde) {
        //Busca un archivo a partir de una carpeta (recursivamente):
        if (TextUtils.isEmpty(nombre) || desde == null) return null;
        // Only files are matched by name; a folder with that name is searched into, never
        // returned.
        if (desde.isDirectory()) {
            File[] contenido = desde.listFiles();
            // listFiles gives null when the folder can't be read, which ends this branch without a
            // match.
            if (contenido == null) return null;
            for (File ciclar : contenido) {
                File buscar = BuscaRecursivo(nombre, ciclar);
                if (buscar != null) return buscar;
            }
        } else if (desde.getName().equals(nombre)) {
            return desde;
        }
        return null;
    }

    public static boolean Mueve(String deRuta, String haciaRuta) {
        //Mueve una carpeta o archivo:
        if (TextUtils.isEmpty(deRuta) || TextUtils.isEmpty(haciaRuta)) return false;
        // renameTo reports failure as false instead of throwing.
        return new File(deRuta).renameTo(new File(haciaRuta));
    }

    /**
     * Creates missing parents too; returns false when the folder already exists.
     */
    public static boolean CreaDirectorios(String ruta) {
        //Crea uno o varios directorios:
        return new File(ruta).mkdirs();
    }

    public static void GuardaTexto(String ruta, String texto) {
        //Guarda un archivo de texto en el dispositivo:
        if (TextUtils.isEmpty(ruta)) return;
        if (TextUtils.isEmpty(texto)) texto = "";
        try {
            new File(ruta).getParentFile().mkdirs();
            // PrintWriter truncates an existing file; the text is written in UTF-8 with no line
            // ending added.
            PrintWriter archivo = new PrintWriter(ruta, "UTF-8");
            try {
                archivo.write(texto);
            } finally {
                archivo.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String CargaTexto(String ruta) {
        //Carga un archivo de texto desde el dispositivo:
        if (TextUtils.isEmpty(ruta)) return "";
        StringBuilder texto = new StringBuilder();
        try {
            BufferedReader archivo = new BufferedReader(new FileReader(ruta));
            try {
                for (;;) {
                    String linea = archivo.readLine();
                    if (linea == null) break;
                    // Lines are joined with '\n' and no trailing newline, so "a\r\nb\n" reads back
                    // as "a\nb"; FileReader uses the platform default charset.
                    if (texto.length() > 0) texto.append('\n');
                    texto.append(linea);
                }
            } finally {
                archivo.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return texto.toString();
    }

    public static void CargaTextoRed(final String ruta, final AccionRecibeTexto recibe) {
        //Carga un archivo de texto desde la red:
        if (TextUtils.isEmpty(ruta)) return;
        // Network access runs on its own thread, since Android does not allow it on the main
        // thread.
        Thread infoRed = new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder texto = new StringBuilder();
                try {
                    URL url = new URL(ruta);
                    URLConnection conexion = url.openConnection();
                    conexion.setDoOutput(false);
                    conexion.connect();
                    BufferedReader archivo = new BufferedReader(new InputStreamReader(conexion.getInputStream(), "UTF-8"));
                    try {
                        for (;;) {
                            String linea = archivo.readLine();
                            if (linea == null) break;
                            texto.append(linea);
                            // Unlike CargaTexto, every line including the last gets a '\n', so
                            // "a\nb" arrives as "a\nb\n".
                            texto.append('\n');
                        }
                    } finally {
                        archivo.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The callback runs even after a failure, with whatever text was read by then.
                if (recibe != null) {
                    Aplicacion.actividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recibe.RecibeTexto(texto.toString());
                        }
                    });
                }
            }
        });
        infoRed.start();
    }

    public static void GuardaRed(final String rutaRed, final String rutaEquipo, final AccionRecibe recibe) {
        //Guarda un archivo desde la red:
        if (TextUtils.isEmpty(rutaRed) || TextUtils.isEmpty(rutaEquipo)) return;
        Thread infoRed = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(rutaRed);
                    URLConnection conexion = url.openConnection();
                    conexion.setDoOutput(false);
                    conexion.connect();
                    InputStream descarga = new BufferedInputStream(conexion.getInputStream(), 8192);
                    // Overwrites rutaEquipo; its folder must already exist.
                    OutputStream guarda = new FileOutputStream(rutaEquipo);
                    byte data[] = new byte[1024];
                    int contador;
                    try {
                        while ((contador = descarga.read(data)) != -1) guarda.write(data, 0, contador);
                        guarda.flush();
                    } finally {
                        guarda.close();
                        descarga.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the callback is skipped, and a partly written file may remain.
                    return;
                }
                if (recibe != null) {
                    Aplicacion.actividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recibe.Recibe();
                        }
                    });
                }
            }
        });
        infoRed.start();
    }

    public static File GuardaImagen(String ruta, Bitmap imagen) {
        //Guarda una imagen en el dispositivo:
        if (imagen == null) return null;
        // Without a path the image goes to the cache folder from Aplicacion.Ruta(false), named
        // after the app with ".png", so every such call overwrites the same file.
        if (TextUtils.isEmpty(ruta)) ruta = Aplicacion.Ruta(false) + "/" + Textos.NombreArchivo(Aplicacion.nombre) + ".png";
        try {
            File rutaGenerada = new File(ruta);
            FileOutputStream guardaArchivo = new FileOutputStream(rutaGenerada);
            try {
                // PNG is lossless, so the quality argument 0 has no effect.
                imagen.compress(Bitmap.CompressFormat.PNG, 0, guardaArchivo);
                guardaArchivo.flush();
            } finally {
                guardaArchivo.close();
            }
            return rutaGenerada;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void Borra(String ruta) {
        //Borra una carpeta o archivo:
        if (TextUtils.isEmpty(ruta)) return;
        BorraRecursivo(new File(ruta));
    }

    static boolean BorraRecursivo(File carpeta) {
        //Borra una carpeta o archivo (recursivamente):
        if (carpeta == null || !carpeta.exists()) return true;
        if (carpeta.isDirectory()) {
            File[] contenido = carpeta.listFiles();
            // Children are deleted first because File.delete only removes empty folders; their
            // results are ignored, so the returned value reflects only the top-level delete.
            if (contenido != null) for (File ciclar : contenido) BorraRecursivo(ciclar);
        }
        return carpeta.delete();
    }

    public static boolean Descomprime(InputStream archivoZip, String carpeta, boolean sinImagenes) {
        //Descomprime un archivo en un lugar especifico (con sinImagenes agrega .nomedia a cada carpeta):
        try {
            ZipInputStream descomprime = new ZipInputStream(new BufferedInputStream(archivoZip));
            try {
                ZipEntry archivoActual;
                byte[] data = new byte[8192];
                // The canonical destination gets a trailing separator so that a sibling such as
                // "/data/out2" does not pass the prefix test for "/data/out".
                String destino = new File(carpeta).getCanonicalPath() + File.separator;
                while ((archivoActual = descomprime.getNextEntry()) != null) {
                    File carpetaArchivo = new File(carpeta, archivoActual.getName());
                    // An entry whose resolved path leaves the destination, such as "../x", stops
                    // the whole extraction with a SecurityException, which is caught and reported
                    // as false; files written before it stay.
                    if (!(carpetaArchivo.getCanonicalPath() + File.separator).startsWith(destino)) throw new SecurityException(archivoActual.getName());
                    // For a file entry carpetaArchivo becomes its parent folder, which must exist
                    // before writing.
                    if (!archivoActual.isDirectory()) carpetaArchivo = carpetaArchivo.getParentFile();
                    if (!carpetaArchivo.isDirectory()) {
                        // If the folder can't be created, the entry is skipped rather than failing
                        // the extraction.
                        if (!carpetaArchivo.mkdirs()) continue;
                    }
                    if (archivoActual.isDirectory()) {
                        // The empty .nomedia file goes only into folders that have their own
                        // directory entry in the zip.
                        if (sinImagenes) Archivos.GuardaTexto(carpetaArchivo.getAbsolutePath() + "/.nomedia", "");
                        continue;
                    }
                    // Reading from the ZipInputStream yields only the current entry's bytes and
                    // returns -1 at that entry's end.
                    FileOutputStream guardaArchivo = new FileOutputStream(new File(carpeta, archivoActual.getName()));
                    try {
                        int contador;
                        while ((contador = descomprime.read(data)) != -1) {
                            guardaArchivo.write(data, 0, contador);
                        }
                    } finally {
                        guardaArchivo.close();
                    }
                }
            } finally {
                // Closing the zip stream also closes archivoZip.
                descomprime.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // True when no exception occurred, even if some entries were skipped because their folder
        // could not be made.
        return true;
    }
}

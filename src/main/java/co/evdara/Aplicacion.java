/*
 * Keeps the running activity and the app's name, id and version code in static fields, and offers
 * helpers built on that activity: storage folder paths, locale codes, runtime permission requests,
 * clipboard text, setting a sound file as the ringtone, and closing the app. Inicia must run
 * before any other method, since each of them reads actividad. Archivos and Mensajes also read
 * actividad and nombre from here.
 */
package co.evdara;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import co.evdara.randomlotterynumbergenerator.BuildConfig;
import co.evdara.randomlotterynumbergenerator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/** Facilita el acceso a la actividad principal y sus propiedades. */

public class Aplicacion {
    /**
     * Shared with the other classes, for example to post results to the UI thread and to create
     * toasts; null until Inicia runs.
     */
    public static Activity actividad;
    public static String nombre, identidad;
    public static int version;

    /**
     * Fills all four fields from the given activity and the build configuration; calling it again
     * replaces them.
     */
    public static void Inicia(Activity tuActividad) {
        actividad = tuActividad;
        nombre = actividad.getString(R.string.app_name);
        identidad = BuildConfig.APPLICATION_ID;
        version = BuildConfig.VERSION_CODE;
    }

    public static String Ruta(boolean deInterno) {
        //Retorna la ruta de la carpeta de la aplicación y la crea si no existe:
        String ruta;
        // deInterno picks the app's files folder on external storage, otherwise its external cache
        // folder.
        if (deInterno) ruta = actividad.getExternalFilesDir(null) + "/";
        else ruta = actividad.getExternalCacheDir() + "/";
        // The returned path ends in the folder name with no trailing slash, so callers add "/"
        // before a file name, as GuardaImagen does.
        ruta += Textos.NombreArchivo(nombre);
        File carpeta = new File(ruta);
        if (!carpeta.exists()) carpeta.mkdirs();
        return ruta;
    }

    /**
     * completo true gives the language name in the device locale, such as "English"; false gives
     * the lowercased code, such as "en".
     */
    public static String Lenguaje(boolean completo) {
        //Retorna el lenguaje del equipo:
        return (completo) ? Locale.getDefault().getDisplayLanguage() : Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * completo true gives the country name, such as "Colombia"; false gives the lowercased code,
     * such as "co".
     */
    public static String Region(boolean completo) {
        //Retorna la region del equipo:
        return (completo) ? Locale.getDefault().getDisplayCountry() : Locale.getDefault().getCountry().toLowerCase();
    }

    public static void PidePermisos(String[] necesarios) {
        //Pide permisos si no se los han dado:
        ArrayList<String> faltantes = new ArrayList<String>();
        // Walks the array from the end, so missing permissions are requested in reverse order of
        // necesarios.
        for (int i = necesarios.length - 1; i >= 0; i--) {
            String necesario = necesarios[i];
            // WRITE_SETTINGS cannot be granted through the runtime dialog, so on API 23 and later,
            // without that right, the system settings screen for this package is opened. It is
            // still checked below like any other entry.
            if (Manifest.permission.WRITE_SETTINGS.equals(necesario)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(actividad)) {
                    Intent prendeWrite = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    prendeWrite.setData(Uri.parse("package:" + actividad.getPackageName()));
                    actividad.startActivity(prendeWrite);
                }
            }
            if (ActivityCompat.checkSelfPermission(actividad, necesario) != PackageManager.PERMISSION_GRANTED) faltantes.add(necesario);
        }
        // Nothing is requested when all are granted; the answer reaches the activity's
        // onRequestPermissionsResult with request code 0.
        if (faltantes.size() > 0) {
            String[] ciclar = new String[faltantes.size()];
            faltantes.toArray(ciclar);
            ActivityCompat.requestPermissions(actividad, ciclar, 0);
        }
    }

    public static void PonePortapapeles(String texto) {
        //Pone texto en el portapapeles:
        if (TextUtils.isEmpty(texto)) texto = "";
        ClipboardManager clip = (ClipboardManager) actividad.getSystemService(Activity.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText(null, texto));
    }

    public static String TomaPortapapeles() {
        //Toma el texto del portapapeles:
        ClipboardManager clip = (ClipboardManager) actividad.getSystemService(Activity.CLIPBOARD_SERVICE);
        // Only the first item is read, and coerceToText turns non-text items such as URIs into
        // text; an empty string is returned when there is no clip.
        return clip.hasPrimaryClip() ? clip.getPrimaryClip().getItemAt(0).coerceToText(actividad).toString() : "";
    }

    public static boolean PoneSonidoLlamada(String rutaSonido, String mime) {
        //Pone sonido como llamada (pide permisos de escritura y de ajustes del sistema):
        PidePermisos(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS });
        // Permissions are requested before the path checks, so even an empty or missing path can
        // bring up the dialogs.
        if (TextUtils.isEmpty(rutaSonido)) return false;
        File archivoSonido = new File(rutaSonido);
        if (!archivoSonido.exists()) return false;
        // Without a MIME type it is taken from the extension: "/sd/tono.mp3" gives "audio/mp3".
        if (TextUtils.isEmpty(mime)) mime = "audio/" + rutaSonido.substring(rutaSonido.lastIndexOf('.') + 1);
        ContentValues datos = new ContentValues();
        datos.put(MediaStore.MediaColumns.DATA, rutaSonido);
        // The title is the file name followed by a fixed symbol and the app name; the app name is
        // also stored as artist.
        datos.put(MediaStore.MediaColumns.TITLE, archivoSonido.getName() + " \uD83C\uDFA7 " + nombre);
        datos.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        datos.put(MediaStore.Audio.AudioColumns.ARTIST, nombre);
        datos.put(MediaStore.MediaColumns.SIZE, archivoSonido.length());
        datos.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        datos.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        datos.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        datos.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver contenidos = actividad.getContentResolver();
        Uri rutaArchivoSonido = MediaStore.Audio.Media.getContentUriForPath(rutaSonido);
        try {
            // Removing any earlier row with the same DATA path before inserting keeps one media
            // row per file, so repeated calls do not add duplicate entries.
            contenidos.delete(rutaArchivoSonido, MediaStore.MediaColumns.DATA + "=?", new String[] { rutaSonido });
            Uri uri = contenidos.insert(rutaArchivoSonido, datos);
            // Any exception from delete, insert or setting the default ringtone is printed and
            // reported as false.
            RingtoneManager.setActualDefaultRingtoneUri(actividad, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void Sale() {
        //Termina la aplicación:
        actividad.finishAffinity();
    }
}

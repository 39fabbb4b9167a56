package co.evdara;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Comparte contenido con otras aplicaciones. */

public class Compartir {
    public static void EnviaMensaje(String direcciones, String asunto, String texto, Uri adjunto) {
        //Abre un mensaje de correo a una o varias direcciones (separadas por coma o punto y coma):
        if (TextUtils.isEmpty(direcciones)) direcciones = "";
        Intent mensaje = new Intent(Intent.ACTION_SEND);
        mensaje.setType("message/rfc822");
        // The split takes commas or semicolons and the spaces around them, so "a@x; b@x" gives two
        // addresses. An empty string gives one empty address.
        mensaje.putExtra(Intent.EXTRA_EMAIL, direcciones.trim().split("\\s*[,;]\\s*"));
        mensaje.putExtra(Intent.EXTRA_SUBJECT, asunto);
        mensaje.putExtra(Intent.EXTRA_TEXT, texto);
        if (adjunto != null) mensaje.putExtra(Intent.EXTRA_STREAM, adjunto);
        // startActivity throws when no app takes the intent. The failure is only printed and never
        // reaches the caller.
        try {
            Aplicacion.actividad.startActivity(mensaje);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

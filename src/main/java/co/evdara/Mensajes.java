/*
 * Shows short toasts by reusing one static Toast, created on first use from Aplicacion.actividad,
 * so each call replaces the shown text.
 */
package co.evdara;

import android.text.TextUtils;
import android.widget.Toast;

/** Genera mensajes tipo toast. */

public class Mensajes {
    static Toast mensaje;

    public static void Muestra(String texto) {
        //Muestra un mensaje breve:
        if (TextUtils.isEmpty(texto)) return;
        if (mensaje == null) mensaje = Toast.makeText(Aplicacion.actividad, "", Toast.LENGTH_SHORT);
        mensaje.setText(texto);
        mensaje.show();
    }
}

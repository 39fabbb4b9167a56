package co.evdara;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Abre direcciones fuera de la aplicación. */

public class Navegacion {
    public static void AbreWeb(String url) {
        //Abre una dirección en el navegador:
        if (TextUtils.isEmpty(url)) return;
        // With no app to open the address, startActivity throws. This is only printed.
        try {
            Aplicacion.actividad.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

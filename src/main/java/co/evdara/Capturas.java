package co.evdara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

/** Captura imágenes de las vistas. */

public class Capturas {
    public static Bitmap CapturaPagina(WebView pagina) {
        //Captura la página como se ve (null si aún no tiene tamaño):
        if (pagina == null || pagina.getWidth() <= 0 || pagina.getHeight() <= 0) return null;
        // Bitmap.createBitmap throws on a zero width or height, which is why the size check above
        // returns null first.
        Bitmap imagen = Bitmap.createBitmap(pagina.getWidth(), pagina.getHeight(), Bitmap.Config.ARGB_8888);
        pagina.draw(new Canvas(imagen));
        return imagen;
    }
}

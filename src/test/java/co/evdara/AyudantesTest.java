/*
 * Exercises the small static helpers of Aplicacion, Archivos, Textos and JSON inside a running
 * MainActivity, so calls that need the app's context, such as the clipboard or the app's folder,
 * have one. A fresh activity is built before each test. The expected values serve as worked
 * examples of how each helper treats empty, invalid and out-of-range input.
 */
package co.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import co.evdara.randomlotterynumbergenerator.MainActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The helpers' own public calls: clipboard, saving an image, text and JSON. */
@RunWith(RobolectricTestRunner.class)
public class AyudantesTest {
    MainActivity actividad;

    /**
     * Runs before every test; setup() takes the activity through create, start and resume before
     * any helper is called.
     */
    @Before
    public void abre() {
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void portapapeles() {
        // An empty clipboard reads as the empty string, and setting null reads back the same way.
        assertEquals("", Aplicacion.TomaPortapapeles());
        Aplicacion.PonePortapapeles("hola");
        assertEquals("hola", Aplicacion.TomaPortapapeles());
        Aplicacion.PonePortapapeles(null);
        assertEquals("", Aplicacion.TomaPortapapeles());
        // A clip that holds only a URI is still read as text: the helper gives the URI's string
        // form.
        actividad.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri(null, Uri.parse("https://servidor.example/")));
        assertEquals("https://servidor.example/", Aplicacion.TomaPortapapeles());
    }

    @Test
    public void guardaImagen() {
        Bitmap imagen = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // A null path falls back to the folder from Ruta(false), with a file named after the app
        // plus .png, and the returned File points there.
        File archivo = Archivos.GuardaImagen(null, imagen);
        assertEquals(new File(Aplicacion.Ruta(false), "Random Lottery Number Generator.png"), archivo);
        // Decoding the saved file and reading a width of 4 shows the pixels were written, not just
        // an empty file.
        assertEquals(4, BitmapFactory.decodeFile(archivo.getPath()).getWidth());
        // A null image, or a path whose folders don't exist, gives null instead of a File.
        assertNull(Archivos.GuardaImagen(Aplicacion.Ruta(false) + "/otra.png", null));
        assertNull(Archivos.GuardaImagen(Aplicacion.Ruta(false) + "/no/existe/otra.png", imagen));
    }

    @Test
    public void textos() {
        // Accents and characters such as # and ! are dropped while letters, digits and spaces
        // stay: "Canción número #1!" becomes "Cancion numero 1".
        assertEquals("Cancion numero 1", Textos.NombreArchivo("Canción número #1!"));
        // Form encoding: a space becomes +, & becomes %26 and ñ becomes its two UTF-8 bytes,
        // %C3%B1.
        assertEquals("a+b%26c%C3%B1", Textos.CodificaURL("a b&cñ"));
        // Surrounding spaces are trimmed before parsing, and text that isn't a number gives the
        // default. In the array form, "x" becomes the default -1, so joining with commas gives
        // "3,-1,5".
        assertEquals(12, Textos.ConvierteEntero(" 12 ", 0));
        assertEquals(7, Textos.ConvierteEntero("doce", 7));
        assertEquals("3,-1,5", Textos.TextoEnteros(Textos.ConvierteEnteros(new String[]{"3", "x", "5"}, -1), ","));
        assertEquals(1.5f, Textos.ConvierteReales(new String[]{"1.5"}, 0)[0], 0);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Textos.MD5("abc"));
        assertTrue(Textos.ValidaEmail("nombre@servidor.example"));
        assertFalse(Textos.ValidaEmail("nombre@"));

        EditText campo = new EditText(actividad);
        campo.setText("hola");
        // The range 1 to 10 runs past the four characters of "hola", so the end is clamped to 4
        // while the start stays at 1.
        Textos.SeleccionaCampo(campo, 1, 10);
        assertEquals(1, campo.getSelectionStart());
        assertEquals(4, campo.getSelectionEnd());
    }

    @Test
    public void json() throws Exception {
        // The number 3 reads back as the text "3", and a missing key gives the default passed in.
        // TomaLista and TomaTabla give an empty array or object when the key holds the other kind.
        // Interpreta gives an empty object for text that isn't JSON, so length() can be called on
        // each result.
        JSONObject datos = JSON.Interpreta("{\"vs\": 3, \"lista\": [{\"n\": 1}], \"tabla\": {\"t\": \"x\"}}");
        assertEquals("3", JSON.TomaTexto(datos, "vs", ""));
        assertEquals("nada", JSON.TomaTexto(datos, "rp", "nada"));
        assertEquals(1, JSON.TomaTabla(JSON.TomaLista(datos, "lista"), 0).getInt("n"));
        assertEquals("x", JSON.TomaTabla(datos, "tabla").getString("t"));
        assertEquals(0, JSON.TomaLista(datos, "tabla").length());
        assertEquals(0, JSON.TomaTabla(datos, "lista").length());
        assertEquals(0, JSON.Interpreta("no es json").length());
    }
}

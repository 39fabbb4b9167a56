/*
 * Drives the JavaScript bridge that MainActivity registers on its WebView under the name _,
 * calling its methods straight from Java. What each call did is read back through Robolectric's
 * shadows: the last script evaluated, the last URL loaded, toasts, started intents, requested
 * permissions and media players. Each test opens the app through Inicio.Abre, so the bridge is
 * taken from a page already past its loading screen. Console lines, alerts and page loads are fed
 * in through the WebView's own clients, which is how the bridge's console routing and its onLog
 * and on handlers are reached.
 */
package co.evdara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;

import co.evdara.randomlotterynumbergenerator.Inicio;
import co.evdara.randomlotterynumbergenerator.MainActivity;
import co.evdara.randomlotterynumbergenerator.R;

import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import medios.AlmacenMedios;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The page's bridge `_`, as MainActivity gives it to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class PaginasTest {
    MainActivity actividad;
    WebView web;
    ShadowWebView pagina;
    Paginas.InterfazJS puente;

    @Before
    public void abre() {
        // Abre idles the main looper for milisegundosCargando, so the WebView has left its loading
        // page before the bridge is fetched.
        actividad = Inicio.Abre();
        web = actividad.findViewById(R.id.pagina);
        pagina = shadowOf(web);
        puente = (Paginas.InterfazJS) pagina.getJavascriptInterface("_");
    }

    void Consola(String mensaje) {
        pagina.getWebChromeClient().onConsoleMessage(new ConsoleMessage(mensaje, "index.js", 3, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void consola() {
        puente.help();
        // With no handler set, help, log, alerts and finished page loads all come back to the page
        // as console.log calls, with the text quoted and slashes escaped, as the expected URL
        // shows.
        assertTrue(pagina.getLastEvaluatedJavascript().startsWith("console.log(\"JavaScript Interface methods: _.help()"));
        puente.log("hola");
        assertEquals("console.log(\"hola\")", pagina.getLastEvaluatedJavascript());
        pagina.getWebChromeClient().onJsAlert(web, "file:///index.html", "aviso", null);
        assertEquals("console.log(\"ALERT: aviso\")", pagina.getLastEvaluatedJavascript());
        pagina.getWebViewClient().onPageFinished(web, "file:///index.html");
        assertEquals("console.log(\"URL: file:\\/\\/\\/index.html\")", pagina.getLastEvaluatedJavascript());

        // Naming a function in onLog reroutes console lines to it. Level, page, line, source and
        // message are joined as shown: pg1 is the first page, and ln3 is the line that Consola
        // reports.
        puente.set("onLog", "registra");
        Consola("hola");
        assertEquals("registra(\"LOG\\/pg1\\/ln3:\\tindex.js\\thola\")", pagina.getLastEvaluatedJavascript());

        puente.set("onLog", "");
        // on compiles its first argument as a regular expression, so "(" throws
        // PatternSyntaxException out to the caller.
        assertThrows(PatternSyntaxException.class, () -> puente.on("(", "roto"));
        // A matching line such as "hoola" calls the named function. After off removes the pattern,
        // act runs a script directly, and the next matching line evaluates nothing, so the last
        // script stays "nada()".
        puente.on("ho+la", "coincide");
        Consola("hoola");
        assertTrue(pagina.getLastEvaluatedJavascript().startsWith("coincide("));
        puente.off("ho+la");
        puente.act("nada()");
        Consola("hoola");
        assertEquals("nada()", pagina.getLastEvaluatedJavascript());
    }

    @Test
    public void mensajesVariablesYFunciones() {
        puente.show("hola");
        assertEquals("hola", ShadowToast.getTextOfLatestToast());
        puente.set("clave", "valor");
        assertEquals("valor", puente.get("clave"));
        // An empty name reads back as empty even right after being set to "valor".
        puente.set("", "valor");
        assertEquals("", puente.get(""));
        // quote gives a JavaScript string literal: the text wrapped in double quotes, with its
        // inner quote escaped.
        assertEquals("\"a\\\"b\"", puente.quote("a\"b"));
        // call runs a Java-side function by name and returns its result as text: initAd gives "1",
        // and an unknown name gives the empty string.
        assertEquals("1", puente.call("initAd", ""));
        assertEquals("", puente.call("noExiste", ""));
        puente.grant(Manifest.permission.CAMERA);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(actividad).getLastRequestedPermission().requestedPermissions);
        // below API 23 the manifest grants WRITE_SETTINGS, and its settings screen doesn't exist
        shadowOf(actividad).clearNextStartedActivities();
        // Lowering SDK_INT to 22 makes grant take its pre-23 path for WRITE_SETTINGS.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        puente.grant(Manifest.permission.WRITE_SETTINGS);
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void navegacionYVariasPaginas() throws Exception {
        puente.open("file:///otra.html");
        assertEquals("file:///otra.html", pagina.getLastLoadedUrl());
        puente.reload();
        assertEquals("window.location.reload(true)", pagina.getLastEvaluatedJavascript());
        // Two entries are pushed onto the history, so b.html is current; reopen(-1) steps one back
        // and lands on a.html.
        pagina.pushEntryToHistory("file:///a.html");
        pagina.pushEntryToHistory("file:///b.html");
        puente.reopen(-1);
        assertEquals("file:///a.html", web.copyBackForwardList().getCurrentItem().getUrl());

        // The app starts with one page. add(-1) appends a second, and page() then reports 1, the
        // new page's index.
        assertEquals(1, puente.count());
        puente.add(-1);
        assertEquals(2, puente.count());
        assertEquals(1, puente.page());
        // select(5) is past the end and leaves page 0 selected, the value that both calls return.
        assertEquals(0, puente.select(0));
        assertEquals(0, puente.select(5));
        // close(-1) returns the index selected afterwards and leaves one page.
        assertEquals(0, puente.close(-1));
        assertEquals(1, puente.count());
        // the page calls the bridge on a thread of its own, where no WebView can be made
        Thread hilo = new Thread(() -> puente.close(-2));
        hilo.start();
        // Espera keeps idling the main looper while the thread runs, so anything the bridge posts
        // there can finish. Afterwards there is still one page, at index 0.
        assertTrue(Inicio.Espera(() -> !hilo.isAlive(), 5000));
        assertEquals(1, puente.count());
        assertEquals(0, puente.page());
        // closing a page before the selected one keeps that page selected
        puente.add(-1);
        puente.add(-1);
        puente.select(1);
        // With three pages and page 1 selected, closing page 0 moves the selected page down to
        // index 0, the value returned.
        assertEquals(0, puente.close(0));
    }

    @Test
    public void agenteYOlvido() {
        // The short name firefox is replaced by a full user agent string ending in Firefox/33.0,
        // while any other text, such as MiNavegador/1.0, is set as it is.
        puente.agent("firefox");
        assertTrue(web.getSettings().getUserAgentString().endsWith("Firefox/33.0"));
        puente.agent("MiNavegador/1.0");
        assertEquals("MiNavegador/1.0", web.getSettings().getUserAgentString());

        CookieManager.getInstance().setCookie("https://servidor.example", "sesion=1");
        // forget clears the cache, the history and the cookies: the cookie set just before it is
        // gone.
        puente.forget();
        assertTrue(pagina.wasClearCacheCalled());
        assertTrue(pagina.wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie("https://servidor.example"));
    }

    @Test
    public void navegadorYCorreo() {
        ShadowActivity sombra = shadowOf(actividad);
        // browse starts an ACTION_VIEW intent carrying the address as its data.
        puente.browse("https://servidor.example/");
        Intent navegador = sombra.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(Uri.parse("https://servidor.example/"), navegador.getData());

        // The address list is split at the semicolon with the spaces around it trimmed, giving two
        // recipients in EXTRA_EMAIL.
        puente.send("a@servidor.example; b@servidor.example", "Asunto", "Texto");
        Intent correo = sombra.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertArrayEquals(new String[]{"a@servidor.example", "b@servidor.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Asunto", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Texto", correo.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void archivos() {
        // The notas folder doesn't exist yet, so save has to create it. Loading a missing file
        // gives the empty string, and the line break survives the round trip.
        String ruta = Aplicacion.Ruta(true) + "/notas/nota.txt";
        assertFalse(puente.exists(ruta));
        assertEquals("", puente.load(ruta));
        puente.save(ruta, "uno\ndos");
        assertTrue(puente.exists(ruta));
        assertEquals("uno\ndos", puente.load(ruta));
    }

    @Test
    public void sonidoYTonoDeLlamada() {
        // The listener keeps the shadow of each MediaPlayer that is made, so the test can check
        // the one that play creates.
        final ArrayList<ShadowMediaPlayer> reproductores = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer reproductor, ShadowMediaPlayer sombra) {
                reproductores.add(sombra);
            }
        });
        String sonido = Aplicacion.Ruta(true) + "/sonido.mp3";
        Archivos.GuardaTexto(sonido, "sonido");
        // Robolectric's MediaPlayer only plays sources it has been told about; registering this
        // file with a 1000 ms duration lets play reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sonido), new ShadowMediaPlayer.MediaInfo(1000, 0));
        puente.play(sonido);
        assertEquals(ShadowMediaPlayer.State.STARTED, reproductores.get(0).getState());

        // AlmacenMedios is registered under the authority media. ringtone gives false for a
        // missing file. For an existing one it gives true and makes it the default ringtone, whose
        // type the provider reports as audio/mp3.
        Robolectric.setupContentProvider(AlmacenMedios.class, "media");
        assertFalse(puente.ringtone(Aplicacion.Ruta(true) + "/no-existe.mp3", ""));
        assertTrue(puente.ringtone(sonido, ""));
        Uri tono = RingtoneManager.getActualDefaultRingtoneUri(actividad, RingtoneManager.TYPE_RINGTONE);
        assertEquals("audio/mp3", actividad.getContentResolver().getType(tono));
    }

    @Test
    public void captura() {
        // While the WebView has no size, capture gives the empty string.
        assertEquals("", puente.capture());
        // Robolectric's WebView takes no frame from layout: give it the one a phone lays out
        ReflectionHelpers.setField(web, "mRight", 320);
        ReflectionHelpers.setField(web, "mBottom", 480);
        // Once the WebView is sized, capture gives a PNG data URL in base64.
        assertTrue(puente.capture().matches("data:image/png;base64,[A-Za-z0-9+/=]{20,}"));
    }
}

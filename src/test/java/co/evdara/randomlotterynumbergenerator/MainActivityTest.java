/*
 * Checks MainActivity's start and update under Robolectric. The activity installs the web package
 * bundled with the app into its folder and opens that package's index. When pointed at the local
 * HTTP server from Servidor, it downloads a newer package, which the next start unpacks and opens.
 * Packages are zips written to a TemporaryFolder that the server serves from, and detiene stops
 * any server a test started. Two starts within one test share the app's folder, so the second
 * activity sees what the first left behind.
 */
package co.evdara.randomlotterynumbergenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import co.evdara.Aplicacion;
import co.evdara.Archivos;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The folder the zips are written to and served from, new for each test.
     */
    @Rule
    public TemporaryFolder paquetes = new TemporaryFolder();
    HttpServer servidor;

    @After
    public void detiene() {
        // A delay of 0 stops the server at once; tests that never start one leave the field null.
        if (servidor != null) servidor.stop(0);
    }

    /**
     * Shadow of the activity's WebView, for reading the last URL it loaded or the last script it
     * evaluated.
     */
    static ShadowWebView Pagina(MainActivity actividad) {
        return shadowOf((WebView) actividad.findViewById(R.id.pagina));
    }

    @Test
    public void iniciaInstalandoElPaqueteIncluidoYAbreSuIndex() {
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity actividad = controlador.get();
        // Right after create and before start, the WebView shows the loading page from the app's
        // raw resources.
        assertEquals("file:///android_res/raw/cargando", Pagina(actividad).getLastLoadedUrl());
        controlador.start().resume().visible();
        // Idling for milisegundosCargando lets the start's posted work finish. By then INTERNET
        // has been requested, the bundled package sits in aplicacion/web with a .nomedia marker
        // and version 1, and its index is loaded.
        ShadowLooper.idleMainLooper(actividad.milisegundosCargando, TimeUnit.MILLISECONDS);
        String datos = Aplicacion.Ruta(true) + "/aplicacion";
        assertEquals(Manifest.permission.INTERNET, shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Archivos.Existe(datos + "/.nomedia"));
        assertEquals(datos + "/web/index.html", actividad.rutaPagina);
        assertTrue(Archivos.CargaTexto(actividad.rutaPagina).contains("Random Lottery Number Generator"));
        assertEquals("1", Archivos.CargaTexto(datos + "/version"));
        assertEquals("file://" + actividad.rutaPagina, Pagina(actividad).getLastLoadedUrl());
        // These are the variables the page reads through the bridge: package name, version code,
        // app name, web folder, and exitOnBack set to "1".
        assertEquals("co.evdara.randomlotterynumbergenerator", actividad.paginas.TomaVariable("application"));
        assertEquals("1009", actividad.paginas.TomaVariable("version"));
        assertEquals("Random Lottery Number Generator", actividad.paginas.TomaVariable("name"));
        assertEquals(datos + "/web", actividad.paginas.TomaVariable("basePath"));
        assertEquals("1", actividad.paginas.TomaVariable("exitOnBack"));
        assertEquals("1", actividad.paginas.EjecutaFuncion("showAd", ""));
    }

    /** Starts the app against the replacement server holding the given versions, and runs the update. */
    MainActivity Actualiza(int... versiones) throws Exception {
        // Each version becomes co.evdara.randomlotterynumbergenerator-<version>.zip, holding
        // nueva/index.html with a line naming that version. This is the file name form the server
        // parses to find the highest version.
        for (int version : versiones) {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                    new File(paquetes.getRoot(), "co.evdara.randomlotterynumbergenerator-" + version + ".zip")));
            zip.putNextEntry(new ZipEntry("nueva/"));
            zip.putNextEntry(new ZipEntry("nueva/index.html"));
            zip.write(("<p>version " + version + "</p>").getBytes("UTF-8"));
            zip.close();
        }
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        servidor = Servidor.Inicia(0, paquetes.getRoot());
        MainActivity actividad = Inicio.Abre();
        // The address is set after Abre but before the looper is idled past
        // milisegundosActualizacion, so the update that runs then contacts this server.
        actividad.rutaServidor = "http://127.0.0.1:" + servidor.getAddress().getPort();
        ShadowLooper.idleMainLooper(actividad.milisegundosActualizacion, TimeUnit.MILLISECONDS);
        return actividad;
    }

    @Test
    public void descargaUnPaqueteMasNuevoYLoAbreAlIniciarDeNuevo() throws Exception {
        // With versions 2 and 3 on the server, the version file has to end at 3, the highest. The
        // download answers on its own thread, so Espera polls for up to 20 s.
        final MainActivity actividad = Actualiza(2, 3);
        assertTrue(Inicio.Espera(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "3".equals(Archivos.CargaTexto(actividad.rutaVersion));
            }
        }, 20000));
        // The downloaded package waits at rutaPaquete, and the running activity keeps going.
        assertTrue(Archivos.Existe(actividad.rutaPaquete));
        assertFalse(actividad.isFinishing());

        // A second start unpacks the waiting package into rutaWeb, takes nueva/index.html as the
        // page, loads it and removes the package.
        MainActivity siguiente = Inicio.Abre();
        assertEquals(actividad.rutaWeb + "/nueva/index.html", siguiente.rutaPagina);
        assertEquals("<p>version 3</p>", Archivos.CargaTexto(siguiente.rutaPagina));
        assertEquals("file://" + siguiente.rutaPagina, Pagina(siguiente).getLastLoadedUrl());
        assertFalse(Archivos.Existe(siguiente.rutaPaquete));
        assertEquals("3", Archivos.CargaTexto(siguiente.rutaVersion));
    }

    @Test
    public void noDescargaUnaVersionQueNoEsMasNueva() throws Exception {
        // The server holds only version 1, equal to the installed one, so Espera runs its full 3 s
        // without a package appearing and the version stays 1.
        final MainActivity actividad = Actualiza(1);
        Inicio.Espera(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Archivos.Existe(actividad.rutaPaquete);
            }
        }, 3000);
        assertFalse(Archivos.Existe(actividad.rutaPaquete));
        assertEquals("1", Archivos.CargaTexto(actividad.rutaVersion));
    }

    @Test
    public void saleSiNoHayPaginaInstaladaCuandoTerminaLaDescarga() throws Exception {
        final MainActivity actividad = Actualiza(2);
        // Deleting the installed web files before the download ends leaves no page to open, so the
        // activity is expected to finish once version 2 is stored.
        Archivos.Borra(actividad.rutaWeb);
        assertTrue(Inicio.Espera(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return actividad.isFinishing();
            }
        }, 20000));
        assertEquals("2", Archivos.CargaTexto(actividad.rutaVersion));
    }

    @Test
    public void unPaqueteIncluidoMasNuevoQueElGuardadoLoReemplaza() {
        MainActivity actividad = Inicio.Abre();
        // The kept copy is marked as version 0, with a package waiting and a changed page. The
        // next start, holding bundled version 1, replaces all three: the package is gone, the
        // version is 1 and the bundled page is back.
        Archivos.GuardaTexto(actividad.rutaVersion, "0");
        Archivos.GuardaTexto(actividad.rutaPaquete, "descargado");
        Archivos.GuardaTexto(actividad.rutaWeb + "/index.html", "guardada");

        MainActivity siguiente = Inicio.Abre();
        assertFalse(Archivos.Existe(siguiente.rutaPaquete));
        assertEquals("1", Archivos.CargaTexto(siguiente.rutaVersion));
        assertTrue(Archivos.CargaTexto(siguiente.rutaPagina).contains("Random Lottery Number Generator"));
    }

    @Test
    public void atrasEjecutaOnBackYSaleSoloConExitOnBack() {
        MainActivity actividad = Inicio.Abre();
        // With onBack set, the back key calls that function. While exitOnBack is empty the
        // activity stays; once it is "1" the activity finishes.
        actividad.paginas.PoneVariable("onBack", "vuelve");
        actividad.paginas.PoneVariable("exitOnBack", "");
        actividad.onBackPressed();
        assertEquals("vuelve()", Pagina(actividad).getLastEvaluatedJavascript());
        assertFalse(actividad.isFinishing());

        actividad.paginas.PoneVariable("exitOnBack", "1");
        actividad.onBackPressed();
        assertTrue(actividad.isFinishing());
    }
}

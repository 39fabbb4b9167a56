package co.evdara.randomlotterynumbergenerator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.evdara.Aplicacion;
import co.evdara.Archivos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: runs MainActivity under Robolectric (mvn -q test -Dtest=Inicio) and prints the page it opens
 * and the version of the web package kept. With -Dservidor=http://127.0.0.1:PORT it also runs the update against
 * that server. The app's folder is kept in target/inicio from one start to the next, as a phone keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    @Test
    public void inicia() throws Exception {
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).create();
        final MainActivity actividad = controlador.get();
        File guardada = new File("target/inicio");
        // The saved folder is copied into the app's data path before start, so the app finds what
        // the last run left.
        Copia(guardada.toPath(), new File(Aplicacion.Ruta(true)).toPath());
        String servidor = System.getProperty("servidor");
        // Set before the activity starts, so the update it runs asks this server.
        if (servidor != null) actividad.rutaServidor = servidor;
        controlador.start().resume().visible();
        // Runs the main looper past the loading page's delay, so the real page has been loaded.
        ShadowLooper.idleMainLooper(actividad.milisegundosCargando, TimeUnit.MILLISECONDS);
        System.out.println(shadowOf(actividad.paginas.paginaPrincipal).getLastLoadedUrl());
        if (servidor != null) {
            // The version before the update, so a newly written one can be told apart.
            final String version = Archivos.CargaTexto(actividad.rutaVersion);
            ShadowLooper.idleMainLooper(actividad.milisegundosActualizacion, TimeUnit.MILLISECONDS);
            Espera(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !version.equals(Archivos.CargaTexto(actividad.rutaVersion));
                }
            }, 20000);
        }
        System.out.println("version: " + Archivos.CargaTexto(actividad.rutaVersion));
        // The saved folder is emptied first, so files deleted during this run don't come back.
        Archivos.Borra(guardada.getPath());
        Copia(new File(Aplicacion.Ruta(true)).toPath(), guardada.toPath());
    }

    /** Starts MainActivity and runs it past its loading page, as the app starts. */
    public static MainActivity Abre() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(actividad.milisegundosCargando, TimeUnit.MILLISECONDS);
        return actividad;
    }

    /** Runs the main looper until the condition holds or the time is up (the network calls answer on their own threads). */
    public static boolean Espera(Callable<Boolean> condicion, long milisegundos) throws Exception {
        long fin = System.currentTimeMillis() + milisegundos;
        // The condition is checked at least once even when no time is given. The 50 ms pause lets
        // other threads answer.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < fin);
        return false;
    }

    static void Copia(Path de, Path hacia) throws IOException {
        // On the first start there is no saved folder, so there is nothing to copy.
        if (!Files.exists(de)) return;
        try (Stream<Path> rutas = Files.walk(de)) {
            // Files.walk gives each folder before its contents, so folders exist before files are
            // copied into them.
            for (Path ruta : (Iterable<Path>) rutas::iterator) {
                Path destino = hacia.resolve(de.relativize(ruta).toString());
                if (Files.isDirectory(ruta)) Files.createDirectories(destino);
                else Files.copy(ruta, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

/*
 * Hosts a locally stored web app inside the view handled by Paginas, choosing between a bundled
 * package and a previously downloaded one by comparing version numbers. Inicia shows a loading
 * page, then on a delayed handler prepares the data folder, settles which package files stay,
 * finds index.html, exposes variables and ad callbacks to the page, and loads it. A second delayed
 * task asks the server for a newer version and saves its package and version number for the next
 * start. The back button lets the page run its onBack handler and decide through exitOnBack
 * whether the activity closes.
 */
package co.evdara.randomlotterynumbergenerator;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import co.evdara.Aplicacion;
import co.evdara.Archivos;
import co.evdara.JSON;
import co.evdara.Paginas;
import co.evdara.Textos;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    //region Properties   
    String rutaPagina;
    String rutaServidor = "https://servidor.example";
    Paginas paginas;
    /**
     * Delay before the setup runnable, in milliseconds; posting even 1 ms lets the loading page be
     * queued first.
     */
    long milisegundosCargando = 1;
    /**
     * Wait before contacting the server, so the update check runs well after the page has started
     * loading.
     */
    long milisegundosActualizacion = 10000;
    String rutaWeb;
    String rutaVersion;
    String rutaPaquete;
    int versionPaquete;
    //endregion

    //region Methods	
    void Inicia() {
        paginas = new Paginas(findViewById(R.id.pagina));
        paginas.Carga("file:///android_res/raw/cargando");
        // Setup runs in a posted runnable rather than directly from onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Aplicacion.PidePermisos(new String[]{
                        Manifest.permission.INTERNET,
                });
                String rutaDatos = Aplicacion.Ruta(true) + "/aplicacion";
                Archivos.CreaDirectorios(rutaDatos);
                // An empty .nomedia file is written in the data folder.
                Archivos.GuardaTexto(rutaDatos + "/.nomedia", "");
                rutaWeb = rutaDatos + "/web";
                rutaVersion = rutaDatos + "/version";
                rutaPaquete = rutaDatos + "/paquete";
                // A missing or non-numeric value converts to 0, so an unset version never wins a
                // comparison.
                int versionIncluida = Textos.ConvierteEntero(getString(R.string.versionPaquete), 0);
                versionPaquete = Textos.ConvierteEntero(Archivos.CargaTexto(rutaVersion), 0);
                // A bundled version above the stored one discards everything stored, e.g. bundled
                // 5 against stored 3 deletes web, version and package, so the later index.html
                // search fails and the bundled copy is reinstalled.
                if (versionIncluida > versionPaquete) {
                    Archivos.Borra(rutaWeb);
                    Archivos.Borra(rutaVersion);
                    Archivos.Borra(rutaPaquete);
                } else if (Archivos.Existe(rutaPaquete)) {
                    // A package left from an earlier download is installed only now, at start, and
                    // deleted afterwards whether or not that worked.
                    try {
                        String rutaTemporal = Aplicacion.Ruta(false) + "/aplicacion/html";
                        // Unpacking goes to a temporary folder first, and the current web folder
                        // is replaced only when this returns true.
                        if (Archivos.Descomprime(new FileInputStream(rutaPaquete), rutaTemporal, true)) {
                            Archivos.Borra(rutaWeb);
                            Archivos.Mueve(rutaTemporal, rutaWeb);
                        }
                        Archivos.Borra(rutaTemporal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Archivos.Borra(rutaPaquete);
                }
                rutaPagina = Archivos.Busca("index.html", rutaWeb);
                // No index.html found means the folder is empty or broken, so the bundled raw
                // package is extracted and its version recorded.
                if (TextUtils.isEmpty(rutaPagina)) {
                    Archivos.Borra(rutaWeb);
                    Archivos.Borra(rutaVersion);
                    Archivos.Descomprime(getResources().openRawResource(R.raw.paquete), rutaWeb, true);
                    Archivos.GuardaTexto(rutaVersion, "" + versionIncluida);
                    versionPaquete = versionIncluida;
                    rutaPagina = Archivos.Busca("index.html", rutaWeb);
                }
                // Console messages from the page are passed back to the page's own function named
                // in onLog; JSONObject.quote makes the text a valid JavaScript string literal.
                paginas.recibeConsola = new Paginas.AccionRecibe() {
                    @Override
                    public void Recibe(String parametro) {
                        String funcion = paginas.TomaVariable("onLog");
                        if (!TextUtils.isEmpty(funcion)) {
                            paginas.Ejecuta(funcion + "(" + JSONObject.quote(parametro) + ")", paginas.paginaPrincipal);
                        }
                    }
                };
                // These variables are set before the page loads, so its scripts can read them.
                paginas.PoneVariable("application", Aplicacion.identidad);
                paginas.PoneVariable("version", "" + Aplicacion.version);
                paginas.PoneVariable("name", getString(R.string.app_name));
                paginas.PoneVariable("publisher", getString(R.string.publicador));
                paginas.PoneVariable("store", getString(R.string.tienda));
                paginas.PoneVariable("persistentPath", Aplicacion.Ruta(true));
                paginas.PoneVariable("temporaryPath", Aplicacion.Ruta(false));
                paginas.PoneVariable("pagePath", rutaPagina);
                // basePath is the folder that holds the found index.html, which may sit deeper
                // than rutaWeb.
                paginas.PoneVariable("basePath", new File(rutaPagina).getParent());
                paginas.PoneVariable("serverPath", rutaServidor);
                paginas.PoneVariable("language", Aplicacion.Lenguaje(false));
                paginas.PoneVariable("region", Aplicacion.Region(false));
                paginas.PoneVariable("onLog", "");
                paginas.PoneVariable("onBack", "");
                // Any non-empty value lets the back button close the activity; see VuelveSaliendo.
                paginas.PoneVariable("exitOnBack", "1");
                paginas.PoneFuncion("initAd", new Paginas.AccionProcesa() {
                    @Override
                    public String Procesa(String parametro) {
                        // The page gets "1" for true and an empty string for false.
                        return IniciaAnuncio(parametro) ? "1" : "";
                    }
                });
                paginas.PoneFuncion("showAd", new Paginas.AccionProcesa() {
                    @Override
                    public String Procesa(String parametro) {
                        return MuestraAnuncio(parametro) ? "1" : "";
                    }
                });
                paginas.PoneFuncion("hideAd", new Paginas.AccionProcesa() {
                    @Override
                    public String Procesa(String parametro) {
                        return OcultaAnuncio(parametro) ? "1" : "";
                    }
                });
                if (Archivos.Existe(rutaPagina)) {
                    paginas.Carga("file://" + rutaPagina);
                }
                // Final copies for the inner callbacks, taken at this point so later changes to
                // the fields do not affect the check.
                final int versionLocal = versionPaquete;
                final String rutaPaginaLocal = rutaPagina;
                // Looks for a newer web package on the server and downloads it for the next start
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Archivos.CargaTextoRed(rutaServidor + "/$/aplicaciones/toma-aplicacion.php?ap=" + Textos.CodificaURL(Aplicacion.identidad), new Archivos.AccionRecibeTexto() {
                            @Override
                            public void RecibeTexto(String texto) {
                                JSONObject datos = JSON.Interpreta(texto);
                                // A missing vs field becomes 0, and 0 is never above the local
                                // version, so the callback returns.
                                final int versionRemota = Textos.ConvierteEntero(JSON.TomaTexto(datos, "vs", ""), 0);
                                if (versionRemota <= versionLocal) {
                                    return;
                                }
                                String rutaPaqueteRemota = JSON.TomaTexto(datos, "rp", "");
                                // A path starting with "/" is resolved against rutaServidor; any
                                // other value is used as a full address.
                                Archivos.GuardaRed(rutaPaqueteRemota.startsWith("/") ? (rutaServidor + rutaPaqueteRemota) : rutaPaqueteRemota, rutaPaquete, new Archivos.AccionRecibe() {
                                    @Override
                                    public void Recibe() {
                                        // The new version number is recorded only once the package
                                        // is saved, and the package is installed on the next
                                        // start.
                                        Archivos.GuardaTexto(rutaVersion, "" + versionRemota);
                                        // If no page was ever shown, the app exits so that the
                                        // next start installs the downloaded package.
                                        if (!Archivos.Existe(rutaPaginaLocal)) {
                                            Aplicacion.Sale();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }, milisegundosActualizacion);
            }
        }, milisegundosCargando);
    }

    /**
     * Each ad callback here returns true, so the page always receives "1".
     */
    boolean IniciaAnuncio(String parametro) {
        return true;
    }

    boolean MuestraAnuncio(String parametro) {
        return true;
    }

    boolean OcultaAnuncio(String parametro) {
        return true;
    }

    /**
     * Runs the page's onBack function if one is set and returns whether exitOnBack is non-empty,
     * so the page decides whether back closes the activity.
     */
    boolean VuelveSaliendo() {
        String funcionVuelve = paginas.TomaVariable("onBack");
        if (!TextUtils.isEmpty(funcionVuelve)) {
            paginas.Ejecuta(funcionVuelve + "()", paginas.paginaPrincipal);
        }
        return !TextUtils.isEmpty(paginas.TomaVariable("exitOnBack"));
    }
    //endregion

    //region Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Aplicacion is started before the ad SDK and layout, as later calls read its state.
        Aplicacion.Inicia(this);
        StartAppSDK.init(this, getString(R.string.startapp), true);
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);
        setContentView(R.layout.activity_main);
        Inicia();
    }
    
    @Override
    public void onBackPressed() {
        // When the page has cleared exitOnBack, the press stops here and the activity stays open.
        if(!VuelveSaliendo()) {
            return;
        }
        StartAppAd.onBackPressed(Aplicacion.actividad);
        super.onBackPressed();
    }
    //endregion
}

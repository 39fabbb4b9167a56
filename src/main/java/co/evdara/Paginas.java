/*
 * Keeps a list of WebView pages with one current index and exposes them to page scripts through a
 * bridge object named "_". Each added view is configured, given the bridge and given clients that
 * turn console messages, alerts and finished loads into console text. That text flows into Recibe,
 * which hands it to an optional Java listener and runs each JavaScript handler whose regex
 * matches, in the main page. Bridge calls arrive on a non-UI thread, so the ones that touch views
 * are posted with runOnUiThread. Most page operations act on indicePagina, so add, select and
 * close decide which page later calls such as open, agent or scroll reach.
 */
package co.evdara;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Paginas {
	/**
	 * Name under which InterfazJS is visible to scripts, so a page calls _.log("x"); the help text
	 * below is built from it so the two stay in step.
	 */
	static final String interfaz = "_";
	static final String ayuda =
	"JavaScript Interface methods: "
	+ interfaz + ".help() shows help in console; "
	+ interfaz + ".log(text) sends message to console; "
	+ interfaz + ".show(text) shows message in screen; "
	+ interfaz + ".set(variable, text) assigns text to variable; "
	+ interfaz + ".get(variable) returns text from variable; "
	+ interfaz + ".act(javascript) executes JavaScript; "
	+ interfaz + ".call(function, arguments) invokes registered Java function with arguments; "
	+ interfaz + ".on(regex, function) calls JS function when console message matches regular expression; "
	+ interfaz + ".off(regex) stops matching regular expression; "
	+ interfaz + ".grant(permission) asks user to grant permission; "
	+ interfaz + ".open(url) opens page from URL; "
	+ interfaz + ".reopen(steps) reopens page in history (…-1/1…); "
	+ interfaz + ".reload() reloads current page; "
	+ interfaz + ".page() returns current page index (0…); "
	+ interfaz + ".count() returns page count (0…); "
	+ interfaz + ".add(page) inserts or adds page (0…/-1); "
	+ interfaz + ".select(page) switches to page (0…); "
	+ interfaz + ".close(page) closes page, current or all (0…/-1/-2); "
	+ interfaz + ".agent(string) emulates browser or default (user-agent string/default), aliases: iexplorer/firefox/chrome/opera/safari/iphone/ipad/android/winphone; "
	+ interfaz + ".forget() cleans up history and cache; "
	+ interfaz + ".scroll(direction) scrolls page (down/up/bottom/top/); "
	+ interfaz + ".browse(url) opens page in browser; "
	+ interfaz + ".send(emails, subject, text) sends message; "
	+ interfaz + ".exists(path) checks if path exists; "
	+ interfaz + ".save(path, text) saves text to path; "
	+ interfaz + ".load(path) loads text from path; "
	+ interfaz + ".play(path) play audio from path; "
	+ interfaz + ".quote(text) encodes text as JS string; "
	+ interfaz + ".capture() captures screenshot as image/png;base64; "
	+ interfaz + ".ringtone(path, mime) set ringtone from path; "
	;
	public ArrayList<WebView> paginas 
		= new ArrayList<WebView>(); 
	/**
	 * Index into paginas of the page that page-level operations target; AgregaVista, QuitaPagina
	 * and select keep it within 0..size-1.
	 */
	public int indicePagina;
	HashMap<String, String> variables
		= new HashMap<String, String>(); 
	HashMap<String, AccionProcesa> funciones
		= new HashMap<String, AccionProcesa>();
	/**
	 * expresionesRegulares, patrones and funcionesPatrones are parallel lists: entry i of each
	 * belongs to the same registration, so every add or remove must touch all three at the same
	 * index.
	 */
	ArrayList<String> expresionesRegulares
		= new ArrayList<String>();
	ArrayList<Pattern> patrones
		= new ArrayList<Pattern>();
	ArrayList<String> funcionesPatrones
		= new ArrayList<String>();
	public WebView paginaPrincipal;
	public AccionRecibe recibeConsola;

	public interface AccionRecibe {
		void Recibe(String mensaje);
	}

	public interface AccionProcesa {
		String Procesa(String param);
	}

	/**
	 * The given view stays paginaPrincipal, where pattern handlers run, even after other pages are
	 * added or selected.
	 */
	public Paginas(WebView pagina) {
		paginaPrincipal = pagina;
		AgregaVista(pagina, -1);
	}

	public WebView AgregaPagina(int indice) {
		WebView pag = new WebView(Aplicacion.actividad);
		AgregaVista(pag, indice);
		return pag;
	}

	/**
	 * Inserts at indice, or appends when indice is negative or past the end, and makes the new
	 * page current; e.g. with 3 pages, indice 1 puts it at 1 and indicePagina becomes 1, while
	 * indice 7 appends at 3.
	 */
	public void AgregaVista(WebView pag, int indice) {
		if (pag == null) return;

		if (indice < 0 || indice >= paginas.size()) {
			paginas.add(pag);
		}
		else {
			paginas.add(indice, pag);
		}

		indicePagina = paginas.indexOf(pag);

		final WebSettings config = pag.getSettings();

		config.setJavaScriptEnabled(true);
		config.setAllowFileAccess(true);
		config.setAllowContentAccess(true);
		config.setAllowFileAccessFromFileURLs(true);
		config.setAllowUniversalAccessFromFileURLs(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setMediaPlaybackRequiresUserGesture(false);
		}

		pag.addJavascriptInterface(new InterfazJS(), interfaz);

		pag.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage msg) {
				// Page numbers in console text are 1-based; a view no longer in paginas gets
				// indexOf -1, so it reports pg0.
				int indice = paginas.indexOf(pag) + 1;
				int linea = msg.lineNumber(); 
				String fuente = msg.sourceId();
				if (TextUtils.isEmpty(fuente)) {
					fuente = "";
				}
				// Builds text such as "LOG/pg1/ln12:\tfile.html\thello"; the source part and its
				// tab are left out when the source is empty.
				StringBuilder texto = new StringBuilder();
				texto.append(msg.messageLevel().toString());
				texto.append("/pg").append(indice);
				texto.append("/ln").append(linea);
				texto.append(":\t");
				texto.append(!TextUtils.isEmpty(fuente) ? fuente + "\t" : "");
				texto.append(msg.message());
				Recibe(texto.toString());
				return super.onConsoleMessage(msg);
			}

			public boolean onJsAlert(WebView view, String url, String msg, JsResult result) {
				// The alert text is logged into the current page, which may not be the page that
				// raised it; that console.log comes back through onConsoleMessage and so reaches
				// Recibe and the patterns.
				EscribeConsola("ALERT: " + msg);
				return super.onJsAlert(view, url, msg, result);
			}
		});

		pag.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				EscribeConsola("URL: " + url);
			}
		});
	}

	/**
	 * indice -2 or less clears all pages, -1 closes the current one, and 0 or more closes that
	 * index. The current index shifts down when an earlier page goes; e.g. 3 pages with current 2
	 * and close(0) leaves current 1. With current 2, close(-1) removes index 2 and the final check
	 * moves current to 1. A fresh page is added when none remain, and AgregaVista then sets
	 * current to 0.
	 */
	public void QuitaPagina(int indice) {
		if (indice <= -2) {
			paginas.clear();
		}
		else if (indice <= -1) {
			paginas.remove(indicePagina);
		}
		else {
			paginas.remove(indice);
			if (indice < indicePagina) {
				indicePagina--;
			}
		}

		if (paginas.size() <= 0) {
			AgregaPagina(-1);
		}

		if (indicePagina >= paginas.size()) {
			indicePagina--;
		}
	}

	/**
	 * "default" in any case, null or empty all yield an empty string, which makes WebView use its
	 * built-in user agent. A known alias maps to a fixed string; any other text is used with its
	 * original case, since a keeps the lowercased copy only for matching. Only the current page is
	 * changed.
	 */
	public void PoneAgente(String agente) {
		if (agente == null) {
			agente = "";
		}

		String a = agente.toLowerCase();
		if (!a.equals("default")) {
			if (a.equals("iexplorer")) {
				a = "Mozilla/5.0 (MSIE 10.0; Windows NT 6.1; Trident/5.0)";
			}
			else if (a.equals("firefox")) {
				a = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20120101 Firefox/33.0";
			}
			else if (a.equals("chrome")) {
				a = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36";
			}
			else if (a.equals("opera")) {
				a = "Opera/9.80 (Windows NT 6.0) Presto/2.12.388 Version/12.14";
			}
			else if (a.equals("safari")) {
				a = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";
			}
			else if (a.equals("android")) {
				a = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
			}
			else if (a.equals("iphone")) {
				a = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
			}
			else if (a.equals("ipad")) {
				a = "Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
			}
			else if (a.equals("winphone")) {
				a = "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)";
			}
			else {
				a = agente;
			}
			agente = a;
		}
		else {
			agente = "";
		}

		WebView pag = paginas.get(indicePagina);

		pag.getSettings().setUserAgentString(agente);
	}

	public void Olvida() {
		// Cache and history are cleared for the current page only, but cookies are removed through
		// the process-wide CookieManager, so they go for all pages.
		WebView pag = paginas.get(indicePagina);

		pag.clearCache(true);
		pag.clearHistory();

		// Borra cookies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
		else {
			CookieSyncManager cookieSyncMngr =
					CookieSyncManager.createInstance(pag.getContext());
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	public void Carga(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		WebView pag = paginas.get(indicePagina);

		pag.loadUrl(url);
	}

	public void CargaHistoria(int num) {
		// num counts history steps, negative back and positive forward; WebView ignores a step
		// that leaves the history.
		WebView pag = paginas.get(indicePagina);

		pag.goBackOrForward(num);
	}

	public void Recarga() {
		Ejecuta("window.location.reload(true)", -1);
	}

	/**
	 * A negative or out-of-range indice falls back to the current page instead of failing.
	 */
	public void Ejecuta(String js, int indice) {
		WebView pag;

		if (indice < 0 || indice >= paginas.size()) {
			pag = paginas.get(indicePagina);
		}
		else {
			pag = paginas.get(indice);
		}

		Ejecuta(js, pag);
	}

	public void Ejecuta(String js, WebView pag) {
		if (TextUtils.isEmpty(js)) {
			return;
		}

		if (pag == null) {
			return;
		}

		// evaluateJavascript is only available from KitKat; older versions run the code as a
		// javascript: URL in the same page.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			pag.evaluateJavascript(js, null);
		}
		else {
			pag.loadUrl("javascript:" + js);
		}
	}

	/**
	 * Synchronized with AgregaPatron and QuitaPatron so the three parallel lists are not changed
	 * while being read. Handlers are tried from the newest registration back, and every match
	 * runs, in the main page, as handler("quoted text").
	 */
	synchronized void Recibe(String texto) {
		if (TextUtils.isEmpty(texto)) {
			texto = "";
		}

		if (recibeConsola != null) {
			recibeConsola.Recibe(texto);
		}

		for (int i = expresionesRegulares.size() - 1; i >= 0; i--) {
			if (patrones.get(i).matcher(texto).find()) {
				Ejecuta(funcionesPatrones.get(i) 
					+ "(" 
					+ JSONObject.quote(texto)
					+ ")",
					paginaPrincipal);
			}
		}
	}

	class InterfazJS {
		@android.webkit.JavascriptInterface
		public void help() {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EscribeAyudaConsola();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void log(final String text) {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EscribeConsola(text);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void show(String texto) {
			Mensajes.Muestra(texto);
		}

		@android.webkit.JavascriptInterface
		public void set(String nombre, String valor) {
			PoneVariable(nombre, valor);
		}

		@android.webkit.JavascriptInterface
		public String get(String nombre) {
			return TomaVariable(nombre);
		}

		@android.webkit.JavascriptInterface
		public void act(final String javascript) {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Ejecuta(javascript, -1);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public String call(String nombre, String param) {
			return EjecutaFuncion(nombre, param);
		}

		@android.webkit.JavascriptInterface
		public void on(String regex, String funcion) {
			AgregaPatron(regex, funcion);
		}

		@android.webkit.JavascriptInterface
		public void off(String regex) {
			QuitaPatron(regex);
		}

		@android.webkit.JavascriptInterface
		public void grant(String permiso) {
			Aplicacion.PidePermisos(new String[] { permiso });
		}

		@android.webkit.JavascriptInterface
		public void open(final String url) {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Carga(url);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void reopen(final int numero) {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CargaHistoria(numero);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void reload() {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Recarga();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public int page() {
			return indicePagina;
		}

		@android.webkit.JavascriptInterface
		public int count() {
			return paginas.size();
		}

		@android.webkit.JavascriptInterface
		public void add(final int indice) {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AgregaPagina(indice);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public int select(int indice) {
			if (indice >= 0 && indice < paginas.size()) {
				indicePagina = indice;
			}

			return indicePagina;
		}

		@android.webkit.JavascriptInterface
		public int close(final int indice) {
			// The Callable runs on the UI thread and get() blocks the bridge thread until it
			// finishes, so the script receives the current index after removal; any failure comes
			// back wrapped in a RuntimeException.
			FutureTask<Integer> quita = new FutureTask<Integer>(new Callable<Integer>() {
				@Override
				public Integer call() {
					QuitaPagina(indice);

					return indicePagina;
				}
			});
			Aplicacion.actividad.runOnUiThread(quita);

			try {
				return quita.get();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@android.webkit.JavascriptInterface
		public void agent(final String agente) {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PoneAgente(agente);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void forget() {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Olvida();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void scroll(final String direction) {
			Aplicacion.actividad.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DesplazaPagina(direction);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void browse(String url) {
			Navegacion.AbreWeb(url);
		}

		@android.webkit.JavascriptInterface
		public void send(String direcciones, String asunto, String texto) {
			Compartir.EnviaMensaje(direcciones, asunto, texto, null);
		}

		@android.webkit.JavascriptInterface
		public boolean exists(String archivo) {
			return Archivos.Existe(archivo);
		}

		@android.webkit.JavascriptInterface
		public void save(String archivo, String texto) {
			Archivos.GuardaTexto(archivo, texto);
		}

		@android.webkit.JavascriptInterface
		public String load(String archivo) {
			return Archivos.CargaTexto(archivo);
		}

		@android.webkit.JavascriptInterface
		public void play(String archivo) {
			ReproduceSonido(archivo);
		}

		@android.webkit.JavascriptInterface
		public String quote(String texto) {
			return JSONObject.quote(texto);
		}

		@android.webkit.JavascriptInterface
		public String capture() {
			WebView pag = paginas.get(indicePagina);
			Bitmap imagen = Capturas.CapturaPagina(pag);

			if (imagen == null)
				return "";

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 does not change the output; the result is
			// a data URL a page can use directly as an image src.
			imagen.compress(Bitmap.CompressFormat.PNG, 0, bos);
			String base64 = Base64.encodeToString(bos.toByteArray(),
				Base64.NO_WRAP);

			return "data:image/png;base64," + base64;
		}

		@android.webkit.JavascriptInterface
		public boolean ringtone(String archivo, String mime) {
			return Aplicacion.PoneSonidoLlamada(archivo, mime);
		}
	}

	/**
	 * An empty or null value is stored as "", so reading it back cannot tell it apart from a name
	 * that was never set.
	 */
	public void PoneVariable(String nombre, String valor) {
		if (TextUtils.isEmpty(nombre)) {
			return;
		}

		if (TextUtils.isEmpty(valor)) {
			valor = "";
		}

		variables.put(nombre, valor);
	}

	public String TomaVariable(String nombre) {
		if (TextUtils.isEmpty(nombre)) {
			return "";
		}

		String valor = variables.get(nombre);

		if (TextUtils.isEmpty(valor)) {
			return "";
		}

		return valor;
	}

	/**
	 * Functions can only be registered from Java; scripts reach them by name through call, and an
	 * unknown name yields "".
	 */
	public void PoneFuncion(String nombre, AccionProcesa funcion) {
		if (TextUtils.isEmpty(nombre)) {
			return;
		}

		if (funcion == null) {
			return;
		}

		funciones.put(nombre, funcion);
	}

	public String EjecutaFuncion(String nombre, String param) {
		if (TextUtils.isEmpty(nombre)) {
			return "";
		}

		AccionProcesa funcion = funciones.get(nombre);

		if (funcion == null) {
			return "";
		}

		return funcion.Procesa(param);
	}

	public void EscribeAyudaConsola() {
		EscribeConsola(ayuda.replace("\n", "\\n"));
	}

	/**
	 * The text is quoted as a JS string and logged in the current page. The message then comes
	 * back through onConsoleMessage, so it reaches recibeConsola and can fire patterns.
	 */
	public void EscribeConsola(String texto) {
		if (TextUtils.isEmpty(texto)) {
			return;
		}

		Ejecuta("console.log(" 
			+ JSONObject.quote(texto)
			+ ")", -1);
	}

	/**
	 * The regex is compiled before anything is added, so an invalid one throws and leaves the
	 * three lists unchanged.
	 */
	public synchronized void AgregaPatron(String regex, String funcion) {
		if (TextUtils.isEmpty(regex)) {
			return;
		}

		if (TextUtils.isEmpty(funcion)) {
			return;
		}

		patrones.add(Pattern.compile(regex));
		expresionesRegulares.add(regex);
		funcionesPatrones.add(funcion);
	}

	public synchronized void QuitaPatron(String regex) {
		if (TextUtils.isEmpty(regex)) {
			return;
		}

		// With the same regex registered more than once, indexOf finds the oldest, so each off
		// removes one registration, earliest first.
		int i = expresionesRegulares.indexOf(regex);

		if (i < 0) {
			return;
		}

		expresionesRegulares.remove(i);
		patrones.remove(i);
		funcionesPatrones.remove(i);
	}

	/**
	 * Matching is by prefix, so "downward" counts as down; an empty direction scrolls one page
	 * down, and unknown words do nothing. The true argument jumps to the bottom or top.
	 */
	public void DesplazaPagina(String direction)
	{
		WebView web = paginas.get(indicePagina);
		
		if (TextUtils.isEmpty(direction)) {
			web.pageDown(false);
		}
		else if (direction.startsWith("down")) {
			web.pageDown(false);
		}
		else if (direction.startsWith("up")) {
			web.pageUp(false);
		}
		else if (direction.startsWith("bottom")) {
			web.pageDown(true);
		}
		else if (direction.startsWith("top")) {
			web.pageUp(true);
		}
	}

	public void ReproduceSonido(String archivo) {
		// Each call gets its own player, released on completion or when setup fails. prepare() is
		// synchronous, so it blocks the calling thread until the source is ready.
		MediaPlayer sonido = new MediaPlayer();

		try {
			sonido.setDataSource(archivo);
			sonido.prepare();
			sonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer reproductor) {
					reproductor.release();
				}
			});
			sonido.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			sonido.release();
		}
	}
}

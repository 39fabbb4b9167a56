/*
 * Static text helpers for the app: ASCII folding and file-name cleaning, URL encoding, bounded
 * selection in an EditText, lenient number parsing with defaults, joining ints, an MD5 hex digest,
 * email checks and an ASCII letter-or-digit test. Each method is independent; NombreArchivo builds
 * on Normaliza, and the array converters call the single-value ones per element.
 */
package co.evdara;

import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.Normalizer;

public class Textos {
	public static String Normaliza(String texto) {
		if (TextUtils.isEmpty(texto)) {
			return "";
		}

		// NFD splits accented letters into a base letter plus combining marks, which the ASCII
		// filter then drops; e.g. "canción" becomes "cancion", while a character with no ASCII
		// base, such as "ß", disappears.
		String n = Normalizer.normalize(texto, Normalizer.Form.NFD);

		n = n.replaceAll("[^\\p{ASCII}]", "");

		return n;
	}

	public static String NombreArchivo(String texto) {
		if (TextUtils.isEmpty(texto)) {
			return "";
		}

		String n = Normaliza(texto);

		// e.g. "Mi archivo (1).txt" becomes "Mi archivo 1txt", since the dot and parentheses are
		// outside the kept set.
		n = n.replaceAll("[^a-zA-Z0-9 _-]", "");

		return n;
	}

	public static String CodificaURL(String texto) {
		if (TextUtils.isEmpty(texto)) {
			return "";
		}

		String url = "";

		try {
			// Form encoding: "a b&c" becomes "a+b%26c"; on failure the result stays "".
			url = URLEncoder.encode(texto, "UTF-8");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	public static void SeleccionaCampo(EditText control, int inicio, int fin) {
		Editable texto = control.getText();

		// Bounds are clamped to the text; e.g. with length 5, (-2, 9) becomes (0, 5).
		if (inicio < 0) inicio = 0;
		if (inicio > texto.length()) inicio = texto.length();
		if (fin < 0) fin = 0;
		if (fin > texto.length()) fin = texto.length();

		// Reemplaza el primer carácter por sí mismo antes de seleccionar
		if (texto.length() > 0) {
			texto.replace(0, 1, texto.subSequence(0, 1), 0, 1);
		}

		control.setSelection(inicio, fin);
	}

	public static int ConvierteEntero(String texto, int predet) {
		int n = predet;

		try {
			// Null or unparsable text leaves predet, since the catch takes both the
			// NullPointerException and NumberFormatException; " 42 " gives 42, "4.2" gives predet.
			n = Integer.parseInt(texto.trim());
		}
		catch (Exception e) {

		}

		return n;
	}

	public static int[] ConvierteEnteros(String[] textos, int predet) {
		if (textos == null || textos.length <= 0) {
			return new int[0];
		}

		int enteros[] = new int[textos.length];

		for (int i = (enteros.length - 1); i >= 0; i--) {
			enteros[i] = ConvierteEntero(textos[i], predet);
		}

		return enteros;
	}

	public static float ConvierteReal(String texto, float predet) {
		float n = predet;

		try {
			n = Float.parseFloat(texto.trim());
		}
		catch (Exception e) {

		}

		return n;
	}

	/**
	 * predet is an int here and widens to float for each element that fails to parse.
	 */
	public static float[] ConvierteReales(String[] textos, int predet) {
		if (textos == null || textos.length <= 0) {
			return new float[0];
		}

		float reales[] = new float[textos.length];

		for (int i = (reales.length - 1); i >= 0; i--) {
			reales[i] = ConvierteReal(textos[i], predet);
		}

		return reales;
	}

	public static String TextoEnteros(int enteros[], String separador) {
		if (enteros == null || enteros.length < 1) {
			return "";
		}

		if (TextUtils.isEmpty(separador)) {
			separador = "";
		}

		StringBuilder builder = new StringBuilder();

		// The first element is written without a separator, so {1, 2, 3} with "," gives "1,2,3"; a
		// null separator joins with nothing.
		builder.append(enteros[0]);

		for (int i = 1; i < enteros.length; i++) {
			builder.append(separador).append(enteros[i]);
		}

		return builder.toString();
	}

	public static String MD5(String texto) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Bytes use the platform default charset, so non-ASCII text can hash differently on
			// another charset. A null texto throws inside the try and yields "".
			digest.update(texto.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte b : messageDigest) {
				String h = Integer.toHexString(0xFF & b);
				// Pads single-digit bytes, e.g. 0x0A gives "a" then "0a", so the result is 32
				// lowercase hex characters.
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}

			return hexString.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static boolean ValidaEmail(String texto) {
		if (TextUtils.isEmpty(texto)) {
			return false;
		}

		return Patterns.EMAIL_ADDRESS.matcher(texto).matches();
	}

	public static boolean Alfanumerico(char caracter) {
		// Only ASCII ranges count, so accented letters such as 'ñ' return false.
		return ((caracter >= 'a' && caracter <= 'z') || (caracter >= 'A' && caracter <= 'Z') || (caracter >= '0' && caracter <= '9'));
	}
}

package co.evdara;

import org.json.JSONArray;
import org.json.JSONObject;

/** Trabaja con información en formato json. */

public class JSON {
    /**
     * Invalid or null text gives an empty object instead of throwing.
     */
    public static JSONObject Interpreta(String texto) {
        //Interpreta texto como json:
        try {
            return new JSONObject(texto);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * valor is returned when the key is missing or propiedades is null. Numbers come back as text,
     * so 5 gives "5".
     */
    public static String TomaTexto(JSONObject propiedades, String propiedad, String valor) {
        //Toma un texto desde json:
        try {
            return propiedades.getString(propiedad);
        } catch (Exception e) {
            e.printStackTrace();
            return valor;
        }
    }

    /**
     * An empty list is returned when the key is missing or is not a list.
     */
    public static JSONArray TomaLista(JSONObject propiedades, String propiedad) {
        //Toma una lista desde json:
        try {
            return propiedades.getJSONArray(propiedad);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public static JSONObject TomaTabla(JSONObject propiedades, String propiedad) {
        //Toma una tabla desde un json:
        try {
            return propiedades.getJSONObject(propiedad);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * An index out of range gives an empty object.
     */
    public static JSONObject TomaTabla(JSONArray propiedades, int posicion) {
        //Toma una tabla desde un array json:
        try {
            return propiedades.getJSONObject(posicion);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}

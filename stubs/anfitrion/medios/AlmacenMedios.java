// Stand-in for the phone's media store, which belongs to the host (Robolectric's own one refuses the delete that
// Aplicacion.PoneSonidoLlamada makes): just that path's delete by file path, insert and getType.
// Tests register it for the authority "media" with Robolectric.setupContentProvider(AlmacenMedios.class, "media").
package medios;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class AlmacenMedios extends ContentProvider {
    // Row id n is filas.get(n - 1); a deleted row stays as null
    final ArrayList<ContentValues> filas = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] argumentos) {
        // Deletes the rows of the file path given as the only argument (selection "_data=?")
        int borradas = 0;
        for (int i = 0; i < filas.size(); i++) {
            ContentValues fila = filas.get(i);
            // The selection is ignored and only the first argument is matched as a file path. The
            // real media store applies the selection.
            if (fila != null && argumentos[0].equals(fila.getAsString(MediaStore.MediaColumns.DATA))) {
                filas.set(i, null);
                borradas++;
            }
        }
        return borradas;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        filas.add(new ContentValues(valores));
        return ContentUris.withAppendedId(uri, filas.size());
    }

    @Override
    public String getType(Uri uri) {
        long id = ContentUris.parseId(uri);
        ContentValues fila = (id > 0 && id <= filas.size()) ? filas.get((int) id - 1) : null;
        return (fila == null) ? null : fila.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] columnas, String seleccion, String[] argumentos, String orden) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
        return 0;
    }
}

/*
 * Checks the file calls of Archivos under Robolectric. It covers unpacking a zip stream into a
 * folder with or without a .nomedia marker, refusing an entry that climbs out of that folder, and
 * failing on a broken stream. It then covers searching a folder tree for a file name and deleting
 * it. Each test works inside its own TemporaryFolder, so every path is built from that folder's
 * root and nothing carries over between tests.
 */
package co.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file rules that the start rests on: unzip the web package, search its index.html, delete. */
@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {
    /**
     * JUnit makes a new empty folder before each test and removes it afterwards, so both tests can
     * reuse the folder name web.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Builds a zip in memory: a directory entry sitio/ followed by one file entry of the given
     * name, holding the single letter "a". The name is used as given, so a caller can pass a path
     * with .. segments.
     */
    static byte[] Zip(String archivo) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("sitio/"));
        zip.putNextEntry(new ZipEntry(archivo));
        zip.write("a".getBytes("UTF-8"));
        // close finishes the last entry and writes the zip's central directory; taking the bytes
        // before it would give an incomplete archive.
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void descomprime() throws IOException {
        String web = carpeta.getRoot() + "/web";
        // The folder web doesn't exist yet, so for the text to load back, Descomprime has to
        // create it along with sitio/css.
        assertTrue(Archivos.Descomprime(new ByteArrayInputStream(Zip("sitio/css/estilo.css")), web, true));
        assertEquals("a", Archivos.CargaTexto(web + "/sitio/css/estilo.css"));
        assertTrue(Archivos.Existe(web + "/sitio/.nomedia"));

        String conImagenes = carpeta.getRoot() + "/conImagenes";
        // Same package with false as the third argument: the files are expected, but no .nomedia
        // marker.
        assertTrue(Archivos.Descomprime(new ByteArrayInputStream(Zip("sitio/css/estilo.css")), conImagenes, false));
        assertFalse(Archivos.Existe(conImagenes + "/sitio/.nomedia"));

        // an entry that climbs out of the folder fails the whole package and writes nothing outside it
        assertFalse(Archivos.Descomprime(new ByteArrayInputStream(Zip("sitio/../../fuera.txt")), web, true));
        assertFalse(Archivos.Existe(carpeta.getRoot() + "/fuera.txt"));

        // Every read of this stream throws. The assertion needs a false return, because an
        // IOException that escaped Descomprime would end the test with an error.
        assertFalse(Archivos.Descomprime(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("roto");
            }
        }, carpeta.getRoot() + "/roto", true));
    }

    @Test
    public void buscaYBorra() {
        // index.html sits two folders deep and c.txt at the top, so Busca has to descend into
        // subfolders to find the file.
        String raiz = carpeta.getRoot() + "/web";
        Archivos.GuardaTexto(raiz + "/a/b/index.html", "pagina");
        Archivos.GuardaTexto(raiz + "/c.txt", "texto");
        assertEquals(raiz + "/a/b/index.html", Archivos.Busca("index.html", raiz));
        // A name that isn't found, or an empty root, both give the empty string, not null.
        assertEquals("", Archivos.Busca("otra.html", raiz));
        assertEquals("", Archivos.Busca("index.html", ""));
        // java.io.File.listFiles returns null when a folder can't be listed. Overriding it lets
        // both recursive calls meet that case: the search gives null and the delete gives false.
        File ilegible = new File(raiz) {
            @Override
            public File[] listFiles() {
                return null;
            }
        };
        assertNull(Archivos.BuscaRecursivo("index.html", ilegible));
        assertFalse(Archivos.BorraRecursivo(ilegible));

        // Deleting twice: the second call on a missing folder must not throw, and searching it
        // afterwards still yields the empty string.
        Archivos.Borra(raiz);
        assertFalse(Archivos.Existe(raiz));
        Archivos.Borra(raiz);
        assertEquals("", Archivos.Busca("index.html", raiz));
    }
}

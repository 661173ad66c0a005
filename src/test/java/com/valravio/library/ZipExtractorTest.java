/*
 * Builds small archives in a temporary folder and runs ZipExtractor on them. Nested folder and
 * file entries must land under the destination. An entry whose path climbs out with ".." must
 * write nothing outside it. A file whose folders have no entries of their own must still get those
 * folders made. An archive that does not exist must make extract return false. The destination is
 * always passed with a trailing separator.
 */
package com.valravio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipExtractorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Takes alternating entry names and contents; a null content writes an entry with no data,
     * used for folder names ending in "/". An odd count of arguments throws
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    private File zip(String... namesAndContents) throws Exception {
        File zip = temp.newFile("set.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            if (namesAndContents[i + 1] != null) {
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    @Test
    public void unpacksFoldersAndFiles() throws Exception {
        File zip = zip("42/", null, "42/image/", null, "42/image/1.png", "png bytes");
        File dest = new File(temp.getRoot(), "sticker");

        new ZipExtractor(zip.getPath(), dest.getPath() + File.separator).extract();

        File file = new File(dest, "42/image/1.png");
        assertEquals("png bytes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void skipsEntriesThatLeaveTheDestination() throws Exception {
        // Resolved against the sticker folder, this entry points into the temporary root one level
        // up, which is where the assertion looks.
        File zip = zip("../outside.txt", "x");
        File dest = new File(temp.getRoot(), "sticker");

        new ZipExtractor(zip.getPath(), dest.getPath() + File.separator).extract();

        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
    }

    @Test
    public void makesTheFoldersOfFilesListedWithoutFolderEntries() throws Exception {
        File zip = zip("42/image/1.png", "png bytes");
        File dest = new File(temp.getRoot(), "sticker");

        new ZipExtractor(zip.getPath(), dest.getPath() + File.separator).extract();

        assertEquals("png bytes", new String(Files.readAllBytes(new File(dest, "42/image/1.png").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void reportsAnArchiveThatCannotBeRead() {
        File dest = new File(temp.getRoot(), "sticker");

        assertFalse(new ZipExtractor(new File(temp.getRoot(), "missing.zip").getPath(), dest.getPath() + File.separator).extract());
    }
}

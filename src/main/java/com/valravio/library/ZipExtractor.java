/*
 * Extracts a zip archive from disk into a destination folder, one entry at a time. Directory
 * entries become folders, and file entries are streamed into files, with their parent folders
 * created first. Entries whose paths resolve outside the destination are skipped.
 */
package com.valravio.library;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {
    private String destDir;
    private String zipPath;

    /**
     * destDir is joined to entry names by plain string concatenation, so it needs a trailing
     * separator.
     */
    public ZipExtractor(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        // Creates the destination folder itself, because an empty entry path points at destDir.
        ensureDirectory("");
    }

    /**
     * False when the archive could not be read or a file could not be written; what was extracted
     * before stays.
     */
    public final boolean extract() {
        try (FileInputStream fileInputStream = new FileInputStream(this.zipPath);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream)) {

            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // For example, an entry named "../x" resolves outside destDir and is passed over
                // without being written.
                if (!isInsideDestDir(entry.getName())) {
                    continue;
                }

                if (entry.isDirectory()) {
                    ensureDirectory(entry.getName());
                } else {
                    String filePathToCreate = this.destDir + entry.getName();
                    // FileOutputStream does not create parent folders, and an archive need not
                    // list them as directory entries.
                    new File(filePathToCreate).getParentFile().mkdirs();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(filePathToCreate);
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {

                        byte[] buffer = new byte[1024];
                        // Reading through the buffered wrapper stops at -1 when the current entry
                        // ends, not at the end of the archive.
                        for (int bytesRead = bufferedInputStream.read(buffer);
                             bytesRead != -1;
                             bytesRead = bufferedInputStream.read(buffer))
                            bufferedOutputStream.write(buffer, 0, bytesRead);

                        // Finishes the current entry so that getNextEntry starts at the next one.
                        zipInputStream.closeEntry();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception counts as a failure, including one from resolving a canonical path.
            return false;
        }
    }

    /**
     * Canonical paths resolve "..", so "/out/" plus "../etc/x" gives "/etc/x", which fails both
     * tests. Adding the separator stops a sibling such as "/out2" from matching the base "/out".
     */
    private boolean isInsideDestDir(String entryName) throws IOException {
        String base = new File(this.destDir).getCanonicalPath();
        String target = new File(this.destDir + entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private void ensureDirectory(String directoryPath) {
        File file = new File(this.destDir + directoryPath);
        if (!file.isDirectory())
            file.mkdirs();
    }
}

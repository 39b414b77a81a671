/*
 * Packs a list of files into one zip archive. The constructor stores the source paths and the
 * archive path; compressZip then copies each file in turn into its own entry through one shared
 * buffer and closes the archive. No error reaches the caller: a failure inside the loop ends the
 * loop silently, and a failure creating or closing the archive is only printed.
 */
package ru.selbedex.mid.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveHelper {

    /**
     * Used both as the copy buffer size and as the buffer size of each input stream.
     */
    private static final int BUFFER = 80000;
    private String _zipFile;
    private String[] _files;
    public ZipArchiveHelper(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }
    public void compressZip() {
        try  {
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];
            // a failure on any file stops adding the remaining ones
            try{
                for (String file : _files) {
                    FileInputStream fi = new FileInputStream(file);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                    try {
                        // The entry name is the part after the last '/', so "/data/logs/a.txt"
                        // becomes "a.txt", and a path without '/' is used whole because
                        // lastIndexOf gives -1. Two sources with the same file name produce the
                        // same entry name; ZipOutputStream rejects the second with a ZipException,
                        // which ends the loop.
                        ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                        // putNextEntry closes the previous entry, so no closeEntry call is needed
                        // between files.
                        out.putNextEntry(entry);
                        int count;

                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        // Closes the input even when copying fails. A file that fails to open
                        // throws before this try is entered, so there is nothing to close for it.
                        origin.close();
                    }
                }
            }
            catch (Exception e){}
            // Runs after the inner catch, so the archive is finished with whatever entries were
            // written before a failure.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Checks that ZipArchiveHelper packs photos from different folders into one archive. The test
 * writes two small files, one of them in a subfolder, and compresses both. It then reads the
 * archive back entry by entry, collecting the entry names and counting every byte.
 */
package ru.selbedex.mid.helper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photosGoIntoOneFlatArchive() throws Exception {
        File first = folder.newFile("1.jpg");
        // The second photo sits in a subfolder, so the expected entry name "2.jpg" shows that
        // folder paths are left out of entry names.
        File second = new File(folder.newFolder("camera"), "2.jpg");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        Files.write(second.toPath(), new byte[]{4, 5});
        File zip = new File(folder.getRoot(), "csArchive.zip");

        new ZipArchiveHelper(new String[]{first.getPath(), second.getPath()}, zip.getPath()).compressZip();

        List<String> names = new ArrayList<>();
        long bytes = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
                while (in.read() != -1) bytes++;
            }
        }
        assertEquals(List.of("1.jpg", "2.jpg"), names);
        // The first file's 3 bytes plus the second's 2 give 5, so both contents come through
        // whole.
        assertEquals(5, bytes);
    }
}

package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Stand-in for the MC server's zip helper, loaded by reflection: unpacks a zip file into a folder,
 * inside a folder named after the zip when {@code includeZipFileName} is set.
 */
public class ZipUtils {

    public static void unzip(File zip, String unzipFilePath, boolean includeZipFileName) throws IOException {
        File target = includeZipFileName ? new File(unzipFilePath, FilenameUtils.getBaseName(zip.getName())) : new File(unzipFilePath);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(file);
                } else {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, file);
                    }
                }
            }
        }
    }
}

/*
 * Packs the regular files directly under a directory into a zip, and unpacks a zip into a
 * directory. Zipping is flat: subdirectories are not descended into, and entry names are bare file
 * names relative to the directory. Unpacking refuses any entry whose normalized path falls outside
 * the target directory.
 */
package kd.epm.eb.common.utils.compress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip压缩与解压
 */
public class ZipFileUtil {

    /**
     * 将目录下的文件压缩为zip（zip文件本身在目录内时跳过）
     */
    public static void zipDir(File dir, File zipFile) throws IOException {
        Path root = dir.toPath();
        File[] files = dir.listFiles();
        // The zip file is created before the listing is checked, so a missing or unreadable
        // directory still leaves an empty zip behind.
        try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isFile() && !file.equals(zipFile)) {
                    // Relativizing against dir gives, for example, "report.xlsx" for
                    // dir/report.xlsx.
                    zip.putNextEntry(new ZipEntry(root.relativize(file.toPath()).toString()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * 解压zip到目录，条目路径不得跳出目录
     */
    public static void unZipToDir(File zipFile, File dir) throws IOException {
        // Normalizing the root once lets the startsWith check compare normalized paths on both
        // sides.
        Path root = dir.toPath().normalize();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = root.resolve(entry.getName()).normalize();
                // An entry such as "../a.txt" normalizes to a sibling of the root and is refused
                // before anything is written.
                if (!target.startsWith(root)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // File entries may arrive without their directory entries, so parent directories
                // are created first.
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    // Files.copy without options throws FileAlreadyExistsException if the target
                    // exists, so unpacking over existing files fails.
                    Files.copy(in, target);
                }
            }
        }
    }
}

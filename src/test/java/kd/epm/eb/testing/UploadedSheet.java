/*
 * Writes a table of strings into the first sheet of a new XLSX workbook, with rows[i][c] going to
 * row i and cell c. It then serializes the workbook to bytes and stores them in the host's
 * temporary file cache as upload.xlsx, returning the URL the cache gives back. Rows may differ in
 * length, since each row gets as many cells as its own array.
 */
package kd.epm.eb.testing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.cache.CacheFactory;

/** A workbook of text cells written with POI and put in the host's upload store; gives its URL. */
public final class UploadedSheet {

    public static String upload(String[][] rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int c = 0; c < rows[i].length; c++) {
                    row.createCell(c).setCellValue(rows[i][c]);
                }
            }
            workbook.write(out);
            // The bytes are copied into a new stream before saving, and the timeout is 600
            // seconds; try-with-resources closes the workbook and buffer as the URL is returned.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("upload.xlsx", new ByteArrayInputStream(out.toByteArray()), 600);
        }
    }

    /**
     * Only the static upload is meant to be used, so no instances can be made.
     */
    private UploadedSheet() {
    }
}

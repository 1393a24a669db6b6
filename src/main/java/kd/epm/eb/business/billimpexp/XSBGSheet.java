/*
 * Reads a POI sheet in the constructor into ExcelRow objects, one for each row index from 0 to the
 * last row number. A missing or cell-less row keeps a null slot, so list positions always equal
 * sheet row numbers. Each cell becomes the text DataFormatter would display, trimmed, and missing
 * cells stay null.
 */
package kd.epm.eb.business.billimpexp;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 上传表格的一页：按行读出的单元格文本，空行为null
 */
public class XSBGSheet {
    private final List<ExcelRow> rows = new ArrayList<>(16);

    public XSBGSheet(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            // POI reports -1 for getLastCellNum on a row with no cells, so <= 0 catches that case.
            // The null slot keeps the indexes aligned.
            if (row == null || row.getLastCellNum() <= 0) {
                rows.add(null);
                continue;
            }
            // getLastCellNum is one past the last cell index, so the array includes the last cell,
            // and gaps between cells stay null.
            String[] values = new String[row.getLastCellNum()];
            for (int c = 0; c < values.length; c++) {
                Cell cell = row.getCell(c);
                values[c] = cell == null ? null : formatter.formatCellValue(cell).trim();
            }
            rows.add(new ExcelRow(i, values));
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public ExcelRow getRow(int index) {
        // An index past the end gives null, while a negative index throws from the list.
        return index < rows.size() ? rows.get(index) : null;
    }

    /** 空行为空数组 */
    public String[] getRowVal(int index) {
        ExcelRow row = getRow(index);
        return row == null ? new String[0] : row.getValues();
    }
}

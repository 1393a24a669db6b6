// Stand-in for the host platform's entry grid control: keeps the column properties, cell styles and selected rows it is given.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;

public class EntryGrid {
    private final Map<String, Map<String, Object>> columns = new HashMap<>();
    private int[] selectRows = new int[0];

    public void setColumnProperty(String key, String property, Object value) {
        columns.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String key, String property) {
        return columns.getOrDefault(key, new HashMap<>()).get(property);
    }

    public void selectRows(int[] rows, int focusRow) {
        // focusRow is ignored here, unlike the platform's grid, which also focuses that row.
        selectRows = rows;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    private final List<CellStyle> cellStyles = new ArrayList<>();

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}

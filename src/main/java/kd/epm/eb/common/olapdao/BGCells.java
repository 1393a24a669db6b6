/*
 * Turns the value-first rows produced by BgmdShrekDao.read into cells.
 */
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单元格构造
 */
public class BGCells {

    /** 读数行（值在前，其后为各维度成员，顺序同 dims）转为单元格 */
    public static BGCell of(Object[] row, List<String> dims) {
        // For dims [Entity, Account] and row [100, "E01", "A01"] the map becomes {Entity=E01,
        // Account=A01} and the value 100; the row needs at least dims.size()+1 entries, with
        // strings after the value.
        Map<String, String> memberMap = new HashMap<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            memberMap.put(dims.get(i), (String) row[i + 1]);
        }
        BGCell cell = new BGCell(memberMap);
        cell.setValue(row[0]);
        return cell;
    }
}

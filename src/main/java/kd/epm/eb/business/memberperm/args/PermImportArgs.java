/*
 * Carries state through a permission import: the sheet that was read, the rows waiting to be
 * saved, and the total row count.
 */
package kd.epm.eb.business.memberperm.args;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.billimpexp.XSBGSheet;

/**
 * 权限导入参数：读入的表格、待保存的数据及其行数
 */
public class PermImportArgs {
    private XSBGSheet sheet;
    /**
     * Starts as an empty list, so it is null only if setSaveList is given null.
     */
    private List<?> saveList = new ArrayList<>(16);
    private int allRowCount;

    public XSBGSheet getSheet() {
        return sheet;
    }

    public void setSheet(XSBGSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * This is an unchecked cast with the element type chosen by the caller, so a wrong T fails
     * only when an element is read as T.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSaveList() {
        return (List<T>) saveList;
    }

    public void setSaveList(List<?> saveList) {
        this.saveList = saveList;
    }

    public int getAllRowCount() {
        return allRowCount;
    }

    public void setAllRowCount(int allRowCount) {
        this.allRowCount = allRowCount;
    }
}

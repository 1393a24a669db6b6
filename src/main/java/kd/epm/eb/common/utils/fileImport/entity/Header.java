/*
 * Immutable column header for import and export files, holding a field number, a display name, a
 * tip and an extended-field flag; only the number and name have getters.
 */
package kd.epm.eb.common.utils.fileImport.entity;

/**
 * 导入导出文件的列头：字段编码、名称、提示，是否扩展字段
 */
public class Header {
    private final String number;
    private final String name;
    private final String tip;
    private final boolean ext;

    public Header(String number, String name, String tip, boolean ext) {
        this.number = number;
        this.name = name;
        this.tip = tip;
        this.ext = ext;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}

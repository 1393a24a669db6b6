/*
 * Holds the original and replaced snapshot data as two strings, with no logic of its own. Both
 * fields are null until set.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

/**
 * 快照的数据：原始数据与成员替换后的数据，各为压缩后的Base64
 */
public class SnapshotConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originData;
    private String replaceData;

    public String getOriginData() {
        return originData;
    }

    public void setOriginData(String originData) {
        this.originData = originData;
    }

    public String getReplaceData() {
        return replaceData;
    }

    public void setReplaceData(String replaceData) {
        this.replaceData = replaceData;
    }
}

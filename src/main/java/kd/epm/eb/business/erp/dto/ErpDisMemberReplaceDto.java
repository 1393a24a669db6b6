/*
 * Records one distribution result for a business object, dimension and view. The result is either
 * a check message or an original/replacement range pair, optionally tagged with a tip. The two
 * constructors choose which kind is built, and getMessage unifies both for display.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.enums.MemReplaceTips;

/**
 * 分发时成员范围替换或校验的结果：业务对象、维度、视图，原范围与替换后的范围，或校验的提示
 */
public class ErpDisMemberReplaceDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bizEntityNumber;
    private final SimpleObject bizDataInfo;
    private final Long dimensionId;
    private final Long viewId;
    /**
     * Set only by the replacement constructor, and null for check results.
     */
    private String originRange;
    private String replaceRange;
    /**
     * Null when built by the replacement constructor. getMessage then falls back to the tip.
     */
    private String message;
    /**
     * Not set by either constructor, only by setTip.
     */
    private MemReplaceTips tip;

    /** 校验的提示 */
    public ErpDisMemberReplaceDto(String bizEntityNumber, SimpleObject bizDataInfo, Long dimensionId, Long viewId, String message) {
        this.bizEntityNumber = bizEntityNumber;
        this.bizDataInfo = bizDataInfo;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.message = message;
    }

    /** 范围的替换 */
    public ErpDisMemberReplaceDto(String bizEntityNumber, SimpleObject bizDataInfo, Long dimensionId, Long viewId, String originRange, String replaceRange) {
        // A null message is passed so that getMessage falls back to the tip for replacement
        // results.
        this(bizEntityNumber, bizDataInfo, dimensionId, viewId, null);
        this.originRange = originRange;
        this.replaceRange = replaceRange;
    }

    public String getBizEntityNumber() {
        return bizEntityNumber;
    }

    public SimpleObject getBizDataInfo() {
        return bizDataInfo;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getOriginRange() {
        return originRange;
    }

    public String getReplaceRange() {
        return replaceRange;
    }

    /** 校验的提示，或替换的提示名称 */
    public String getMessage() {
        // An explicit message always wins. Otherwise the tip's name is used, and the result is
        // null when neither is set.
        return message != null ? message : tip == null ? null : tip.getName();
    }

    public MemReplaceTips getTip() {
        return tip;
    }

    public void setTip(MemReplaceTips tip) {
        this.tip = tip;
    }
}

/*
 * Carries one float partition's query: the model and dataset to read, the member range per
 * dimension, the float dimensions whose member combinations become rows, and optional
 * fixed-dimension columns that a cell must match. OlapReportService.getFloatMember passes modelId,
 * datasetId and memberInfo into a QueryRequest, filters cells by fixedDim and keys rows by
 * floatDims. It copies number and seq onto the resulting FloatRows. This is a plain mutable bean
 * with no validation.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 浮动成员查询请求：区域（起始单元格）的一个浮动分区。各维度的成员范围内有数据、且与某一列的固定成员相符的单元格，
 * 其浮动维度的成员组合即浮动行。rangeType 0 为按层级（只取明细），1 为所有下级。
 */
public class FloatQueryRequest {

    private Long modelId;
    private Long datasetId;
    private String number;
    private int seq;
    private int rangeType;
    private boolean filterTopItems;
    /**
     * When this is null, or has no member columns, every cell read is kept.
     */
    private FixedDim fixedDim;
    /**
     * The order here fixes the order of members in each row key. For example, [Entity, Account]
     * yields keys such as [E1, A1].
     */
    private List<String> floatDims;
    /**
     * Maps a dimension number to member numbers. OlapQuerySync.filterTopItems removes root numbers
     * from these sets in place, so the sets must be mutable.
     */
    private Map<String, Set<String>> memberInfo;
    private Map<String, Long> viewMap;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    @Override
    public String toString() {
        // fixedDim is printed as dims=columns, for example [D1, D2]=[[a, b]], and prints null when
        // absent.
        return "FloatQueryRequest{number=" + number + ", seq=" + seq + ", rangeType=" + rangeType + ", floatDims=" + floatDims
                + ", fixedDim=" + (fixedDim == null ? null : fixedDim.getDimNumbers() + "=" + fixedDim.getMemberNumbers())
                + ", memberInfo=" + memberInfo + ", viewMap=" + viewMap + "}";
    }

    /** 固定维度：维度编码，及每一列上这些维度的成员（与维度编码同序） */
    public static class FixedDim {

        private List<String> dimNumbers;
        /**
         * Each inner list is one column, and its i-th entry belongs to the i-th dimension number.
         * A shorter list constrains only its leading dimensions.
         */
        private List<List<String>> memberNumbers;

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }
    }
}

/*
 * Mutable bean pairing a dimension string (exeDim) with its member strings and an optional dataset
 * name, with plain getters and setters for each field.
 */
package kd.epm.eb.business.versioncopy;

import java.util.List;

public class CopyRecordOptDimDto {
    private String exeDim;
    /**
     * Held by reference exactly as passed to the constructor or setter, so later changes the
     * caller makes to that list show through the getter.
     */
    private List<String> memberList;
    private String datasetName;

    public CopyRecordOptDimDto() {
    }

    /**
     * Leaves datasetName null; use the three-argument constructor when a dataset applies.
     */
    public CopyRecordOptDimDto(String exeDim, List<String> memberList) {
        this.exeDim = exeDim;
        this.memberList = memberList;
    }

    public CopyRecordOptDimDto(String exeDim, List<String> memberList, String datasetName) {
        this.exeDim = exeDim;
        this.memberList = memberList;
        this.datasetName = datasetName;
    }

    public String getExeDim() {
        return exeDim;
    }

    public void setExeDim(String exeDim) {
        this.exeDim = exeDim;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }
}

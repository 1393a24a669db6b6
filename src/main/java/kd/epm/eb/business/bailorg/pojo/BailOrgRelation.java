/*
 * Immutable pair of an org number and the id of its default hosting org.
 */
package kd.epm.eb.business.bailorg.pojo;

/**
 * 组织的托管关系：被托管组织及其默认托管组织
 */
public class BailOrgRelation {
    private final String orgNumber;
    private final Long defaultBailId;

    public BailOrgRelation(String orgNumber, Long defaultBailId) {
        this.orgNumber = orgNumber;
        this.defaultBailId = defaultBailId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public Long getDefaultBailId() {
        return defaultBailId;
    }
}

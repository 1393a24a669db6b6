/*
 * Maps preset dimension numbers to the entity of their member tree. Project stands for every
 * custom dimension: it is the fallback tree for unknown numbers, and include leaves it out when
 * checking whether a number is preset. Both lookups compare the number exactly and are
 * case-sensitive.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度：维度编码与其成员树实体
 */
public enum SysDimensionEnum {
    Entity("Entity", "epm_entitymembertree"),
    Account("Account", "epm_accountmembertree"),
    BudgetPeriod("BudgetPeriod", "epm_budgetperiodmembertree"),
    Year("Year", "epm_yearmembertree"),
    Period("Period", "epm_periodmembertree"),
    Scenario("Scenario", "epm_scenariomembertree"),
    Process("Process", "epm_processmembertree"),
    Currency("Currency", "epm_currencymembertree"),
    Version("Version", "epm_versionmembertree"),
    DataType("DataType", "epm_datatypemembertree"),
    ChangeType("ChangeType", "epm_changetypemembertree"),
    AuditTrail("AuditTrail", "epm_audittrialmembertree"),
    InternalCompany("InternalCompany", "epm_icmembertree"),
    Metric("Metric", "epm_metricmembertree"),
    /** 自定义维度 */
    Project("Project", "epm_userdefinedmembertree");

    private final String number;
    private final String memberTreemodel;

    SysDimensionEnum(String number, String memberTreemodel) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * 维度的成员树实体，非预置维度为自定义维度成员树
     */
    public static String getMemberTreemodelByNumber(String number) {
        // An unmatched number, such as "Product" or null, falls back to Project's tree,
        // "epm_userdefinedmembertree".
        for (SysDimensionEnum dimension : values()) {
            if (dimension.number.equals(number)) {
                return dimension.memberTreemodel;
            }
        }
        return Project.memberTreemodel;
    }

    /** 是否预置维度（自定义维度以外）的编码 */
    public static boolean include(String number) {
        for (SysDimensionEnum dimension : values()) {
            // Project is skipped, so include("Project") is false. The match is case-sensitive, so
            // "entity" is also false.
            if (dimension != Project && dimension.number.equals(number)) {
                return true;
            }
        }
        return false;
    }
}

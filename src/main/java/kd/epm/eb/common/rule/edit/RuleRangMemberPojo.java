/*
 * Describes one member entry inside a rule range. An entry can point to another entry of the same
 * class through propRuleRangMemberPojo, so entries form a chain whose depth is not limited here.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 规则范围成员：普通成员、变量，或属性值（propRuleRangMemberPojo 为其属性）
 */
public class RuleRangMemberPojo {
    private String numberString;
    private String viewNumberString;
    /**
     * Boxed Boolean, so it may be null as well as true or false. Callers that test it directly
     * must guard against unboxing a null.
     */
    private Boolean variable;
    private Boolean propBoolean;
    /**
     * Nested entry of the same class. Nothing here detects a cycle, so code that walks the chain
     * must not link an entry back to itself.
     */
    private RuleRangMemberPojo propRuleRangMemberPojo;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public Boolean getVariable() {
        return variable;
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
    }
}

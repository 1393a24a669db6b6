/*
 * Carries the switches of one control request as plain flags with no logic of their own. Every
 * flag starts false except standard, which starts true. BgControlParamUtils reads execute to
 * choose between the EXECUTE and OCCUPATION control types and the actual-side change-type member,
 * and passes standard into the scheme's member mapping.
 */
package kd.epm.eb.control.impl.model;

/**
 * 控制口径：预算占用或实际执行，是否允许负数占用、是否标准单据（按单据对象取值）、是否按分录扣减，以及查询余额或校验余额
 */
public class ControlManager {
    private boolean occupation;
    private boolean execute;
    private boolean negativeOcc;
    /**
     * Starts true, so unless a caller clears it the scheme mapping in BgControlParamUtils receives
     * true.
     */
    private boolean standard = true;
    private boolean deductByEntry;
    private boolean queryBalance;
    private boolean validBalance;

    public boolean isOccupation() {
        return occupation;
    }

    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public boolean isNegativeOcc() {
        return negativeOcc;
    }

    public void setNegativeOcc(boolean negativeOcc) {
        this.negativeOcc = negativeOcc;
    }

    public boolean isStandard() {
        return standard;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    public boolean getDeductByEntry() {
        return deductByEntry;
    }

    public void setDeductByEntry(boolean deductByEntry) {
        this.deductByEntry = deductByEntry;
    }

    public boolean isQueryBalance() {
        return queryBalance;
    }

    public void setQueryBalance(boolean queryBalance) {
        this.queryBalance = queryBalance;
    }

    public boolean isValidBalance() {
        return validBalance;
    }

    public void setValidBalance(boolean validBalance) {
        this.validBalance = validBalance;
    }
}

// Stand-in for the maker's ERP exchange module: a target model's control strategy for one kind of business object.
package kd.epm.epbs.business.erp.bean;

public class McStrategyBean {
    private String number;
    private boolean modify;

    public McStrategyBean(String number, boolean modify) {
        this.number = number;
        this.modify = modify;
    }

    public String getNumber() {
        return number;
    }

    /** Whether objects under control may be modified in the target model. */
    public boolean isModify() {
        return modify;
    }

    private boolean addSub = true;

    /** Whether members may be added under controlled members in the target model. */
    public boolean isAddSub() {
        return addSub;
    }

    public void setAddSub(boolean addSub) {
        this.addSub = addSub;
    }
}

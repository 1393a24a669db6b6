/*
 * Serializable bean for one chosen dimension member or dataset entry. It holds the member's id,
 * number, multilingual name, a scope value and a view id, plus an id, number and name on the
 * main-table side. ErpDataReportConfig uses it as the value type in its selection maps.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.io.Serializable;

public class ErpMemberMap implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private Long id;
    
    private String number;
    
    private ErpLocaleString name;
    
    // 维度范围
    private int scope;
    
    /**
     * May stay null, but getViewid never returns null.
     */
    private Long viewid;
    
    //主表ID
    private Long mainId;
    
    private String mainNumber;

    private ErpLocaleString mainname;
    
    
    public ErpMemberMap() {
        super();
    }
    
    
    public Long getId() {
        return id;
    }

    
    public void setId(Long id) {
        this.id = id;
    }

    
    public String getNumber() {
        return number;
    }

    
    public void setNumber(String number) {
        this.number = number;
    }

    
    public ErpLocaleString getName() {
        return name;
    }

    
    public void setName(ErpLocaleString name) {
        this.name = name;
    }


    
    public int getScope() {
        return scope;
    }


    
    public void setScope(int scope) {
        this.scope = scope;
    }


    
    /**
     * Maps an unset view id to 0L, so callers can unbox or compare it without a null check. The
     * field itself keeps null.
     */
    public Long getViewid() {
        if (viewid == null) {
            return 0L;
        }
        return viewid;
    }


    
    public void setViewid(Long viewid) {
        this.viewid = viewid;
    }


    public Long getMainId() {
        return mainId;
    }


    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }


	public String getMainNumber() {
		return mainNumber;
	}


	public void setMainNumber(String mainNumber) {
		this.mainNumber = mainNumber;
	}


	public ErpLocaleString getMainname() {
		return mainname;
	}


	public void setMainname(ErpLocaleString mainname) {
		this.mainname = mainname;
	}

}

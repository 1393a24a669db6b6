package kd.epm.eb.control.impl.model;

import java.io.Serializable;

/**
 * 控制设置
 */
public class BgControlSetting implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}

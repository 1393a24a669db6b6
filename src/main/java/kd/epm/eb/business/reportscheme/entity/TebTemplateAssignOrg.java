/*
 * A serializable type with no fields beyond its version id.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;

/**
 * 编制方案分配记录
 */
public class TebTemplateAssignOrg implements Serializable {
    private static final long serialVersionUID = 1L;
}

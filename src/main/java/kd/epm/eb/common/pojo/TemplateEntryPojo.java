/*
 * Immutable wrapper for one template id, which may be null.
 */
package kd.epm.eb.common.pojo;

/**
 * 分配记录中的一个报表模板
 */
public class TemplateEntryPojo {
    private final Long id;

    public TemplateEntryPojo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

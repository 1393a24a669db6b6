/*
 * Fixed context for one data save, carrying the audit event to record; it is placed on the thread
 * through OlapContext.setSaveDataContext.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 一次写数的上下文：写数审计的事件
 */
public class SaveDataContext {

    private final OlapDataAuditEventEnum auditEvent;

    public SaveDataContext(OlapDataAuditEventEnum auditEvent) {
        this.auditEvent = auditEvent;
    }

    public OlapDataAuditEventEnum getAuditEvent() {
        return auditEvent;
    }
}

/*
 * Builds the reversing control parameters for bills whose control process carries a write-off
 * scheme. verifyWriteOffs is the quick check. builderParams then collects the schemes set for the
 * bill entity and walks each scheme's bill mappings that name this entity. For each bill row it
 * reads the source bill id and write-off amount, and turns every matching control record of that
 * source bill into a negative-amount parameter. The new parameters take their control scheme and
 * business number from the caller's parameters for the same business model, and get members and
 * control rules in one batch at the end.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.impl.model.WriteOff;

/**
 * 核销：控制流程带核销方案时为被核销的源单生成冲回的参数
 */
public class WriteOffsUtils {

    /**
     * Shared instance; builderParams keeps no fields, so callers share no state through it.
     */
    private static final WriteOffsUtils INSTANCE = new WriteOffsUtils();

    public static WriteOffsUtils get() {
        return INSTANCE;
    }

    /** 单据的控制流程设了核销方案 */
    public static boolean verifyWriteOffs(IControlParameter parameter) {
        // True only when the control manager is executing and at least one control process entry
        // for this bill entity has a non-zero write-off scheme; the same two filters drive the
        // scheme lookup in builderParams.
        return parameter.getControlManager().isExecute() && QueryServiceHelper.exists("eb_bgcontrolprocess", new QFilter[]{
                new QFilter("entryentity.bill.fieldtable", "=", parameter.getEntityNumber()), new QFilter("entryentity.writeoffscheme", "!=", 0L)});
    }

    /**
     * 冲销参数：单据的每条核销行在源单（及源单分录）控制记录的成员上，以核销金额冲回占用（负数）；
     * 没有核销信息或源单没有控制记录时为空
     */
    public Collection<IControlParam> builderParams(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> params) {
        List<IControlParam> writeOffParams = new ArrayList<>();
        // A set, so a scheme referenced by several process entries is loaded once.
        Set<Long> schemeIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_bgcontrolprocess", "entryentity.writeoffscheme.id", new QFilter[]{
                new QFilter("entryentity.bill.fieldtable", "=", parameter.getEntityNumber()), new QFilter("entryentity.writeoffscheme", "!=", 0L)})) {
            schemeIds.add(row.getLong("entryentity.writeoffscheme.id"));
        }
        boolean isStandard = parameter.getControlManager().isStandard();
        // Non-standard callers always use the object they passed, since only their row maps are
        // read below; standard callers load the bill by its id when none was passed, which needs
        // getBizId to parse as a long.
        DynamicObject bizObj = !isStandard || parameter.getBizObj() != null ? parameter.getBizObj()
                : BusinessDataServiceHelper.loadSingle(Long.parseLong(parameter.getBizId()), parameter.getEntityNumber());
        for (DynamicObject scheme : BusinessDataServiceHelper.load("eb_writeoffscheme_pro",
                "id, writeoffinfo.writeoffbill.number, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry.number,"
                        + " writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry.number",
                new QFilter("id", "in", schemeIds).toArray())) {
            // [核销单据, 源单id字段, 源单分录id字段, 核销分录, 核销值字段]
            for (String[] bill : WriteOff.of(scheme).getBills()) {
                if (!parameter.getEntityNumber().equals(bill[0])) {
                    continue;
                }
                // Rows come from the caller's maps in non-standard flows; otherwise from the named
                // entry collection when the bill has it, else the bill header alone as a single
                // row.
                Collection<?> rows = !isStandard ? parameter.getBizObjMaps()
                        : StringUtils.isNotEmpty(bill[3]) && bizObj.containsProperty(bill[3]) ? bizObj.getDynamicObjectCollection(bill[3]) : List.of(bizObj);
                for (Object row : rows) {
                    WriteOffsObj writeOff = new WriteOffsObj(isStandard, bizObj, row, bill[1], bill[2], bill[4]);
                    // Rows with no source bill id or no write-off amount produce no parameter.
                    if (StringUtils.isEmpty(writeOff.getSourceBillId()) || writeOff.getWriteoffAmount() == null) {
                        continue;
                    }
                    // Business models already used for this row, so a row yields at most one
                    // parameter per model: three matching records spread over two models give two
                    // parameters.
                    Set<Long> models = new HashSet<>();
                    for (BgControlRecord record : BgControlRecordUtils.query(writeOff.getSourceBillId(), controlData.getBizModels())) {
                        // Read as (entry id given and different) or (model already taken), so a
                        // model is only marked as used by a record whose entry matches.
                        if (StringUtils.isNotEmpty(writeOff.getSourceBillEntryId()) && !writeOff.getSourceBillEntryId().equals(record.getEntryId())
                                || !models.add(record.getBizModel().getKey())) {
                            continue;
                        }
                        ControlParam param = (ControlParam) BgControlRecord.createControlParam(parameter, List.of(record)).get(0);
                        param.setWriteOffs(true);
                        // Negated so the write-off releases occupation: a write-off amount of 100
                        // becomes -100.
                        param.setAmount(writeOff.getWriteoffAmount().negate());
                        param.setBizId(parameter.getBizId());
                        param.setEntityNumber(parameter.getEntityNumber());
                        // The parameter belongs to the current bill but points back to the source
                        // bill whose record it reverses.
                        param.setRefBizId(writeOff.getSourceBillId());
                        param.setStats(controlData.getStats());
                        param.setControlType(parameter.getControlManager().isExecute() ? ControlTypeEnum.EXECUTE : ControlTypeEnum.OCCUPATION);
                        // The first caller parameter on the same business model supplies scheme
                        // and business number; with no match these stay as createControlParam set
                        // them.
                        params.stream().filter(p -> p.checkBizModel(record.getBizModel())).findFirst()
                                .ifPresent(p -> {
                                    param.setControlScheme(p.getControlScheme());
                                    param.setBizNumber(p.getBizNumber());
                                });
                        writeOffParams.add(param);
                    }
                }
            }
        }
        // Members and control rules are resolved for all write-off parameters together after the
        // loops; the caller's params collection is only read, never extended.
        BgControlParamUtils.get().fillMembers(controlData, writeOffParams);
        BgControlRuleUtils.getInterface().queryControlRule(controlData, writeOffParams);
        return writeOffParams;
    }
}

/*
 * Orders approval bills by organisation through a sortval string. setSortVal looks up the bill's
 * organisation in the model cache and stores its long number, so a parent's value is a prefix of
 * its children's values and sorts first. upSortVal4CentralBill applies that to a main bill, gives
 * each child the main value plus '!' plus its bill number, then saves them all.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 审批单的辅助方法
 */
public class ApproveBillHelper {

    private ApproveBillHelper() {
    }

    /** 单据按组织排序：排序值为提报组织在组织视图中的长编码，上级组织的单据排在下级之前 */
    public static void setSortVal(DynamicObject approveBill) {
        // Model, view and organisation may each be a loaded DynamicObject or a raw id; id()
        // reduces both forms to a Long.
        Member org = ModelCacheContext.getOrCreate(id(approveBill.get("modelid"))).getMember(SysDimensionEnum.Entity.getNumber(),
                id(approveBill.get("orgviewid")), id(approveBill.get("eborgid")));
        // An organisation the cache does not find gets an empty string rather than null.
        approveBill.set("sortval", org == null ? "" : org.getLongNumber());
    }

    /**
     * 集团审批单拆分后：主单按组织排序，其子单紧随主单（排序值为主单的排序值加子单单号）
     */
    public static void upSortVal4CentralBill(DynamicObject mainBill) {
        // Must run first, because the children's values are built from the main bill's fresh
        // sortval.
        setSortVal(mainBill);
        List<DynamicObject> bills = new ArrayList<>();
        bills.add(mainBill);
        // Child ids are queried first and then loaded in full, because only the loaded objects are
        // passed to the save.
        DynamicObjectCollection children = QueryServiceHelper.query("eb_approvebill", "id",
                new QFilter("parentbillid", "=", mainBill.getPkValue()).toArray());
        for (DynamicObject child : BusinessDataServiceHelper.load(children.stream().map(c -> c.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"))) {
            // For example, main value 01!02 and child bill number B1 give 01!02!B1, which places
            // the child after the main bill and before the next organisation.
            child.set("sortval", mainBill.getString("sortval") + "!" + child.getString("billno"));
            bills.add(child);
        }
        // One save covers the main bill and every child; the main bill's new sortval is persisted
        // only here.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    private static Long id(Object value) {
        // null passes through as null; any other type fails the cast with ClassCastException.
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue() : (Long) value;
    }
}

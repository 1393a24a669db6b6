/*
 * Writes account-dimension members received from a source environment into the account structure
 * table, its per-locale text table and the account metric table. Rows are not written here
 * directly: each step adds a parameter row to one of the inherited insertDbPojo batches, whose SQL
 * initBaseMemberInsertDbPojo binds. insertNewBaseMember adds a complete new row and one language
 * row per locale. updateBaseMember adds a row update and passes the texts to updateBaseLang. Both
 * end in updateAccountMetric, which rebuilds the member's metric rows from the raw member JSON.
 * Dataset and metric ids are translated to target-environment ids through service.getMapping.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpAccountMemberReceiveService extends AbstractErpViewMemberReceiveService {

    @Override
    protected String getBaseMemberTable() {
        return "t_eb_structofaccount";
    }

    @Override
    protected void initBaseMemberInsertDbPojo() {
        // Placeholders are filled by position from the array built in insertNewBaseMember: 32
        // columns and 32 values. A new column needs a value at the same index in that array.
        this.insertDbPojo.insertBaseMemberPojo.setSqlString(
                "INSERT INTO t_eb_structofaccount (fid, fparentid, fisleaf, flevel, fseq, fstoragetype, faggoprt, faccounttype, fdrcrdirect, fdescription, fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber, fsimplename, fmembersource, fisrelated, frelatedaccount, fdataset, fpartindex, fctview, fctmemberid, fdatatype, fdisable, flongnumber, fshownumber) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );
        this.insertDbPojo.insertBaseMemberLangPojo.setSqlString(
                "INSERT INTO t_eb_structofaccount_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)"
        );
        // Leaves fnumber, fdataset, fdimensionid, fmodelid and the creator columns alone, so those
        // keep their inserted values. The last placeholder is the id, which updateBaseMember
        // supplies last.
        this.insertDbPojo.updateBaseMemberPojo.setSqlString(
                "UPDATE t_eb_structofaccount SET fparentid = ?, fisleaf=?, flevel=?, fseq=?, fstoragetype=?, faggoprt=?, faccounttype=?, fdrcrdirect=?, fdescription=?, fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?, fname=?, fsimplename=?, fmembersource=?, fisrelated=?, frelatedaccount=?, fpartindex=?, fctview=?, fctmemberid=?, fdatatype=?, fdisable=?, flongnumber=?, fshownumber=? WHERE fid=?"
        );
        this.insertDbPojo.updateBaseMemberLangPojo.setSqlString(
                "UPDATE t_eb_structofaccount_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?"
        );
        this.insertDbPojo.deleteBaseMemberLangPojo.setSqlString(
                "DELETE FROM t_eb_structofaccount_l WHERE fid = ? and flocaleid = ?"
        );
        // Metric rows are keyed by the account id alone, so one parameter row here covers every
        // metric row of that member.
        this.insertDbPojo.deleteAccountMetricPojo.setSqlString(
                "DELETE FROM t_eb_accountmetric WHERE fid = ?"
        );
        this.insertDbPojo.insertAccountMetricPojo.setSqlString(
                "INSERT INTO t_eb_accountmetric (fid, fentryid, fseq, fmetric, fmetricdescription, fskip, fdatabytime, fistopoly, fchange) VALUES(?,?,?,?,?,?,?,?,?)"
        );
    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // The nested dataset.id is read here and then replaced by its target counterpart. There is
        // no fallback to the source id when no mapping exists.
        Long datasetid = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "dataset.id"));
        //源环境和目标环境中不同的id之间的映射
        datasetid = service.getMapping(context, BizEntityLoadProperty.EB_DATASET.getEntityNumber(), datasetid, false);

        // Main-table text columns take the GLang entry of each language map. enable becomes false
        // when missing or not convertible, and a null ctmemberid is stored as a single space.
        this.insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{newId, newParentId, isLeaf, level, dseq,
                memberJson.get("storagetype"), memberJson.get("aggoprt"), memberJson.get("accounttype"), memberJson.get("drcrdirect"), getMultiLang(descJson, "GLang"),
                memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false), currUserId, now, currUserId, now,
                dimensionId, modelid, getMultiLang(nameJson, "GLang"), targetnumber, getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"),
                memberJson.get("isrelated"), IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "relatedaccount.id")), datasetid,
                memberJson.get("partindex"), IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "ctview")), memberJson.get("ctmemberid") == null ? " " : memberJson.get("ctmemberid"),
                memberJson.get("datatype"), memberJson.get("disable"), longNumber, showNumber
        });
        // Adds one language row for each locale found in any of the three maps, each keyed by a
        // freshly generated string id.
        for (String locale : this.service.getLocales(nameJson, descJson, simplenameJson)) {
            this.insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(new Object[]{service.generateStringId(context), newId, locale, getMultiLang(descJson, locale),
                    getMultiLang(nameJson, locale), getMultiLang(simplenameJson, locale)}); // 多语言
        }
        // Also runs for brand-new members, so a first insert queues a metric delete for the new id
        // as well.
        this.updateAccountMetric(newId);
    }

    @Override
    protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // Holds the same values as the insert minus the columns the update skips, with newId moved
        // to the end for the WHERE clause.
        this.insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[]{newParentId, isLeaf, level, dseq,
                memberJson.get("storagetype"), memberJson.get("aggoprt"), memberJson.get("accounttype"), memberJson.get("drcrdirect"), getMultiLang(descJson, "GLang"),
                memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false), currUserId, now,
                getMultiLang(nameJson, "GLang"), getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"),
                memberJson.get("isrelated"), IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "relatedaccount.id")),
                memberJson.get("partindex"), IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "ctview")), memberJson.get("ctmemberid") == null ? " " : memberJson.get("ctmemberid"),
                memberJson.get("datatype"), memberJson.get("disable"), longNumber, showNumber, newId
        });
        // Per-locale texts go through calNullLangMap and the inherited updateBaseLang instead of
        // being re-inserted as on the new-member path.
        this.updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
        this.updateAccountMetric(newId);
    }

    /**
     * Rebuilds the metric rows of one account. The delete is queued unconditionally, so when the
     * raw member has no entryentity list, or an empty one, only the delete is queued. Entries come
     * from the inherited currentRawMemberJson, which must describe the same member as newId.
     */
    private void updateAccountMetric(Long newId) {
        this.insertDbPojo.deleteAccountMetricPojo.getParamArrayList().add(new Object[]{newId});
        Object entryentityObj = currentRawMemberJson.get("entryentity");
        if (entryentityObj == null) {
            return;
        }
        // Each entry is taken to be a map carrying a nested metric.id; the cast is unchecked.
        List<Map<String, Object>> entryentity = (List<Map<String, Object>>) entryentityObj;
        if (entryentity.isEmpty()) {
            return;
        }
        int seq = 1;
        for (Map<String, Object> entry : entryentity) {
            Long metricId = IDUtils.toLong(ErpCommonHelper.getObject(entry, "metric.id"));
            // Metrics with no target mapping are skipped and use no sequence number. For example,
            // entries that are mapped, unmapped, mapped get fseq 1 and 2.
            metricId = service.getMapping(context, BizEntityLoadProperty.MEMBER_METRIC.getEntityNumber(), metricId, false);
            if (IDUtils.isNull(metricId)) {
                continue;
            }
            // fid holds the account id and fentryid a newly generated id for each metric row.
            this.insertDbPojo.insertAccountMetricPojo.getParamArrayList().add(new Object[]{newId, service.generateId(context), seq++,
                    metricId, entry.get("metricdescription"), entry.get("skip"), entry.get("databytime"), entry.get("istopoly"), entry.get("change")
            });
        }
    }
}

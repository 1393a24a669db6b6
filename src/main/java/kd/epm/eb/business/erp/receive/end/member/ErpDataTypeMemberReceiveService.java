/*
 * Writes data-type dimension members received from a source environment into the data-type
 * structure table and its per-locale text table. Each step adds a parameter row to the inherited
 * insertDbPojo batches, whose SQL initBaseMemberInsertDbPojo binds. On both insert and update, the
 * target data version comes from service.getMapping and the start date comes from the raw member
 * JSON via getDateStart. Only the insert also resolves an application scenario. Scenarios are
 * loaded once per instance from the target business model and cached in applicationscenarions.
 * presetParentId places members whose parent is Budget or RollBudget under ids taken from
 * memberMap.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.service.KDDateUtils;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpDataTypeMemberReceiveService extends AbstractErpViewMemberReceiveService {

    @Override
    protected String getBaseMemberTable() {
        return "t_eb_structofdatetype";
    }

    @Override
    protected void initBaseMemberInsertDbPojo() {
        // Has 27 placeholders, filled by position from insertNewBaseMember. Here fdescription and
        // fbizmodel come last, whereas the update statement puts fdescription sixth, so the two
        // arrays order their values differently.
        this.insertDbPojo.insertBaseMemberPojo.setSqlString(
                "INSERT INTO t_eb_structofdatetype (fid, fparentid, fisleaf, flevel, fseq, faggoprt, fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber, fsimplename, fmembersource, fstoragetype, fdisable, fedittype, fdateofstart, fdataversion, flongnumber, fshownumber, fdescription,fbizmodel) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );
        this.insertDbPojo.insertBaseMemberLangPojo.setSqlString(
                "INSERT INTO t_eb_structofdatetype_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)"
        );
        // fbizmodel, fnumber, dimension, model and creator columns are not updated, so they keep
        // their inserted values. The id is the last placeholder.
        this.insertDbPojo.updateBaseMemberPojo.setSqlString(
                "UPDATE t_eb_structofdatetype SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, fdescription=?,fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?,fname=?, fsimplename=?,fmembersource=?,fstoragetype=?, fdisable=?, fedittype=?, fdateofstart=?, fdataversion=?, flongnumber=?,fshownumber=? WHERE fid=?"
        );
        this.insertDbPojo.updateBaseMemberLangPojo.setSqlString(
                "UPDATE t_eb_structofdatetype_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?"
        );
        this.insertDbPojo.deleteBaseMemberLangPojo.setSqlString(
                "DELETE FROM t_eb_structofdatetype_l WHERE fid = ? and flocaleid = ?"
        );

    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        //版本
        Long dataVersionId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "dataversion.id"));
        // Falls back to the source id: when no target version is mapped, the raw dataversion.id is
        // stored unchanged.
        Long mappedDataVersionId = this.service.getMapping(context, BizEntityLoadProperty.MEMBER_VERSION.getEntityNumber(), dataVersionId, false);
        if (IDUtils.isNotNull(mappedDataVersionId)) {
            dataVersionId = mappedDataVersionId;
        }
        // The last value turns the member's bizmodel.number into a target application scenario id.
        // GLang entries fill the main-table texts, and enable defaults to false.
        this.insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{newId, newParentId, isLeaf, level, dseq,
                memberJson.get("aggoprt"), memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false), currUserId, now, currUserId, now,
                dimensionId, modelid, getMultiLang(nameJson, "GLang"), targetnumber, getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"),
                memberJson.get("storagetype"), memberJson.get("disable"), memberJson.get("edittype"), getDateStart(), dataVersionId, longNumber, showNumber, getMultiLang(descJson, "GLang"), getApplicationscenarion((String) ErpCommonHelper.getObject(memberJson, "bizmodel.number"))
        });
        // Adds one language row for each locale present in any of the three maps, with a generated
        // string key.
        for (String locale : this.service.getLocales(nameJson, descJson, simplenameJson)) {
            this.insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(new Object[]{service.generateStringId(context), newId, locale, getMultiLang(descJson, locale),
                    getMultiLang(nameJson, locale), getMultiLang(simplenameJson, locale)}); // 多语言
        }
    }

    @Override
    protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // Uses the same version resolution as the insert, so both paths store the same version for
        // one source member.
        Long dataVersionId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "dataversion.id"));
        Long mappedDataVersionId = this.service.getMapping(context, BizEntityLoadProperty.MEMBER_VERSION.getEntityNumber(), dataVersionId, false);
        if (IDUtils.isNotNull(mappedDataVersionId)) {
            dataVersionId = mappedDataVersionId;
        }
        // Order follows the update SQL, with description sixth and newId last. fbizmodel is
        // absent, so the scenario picked at insert stays.
        this.insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[]{newParentId, isLeaf, level, dseq,
                memberJson.get("aggoprt"), getMultiLang(descJson, "GLang"), memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false), currUserId, now,
                getMultiLang(nameJson, "GLang"), getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"), memberJson.get("storagetype"),
                memberJson.get("disable"), memberJson.get("edittype"), getDateStart(), dataVersionId, longNumber, showNumber, newId
        });
        this.updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }

    /**
     * Turns the raw datestart value into a java.sql.Date. It returns null when there is no raw
     * member or no value, and the value itself when it is already a java.sql.Date. Any other
     * java.util.Date is converted, and anything else is parsed as text by KDDateUtils.parseDate.
     */
    private Date getDateStart() {
        if (this.currentRawMemberJson == null) {
            return null;
        }
        Object value = this.currentRawMemberJson.get("datestart");
        if (value == null) {
            return null;
        }
        // Checked before java.util.Date because java.sql.Date is a subclass and can be returned
        // without building a new object.
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof java.util.Date) {
            return new Date(((java.util.Date) value).getTime());
        }
        try {
            return new Date(KDDateUtils.parseDate(value.toString()).getTime());
        } catch (Exception e) {
            return new Date(System.currentTimeMillis());
        }
    }

    /**
     * Maps scenario number to id in query order, which is entry fseq. It is null until the first
     * lookup and then kept for the life of the instance, with no refresh.
     */
    private Map<String, Long> applicationscenarions = null;

    /**
     * Example with loaded order A→11, B→12: number B gives 12, while an unknown or null number
     * gives 11, the first entry. If the target model has no scenarios, the result is 0.
     */
    public Long getApplicationscenarion(String number) {
        if (this.applicationscenarions == null) {
            //初始化
            this.applicationscenarions = new LinkedHashMap<>(2);
            SqlBuilder sql = new SqlBuilder();
            sql.append("select t1.fid, t1.fnumber from t_eb_scenarioentry t0 inner join t_eb_applicationscenario t1 on t0.fappscenarioid = t1.fid ");
            // Limits the query to scenario entries of the target business model named in the
            // context's notice bean.
            sql.append("where t0.fid = ? ", this.context.getMcSchemeNoticeBean().getTarBizModelId());
            sql.append("order by t0.fseq");
            try (DataSet ds = DB.queryDataSet("queryapplicationscenarions", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    ds.forEach(f -> {
                        Long l = applicationscenarions.put(f.getString("fnumber"), f.getLong("fid"));
                    });
                }
            }
        }
        if (this.applicationscenarions.isEmpty()) {
            return 0L;
        }
        if (this.applicationscenarions.containsKey(number)) {
            return this.applicationscenarions.get(number);
        }
        return this.applicationscenarions.values().iterator().next();
    }

    @Override
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
        String parentNumber = (String) ErpCommonHelper.getObject(memberJson, "parent.number");
        // These two parent numbers resolve through memberMap instead of the default parent lookup.
        if ("Budget".equals(parentNumber) || "RollBudget".equals(parentNumber)) {
            return this.memberMap.get(parentNumber);
        }
        return super.presetParentId(newParentId, memberJson);
    }
}

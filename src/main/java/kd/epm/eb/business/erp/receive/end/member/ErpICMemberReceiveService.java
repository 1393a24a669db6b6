/*
 * Writes internal-company dimension members received from a source environment into the
 * internal-company structure table and its per-locale text table. Each step adds a parameter row
 * to the inherited insertDbPojo batches, whose SQL initBaseMemberInsertDbPojo binds.
 * insertNewBaseMember adds a full row plus one language row per locale, while updateBaseMember
 * adds a row update and passes the texts to updateBaseLang. The two preset overrides handle
 * members and view members whose parent number is in INTERNALCOMPANY_VIEW_ALL_PRESET, taking the
 * parent id from inherited lookup maps; any other parent goes to the superclass.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.Map;

import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpICMemberReceiveService extends AbstractErpViewMemberReceiveService {

    @Override
    protected String getBaseMemberTable() {
        return "t_eb_structoficentity";
    }

    @Override
    protected void initBaseMemberInsertDbPojo() {
        // Has 24 placeholders, matched by position with insertNewBaseMember's array, which ends
        // with fshowchildren.
        this.insertDbPojo.insertBaseMemberPojo.setSqlString(
                "INSERT INTO t_eb_structoficentity (fid, fparentid, fisleaf, flevel, fseq, faggoprt, fdescription, fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber, fsimplename, fmembersource, fstoragetype, fdisable, flongnumber, fshownumber, fshowchildren) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );
        this.insertDbPojo.insertBaseMemberLangPojo.setSqlString(
                "INSERT INTO t_eb_structoficentity_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)"
        );
        // fshowchildren comes just before the WHERE id, so updateBaseMember puts showchildren
        // second to last and newId last. Number, dimension, model and creator columns are not
        // updated.
        this.insertDbPojo.updateBaseMemberPojo.setSqlString(
                "UPDATE t_eb_structoficentity SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, fdescription=?,fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?,fname=?, fsimplename=?,fmembersource=?,fstoragetype=?, fdisable=?, flongnumber=?,fshownumber=?,fshowchildren=? WHERE fid=?"
        );
        this.insertDbPojo.updateBaseMemberLangPojo.setSqlString(
                "UPDATE t_eb_structoficentity_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?"
        );
        this.insertDbPojo.deleteBaseMemberLangPojo.setSqlString(
                "DELETE FROM t_eb_structoficentity_l WHERE fid = ? and flocaleid = ?"
        );
    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // showchildren defaults to true when missing or not convertible, while enable defaults to
        // false. GLang supplies the main-table texts.
        this.insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{newId, newParentId, isLeaf, level, dseq,
                memberJson.get("aggoprt"), getMultiLang(descJson, "GLang"),
                memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false), currUserId, now, currUserId, now,
                dimensionId, modelid, getMultiLang(nameJson, "GLang"), targetnumber, getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"),
                memberJson.get("storagetype"), memberJson.get("disable"), longNumber, showNumber, Convert.toBool(memberJson.get("showchildren"), true)
        });
        // Adds one language row for each locale found in any of the three maps, each with a
        // generated string key.
        for (String locale : this.service.getLocales(nameJson, descJson, simplenameJson)) {
            this.insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(new Object[]{this.service.generateStringId(this.context), newId, locale, getMultiLang(descJson, locale),
                    getMultiLang(nameJson, locale), getMultiLang(simplenameJson, locale)}); // 多语言
        }

    }

    @Override
    protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // Uses the insert's values without the id, number, creator, dimension and model columns,
        // then newId for the WHERE clause.
        this.insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[]{newParentId, isLeaf, level, dseq,
                memberJson.get("aggoprt"), getMultiLang(descJson, "GLang"),
                memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false), currUserId, now,
                getMultiLang(nameJson, "GLang"), getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"),
                memberJson.get("storagetype"), memberJson.get("disable"), longNumber, showNumber, Convert.toBool(memberJson.get("showchildren"), true), newId
        });
        // Per-locale texts pass through calNullLangMap into the inherited updateBaseLang instead
        // of being re-inserted.
        this.updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }

    @Override
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
        // Parents named in INTERNALCOMPANY_VIEW_ALL_PRESET take their id from memberMap by number
        // and override the incoming newParentId.
        String parentNumber = (String) ErpCommonHelper.getObject(memberJson, "parent.number");
        if (DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET.contains(parentNumber)) {
            newParentId = this.memberMap.get(parentNumber);
            return newParentId;
        }
        return super.presetParentId(newParentId, memberJson);
    }

    @Override
    protected Long presetViewParentId(Long newParentId, Long newViewId, EntityJsonMap viewmemberJson) {
        // Applies the same preset check to view members, but the id comes from
        // getPrestViewMemberMap and is cast to Long. newViewId is used only when the call falls
        // through to the superclass.
        String parentNumber = (String) ErpCommonHelper.getObject(viewmemberJson, "parent.number");
        if (DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET.contains(parentNumber)) {
            newParentId = (Long) this.getPrestViewMemberMap().get(parentNumber);
            return newParentId;
        }
        return super.presetViewParentId(newParentId, newViewId, viewmemberJson);
    }
}

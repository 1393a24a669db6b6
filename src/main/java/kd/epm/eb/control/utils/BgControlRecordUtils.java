/*
 * Loads a bill's control records from eb_bgcontrolrecord for a set of business models and rebuilds
 * each one as a BgControlRecord with its members. A static map gives the record column for each
 * preset dimension. User-defined dimensions take their userdefinedN column from
 * BgControlUtils.getEBUserDefined instead. Member ids read from each row are resolved through the
 * matching model's cache, so only members found in that cache end up on the record.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlRecord;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 控制记录
 */
public class BgControlRecordUtils {

    /**
     * Built once when the class loads, this map is keyed by each preset dimension number except
     * Project, and its value is that number in lower case plus "member". For example, a dimension
     * numbered "Account" maps to "accountmember". getRecordProps hands out this same shared map,
     * so a caller that changes it also changes the columns that query selects.
     */
    private static final Map<String, Object> RECORD_PROPS = new HashMap<>();

    static {
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            if (dimension != SysDimensionEnum.Project) {
                RECORD_PROPS.put(dimension.getNumber(), dimension.getNumber().toLowerCase() + "member");
            }
        }
    }

    /**
     * 预置维度在控制记录上的属性
     */
    public static Map<String, Object> getRecordProps() {
        return RECORD_PROPS;
    }

    /** 单据在这些业务模型上的控制记录 */
    public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> bizModels) {
        List<BgControlRecord> records = new ArrayList<>();
        Set<Long> modelIds = new HashSet<>();
        bizModels.values().forEach(m -> modelIds.add(m.getId()));
        // The column list is the fixed fields plus every value of RECORD_PROPS joined with commas.
        // Rows are limited to the bill id and to the ids of the given models.
        for (DynamicObject row : QueryServiceHelper.query("eb_bgcontrolrecord",
                "bizid,biznumber,entryid,amount,model,bgmemberjson,userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,"
                        + RECORD_PROPS.values().stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")),
                new QFilter[]{new QFilter("bizid", "=", bizId), new QFilter("model", "in", modelIds)})) {
            // A row is matched to the first model whose id equals its model column. The break
            // below keeps one row from making two records when two map entries share an id.
            for (BizModel bizModel : bizModels.values()) {
                if (!bizModel.getId().equals(row.getLong("model"))) {
                    continue;
                }
                BgControlRecord record = new BgControlRecord();
                record.setBizModel(bizModel);
                record.setBizId(row.getString("bizid"));
                record.setBizNumber(row.getString("biznumber"));
                record.setEntryId(row.getString("entryid"));
                record.setAmount(row.getBigDecimal("amount"));
                record.setBgMemberJson(row.getString("bgmemberjson"));
                for (Dimension dimension : bizModel.getDimensions()) {
                    // prop is null for a dimension that has no record column: a user-defined
                    // dimension past the sixth, or a preset dimension that is not in RECORD_PROPS,
                    // such as Project. That dimension then gets no member.
                    Object prop = BgDimensionServiceHelper.hasUserDefinedDimension(dimension) ? BgControlUtils.getEBUserDefined(dimension)
                            : RECORD_PROPS.get(dimension.getNumber());
                    // The stored value is read as a member id and looked up in this model's cache.
                    // A member missing from the cache leaves that dimension unset on the record,
                    // and the record is still added.
                    kd.epm.eb.common.cache.impl.Member cached = prop == null ? null
                            : bizModel.getModelCache().getMember(dimension.getNumber(), null, row.getLong(prop.toString()));
                    if (cached != null) {
                        Member member = Member.loadFormCache(cached);
                        member.setDimension(dimension);
                        record.setMember(member);
                    }
                }
                records.add(record);
                break;
            }
        }
        return records;
    }
}

/*
 * Builds a dimension-matching scheme from one rule and one of its scheme rows on a business model,
 * and records which bill field feeds each dimension. It also turns bill members into model
 * members. Conditions are stored serialized and are parsed into a QFilter on demand through the
 * bill type's filter builder. getConditionFields lists the bill fields that such a condition
 * reads. mapping takes the member number from a mapped field when that field has a value,
 * otherwise from the bill member itself, and then looks the number up in the model cache.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.OQLBuilder;

/**
 * 维度匹配方案
 */
public class BgControlScheme {

    /**
     * 方案条件（fserqfilter：序列化的条件）用到的单据字段
     */
    public static Set<String> getConditionFields(String billType, Map<String, Object> schema) {
        // A schema without a condition yields an empty set, never null.
        Set<String> fields = new HashSet<>();
        QFilter filter = parseCondition(billType, (String) schema.get("fserqfilter"));
        if (filter != null) {
            fields.addAll(BgControlProcessUtils.getCondProperty(filter));
        }
        return fields;
    }

    static QFilter parseCondition(String billType, String serFilter) {
        // A null or empty string gives a null filter, which callers must handle. Otherwise the
        // JSON is read as a FlexBDValueCondition and compiled against the bill type.
        if (StringUtils.isEmpty(serFilter)) {
            return null;
        }
        FlexBDValueCondition condition = SerializationUtils.fromJsonString(serFilter, FlexBDValueCondition.class);
        return ConditionUtils.get().getFilterBuilder(billType, condition.getFilterCondition()).getFilterObject()
                .getFilterResult().getQFilter();
    }

    /** 方案行的维度字段：键（entity、account、year、currency、userdefinedN，映射字段加Ext）-> 单据字段 */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private Long id;
    private Long groupId;
    private String groupNumber;
    private Long billId;
    private String billType;
    private Long bizModelKey;
    private Long modelId;
    private String condition;
    private String valueField;
    private boolean onlycontrolsuit;
    private LogStats stats;

    /** 规则（分组）的一个方案行在一个业务模型上的方案 */
    public static BgControlScheme of(DynamicObject rule, DynamicObject card, String valueField, BizModel bizModel, String billType) {
        BgControlScheme scheme = new BgControlScheme();
        scheme.id = card.getLong("id");
        scheme.groupId = rule.getLong("id");
        scheme.groupNumber = rule.getString("number");
        scheme.billId = rule.getLong("bill.id");
        scheme.billType = billType;
        scheme.bizModelKey = bizModel.getKey();
        scheme.modelId = bizModel.getId();
        scheme.condition = card.getString("serqfilter");
        scheme.onlycontrolsuit = card.getBoolean("onlycontrolsuit");
        scheme.valueField = valueField;
        // Each key maps to a card property: entity goes to entityfield, userdefined1 to
        // userdefined1field, and entityExt to entityfieldext after the Ext is cut off. Only
        // non-empty field numbers are stored, so a missing key means no field is configured for
        // that dimension.
        for (String key : new String[]{"entity", "account", "year", "currency", "entityExt", "accountExt", "currencyExt",
                "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6"}) {
            String prop = key.endsWith("Ext") ? key.substring(0, key.length() - 3).toLowerCase() + "fieldext" : key + "field";
            String field = card.getString(prop + ".number");
            if (StringUtils.isNotEmpty(field)) {
                scheme.fields.put(key, field);
            }
        }
        return scheme;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String getValueField() {
        return valueField;
    }

    public Long getId() {
        return id;
    }

    public Long getBizModelKey() {
        return bizModelKey;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    /** 序列化的条件 */
    public String getCondition() {
        return condition;
    }

    public QFilter getFilter() {
        return parseCondition(billType, condition);
    }

    /** 组织字段（引用） */
    public String getOrgUnitFields() {
        return fields.get("entity");
    }

    public String getOrgUnitExtFields() {
        return fields.get("entityExt");
    }

    /** 没有取数字段的方案只校验 */
    public boolean isOnlyCheck() {
        // A null or empty value field both count as having no value field, so the scheme only
        // checks.
        return StringUtils.isEmpty(valueField);
    }

    /** 只控制满足条件的行，其余行直接通过 */
    public boolean isOnlycontrolsuit() {
        return onlycontrolsuit;
    }

    /** 方案的单据在控制流程的分录中 */
    public boolean isInProcess(Long processId) {
        // This hits the database on every call; nothing is cached.
        return QueryServiceHelper.exists("eb_bgcontrolprocess", new QFilter[]{new QFilter("id", "=", processId),
                new QFilter("entryentity.bill", "=", billId)});
    }

    /** 有映射字段时，单据成员按映射转成模型成员 */
    public boolean hasMapping(BizModel bizModel) {
        // The answer depends only on the keys stored by of: it is true as soon as any key ending
        // in Ext was configured.
        return fields.keySet().stream().anyMatch(k -> k.endsWith("Ext"));
    }

    public void loadMapping(BizModel bizModel) {
        bizModel.getModelCache();
    }

    /** 映射结果：[单据成员, 模型成员] */
    public static class MappingResult {
        public kd.epm.eb.common.model.Member[] member;
    }

    /**
     * 单据成员转为模型成员：有映射字段的值（字段本身或其编码）时取其编码，否则取单据成员的编码，在模型的维度中找
     */
    public MappingResult mapping(boolean isBudget, kd.epm.eb.common.model.Member member, Map<String, Object> propMap, boolean isStandard) {
        String dimNumber = member.getDimension().getNumber();
        String number = member.getNumber();
        // The mapped key is the lower-cased dimension number plus Ext, so the dimension Entity
        // looks up entityExt. The value is read under the field name first, then under the
        // number-property form that OQLBuilder gives.
        String extField = fields.get(dimNumber.toLowerCase() + "Ext");
        Object ext = extField == null ? null : propMap.containsKey(extField) ? propMap.get(extField)
                : propMap.get(OQLBuilder.getNumberProp(extField));
        // A base-data object supplies its number and any other non-empty value supplies its text.
        // Otherwise the bill member's own number stays.
        if (ext instanceof DynamicObject) {
            number = ((DynamicObject) ext).getString("number");
        } else if (ext != null && StringUtils.isNotEmpty(ext.toString())) {
            number = ext.toString();
        }
        // The lookup uses the cache of the model this scheme was built on. When the number is not
        // found, a member is built from the number alone, and either way it takes the bill
        // member's dimension so callers can key it by dimension.
        Member cached = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, null, number);
        kd.epm.eb.common.model.Member mapped = cached == null ? new kd.epm.eb.common.model.Member(null, number, number)
                : kd.epm.eb.common.model.Member.loadFormCache(cached);
        mapped.setDimension(member.getDimension());
        MappingResult result = new MappingResult();
        // The order is fixed as [bill member, model member].
        result.member = new kd.epm.eb.common.model.Member[]{member, mapped};
        return result;
    }

    public LogStats getStats() {
        return stats;
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }
}

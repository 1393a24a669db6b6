/*
 * Holds, for one model, the custom properties per dimension, their values per dimension keyed by
 * long number, and the member ids carrying each value, all read by three queries in the
 * constructor. Lookups by dimension number go through ModelCacheContext to turn the number into a
 * dimension id. Members are resolved in a given view through that model cache. Value and
 * member-range lookups also pass through PropDetailCacheService and PropRangeCacheService, whose
 * suppliers read these maps.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.PropDetailCacheService;
import kd.epm.eb.common.cache.PropRangeCacheService;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 体系的成员自定义属性缓存：维度的属性、属性值及带有各属性值的成员
 */
public class MemberPropCache {

    private final Long modelId;
    /**
     * Maps a dimension id to its properties in row order.
     */
    private final Map<Long, List<CustomProperty>> propertiesByDim = new HashMap<>();
    /**
     * Maps a dimension id to (long number to property value).
     */
    private final Map<Long, Map<String, CustomPropertyValue>> valuesByDim = new HashMap<>();
    /**
     * Maps a property value id to member ids as stored, not checked against any dimension or view.
     */
    private final Map<Long, List<Long>> membersByValue = new HashMap<>();

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        // Properties are read first so each value row can find its property; values whose property
        // is missing are dropped.
        Map<Long, CustomProperty> properties = new HashMap<>();
        for (Row row : query("select fid, fnumber, fname, fdimensionid from t_eb_customproperty where fmodelid = ?")) {
            CustomProperty property = new CustomProperty(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"),
                    row.getLong("fdimensionid"));
            properties.put(property.getId(), property);
            propertiesByDim.computeIfAbsent(property.getDimensionId(), k -> new ArrayList<>()).add(property);
        }
        for (Row row : query("select fid, fnumber, fname, fpropertyid from t_eb_custompropertyvalue where fmodelid = ?")) {
            CustomProperty property = properties.get(row.getLong("fpropertyid"));
            if (property != null) {
                CustomPropertyValue value = new CustomPropertyValue(row.getLong("fid"), row.getString("fnumber"),
                        row.getString("fname"), property);
                // A later value with the same long number in the same dimension replaces the
                // earlier one.
                valuesByDim.computeIfAbsent(property.getDimensionId(), k -> new HashMap<>()).put(value.getLongNumber(), value);
            }
        }
        for (Row row : query("select fmemberid, fpropertyvalueid from t_eb_memberpropertyvalue where fmodelid = ?")) {
            membersByValue.computeIfAbsent(row.getLong("fpropertyvalueid"), k -> new ArrayList<>()).add(row.getLong("fmemberid"));
        }
    }

    private List<Row> query(String sql) {
        List<Row> rows = new ArrayList<>();
        // Each SQL has one placeholder bound to modelId, and the rows are copied out so the
        // DataSet is closed before returning.
        try (DataSet dataSet = DB.queryDataSet("MemberPropCache", BgBaseConstant.epm, new SqlBuilder().append(sql, modelId))) {
            dataSet.forEach(rows::add);
        }
        return rows;
    }

    private Long dimensionId(String dimNumber) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        // Returns 0 for an unknown dimension number.
        return dimension == null ? 0L : dimension.getId();
    }

    /** 维度的自定义属性 */
    public List<CustomProperty> getPropertiesByDim(String dimNumber) {
        return propertiesByDim.getOrDefault(dimensionId(dimNumber), new ArrayList<>());
    }

    /** 维度的全部属性值 */
    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimensionId) {
        return new ArrayList<>(valuesByDim.getOrDefault(dimensionId, new HashMap<>()).values());
    }

    /** 维度下该编码的自定义属性，不存在时为空 */
    public CustomProperty getProperty(String dimNumber, String propNumber) {
        for (CustomProperty property : getPropertiesByDim(dimNumber)) {
            if (property.getNumber().equals(propNumber)) {
                return property;
            }
        }
        return null;
    }

    /** 按长编码“属性编码!属性值编码”取属性值 */
    public CustomPropertyValue getPropertyValue(String dimNumber, String longNumber) {
        Long dimensionId = dimensionId(dimNumber);
        // getOrLoad receives a supplier that reads valuesByDim, keyed by model, dimension id and
        // long number.
        return PropDetailCacheService.get().getOrLoad(modelId, dimensionId, longNumber,
                () -> valuesByDim.getOrDefault(dimensionId, new HashMap<>()).get(longNumber));
    }

    /** 视图中带有该属性值的成员（视图为空或0时为维度成员） */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propValueId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionId);
        List<Member> members = new ArrayList<>();
        // The range cache key joins the view and value ids with "!", so view 0 and value 42 give
        // "0!42".
        List<Long> memberIds = PropRangeCacheService.get().getOrLoad(modelId, dimensionId, viewId + "!" + propValueId,
                () -> membersByValue.getOrDefault(propValueId, new ArrayList<>()));
        for (Long memberId : memberIds) {
            // Members are resolved by id in the given view; ids missing from that tree, or an
            // unknown dimension, add nothing.
            Member member = dimension == null ? null : modelCache.getMember(dimension.getNumber(), viewId, memberId);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /** 维度下按长编码取属性值 */
    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache cache, String dimNumber, String longNumber) {
        return cache.getPropertyValue(dimNumber, longNumber);
    }

    /** 视图中带有该属性值的成员，属性值为空时没有成员 */
    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache cache, Long viewId,
                                                      CustomPropertyValue value) {
        if (value == null) {
            return new ArrayList<>();
        }
        return cache.getMembersByPropValues(value.getProperty().getDimensionId(), viewId, value.getId());
    }

    /** 按属性编码与属性值编码取属性值 */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        // Property P1 and value V1 give the long number "P1!V1".
        return getPropertyValue(dimNumber, propNumber + "!" + valueNumber);
    }

    /** 维度下按ID取属性值，不存在时为空 */
    public CustomPropertyValue getPropertyValue(String dimNumber, Long id) {
        for (CustomPropertyValue value : valuesByDim.getOrDefault(dimensionId(dimNumber), new HashMap<>()).values()) {
            if (value.getId().equals(id)) {
                return value;
            }
        }
        return null;
    }

    /** 按ID取属性值，不存在时为空 */
    public CustomPropertyValue getPropertyValueById(Long id) {
        for (Map<String, CustomPropertyValue> values : valuesByDim.values()) {
            for (CustomPropertyValue value : values.values()) {
                if (value.getId().equals(id)) {
                    return value;
                }
            }
        }
        return null;
    }

    /** 维度下带有该长编码属性值的成员编码（维度成员树） */
    public Set<String> getRefMembersByLongNumber(String dimNumber, String longNumber) {
        CustomPropertyValue value = getPropertyValue(dimNumber, longNumber);
        Set<String> numbers = new LinkedHashSet<>();
        if (value != null) {
            getMembersByPropValues(value.getProperty().getDimensionId(), 0L, value.getId()).forEach(m -> numbers.add(m.getNumber()));
        }
        return numbers;
    }
}

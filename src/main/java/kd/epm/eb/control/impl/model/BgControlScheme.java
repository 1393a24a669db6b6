package kd.epm.eb.control.impl.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;

/**
 * 维度匹配方案
 */
public class BgControlScheme {

    /**
     * 方案条件（fserqfilter：序列化的条件）用到的单据字段
     */
    public static Set<String> getConditionFields(String billType, Map<String, Object> schema) {
        Set<String> fields = new HashSet<>();
        QFilter filter = parseCondition(billType, (String) schema.get("fserqfilter"));
        if (filter != null) {
            fields.addAll(BgControlProcessUtils.getCondProperty(filter));
        }
        return fields;
    }

    static QFilter parseCondition(String billType, String serFilter) {
        if (StringUtils.isEmpty(serFilter)) {
            return null;
        }
        FlexBDValueCondition condition = SerializationUtils.fromJsonString(serFilter, FlexBDValueCondition.class);
        return ConditionUtils.get().getFilterBuilder(billType, condition.getFilterCondition()).getFilterObject()
                .getFilterResult().getQFilter();
    }
}

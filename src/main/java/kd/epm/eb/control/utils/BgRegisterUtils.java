/*
 * Reads a bill's control registration from eb_bgcontroldefault as a string array: the org field
 * alias, the time field alias and the multi-control flag. getBizUnit then reads those two fields
 * from the bill to get the business unit and business time. checkDefaultProps checks the result
 * and reports the first empty field. The array positions are shared by every method here, so they
 * must be kept in the same order.
 */
package kd.epm.eb.control.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 单据的控制注册：业务单元、业务时间字段
 */
public class BgRegisterUtils {

    /**
     * 单据字段（a.b 取首段属性），没有时为null；字段名称追加到names
     */
    public static IDataEntityProperty getField(MainEntityType entityType, String field, StringBuilder names) {
        // Only the part before the first dot is looked up, for example "entry.org" looks up
        // "entry". field must not be null.
        IDataEntityProperty property = entityType.getAllFields().get(field.split("\\.")[0]);
        if (property != null) {
            // The display name is appended with no separator, so a caller that makes several calls
            // must add its own separators.
            names.append(property.getDisplayName());
        }
        return property;
    }

    /**
     * 单据注册的默认属性：[业务单元字段, 业务时间字段, 是否多模型控制]；没有注册时为null
     */
    public static String[] queryRegisterBizUnit(String entityNumber) {
        DynamicObject register = QueryServiceHelper.queryOne("eb_bgcontroldefault", "orgfield.fieldalias,periodfield.fieldalias,multicontrol",
                new QFilter("fieldtable", "=", entityNumber).toArray());
        if (register == null) {
            return null;
        }
        // The flag is stored as the text "true" or "false" in position 2, and isMultiControl
        // parses it back.
        return new String[]{register.getString("orgfield.fieldalias"), register.getString("periodfield.fieldalias"),
                String.valueOf(register.getBoolean("multicontrol"))};
    }

    public static boolean isMultiControl(String[] props) {
        return props != null && props.length > 2 && Boolean.parseBoolean(props[2]);
    }

    /** 单据上的业务单元与业务时间：[BizOrgUnit, Date] */
    public static Object[] getBizUnit(LogStats stats, IControlParameter parameter, String[] props) {
        Object[] values = new Object[2];
        DynamicObject bill = parameter.getBizObj();
        // With no bill or no registration, both slots stay null.
        if (bill == null || props == null) {
            return values;
        }
        Object org = bill.get(props[0]);
        // The org slot is filled only when the field holds a referenced object, and the time slot
        // only when the value is a Date. Any other value leaves the slot null.
        if (org instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) org;
            values[0] = new BizOrgUnit(o.getLong("id"), o.getString("number"), o.getString("name"));
        }
        Object time = bill.get(props[1]);
        values[1] = time instanceof Date ? time : null;
        stats.add("bizUnit=" + props[0] + "; bizTime=" + props[1]);
        return values;
    }

    /** 业务单元与业务时间都须有值 */
    public static void checkDefaultProps(LogStats stats, Object[] values, String[] props) {
        // When both values are missing, the org field is the one reported. props must be the
        // registration array whenever either value is null.
        if (values[0] == null || values[1] == null) {
            stats.add("empty default props");
            ControlException.propValueIsNull(values[0] == null ? props[0] : props[1]);
        }
    }
}

/*
 * Turns bill rows into control parameters. A caller gets a fresh instance from get(), sets the
 * parameter and scheme through the chained setters, and then calls builderParams. builderParams
 * creates one ControlParam per row, looks up control rules for the whole list, and then refreshes
 * every member from the model cache. createControlParam fixes the system dimensions from the
 * model's start version, the bill time and the control type, and reads the other dimensions from
 * the row through the scheme's field map, mapping each member and checking it against the cache.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * 控制参数的构造：单据的字段值按方案转为两侧的维度成员与金额
 */
public class BgControlParamUtils {

    private IControlParameter parameter;
    private BgControlScheme scheme;
    private Collection<IControlParam> filterControlParams;

    /**
     * Each call returns a new instance, so settings made for one run never carry over to another.
     */
    public static BgControlParamUtils get() {
        return new BgControlParamUtils();
    }

    public BgControlParamUtils setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public BgControlParamUtils setScheme(BgControlScheme scheme) {
        this.scheme = scheme;
        return this;
    }

    public BgControlParamUtils setFilterControlParams(Collection<IControlParam> filterControlParams) {
        this.filterControlParams = filterControlParams;
        return this;
    }

    /** 每行一个参数；没有控制设置（不受控）的参数略去 */
    public Collection<IControlParam> builderParams(BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {
        // Rows are handled in list order, and the rule lookup sees every parameter before
        // buildObject refreshes any member.
        List<IControlParam> params = new ArrayList<>(propsMap.size());
        for (Map<String, Object> row : propsMap) {
            params.add(createControlParam(controlData, props, row));
        }
        BgControlRuleUtils.getInterface().queryControlRule(controlData, params);
        buildObject(params);
        return params;
    }

    /** 一行单据值的控制参数：占用侧为单据的成员，预算侧为控制版本的版本、数据类型、审计轨迹与本期 */
    public IControlParam createControlParam(BgControlData controlData, Map<String, String> props, Map<String, Object> row) {
        // parameter and scheme must already be set; the model is taken from controlData by the
        // scheme's model key.
        BizModel bizModel = controlData.getBizModels().get(scheme.getBizModelKey());
        IModelCacheHelper cache = bizModel.getModelCache();
        ControlParam param = new ControlParam();
        param.setBizModel(bizModel);
        param.setControlScheme(scheme);
        param.setStats(controlData.getStats());
        param.setBizId(parameter.getBizId());
        param.setEntityNumber(parameter.getEntityNumber());
        param.setNeedLog(BgControlLogUtils.isNeedLog());
        param.setControlType(parameter.getControlManager().isExecute() ? ControlTypeEnum.EXECUTE : ControlTypeEnum.OCCUPATION);
        // The bill number field name depends on the entity; a missing value leaves the bill number
        // null.
        Object billNumber = row.get(parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber()));
        param.setBizNumber(billNumber == null ? null : billNumber.toString());
        Object value = props.get("value") == null ? null : row.get(props.get("value"));
        // A BigDecimal is kept as it is; any other value goes through its string form, so an
        // Integer 5 becomes 5. A non-numeric string makes the BigDecimal constructor throw
        // NumberFormatException. With no value prop the amount stays null.
        param.setAmount(value instanceof BigDecimal ? (BigDecimal) value : value == null ? null : new BigDecimal(value.toString()));
        param.setPropValueMap(row);
        // Every scheme prop is copied, the value and year entries included, so getProp can later
        // name the bill field for a dimension.
        props.forEach(param::setProp);
        DynamicObject version = bizModel.getStartVersion();
        // With a year prop the row's value is cast to Date; otherwise the run's business time is
        // used.
        Date bizTime = props.get("year") == null ? controlData.getBizTime() : (Date) row.get(props.get("year"));
        param.setBizTime(bizTime);
        // A new GregorianCalendar holds the current time, so with a null bizTime the year and
        // period come from now.
        Calendar calendar = new GregorianCalendar();
        if (bizTime != null) {
            calendar.setTime(bizTime);
        }
        for (Dimension dimension : bizModel.getDimensions()) {
            String number = dimension.getNumber();
            String field = fieldOf(bizModel, dimension, props);
            if (SysDimensionEnum.Version.getNumber().equals(number)) {
                // The budget and actual sides take different versions from the start version: its
                // version and its acversion.
                param.setMember(true, member(cache, dimension, version.getString("version.number")));
                param.setMember(false, member(cache, dimension, version.getString("acversion.number")));
            } else if (SysDimensionEnum.DataType.getNumber().equals(number)) {
                // A start version without a data type falls back to the member numbered Budget.
                String bg = IDUtils.isNotNull(version.getLong("datatype.id")) ? version.getString("datatype.number") : "Budget";
                param.setMember(true, member(cache, dimension, bg));
                param.setMember(false, member(cache, dimension, "Actual"));
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(number)) {
                param.setMember(true, member(cache, dimension, "CurrentPeriod"));
                // The actual side's change type follows the control manager, Execute or
                // Occupation, in step with the control type set above.
                param.setMember(false, member(cache, dimension, parameter.getControlManager().isExecute() ? "Execute" : "Occupation"));
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(number)) {
                String at = IDUtils.isNotNull(version.getLong("audittrail.id")) ? version.getString("audittrail.number") : "ATTotal";
                param.setMember(true, member(cache, dimension, at));
                param.setMember(false, member(cache, dimension, at));
            } else if (SysDimensionEnum.Year.getNumber().equals(number)) {
                // Both sides share one year member; a bizTime in 2024 picks the first leaf whose
                // digits read 2024.
                Member year = byDigits(cache, dimension, calendar.get(Calendar.YEAR));
                param.setMember(true, year);
                param.setMember(false, year);
            } else if (SysDimensionEnum.Period.getNumber().equals(number)) {
                // Calendar months start at 0, hence the +1: a March bizTime gives MONTH 2, so the
                // leaf whose digits parse to 3 is chosen.
                Member period = byDigits(cache, dimension, calendar.get(Calendar.MONTH) + 1);
                param.setMember(true, period);
                param.setMember(false, period);
            } else if (field != null) {
                Object v = row.get(field);
                // A reference field value gives its number property, any other value gives its
                // string form, and null stays null.
                String memberNumber = v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v == null ? null : v.toString();
                Member member = new Member(null, memberNumber, memberNumber);
                member.setDimension(dimension);
                if (scheme.hasMapping(bizModel)) {
                    // When the scheme has a mapping for this model, the row member is replaced by
                    // the second element of the mapping result, and the control manager's standard
                    // flag is passed on.
                    member = scheme.mapping(false, member, row, parameter.getControlManager().isStandard()).member[1];
                }
                member = member(cache, dimension, member.getNumber());
                // member() builds a member without an id when the cache lookup fails. A null id
                // here therefore stops the whole build with a business exception that names the
                // row's value before mapping.
                if (member.getId() == null) {
                    throw new KDBizException(new ErrorCode("error-not-exist-member", ResManager.loadResFormat(
                            "模型%1的维度%2没有成员%3。", "BgControlParamUtils_0", "epm-eb-business", bizModel.getName(), dimension.getName(), memberNumber)));
                }
                param.setMember(true, member);
                param.setMember(false, member);
                // Entity and account members are also stored as request members, keyed by
                // dimension number.
                if (SysDimensionEnum.Entity.getNumber().equals(number) || SysDimensionEnum.Account.getNumber().equals(number)) {
                    param.setReqMember(member);
                }
            } else {
                // Dimensions with no field in the scheme get the first leaf by sequence, on both
                // sides.
                Member member = firstLeaf(cache, dimension);
                param.setMember(true, member);
                param.setMember(false, member);
            }
        }
        return param;
    }

    /** 维度对应的方案字段：组织、科目、币种与自定义维度（第n个为userdefinedn） */
    private static String fieldOf(BizModel bizModel, Dimension dimension, Map<String, String> props) {
        String number = dimension.getNumber();
        if (SysDimensionEnum.Entity.getNumber().equals(number) || SysDimensionEnum.Account.getNumber().equals(number)
                || SysDimensionEnum.Currency.getNumber().equals(number)) {
            // Entity, account and currency fields are looked up under the lower-cased dimension
            // number; for example, a dimension numbered AB reads the props key ab.
            return props.get(number.toLowerCase());
        }
        // A dimension that is not user-defined, or that gets no name from getEBUserDefined, has no
        // field and so ends on the first-leaf default.
        String userDefined = kd.epm.eb.common.utils.BgDimensionServiceHelper.hasUserDefinedDimension(dimension) ? BgControlUtils.getEBUserDefined(dimension) : null;
        return userDefined == null ? null : props.get(userDefined);
    }

    private static Member member(IModelCacheHelper cache, Dimension dimension, String number) {
        // A null number skips the cache. A number not in the cache still gives a member carrying
        // that number. The dimension is attached in either case.
        kd.epm.eb.common.cache.impl.Member cached = number == null ? null : cache.getMember(dimension.getNumber(), null, number);
        Member member = cached == null ? new Member(null, number, number) : Member.loadFormCache(cached);
        member.setDimension(dimension);
        return member;
    }

    /** 编码中的数字为所给值的明细成员（年 FY2024、期间 M_M03） */
    private static Member byDigits(IModelCacheHelper cache, Dimension dimension, int value) {
        for (kd.epm.eb.common.cache.impl.Member cached : cache.getDimension(dimension.getNumber()).getAllMembers()) {
            // Non-digits are stripped, so a number with no digits never matches. When several
            // leaves share the same digits, the first in getAllMembers order wins. A digit string
            // longer than an int can hold makes parseInt throw NumberFormatException.
            String digits = cached.getNumber().replaceAll("\\D", "");
            if (cached.isLeaf() && !digits.isEmpty() && Integer.parseInt(digits) == value) {
                return member(cache, dimension, cached.getNumber());
            }
        }
        // With no match the result is a member with a null number.
        return member(cache, dimension, null);
    }

    /** 维度按顺序的第一个明细成员 */
    private static Member firstLeaf(IModelCacheHelper cache, Dimension dimension) {
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(cache.getDimension(dimension.getNumber()).getAllMembers());
        members.sort(java.util.Comparator.comparingInt(kd.epm.eb.common.cache.impl.Member::getSeq));
        for (kd.epm.eb.common.cache.impl.Member cached : members) {
            if (cached.isLeaf()) {
                return member(cache, dimension, cached.getNumber());
            }
        }
        // With no leaf at all, the member is looked up by the dimension's own number.
        return member(cache, dimension, dimension.getNumber());
    }

    /** 参数的成员补上缓存中的名称 */
    public void buildObject(Collection<IControlParam> params) {
        fillMembers(null, params);
    }

    /** 两侧成员补上体系缓存中的id、名称、长编码与是否明细 */
    public void fillMembers(BgControlData controlData, Collection<IControlParam> params) {
        for (IControlParam param : params) {
            IModelCacheHelper cache = param.getBizModel().getModelCache();
            for (Dimension dimension : param.getBizModel().getDimensions()) {
                for (boolean isBudget : new boolean[]{true, false}) {
                    Member member = param.getMember(isBudget, dimension.getNumber());
                    // The lookup uses the model's control business-model id, the dimension number
                    // and the member number.
                    kd.epm.eb.common.cache.impl.Member cached = member == null ? null
                            : cache.getMemberByAnyView(param.getBizModel().getControlBusModelId(), dimension.getNumber(), member.getNumber());
                    // Members the cache does not know are kept unchanged.
                    if (cached != null) {
                        Member filled = Member.loadFormCache(cached);
                        filled.setDimension(dimension);
                        // The dimension is set again on the fresh member before it replaces the
                        // old one on that side.
                        param.setMember(isBudget, filled);
                    }
                }
            }
        }
    }

    /** 年、期间成员补上缓存中的信息 */
    public void fillPeriodMembers(BizModel bizModel, BgControlData controlData, Collection<IControlParam> params) {
        // Delegates to fillMembers, which refreshes every dimension, year and period included.
        fillMembers(controlData, params);
    }
}

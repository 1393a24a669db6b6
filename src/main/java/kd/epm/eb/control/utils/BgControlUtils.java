/*
 * Shared budget-control helpers. They build string keys for member combinations, find the record
 * column of a user-defined dimension, load a model's control dimensions, and flag bills whose
 * summed control records are negative. Keys take the form dimension_member! and are repeated for
 * each dimension in the list, so both the order and the membership of the dimension list change
 * the key. getParentMemberKey widens one combination into every mix of each member with its
 * ancestors. The period and change-type dimensions can be left out of these keys.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.control.face.IControlAmount;

/**
 * 预算控制的公共方法
 */
public class BgControlUtils {

    /**
     * 自定义维度在控制记录上的属性：按维度顺序第n个自定义维度为userdefinedn（至多6个），否则为null
     */
    public static String getEBUserDefined(Dimension dimension) {
        // The model's dimensions are read from its cache in their stored order, and only
        // user-defined ones are counted. For example, the third user-defined dimension gives
        // "userdefined3", and the seventh gives null. A dimension that is not user-defined, or is
        // not found, also gives null.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(dimension.getModelId());
        int index = 0;
        for (kd.epm.eb.common.cache.impl.Dimension dim : cache.getModelobj().getDimension()) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(new Dimension(dimension.getModelId(), dim.getId(), dim.getNumber(), dim.getName()))) {
                index++;
                if (dim.getNumber().equals(dimension.getNumber())) {
                    return index <= 6 ? "userdefined" + index : null;
                }
            }
        }
        return null;
    }

    /**
     * 占用侧成员组合的键：维度_成员!…；可略去变动类型、年与期间
     */
    public static String getMemberKey(IControlAmount amount, boolean ignChangeType, boolean ignPeriod, List<Dimension> dimensions) {
        // Members are read from the occupation side (false). A dimension with no member still adds
        // its part with an empty number, for example "Entity_!", so keys keep the same shape.
        StringBuilder key = new StringBuilder();
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(number)
                    || ignPeriod && isPeriod(number)) {
                continue;
            }
            Member member = amount.getMember(false, number);
            key.append(number).append('_').append(member == null ? "" : member.getNumber()).append('!');
        }
        return key.toString();
    }

    /**
     * 不带年、期间的成员组合键
     */
    public static String getMemberKeyIgnPeriod(IControlAmount amount, List<Dimension> dimensions) {
        // Only year and period are left out here; the change type stays in the key.
        return getMemberKey(amount, false, true, dimensions);
    }

    private static boolean isPeriod(String number) {
        return SysDimensionEnum.Year.getNumber().equals(number) || SysDimensionEnum.Period.getNumber().equals(number)
                || SysDimensionEnum.BudgetPeriod.getNumber().equals(number);
    }

    /**
     * 成员及其各级上级组合成的键（含自身组合）；members 按维度id限定可取的成员编码
     */
    public static Set<String> getParentMemberKey(IControlAmount amount, boolean isBudget, boolean ignChangeType, boolean ignPeriod,
                                                 List<Dimension> dimensions, Map<Long, Set<String>> members) {
        // The list starts with one empty prefix, and each dimension multiplies it by that
        // dimension's candidate numbers. For example, an account 660101 under 6601 and an entity
        // E1 under E give four keys, from 660101 with E1 through to 6601 with E.
        List<String> keys = new ArrayList<>();
        keys.add("");
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(number) || ignPeriod && isPeriod(number)) {
                continue;
            }
            Member member = amount.getMember(isBudget, number);
            Set<String> numbers = new LinkedHashSet<>();
            // A missing member gives a single empty candidate, so the dimension still appears in
            // every key and the product never shrinks to nothing.
            if (member == null) {
                numbers.add("");
            }
            if (member != null) {
                numbers.add(member.getNumber());
                kd.epm.eb.common.cache.impl.Member cached = ModelCacheContext.getOrCreate(dimension.getModelId())
                        .getMember(number, null, member.getNumber());
                // A member that is not in the model cache contributes only its own number, with no
                // ancestors.
                for (kd.epm.eb.common.cache.impl.Member p = cached == null ? null : cached.getParent(); p != null; p = p.getParent()) {
                    numbers.add(p.getNumber());
                }
            }
            Set<String> allowed = members == null ? null : members.get(dimension.getId());
            List<String> next = new ArrayList<>();
            for (String prefix : keys) {
                for (String n : numbers) {
                    // When members gives an allowed set for this dimension's id, ancestors outside
                    // it are dropped. The member's own number is always kept.
                    if (allowed == null || allowed.contains(n) || n.equals(member == null ? "" : member.getNumber())) {
                        next.add(prefix + number + '_' + n + '!');
                    }
                }
            }
            keys = next;
        }
        // The number of keys is the product of the candidate counts, so deep hierarchies across
        // many dimensions grow the set quickly.
        return new LinkedHashSet<>(keys);
    }

    /** 负数占用标识：单据id!模型键 */
    public static String getNegativeOccKey(String bizId, Long bizModelKey) {
        return bizId + "!" + bizModelKey;
    }

    /** 控制记录按模型与成员组合汇总，合计小于0的模型记下负数占用标识 */
    public static void buildHasNegativeOcc(List<kd.epm.eb.control.impl.model.BgControlRecord> records, Set<String> negativeOcc) {
        // Amounts are summed per bill, model key and member combination. Records with no amount or
        // no model are ignored.
        java.util.Map<String, java.math.BigDecimal> sums = new java.util.HashMap<>();
        for (kd.epm.eb.control.impl.model.BgControlRecord record : records) {
            if (record.getAmount() != null && record.getBizModel() != null) {
                String key = getNegativeOccKey(record.getBizId(), record.getBizModel().getKey());
                sums.merge(key + "!" + record.getMemberKey(), record.getAmount(), java.math.BigDecimal::add);
            }
        }
        sums.forEach((key, sum) -> {
            if (sum.signum() < 0) {
                // The text up to the second '!' is the bill and model part. For example,
                // "100!7!Account_6601!" adds "100!7". This relies on bizId itself holding no '!'.
                // A model is flagged if any one of its combinations sums below zero.
                negativeOcc.add(key.substring(0, key.indexOf('!', key.indexOf('!') + 1)));
            }
        });
    }

    /** 业务模型的控制维度（eb_bgcontroldim）；按模型控制或没有设置时为null */
    public static void queryControlDimension(kd.epm.eb.common.model.BizModel bizModel) {
        // managerId ends up as the id of the last row read. When there are no rows, both the
        // control dimensions and the manager id are set to null.
        Set<Long> dims = new LinkedHashSet<>();
        Long managerId = null;
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("eb_bgcontroldim", "id,dimension",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", bizModel.getId()),
                        new kd.bos.orm.query.QFilter("bussmodel", "=", bizModel.getControlBusModelId())})) {
            dims.add(row.getLong("dimension"));
            managerId = row.getLong("id");
        }
        bizModel.setControlDims(dims.isEmpty() ? null : dims);
        bizModel.setControlManagerId(managerId);
    }

    /** 自定义维度成员的名称，以“,”连接 */
    public static String getMemberString(kd.epm.eb.control.face.IBudgetBalance balance, boolean isBudget, java.util.Collection<Dimension> dimensions) {
        // Dimensions with no member are skipped without an empty slot, and the result is "" when
        // none of them has a member.
        StringBuilder text = new StringBuilder();
        for (Dimension dimension : dimensions) {
            Member member = balance.getMember(isBudget, dimension.getNumber());
            if (member != null) {
                text.append(text.length() > 0 ? "," : "").append(member.getName());
            }
        }
        return text.toString();
    }
}

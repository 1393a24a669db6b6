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
        List<String> keys = new ArrayList<>();
        keys.add("");
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(number) || ignPeriod && isPeriod(number)) {
                continue;
            }
            Member member = amount.getMember(isBudget, number);
            Set<String> numbers = new LinkedHashSet<>();
            if (member != null) {
                numbers.add(member.getNumber());
                kd.epm.eb.common.cache.impl.Member cached = ModelCacheContext.getOrCreate(dimension.getModelId())
                        .getMember(number, null, member.getNumber());
                for (kd.epm.eb.common.cache.impl.Member p = cached == null ? null : cached.getParent(); p != null; p = p.getParent()) {
                    numbers.add(p.getNumber());
                }
            }
            Set<String> allowed = members == null ? null : members.get(dimension.getId());
            List<String> next = new ArrayList<>();
            for (String prefix : keys) {
                for (String n : numbers) {
                    if (allowed == null || allowed.contains(n) || member != null && n.equals(member.getNumber())) {
                        next.add(prefix + number + '_' + n + '!');
                    }
                }
            }
            keys = next;
        }
        return new LinkedHashSet<>(keys);
    }
}

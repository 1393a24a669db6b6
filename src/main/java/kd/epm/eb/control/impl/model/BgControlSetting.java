/*
 * A control setting for an account: its period type, whether control is cumulative, whether
 * overrun is allowed, and the collection group it belongs to. It is built from a setting row by
 * of, or as a default for combinations that have no setting. getBgPeriods turns a parameter's year
 * and period into [year, period, isDetail] triples. It picks the period level by control type and
 * expands cumulative control into detail periods. getKey hands the key building to the parameter.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.control.face.IControlParam;

/**
 * 控制设置：科目的控制方式（月、季、年、总额）、是否累计、是否允许超出，以及所属的归集规则组
 */
public class BgControlSetting implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private BgControlSettingTypeEnum settingType = BgControlSettingTypeEnum.MONTH;
    private String periodNumber;
    private String accountNumber;
    private String accountName;
    private String groupAccountNumber;
    private String groupAccountName;
    private boolean addup;
    private boolean beyond;
    private int groupNo;
    /**
     * Starts at 0, so a default setting reports group 0 rather than null.
     */
    private Long groupId = 0L;
    private String groupName;
    private String ruleNumber;
    private final Map<String, String> memberMap = new LinkedHashMap<>();
    private final Map<Long, Set<String>> oboMemberNumberMap = new LinkedHashMap<>();
    private final List<Long> oboDimIds = new ArrayList<>();
    /**
     * Transient, so the row is not serialized, and after deserialization getObject returns null.
     */
    private transient DynamicObject object;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** 未设置控制的成员组合按所给方式查询时的设置；periodNumber 为准则的期间 */
    public static BgControlSetting createDefault(BgControlSettingTypeEnum type, String periodNumber) {
        // Account, group and rule stay empty and both flags stay false, so a default setting is
        // neither cumulative nor allows overrun.
        BgControlSetting setting = new BgControlSetting();
        setting.settingType = type;
        setting.periodNumber = periodNumber;
        return setting;
    }

    /** 设置行（eb_bgcontrolsetting）的设置 */
    public static BgControlSetting of(DynamicObject row) {
        BgControlSetting setting = new BgControlSetting();
        setting.object = row;
        setting.id = row.getLong("id");
        // valueOf throws IllegalArgumentException when controltype is not the exact name of an
        // enum constant.
        setting.settingType = BgControlSettingTypeEnum.valueOf(row.getString("controltype"));
        setting.accountNumber = row.getString("account.number");
        setting.accountName = row.getString("account.name");
        setting.addup = row.getBoolean("isaddup");
        setting.beyond = row.getBoolean("isbeyond");
        setting.groupNo = row.getInt("groupno");
        setting.groupAccountNumber = row.getString("groupaccount.number");
        setting.groupAccountName = row.getString("groupaccount.name");
        setting.groupId = row.getLong("groupid");
        setting.groupName = row.getString("groupname");
        setting.ruleNumber = row.getString("rulenumber");
        // Only the account entry is filled here, keyed by the Account dimension number.
        setting.memberMap.put(SysDimensionEnum.Account.getNumber(), setting.accountNumber);
        return setting;
    }

    /**
     * 取数的期间 [年, 期间, 是否明细]：月度为本期，季度为本期所在季，年度与总额为全年；
     * 累计控制时实际数（及与之比较的预算数）取年初至本期的各明细期间
     */
    public List<List<String>> getBgPeriods(IControlParam param, boolean isBudget) {
        List<List<String>> periods = new ArrayList<>();
        kd.epm.eb.common.model.Member year = param.getMember(true, SysDimensionEnum.Year.getNumber());
        kd.epm.eb.common.model.Member period = param.getMember(true, SysDimensionEnum.Period.getNumber());
        // The budget-side members are used; a missing year becomes an empty year number.
        String yearNumber = year == null ? "" : year.getNumber();
        if (period == null) {
            // When a model has no Period member, its BudgetPeriod member is used instead.
            period = param.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (period == null) {
            return periods;
        }
        String dimNumber = period.getDimension() == null ? SysDimensionEnum.Period.getNumber() : period.getDimension().getNumber();
        IModelCacheHelper cache = param.getBizModel().getModelCache();
        Member member = cache.getMember(dimNumber, null, period.getNumber());
        if (member == null) {
            // A period the cache does not know is returned as is and marked as detail.
            periods.add(Arrays.asList(yearNumber, period.getNumber(), "true"));
            return periods;
        }
        Member target = member;
        // QUARTER moves up to the parent of the period, and a top-level period stays where it is.
        // YEAR and TOTAL climb to the root, and MONTH keeps the period itself.
        if (settingType == BgControlSettingTypeEnum.QUARTER && member.getParent() != null) {
            target = member.getParent();
        } else if (settingType == BgControlSettingTypeEnum.YEAR || settingType == BgControlSettingTypeEnum.TOTAL) {
            while (target.getParent() != null) {
                target = target.getParent();
            }
        }
        // Cumulative control ignores target. It walks the root's leaves in order up to and
        // including the current period. With leaves M01..M12 and period M03 the result is M01, M02
        // and M03, each marked true. When the period is not one of the leaves, every leaf is
        // returned.
        if (addup) {
            Member root = member;
            while (root.getParent() != null) {
                root = root.getParent();
            }
            for (Member leaf : root.getLeaf()) {
                periods.add(Arrays.asList(yearNumber, leaf.getNumber(), "true"));
                if (leaf.getNumber().equals(member.getNumber())) {
                    break;
                }
            }
            return periods;
        }
        // The flag is false when the target is a summary member; for example, YEAR control with
        // root FY gives [year, FY, false].
        periods.add(Arrays.asList(yearNumber, target.getNumber(), String.valueOf(target.isLeaf())));
        return periods;
    }

    /** 本设置下参数的成员组合键 */
    public String getKey(BizModel bizModel, BgControlScheme scheme, List<Dimension> dimensions, IControlParam param,
                         Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDimIds, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // The key is built entirely by the parameter, given this setting and the dimension lists.
        return param.getBgDataKey(dimensions, this, param, oboMemberNumberMap, oboDimIds, hasUserDefinedDimensionMap);
    }

    public BgControlSettingTypeEnum getSettingType() {
        return settingType;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getGroupAccountNumber() {
        return groupAccountNumber;
    }

    public String getGroupAccountName() {
        return groupAccountName;
    }

    public boolean isAddup() {
        return addup;
    }

    /** 允许超出预算 */
    public boolean isBeyond() {
        return beyond;
    }

    public int getGroupNo() {
        return groupNo;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    /** 维度（科目为编码，其他为维度id）-> 成员编码 */
    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Map<Long, Set<String>> getOboMemberNumberMap() {
        return oboMemberNumberMap;
    }

    public List<Long> getOboDimIds() {
        return oboDimIds;
    }

    public DynamicObject getObject() {
        return object;
    }
}

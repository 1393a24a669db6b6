/*
 * One multidimensional value: an ordered map from dimension to member, an amount and an ignore
 * flag, tied to a model id. Its string keys let callers match data by member: getDataKey walks a
 * given dimension list and can skip the change-type, version and period dimensions, and
 * getPeriodKey picks out only the period part. clone returns a copy whose member map can change
 * without touching the original.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 多维数据的一个值：各维度的成员编码与金额
 */
public class BgData implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /** 数据键中不含的维度：变动类型、版本与期间另行比对 */
    private static final Set<String> KEY_IGN_DIMS = new HashSet<>(Arrays.asList(SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber()));

    private Long modelId;
    /**
     * LinkedHashMap keeps insertion order; calling setMember again for the same dimension replaces
     * its member.
     */
    private Map<String, String> memberMap = new LinkedHashMap<>();
    private BigDecimal value;
    private boolean ignore;

    public BgData() {
    }

    public BgData(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setMember(String dimNumber, String memberNumber) {
        memberMap.put(dimNumber, memberNumber);
    }

    public String getMemberNumber(String dimNumber) {
        return memberMap.get(dimNumber);
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    /** 体系id!各维度“维度_成员!”；ignVersionAndPeriod 时不含变动类型、版本与期间 */
    public String getDataKey(List<Dimension> dimensions, boolean ignVersionAndPeriod) {
        StringBuilder key = new StringBuilder().append(modelId).append('!');
        for (Dimension dimension : dimensions) {
            // The key follows the order of the list passed in, not of the map, and a dimension
            // with no member prints as null.
            if (ignVersionAndPeriod && KEY_IGN_DIMS.contains(dimension.getNumber())) {
                continue;
            }
            // Example: model 7 with dims A and B holding a1 and b1 gives 7!A_a1!B_b1!.
            key.append(dimension.getNumber()).append('_').append(memberMap.get(dimension.getNumber())).append('!');
        }
        return key.toString();
    }

    public String getDataKey(List<Dimension> dimensions) {
        return getDataKey(dimensions, false);
    }

    /** 按模型：年_期间；否则预算期间 */
    public String getPeriodKey(boolean isEbByModel) {
        // Example: year Y1 and period P1 give Y1_P1; a missing member shows as null in the key.
        return isEbByModel ? memberMap.get(SysDimensionEnum.Year.getNumber()) + "_" + memberMap.get(SysDimensionEnum.Period.getNumber())
                : memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    @Override
    public BgData clone() {
        try {
            BgData data = (BgData) super.clone();
            // super.clone is shallow, so the map is copied to keep setMember on the clone from
            // changing the original; the BigDecimal value stays shared, as BigDecimal is
            // immutable.
            data.memberMap = new LinkedHashMap<>(memberMap);
            return data;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}

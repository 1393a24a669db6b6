/*
 * Decides whether a user may act on a set of dimension members. The constructor flattens the
 * detail rows of all records into one list. check then scans that list until one row both carries
 * the requested permission bit and matches the caller's member on every dimension the row names. A
 * dimension matches when the granted member is the same member or, with includeChildren, an
 * ancestor by long number.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * 校验用户对一组维度成员是否有某项权限：用户某行权限在每个维度上授权的成员是该成员或其上级（含下级授权时）
 */
public class DimMemberPermChecker {
    private final IModelCacheHelper modelCache;
    private final List<String> dimNums;
    /**
     * One array per seq row of each record, holding that row's details across its dimensions.
     */
    private final List<DimMembPermDetailRecord[]> rows = new ArrayList<>(16);
    private final DimMembPermType permType;
    private final boolean includeChildren;

    public DimMemberPermChecker(IModelCacheHelper modelCache, List<String> dimNums, Collection<DimMembPermRecord> records,
                                DimMembPermType permType, boolean includeChildren) {
        this.modelCache = modelCache;
        this.dimNums = dimNums;
        this.permType = permType;
        this.includeChildren = includeChildren;
        // Rows of all records share one list, so a grant in any record is enough; a record with an
        // empty map adds nothing.
        records.forEach(record -> rows.addAll(record.getAllDetailRecords().values()));
    }

    /** 维度编码 -> 成员 */
    public boolean check(Map<String, MemberItem> memberItems) {
        for (DimMembPermDetailRecord[] row : rows) {
            // Only the first detail's permVal is read, so a row must be non-empty. For example,
            // permVal 3 against divNum 2 gives 3 & 2 = 2, which is a hit.
            if ((row[0].getPermVal() & permType.getDivNum()) != 0 && covers(row, memberItems)) {
                return true;
            }
        }
        // No rows, or no row with the bit and full coverage, means denied.
        return false;
    }

    private boolean covers(DimMembPermDetailRecord[] row, Map<String, MemberItem> memberItems) {
        // Dimensions present in memberItems but not named by the row are not checked, so a row
        // naming fewer dimensions grants more widely.
        for (DimMembPermDetailRecord detail : row) {
            String dimNum = dimNums.get(detail.getDimIndex());
            MemberItem item = memberItems.get(dimNum);
            if (item == null || !detail.isMember()) {
                return false;
            }
            // Both lookups use view 0. Either may return null, and then only an exact id match can
            // pass this dimension.
            Member member = modelCache.getMember(dimNum, 0L, item.getId());
            Member granted = modelCache.getMember(dimNum, 0L, detail.getMemberId());
            boolean same = detail.getMemberId() == item.getId();
            boolean under = includeChildren && member != null && granted != null
                    && member.getLongNumber().startsWith(granted.getLongNumber() + "!");
            if (!same && !under) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Shared helpers for member-permission imports that compare file rows with a user's existing
 * permission record. Existing detail rows are turned into string keys by idKey and viewKey, then
 * grouped by view key, by permission combination or by dimension. getCurrentRefRowMap and
 * validRepeatPerm use these groups to find rows whose members equal the current row's or lie above
 * or below them. Member lookups go through the model cache, preferring the business model's view
 * and falling back to the dimension, while Account members come from maps the caller supplies.
 * Each permission item is one bit of a detail's permission byte.
 */
package kd.epm.eb.business.memberperm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 成员权限导入的公共方法。
 * 已有权限明细的键：各维度“成员或属性ID!类别”以#连接（如 11!1#22!2），数据权限再接各维度视图ID加#（如 0#0#），
 * 维度成员未指定视图时视图为其维度；管理权限为“ID!类别!视图ID”。
 */
public class DimPermImportUtil {

    private static final String SPLIT = "#";
    /**
     * A single shared instance with no state; every method works only on its arguments.
     */
    private static final DimPermImportUtil INSTANCE = new DimPermImportUtil();

    public static DimPermImportUtil getInstance() {
        return INSTANCE;
    }

    /** 导入文件中授权对象类型的名称：user 用户，userGroup 用户组 */
    public String getLocalName(String key) {
        // Any key other than userGroup, including null, gives the user description.
        return "userGroup".equals(key) ? UserTypeEnum.USERGROUP.getDesc() : UserTypeEnum.USER.getDesc();
    }

    /**
     * Writes each detail as id!category followed by #, then cuts the last #; member 11 and
     * property 22 give 11!m#22!p, where m and p are the two category indexes. The row must hold at
     * least one detail.
     */
    private static String idKey(DimMembPermDetailRecord[] row) {
        StringBuilder key = new StringBuilder();
        for (DimMembPermDetailRecord detail : row) {
            key.append(detail.getMemberId()).append('!').append(detail.isMember() ? RangeF7PropertyCataEnum.Member.getIndex()
                    : RangeF7PropertyCataEnum.Property.getIndex()).append(SPLIT);
        }
        return key.substring(0, key.length() - 1);
    }

    private static String viewKey(DimMembPermRecord record, DimMembPermDetailRecord[] row) {
        StringBuilder key = new StringBuilder();
        // One leading and one trailing ! are stripped from the short-number string before
        // splitting, so a detail's dimension index selects its dimension's short number.
        String[] dims = record.getDimShortNums().replaceAll("^!|!$", "").split("!");
        for (DimMembPermDetailRecord detail : row) {
            long viewId = detail.getViewId();
            // A member with no view is keyed by its dimension's id, while properties keep 0.
            if (viewId == 0L && detail.isMember()) {
                Dimension dimension = DimMembPermUtil.getDimensionByShortNumber(ModelCacheContext.getOrCreate(record.getModelId()), dims[detail.getDimIndex()]);
                viewId = dimension == null ? 0L : dimension.getId();
            }
            key.append(viewId).append(SPLIT);
        }
        // The trailing # is kept: a member of dimension 5 with no view, followed by a property,
        // gives 5#0#.
        return key.toString();
    }

    /** 用户已有的权限明细，按键 */
    public Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(DimMembPermRecord record, boolean isManager) {
        Map<String, DimMembPermDetailRecord[]> map = new HashMap<>(16);
        if (record == null) {
            return map;
        }
        for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
            // Manager rows are keyed by the ID key, !, and the first detail's view id; data rows
            // by the ID key followed by the view key. A later row with the same key replaces an
            // earlier one.
            if (isManager) {
                map.put(idKey(row) + "!" + row[0].getViewId(), row);
            } else {
                map.put(idKey(row) + viewKey(record, row), row);
            }
        }
        return map;
    }

    /** 已有明细中该权限项的值，没有明细时为null */
    public Boolean getPermFromDatabase(String key, String viewIdStr, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,
                                       DimMembPermType type) {
        DimMembPermDetailRecord[] row = refDetailRecordMap.get(key + viewIdStr);
        // Only the first detail's byte is read: permVal 5 gives true with a divNum of 4 and false
        // with a divNum of 2.
        return row == null ? null : (row[0].getPermVal() & type.getDivNum()) != 0;
    }

    /** 设置一行明细的权限项 */
    public void setDetailRecord(DimMembPermDetailRecord[] row, DimMembPermType type, Boolean value) {
        for (DimMembPermDetailRecord detail : row) {
            // The bit is set on every detail for TRUE and cleared for FALSE or null: permVal 1
            // with divNum 2 becomes 3 when set and stays 1 when cleared.
            detail.setPermVal((byte) (Boolean.TRUE.equals(value) ? detail.getPermVal() | type.getDivNum()
                    : detail.getPermVal() & ~type.getDivNum()));
        }
    }

    /** 把各维度的级次组合起来：append时接在已有组合之后，否则放在之前 */
    public void connectLevelStr(Set<StringBuilder> groupLevelSet, Set<StringBuilder> levelTemSet, boolean append) {
        // The first dimension seeds the set with copies of its levels.
        if (groupLevelSet.isEmpty()) {
            levelTemSet.forEach(level -> groupLevelSet.add(new StringBuilder(level)));
            return;
        }
        // After that, every existing combination is joined with every new level: {A, B} and {x}
        // give {Ax, Bx} when appending and {xA, xB} otherwise. StringBuilder has no value
        // equality, so equal texts are not merged, and an empty level set empties the result.
        Set<StringBuilder> combined = new HashSet<>(16);
        for (StringBuilder group : groupLevelSet) {
            for (StringBuilder level : levelTemSet) {
                combined.add(append ? new StringBuilder(group).append(level) : new StringBuilder(level).append(group));
            }
        }
        groupLevelSet.clear();
        groupLevelSet.addAll(combined);
    }

    /**
     * 按编码取成员：科目取业务模型数据集中的科目；其他维度取业务模型视图中的成员，没有时取维度成员；
     * allViews时维度成员与视图成员都取
     */
    public List<Member> getMember(String dimNumber, String number, boolean allViews, Map<String, List<Long>> viewMap,
                                  IModelCacheHelper modelCache, Map<String, Member> accountMemberMap) {
        List<Member> members = new ArrayList<>(2);
        // Account members come only from the supplied number map, never from views.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            Member member = accountMemberMap.get(number);
            if (member != null) {
                members.add(member);
            }
            return members;
        }
        List<Long> views = viewMap == null ? null : viewMap.get(dimNumber);
        if (views != null) {
            for (Long viewId : views) {
                // View ids that IDUtils treats as null are skipped.
                Member member = IDUtils.isNull(viewId) ? null : modelCache.getMember(dimNumber, viewId, number);
                if (member != null) {
                    members.add(member);
                }
            }
        }
        // The dimension-level member (view 0) is added when no view held the number, and always
        // when allViews is set.
        if (members.isEmpty() || allViews) {
            Member member = modelCache.getMember(dimNumber, 0L, number);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /** 按ID取成员：业务模型为维度指定视图时取视图成员，否则取维度成员 */
    public Member getSourceMemberById(String dimNumber, Long id, IModelCacheHelper modelCache, Long bizModelId,
                                      Map<Long, Member> accountIdMemberMap) {
        // Account ids missing from the map fall through to the view and dimension lookup.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && accountIdMemberMap.containsKey(id)) {
            return accountIdMemberMap.get(id);
        }
        // The view the business model assigns to this dimension is tried first, then view 0.
        Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        Member member = IDUtils.isNull(viewId) ? null : modelCache.getMember(dimNumber, viewId, id);
        return member != null ? member : modelCache.getMember(dimNumber, 0L, id);
    }

    /** 已有数据权限的行：视图键 -> 行键 -> 维度编码 -> 成员（行中有属性时不计） */
    public Map<String, Map<String, Map<String, List<Member>>>> getDataLevelKeyMap(DimMembPermRecord record, List<Dimension> dims,
            Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, List<Member>>>> map = new HashMap<>(16);
        if (record == null) {
            return map;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(record.getModelId());
        // A row with any property detail, or with a member that cannot be resolved, is left out
        // entirely.
        l1:
        for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
            Map<String, List<Member>> members = new HashMap<>(4);
            for (DimMembPermDetailRecord detail : row) {
                Dimension dim = dims.get(detail.getDimIndex());
                Member member = detail.isMember() ? getSourceMemberById(dim.getNumber(), detail.getMemberId(), modelCache,
                        record.getBizModelId(), accountIdMemberMap) : null;
                if (member == null) {
                    continue l1;
                }
                members.computeIfAbsent(dim.getNumber(), k -> new ArrayList<>(1)).add(member);
            }
            // The outer key is the view key and the inner key the ID key, so rows with the same
            // members under different views stay apart.
            map.computeIfAbsent(viewKey(record, row), k -> new HashMap<>(16)).put(idKey(row), members);
        }
        return map;
    }

    private static String permKey(byte permVal) {
        // Gives the read, write, give and inherit flags in that order, such as
        // true_false_false_true; validRepeatPerm builds the same shape from the file's read,
        // write, give and include values.
        return has(permVal, DimMembPermType.READ) + "_" + has(permVal, DimMembPermType.WRITE) + "_"
                + has(permVal, DimMembPermType.GIVE) + "_" + has(permVal, DimMembPermType.DATAPERMEXTENDS);
    }

    private static boolean has(byte permVal, DimMembPermType type) {
        return (permVal & type.getDivNum()) != 0;
    }

    /** 已有数据权限的行：权限组合 -> 行键 -> 维度编码 -> 成员长编码或属性长编码加! */
    public Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(DimMembPermRecord record, List<Dimension> dims,
            MemberPropCache propCache, Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, Set<String>>>> map = new HashMap<>(16);
        getDataMemberOrProp(record, dims, propCache, viewMap, accountIdMemberMap).forEach((rowKey, numbers) -> {
            // Each row key is found again by scanning the record, and its combination is taken
            // from the row's first detail.
            DimMembPermDetailRecord[] row = findRow(record, rowKey);
            map.computeIfAbsent(permKey(row[0].getPermVal()), k -> new HashMap<>(16)).put(rowKey, numbers);
        });
        return map;
    }

    private static DimMembPermDetailRecord[] findRow(DimMembPermRecord record, String rowKey) {
        for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
            // Returns the first row with that ID key; every key passed here comes from the same
            // record.
            if (idKey(row).equals(rowKey)) {
                return row;
            }
        }
        return null;
    }

    /** 已有数据权限的行：行键 -> 维度编码 -> 成员长编码或属性长编码加! */
    public Map<String, Map<String, Set<String>>> getDataMemberOrProp(DimMembPermRecord record, List<Dimension> dims,
            MemberPropCache propCache, Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
        if (record == null) {
            return map;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(record.getModelId());
        for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
            Map<String, Set<String>> numbers = new HashMap<>(4);
            for (DimMembPermDetailRecord detail : row) {
                String dim = dims.get(detail.getDimIndex()).getNumber();
                String longNumber = null;
                // Members are stored by long number and properties by long number plus !, so the
                // two never collide.
                if (detail.isMember()) {
                    Member member = getSourceMemberById(dim, detail.getMemberId(), modelCache, record.getBizModelId(), accountIdMemberMap);
                    longNumber = member == null ? null : member.getLongNumber();
                } else {
                    CustomPropertyValue value = propCache.getPropertyValueById(detail.getMemberId());
                    longNumber = value == null ? null : value.getLongNumber() + "!";
                }
                // Details that cannot be resolved are dropped, but the row is still stored with
                // its remaining dimensions; rows with the same ID key replace each other.
                if (longNumber != null) {
                    numbers.computeIfAbsent(dim, k -> new LinkedHashSet<>(1)).add(longNumber);
                }
            }
            map.put(idKey(row), numbers);
        }
        return map;
    }

    /** 两组长编码中有相同的，或一个是另一个的上级 */
    private static boolean related(Set<String> mine, Set<String> theirs) {
        for (String a : mine) {
            for (String b : theirs) {
                // The added ! keeps siblings apart: A!B counts as under A, but AB does not. One
                // related pair is enough, and an empty set never matches.
                if (a.equals(b) || a.startsWith(b + "!") || b.startsWith(a + "!")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean under(Member member, Member ancestor) {
        // The match is strictly below, so a member is never under itself.
        return member.getLongNumber().startsWith(ancestor.getLongNumber() + "!");
    }

    /**
     * 当前维度组合的上下级组合：文件中其他行（行键）与已有权限（ID键）中，每个维度的成员都是当前成员或其下级者为 child，
     * 都是当前成员或其上级者为 parent，完全相同者不计
     */
    public Map<String, Set<String>> getCurrentRefRowMap(Map<String, Map<String, List<Member>>> allFileDataMemberMap,
            Map<String, Set<String>> fileLevelKeyMap, Map<String, List<Member>> currentMemberMap,
            Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap, String currentKey,
            Set<StringBuilder> groupLevelSet, String[] dimensionSplit) {
        Map<String, Set<String>> result = new HashMap<>(2);
        result.put("child", new LinkedHashSet<>(4));
        result.put("parent", new LinkedHashSet<>(4));
        // File rows are copied first and existing rows added on top, so an existing key replaces a
        // file key with the same text; the input maps are not changed.
        Map<String, Map<String, List<Member>>> candidates = new HashMap<>(allFileDataMemberMap);
        dataLevelKeyMap.values().forEach(candidates::putAll);
        candidates.forEach((key, members) -> {
            // The current row is skipped both by key and by map identity.
            if (key.equals(currentKey) || members == currentMemberMap) {
                return;
            }
            boolean allChild = true;
            boolean allParent = true;
            boolean same = true;
            for (String dim : dimensionSplit) {
                // Only the first member of each dimension is compared, and a candidate missing any
                // listed dimension is ignored.
                Member mine = first(currentMemberMap.get(dim));
                Member theirs = first(members.get(dim));
                if (mine == null || theirs == null) {
                    return;
                }
                boolean eq = mine.getId().equals(theirs.getId());
                same &= eq;
                // Child means every dimension is equal or theirs lies below mine, and parent is
                // the reverse: current Entity A, Account X against candidate Entity A!A1, Account
                // X makes a child.
                allChild &= eq || under(theirs, mine);
                allParent &= eq || under(mine, theirs);
            }
            // A candidate equal on every dimension is neither child nor parent.
            if (!same && allChild) {
                result.get("child").add(key);
            } else if (!same && allParent) {
                result.get("parent").add(key);
            }
        });
        return result;
    }

    private static Member first(List<Member> members) {
        return members == null || members.isEmpty() ? null : members.get(0);
    }

    /**
     * 与当前行权限设置相同、每个维度的成员都相同或有上下级关系且不全相同的其他行（文件中的行键与已有权限的ID键）
     */
    public Set<String> validRepeatPerm(String rowKey, Map<String, Boolean> permMap, Map<String, List<Member>> currentMemberMap,
            Map<String, Map<String, Set<String>>> fileRowDataMap, Map<String, Map<String, Map<String, Set<String>>>> dataPermMap,
            Map<String, Map<String, Set<String>>> dataMemberOrPropMap,
            Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap, Set<StringBuilder> groupLevelSet,
            boolean containProp) {
        Set<String> repeats = new LinkedHashSet<>(4);
        Map<String, Set<String>> mine = fileRowDataMap.get(rowKey);
        if (mine == null) {
            return repeats;
        }
        // A null flag becomes the text null, which no key built from bits contains, so such a row
        // finds no candidates.
        String permKey = permMap.get("read") + "_" + permMap.get("write") + "_" + permMap.get("give") + "_" + permMap.get("include");
        Map<String, Map<String, Set<String>>> candidates = new HashMap<>(16);
        // File candidates are the rows listed under prop or member, as containProp selects, that
        // have this combination and are present in fileRowDataMap; existing rows with the same
        // combination are added afterwards.
        allFilePermLevelMap.getOrDefault(containProp ? "prop" : "member", new HashMap<>()).getOrDefault(permKey, new HashMap<>())
                .values().forEach(keys -> keys.forEach(key -> {
                    if (fileRowDataMap.containsKey(key)) {
                        candidates.put(key, fileRowDataMap.get(key));
                    }
                }));
        candidates.putAll(dataPermMap.getOrDefault(permKey, new HashMap<>()));
        candidates.forEach((key, theirs) -> {
            // A candidate must cover exactly the same dimensions as the current row.
            if (key.equals(rowKey) || !theirs.keySet().equals(mine.keySet())) {
                return;
            }
            boolean same = true;
            for (Map.Entry<String, Set<String>> dim : mine.entrySet()) {
                // Every dimension must share a long number or be in a line of descent: mine Entity
                // {A} against theirs {A!A1} counts, while equal sets on every dimension do not.
                if (!related(dim.getValue(), theirs.get(dim.getKey()))) {
                    return;
                }
                same &= dim.getValue().equals(theirs.get(dim.getKey()));
            }
            if (!same) {
                repeats.add(key);
            }
        });
        return repeats;
    }
}

/*
 * Builds and queries one member tree, either a dimension's own tree or a view's tree. build
 * indexes members by code and by ID, links each member to its parent and collects the roots. It
 * then walks down from each root to assign long codes and levels. Lookups read the maps, and range
 * queries walk children in tree order. build changes the members themselves, so a member list must
 * be built into only one tree.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 成员树：维度自身的成员树或一个视图的成员树
 */
public abstract class AbstractView extends BaseCache {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by code, so a later member with the same code replaces the earlier one here while both
     * stay in idMap.
     */
    private final Map<String, Member> numberMap = new HashMap<>();
    private final Map<Long, Member> idMap = new HashMap<>();
    private final List<Member> rootMember = new ArrayList<>();

    protected AbstractView(Long id, String number, String name) {
        super(id, number, name);
    }

    /**
     * 按上级关系建树，计算长编码与层级；同级按序号排序
     *
     * @param members  成员
     * @param parentOf 成员在此树中的上级（键为成员在树中的ID）
     */
    void build(List<Member> members, Map<Member, Long> parentOf, Map<Long, Member> treeIds) {
        // Sorting by seq first makes both the root list and each parent's children list follow seq
        // order, because setParent appends in iteration order.
        members.sort(Comparator.comparingInt(Member::getSeq));
        for (Member member : members) {
            numberMap.put(member.getNumber(), member);
            member.setViewOrDim(this);
            idMap.put(member.getId(), member);
        }
        for (Member member : members) {
            // parentOf gives the parent's ID within this tree, and treeIds resolves that ID to a
            // member. A member whose parent is absent from treeIds becomes a root.
            Member parent = treeIds.get(parentOf.get(member));
            if (parent == null) {
                rootMember.add(member);
            } else {
                member.setParent(parent);
            }
        }
        for (Member root : rootMember) {
            // Roots start at level 1, with their own code as their long code.
            walk(root, root.getNumber(), 1);
        }
    }

    private static void walk(Member member, String longNumber, int level) {
        member.setLongNumber(longNumber);
        member.setLevel(level);
        for (Member child : member.getChildren()) {
            // Example: root A with child B and grandchild C gives the long codes A, A!B and A!B!C
            // at levels 1, 2 and 3.
            walk(child, longNumber + "!" + child.getNumber(), level + 1);
        }
    }

    public Member getMember(String number) {
        return numberMap.get(number);
    }

    public Member getMember(Long id) {
        return idMap.get(id);
    }

    /** 树中的全部成员 */
    public List<Member> getAllMembers() {
        // Returns a read-only snapshot in the ID map's order, not tree order. Later changes to the
        // tree do not show in it.
        return Collections.unmodifiableList(new ArrayList<>(idMap.values()));
    }

    public List<Member> getRootMember() {
        // Returns the live root list, not a copy.
        return rootMember;
    }

    /**
     * 成员及其范围内的成员，自身在前，下级按树的先序
     */
    public List<Member> getMember(Member member, int range) {
        List<Member> result = new ArrayList<>();
        if (member == null) {
            return result;
        }
        // Example with the tree A(B(D), C): ONLY gives A, DIRECTSUB gives A,B,C, DIRECTSUB_EXCLUDE
        // gives B,C, ALL gives A,B,D,C, ALL_EXCLUDE gives B,D,C, and ALL_DETAIL keeps the
        // leaf-flagged D,C. Any other range keeps the non-leaf A,B.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        switch (rangeEnum) {
            case ONLY:
                result.add(member);
                break;
            case DIRECTSUB:
                result.add(member);
                result.addAll(member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                result.addAll(member.getChildren());
                break;
            case ALL:
                descendants(member, result);
                break;
            case ALL_EXCLUDE:
                descendants(member, result);
                // Index 0 is always the member itself, because descendants adds it first.
                result.remove(0);
                break;
            case ALL_DETAIL:
                descendants(member, result);
                // Leaf status comes from the flag stored by Member.fill, not from whether the
                // member has children.
                result.removeIf(m -> !m.isLeaf());
                break;
            default:
                descendants(member, result);
                result.removeIf(Member::isLeaf);
                break;
        }
        return result;
    }

    private static void descendants(Member member, List<Member> result) {
        result.add(member);
        for (Member child : member.getChildren()) {
            descendants(child, result);
        }
    }
}

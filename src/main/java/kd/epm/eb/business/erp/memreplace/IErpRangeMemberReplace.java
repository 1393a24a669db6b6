/*
 * Declares the replace entry point together with the hooks an implementation provides for T:
 * cloning, classification as property, variable or excluded range, and access to id, number, name
 * and scope.
 */
package kd.epm.eb.business.erp.memreplace;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 分发时按下发的视图成员替换业务对象中的成员范围；T 为业务对象中成员范围的类型
 */
public interface IErpRangeMemberReplace<T> {

    /**
     * 替换后的成员范围；范围与下发的成员无交集时为null
     */
    List<T> replace(String bizEntityNumber, SimpleObject bizDataInfo, String dim, Long viewId, Collection<T> bizMemberRangeList, Set<Member> selectedViewMemberSet);

    T cloneMemberRangeObject(T bizMemberRange);

    /** 属性值范围 */
    boolean isProp(T bizMemberRange);

    /** 变量范围 */
    boolean isVar(T bizMemberRange, String dim);

    /** 排除的范围 */
    boolean isRemove(T bizMemberRange);

    Long getId(T bizMemberRange);

    void setId(T bizMemberRange, Long id);

    String getNumber(T bizMemberRange);

    void setNumber(T bizMemberRange, String number);

    /**
     * May return null for types that keep no names, as DimensionMemberReplaceServic does.
     */
    String getName(T bizMemberRange);

    void setName(T bizMemberRange, String name);

    int getScope(T bizMemberRange);

    void setScope(T bizMemberRange, int scope);

    /** 替换为成员后的其他处理 */
    void otherMemberReplaceDeal(T bizMemberRange, Member member);
}

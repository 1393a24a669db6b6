/*
 * Implements the per-range hooks of IErpRangeMemberReplace for IDimensionMember by delegating to
 * the member's own getters and setters, and classifies members by their type index.
 */
package kd.epm.eb.business.erp.memreplace;

import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 报表模板中维度成员（IDimensionMember）的范围替换；模板成员不记名称，排除的成员算作排除范围
 */
public class DimensionMemberReplaceServic extends AbstractRangeMemberReplaceService<IDimensionMember> {

    public DimensionMemberReplaceServic(AbstractSchemeDisCreateSnapService createSnapService, IModelCacheHelper modelCache) {
        super(createSnapService, modelCache);
    }

    @Override
    public boolean isProp(IDimensionMember member) {
        // A member is a property range when its type equals the Property index of
        // RangeF7PropertyCataEnum; a null type simply gives false.
        return RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType());
    }

    @Override
    public boolean isVar(IDimensionMember member, String dim) {
        // Any of three tests makes a variable: type Var, type SysVar, or
        // TemplateVarCommonUtil.checkIsVar recognising the number as a variable of dim, so a
        // member with a plain type can still count as a variable through its number.
        return RangeF7PropertyCataEnum.Var.getIndex().equals(member.getType())
                || RangeF7PropertyCataEnum.SysVar.getIndex().equals(member.getType())
                || TemplateVarCommonUtil.checkIsVar(member.getNumber(), dim);
    }

    @Override
    public boolean isRemove(IDimensionMember member) {
        return member.getIsExclude();
    }

    @Override
    public Long getId(IDimensionMember member) {
        return member.getId();
    }

    @Override
    public void setId(IDimensionMember member, Long id) {
        member.setId(id);
    }

    @Override
    public String getNumber(IDimensionMember member) {
        return member.getNumber();
    }

    @Override
    public void setNumber(IDimensionMember member, String number) {
        member.setNumber(number);
    }

    @Override
    public String getName(IDimensionMember member) {
        return null;
    }

    @Override
    public void setName(IDimensionMember member, String name) {
    }

    @Override
    public int getScope(IDimensionMember member) {
        return member.getScope();
    }

    @Override
    public void setScope(IDimensionMember member, int scope) {
        member.setScope(scope);
    }

    @Override
    public void otherMemberReplaceDeal(IDimensionMember member, Member replaceMember) {
        // Copies the replacement's long number only when the member already had one, so members
        // without a long number stay without it.
        if (member.getLongNumber() != null) {
            member.setLongNumber(replaceMember.getLongNumber());
        }
    }
}

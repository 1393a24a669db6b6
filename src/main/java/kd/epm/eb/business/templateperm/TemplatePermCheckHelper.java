/*
 * Decides whether a user may use a template for an organization. It checks root permission on the
 * model first, then the user's eb_templateperm rows for that template.
 */
package kd.epm.eb.business.templateperm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 模板权限：体系管理员拥有全部模板；其他用户按模板权限记录
 * （eb_templateperm：用户、模板、视图下的组织及其范围、是否排除）
 */
public class TemplatePermCheckHelper {

    /**
     * 用户是否有该组织上的模板权限：组织落在某条授权的范围内（组织为空时适用于全部组织），且不在排除的范围内
     */
    public static boolean checkUserOrUserGroupTemplatePerm(Long modelId, Long userId, Long templateId, Long entityId, Long schemeId) {
        // A user with root permission on the model passes without any permission row being read.
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QFilter filter = new QFilter("model", "=", modelId).and("user", "=", userId).and("template", "=", templateId);
        boolean granted = false;
        for (DynamicObject perm : QueryServiceHelper.query("eb_templateperm", "entity,view,entity_range,isexclude", filter.toArray())) {
            // An entity of 0 makes the row apply to every organization. Otherwise the row covers
            // the members that the model cache returns for its entity, view and range.
            boolean inRange = perm.getLong("entity") == 0L || modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
                    perm.getLong("view"), perm.getLong("entity"), perm.getInt("entity_range")).stream()
                    .anyMatch(member -> member.getId().equals(entityId));
            // A matching exclusion row denies at once, whatever rows came before. For example, a
            // grant whose range covers orgs A and B plus an exclusion covering only B denies B but
            // grants A. When no row matches, the result is false.
            if (inRange && "1".equals(perm.getString("isexclude"))) {
                return false;
            }
            granted |= inRange;
        }
        return granted;
    }
}

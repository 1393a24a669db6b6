package kd.epm.eb.business.templateperm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 模板权限：体系管理员拥有全部模板；其他用户按模板权限记录（eb_templateperm：用户、模板、组织）
 */
public class TemplatePermCheckHelper {

    /** 用户是否有该组织上的模板权限；记录的组织为空时适用于全部组织 */
    public static boolean checkUserOrUserGroupTemplatePerm(Long modelId, Long userId, Long templateId, Long entityId, Long schemeId) {
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            return true;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("user", "=", userId).and("template", "=", templateId);
        return QueryServiceHelper.query("eb_templateperm", "entity", filter.toArray()).stream()
                .anyMatch(perm -> perm.getLong("entity") == 0L || perm.getLong("entity") == entityId);
    }
}

/*
 * Resolves which dimension members a user may access. getReadPermMembIds first checks model-admin
 * rights with a direct SQL query and, for any other user, collects member IDs from eb_dimmembperm
 * grants. getPermChecker instead gathers one user's data-permission records and passes them to
 * DimMemberPermChecker together with the model cache.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import java.util.Map;
import java.util.List;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员权限
 */
public class DimMembPermHelper {

    /**
     * Entity queried by model, dimension code, user, business model and permission type, whose
     * member field gives the granted member ID.
     */
    private static final String ENTITY_MEMBER_PERM = "eb_dimmembperm";

    /**
     * 当前用户可读的维度成员ID；体系管理员不受限，返回null
     *
     * @param dimNumber       维度编码
     * @param modelId         体系
     * @param bizModelId      业务模型，0为不区分业务模型的授权
     * @param viewId          视图
     * @param includeWritable 可写成员也可读
     */
    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, boolean includeWritable) {
        Long userId = UserUtils.getUserId();
        // Null means unrestricted, which is distinct from an empty set meaning no readable member,
        // so callers must handle the two cases differently.
        if (isModelAdmin(modelId, userId)) {
            return null;
        }
        // Business model 0 holds grants that apply to every business model, so they are always
        // combined with the grants of the given one. With includeWritable set, a write grant also
        // makes a member readable.
        QFilter filter = new QFilter("model", "=", modelId)
                .and("dimension.number", "=", dimNumber)
                .and("user", "=", userId)
                .and("bizmodel", "in", new Long[]{0L, IDUtils.toLong(bizModelId)})
                .and("permtype", "in", includeWritable ? new String[]{"read", "write"} : new String[]{"read"});
        // A set drops members granted by more than one row, for example once under business model
        // 0 and again under the given business model.
        Set<Long> memberIds = new HashSet<>(16);
        for (DynamicObject perm : QueryServiceHelper.query(ENTITY_MEMBER_PERM, "member", filter.toArray())) {
            memberIds.add(perm.getLong("member"));
        }
        return memberIds;
    }

    private static boolean isModelAdmin(Long modelId, Long userId) {
        // The user counts as admin when listed in any entry of the model's permission record. The
        // model and user IDs are passed as statement parameters.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select b.fusers from t_eb_modelperm a, t_eb_modelpermentry b where a.fid = b.fid and a.fmodelid = ? and b.fusers = ?",
                modelId, userId);
        // try-with-resources closes the DataSet even when hasNext throws. Only existence matters,
        // so the first row decides the result.
        try (DataSet dataSet = DB.queryDataSet("isModelAdmin", BgBaseConstant.epm, sql)) {
            return dataSet.hasNext();
        }
    }

    /**
     * 用户在维度组合上的某项数据权限校验器
     *
     * @param includeChildren 授权成员的下级也有该权限
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums, boolean includeChildren,
                                                      Long userId, DimMembPermType permType) {
        // Only this one user's records are fetched, keyed by ID. Only their values reach the
        // checker, along with the model cache from ModelCacheContext.
        Map<Long, DimMembPermRecord> records = MembPermRecordUtil.getUsersPermRecord(modelId, bizModelId, dimNums,
                Collections.singleton(userId), PermGroupEnum.DATA);
        return new DimMemberPermChecker(ModelCacheContext.getOrCreate(modelId), dimNums, records.values(), permType, includeChildren);
    }
}

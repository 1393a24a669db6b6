package kd.epm.eb.common.cache;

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
        if (isModelAdmin(modelId, userId)) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId)
                .and("dimension.number", "=", dimNumber)
                .and("user", "=", userId)
                .and("bizmodel", "in", new Long[]{0L, IDUtils.toLong(bizModelId)})
                .and("permtype", "in", includeWritable ? new String[]{"read", "write"} : new String[]{"read"});
        Set<Long> memberIds = new HashSet<>(16);
        for (DynamicObject perm : QueryServiceHelper.query(ENTITY_MEMBER_PERM, "member", filter.toArray())) {
            memberIds.add(perm.getLong("member"));
        }
        return memberIds;
    }

    private static boolean isModelAdmin(Long modelId, Long userId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select b.fusers from t_eb_modelperm a, t_eb_modelpermentry b where a.fid = b.fid and a.fmodelid = ? and b.fusers = ?",
                modelId, userId);
        try (DataSet dataSet = DB.queryDataSet("isModelAdmin", BgBaseConstant.epm, sql)) {
            return dataSet.hasNext();
        }
    }
}

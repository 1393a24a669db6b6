/*
 * Loads and saves users' member permission records on a combination of dimensions. A record is
 * matched by model, business model, dimension key, user and permission group, and its details are
 * grouped by sequence into rows of per-dimension entries. getUsersPermRecord reads records and
 * then attaches their details through loadDetails. batchSavePermRecord replaces each record and
 * its details and writes one log row per record. It then rebuilds t_eb_dimmembperm, the flat list
 * of members each affected user can read or write, from all of that user's data-permission
 * records.
 */
package kd.epm.eb.common.permission;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限记录的读写：权限记录及其明细，保存后按用户重算可读写成员（eb_dimmembperm），并记权限日志
 */
public class MembPermRecordUtil {

    /**
     * 用户在维度组合上的权限记录；数据权限按业务模型区分，管理权限不区分
     */
    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizModelId, List<String> dimNums,
                                                                   Collection<Long> userIds, PermGroupEnum permGroup) {
        // The result is keyed by user id; a second map keyed by record id exists only to attach
        // details.
        Map<Long, DimMembPermRecord> records = new HashMap<>(16);
        // A null or empty user list returns an empty map without touching the database or the
        // model cache.
        if (userIds == null || userIds.isEmpty()) {
            return records;
        }
        // The key is built unsorted, so it matches the stored fdimension only when dimNums arrives
        // in the same order used to build that stored key.
        String dims = DimMembPermUtil.getDimShortNumsStr(ModelCacheContext.getOrCreate(modelId), dimNums, false);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fuserid, fmodifierid, fmodifytime from t_eb_membpermrecord where fmodelid = ? and fbizmodelid = ?"
                + " and fdimension = ? and fpermgroup = ?", modelId, permGroup == PermGroupEnum.MANAGER ? 0L : bizModelId, dims, permGroup.name());
        sql.appendIn(" and fuserid", userIds.toArray());
        Map<Long, DimMembPermRecord> byId = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("getUsersPermRecord", BgBaseConstant.epm, sql)) {
            for (Row row : dataSet) {
                DimMembPermRecord record = new DimMembPermRecord(row.getLong("fid"), modelId, dims, row.getLong("fuserid"),
                        permGroup == PermGroupEnum.MANAGER ? 0L : bizModelId, permGroup, row.getLong("fmodifierid"),
                        (Timestamp) row.get("fmodifytime"));
                // If one user has several rows, the later one replaces the earlier in this map,
                // while byId still holds both.
                records.put(record.getUid(), record);
                byId.put(record.getId(), record);
            }
        }
        // Details are attached to the same objects stored in records, so the returned map sees
        // them.
        loadDetails(byId);
        return records;
    }

    /**
     * Fills each record's details from t_eb_membpermdetail. Rows are grouped by record id and then
     * by fseq, and each group becomes one array in the record's detail map keyed by seq. Ordering
     * by fseq and then fdimindex keeps each array in dimension-index order; e.g. seq 1 with
     * dimindex 0 and 1 becomes [dim0 entry, dim1 entry].
     */
    private static void loadDetails(Map<Long, DimMembPermRecord> byId) {
        // Returning early on empty avoids building an IN clause with no values.
        if (byId.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fentryid, fmemberid, fviewid, fpermval, fseq, fismember, fdimindex from t_eb_membpermdetail where");
        sql.appendIn("fid", byId.keySet().toArray());
        sql.append(" order by fseq, fdimindex");
        Map<Long, Map<Integer, List<DimMembPermDetailRecord>>> rows = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("loadPermDetails", BgBaseConstant.epm, sql)) {
            for (Row row : dataSet) {
                // fismember is stored as "1" or "0", and the permission value is narrowed to a
                // byte to match the one-bit-per-flag values of DimMembPermType.
                DimMembPermDetailRecord detail = new DimMembPermDetailRecord(row.getLong("fid"), row.getLong("fentryid"),
                        row.getLong("fmemberid"), row.getLong("fviewid"), row.getInteger("fpermval").byteValue(),
                        row.getInteger("fseq"), "1".equals(row.getString("fismember")), row.getInteger("fdimindex"));
                rows.computeIfAbsent(detail.getMainId(), k -> new HashMap<>(16)).computeIfAbsent(detail.getSeq(), k -> new ArrayList<>(2)).add(detail);
            }
        }
        // put replaces any array the record already held for that seq.
        rows.forEach((mainId, seqs) -> seqs.forEach((seq, details) ->
                byId.get(mainId).getAllDetailRecords().put(seq, details.toArray(new DimMembPermDetailRecord[0]))));
    }

    /**
     * 保存权限记录（整条记录连同明细替换），重算这些用户可读写的成员，并为每条记录记一条日志
     */
    public static void batchSavePermRecord(List<DimMembPermRecord> records, List<String> dimNums, Long bizModelId,
                                           Long modelId, MembPermOpType opType) {
        if (records == null || records.isEmpty()) {
            return;
        }
        List<Object[]> mains = new ArrayList<>(records.size());
        List<Object[]> details = new ArrayList<>(16);
        List<Object[]> logs = new ArrayList<>(records.size());
        // Operator and timestamp are taken once, so every main, detail and log row in the batch
        // shares them.
        Long operator = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        Set<Long> userIds = new HashSet<>(16);
        for (DimMembPermRecord record : records) {
            // Old detail and main rows for this id are deleted one statement at a time, and their
            // replacements are inserted only after the loop, in three batches.
            DB.execute(BgBaseConstant.epm, "delete from t_eb_membpermdetail where fid = ?", record.getId());
            DB.execute(BgBaseConstant.epm, "delete from t_eb_membpermrecord where fid = ?", record.getId());
            // Values follow the insert column order below: id, model, business model, dimension
            // key, user, group, modifier, time; modelId comes from the argument, not from the
            // record.
            mains.add(new Object[]{record.getId(), modelId, record.getBizModelId(), record.getDimShortNums(), record.getUid(),
                    record.getPermGroup().name(), operator, now});
            // Counts detail rows, meaning seq groups, not single entries; e.g. two seqs with three
            // dimensions each log 2.
            int count = 0;
            for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
                for (DimMembPermDetailRecord detail : row) {
                    details.add(new Object[]{detail.getEntryId(), record.getId(), detail.getMemberId(), detail.getViewId(),
                            (int) detail.getPermVal(), detail.getSeq(), detail.isMember() ? "1" : "0", detail.getDimIndex()});
                }
                count++;
            }
            // The log's dimension text is dimNums joined with commas, not the "!" key, e.g.
            // Entity,Account.
            logs.add(new Object[]{GlobalIdUtil.genGlobalLongId(), modelId, record.getUid(), String.join(",", dimNums),
                    opType.name(), count, operator, now});
            // The set collapses users, so each user is refreshed once even with several records.
            userIds.add(record.getUid());
        }
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_membpermrecord(fid, fmodelid, fbizmodelid, fdimension, fuserid,"
                + " fpermgroup, fmodifierid, fmodifytime) values(?,?,?,?,?,?,?,?)", mains);
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_membpermdetail(fentryid, fid, fmemberid, fviewid, fpermval, fseq,"
                + " fismember, fdimindex) values(?,?,?,?,?,?,?,?)", details);
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_membpermlog(fid, fmodelid, fuserid, fdimension, foptype, frowcount,"
                + " fcreatorid, fcreatetime) values(?,?,?,?,?,?,?,?)", logs);
        // The refresh runs after all inserts because it reads the just-saved records back from the
        // database; the bizModelId argument is applied to every user.
        for (Long userId : userIds) {
            refreshReadWriteMembers(modelId, bizModelId, userId);
        }
    }

    /** 用户在业务模型上的数据权限记录中，有读取、写入权限的维度成员 */
    private static void refreshReadWriteMembers(Long modelId, Long bizModelId, Long userId) {
        // The user's rows for this model and business model are deleted first and fully rebuilt,
        // so revoked members disappear.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_dimmembperm where fmodelid = ? and fbizmodelid = ? and fuserid = ?",
                modelId, bizModelId, userId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, String[]> dimsOfRecord = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        // Only DATA group records feed this table, and manager records are ignored.
        sql.append("select fid, fdimension from t_eb_membpermrecord where fmodelid = ? and fbizmodelid = ? and fuserid = ? and fpermgroup = ?",
                modelId, bizModelId, userId, PermGroupEnum.DATA.name());
        try (DataSet dataSet = DB.queryDataSet("dataPermRecords", BgBaseConstant.epm, sql)) {
            for (Row row : dataSet) {
                // Strips the leading and trailing "!" and splits the rest, so "!E!A!" gives [E,
                // A]; a detail's dimension index points into this array.
                dimsOfRecord.put(row.getLong("fid"), row.getString("fdimension").replaceAll("^!|!$", "").split("!"));
            }
        }
        Map<Long, DimMembPermRecord> byId = new HashMap<>(16);
        // Minimal records carrying only id, user, business model and group, which is enough for
        // loadDetails to attach details.
        dimsOfRecord.keySet().forEach(id -> byId.put(id, new DimMembPermRecord(id, modelId, null, userId, bizModelId, PermGroupEnum.DATA, 0L, null)));
        loadDetails(byId);
        Set<String> granted = new HashSet<>(16);
        List<Object[]> rows = new ArrayList<>(16);
        for (DimMembPermRecord record : byId.values()) {
            for (DimMembPermDetailRecord[] details : record.getAllDetailRecords().values()) {
                for (DimMembPermDetailRecord detail : details) {
                    Dimension dimension = DimMembPermUtil.getDimensionByShortNumber(modelCache, dimsOfRecord.get(record.getId())[detail.getDimIndex()]);
                    // Property-value entries, and short numbers no longer found in the model, are
                    // skipped.
                    if (!detail.isMember() || dimension == null) {
                        continue;
                    }
                    // Only READ and WRITE become rows here; the GIVE, DATAPERMEXTENDS and MANAGER
                    // bits are not turned into rows.
                    for (DimMembPermType type : new DimMembPermType[]{DimMembPermType.READ, DimMembPermType.WRITE}) {
                        String key = dimension.getId() + "!" + detail.getMemberId() + "!" + type.name();
                        // Bit test on the permission value: 3 grants both read and write, while 2
                        // grants only write. The granted set drops repeats of the same dimension,
                        // member and type across records and seqs.
                        if ((detail.getPermVal() & type.getDivNum()) != 0 && granted.add(key)) {
                            // The type is stored in lower case, e.g. "read".
                            rows.add(new Object[]{GlobalIdUtil.genGlobalLongId(), modelId, bizModelId, dimension.getId(), userId,
                                    detail.getMemberId(), type.name().toLowerCase()});
                        }
                    }
                }
            }
        }
        // With no granted members, the user is left with no rows after the earlier delete.
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_dimmembperm(fid, fmodelid, fbizmodelid, fdimensionid, fuserid,"
                + " fmemberid, fpermtype) values(?,?,?,?,?,?,?)", rows);
    }

    private MembPermRecordUtil() {
    }
}

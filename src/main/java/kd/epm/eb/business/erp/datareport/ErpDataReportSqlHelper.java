/*
 * Creates and drops the per-batch snapshot table and builds the insert statement and parameter
 * rows that fill it. The table is named from a fixed prefix plus the batch id and has fixed
 * columns plus a child and main column pair per configured dimension. buildSqlByDataSet lists five
 * fixed columns, then the pairs for configured dimensions present in the dataset. buildParam fills
 * values in the same order, mapping each child member number to its main number. Both walk
 * config.getDimensions().values(), so they depend on that collection giving one order.
 */
package kd.epm.eb.business.erp.datareport;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;

import org.jetbrains.annotations.NotNull;

public class ErpDataReportSqlHelper {
    public static final String TABLE_NAME_PREFIX_RPT = "t_eb_erp";
    public static final int MAX_USERFEFINED = 50;

    /**
     * Does nothing when the config has no dimensions or the table already exists, so repeated
     * calls for one batch are harmless.
     */
    public static void createDynamicTable(Long batchId, ErpDataReportConfig config){
        if(config == null || config.getDimensions() == null || config.getDimensions().size() ==0){
            return;
        }
        String tablename = getTableName(batchId);
        if(DB.exitsTable(BgBaseConstant.epm, tablename)){
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(tablename)
                .append(" (")
                .append("fid bigint not null default 0, ")
                .append("fbatchid bigint not null default 0, ")
                .append("fsrcid bigint not null default 0, ")
                .append("fstatus char(1) not null default '0', ")
                .append("fvalue nvarchar(600) not null default ' ', ")
                .append("fchilddatasetid bigint not null default 0, ")
                .append("fmaindatasetid bigint not null default 0, ")
                .append("fdescription nvarchar(2000) not null default ' ', ");

        // Every configured dimension gets a column pair, even if some dataset lacks it; unused
        // columns keep the blank default.
        for(ErpMemberMap dimension : config.getDimensions().values()) {
            String field = getField(dimension);
            sql.append("fchild").append(field).append(" nvarchar(200) not null default ' ', ");
            sql.append("fmain").append(field).append(" nvarchar(200) not null default ' ', ");
        }

        // Constraint and index names carry the batch id so they stay distinct per table.
        sql.append(" constraint pk_eb_erp").append(batchId).append(" primary key (fid))");
        DB.execute(BgBaseConstant.epm, sql.toString());
        sql.setLength(0);
        // Secondary indexes on fstatus, fmaindatasetid and fsrcid.
        sql.append("create index idx_eb_bs").append(batchId).append(" ON ").append(tablename).append(" (fstatus)");
        DB.execute(BgBaseConstant.epm, sql.toString());
        sql.setLength(0);
        sql.append("create index idx_eb_bd").append(batchId).append(" ON ").append(tablename).append(" (fmaindatasetid)");
        DB.execute(BgBaseConstant.epm, sql.toString());
        sql.setLength(0);
        sql.append("create index idx_eb_bn").append(batchId).append(" ON ").append(tablename).append(" (fsrcid)");
        DB.execute(BgBaseConstant.epm, sql.toString());
    }

    /**
     * Column suffix: a positive scope gives "dim" plus the scope, so scope 3 yields fchilddim3 and
     * fmaindim3. Otherwise the lower-cased dimension number is used.
     */
    @NotNull
    public static String getField(ErpMemberMap dimension) {
        return dimension.getScope() > 0 ?"dim"+dimension.getScope() : (dimension.getNumber().toLowerCase());
    }

    @NotNull
    public static String getTableName(McRptSchemeBean mcRptSchemeBean) {
        Long batchId = ErpDataReportServiceHelper.getBatchId(mcRptSchemeBean);
        return getTableName(batchId);
    }

    @NotNull
    public static String getTableName(Long batchId) {
        return TABLE_NAME_PREFIX_RPT + batchId;
    }

    /**
     * Builds a parameterised insert for one dataset; fsrcid, fstatus and fdescription keep their
     * column defaults. For example, two configured dimensions in the dataset give 5 + 4 = 9
     * placeholders.
     */
    public static String buildSqlByDataSet(Long datasetId,McRptSchemeBean mcRptSchemeBean,ErpDataReportConfig config,IModelCacheHelper modelCacheHelper){

        StringBuilder sql = new StringBuilder();
        String tablename = getTableName(mcRptSchemeBean);
        sql.append("insert into ")
                .append(tablename)
                .append("(fid,fbatchid,fvalue,fchilddatasetid,fmaindatasetid");
        StringBuilder values = new StringBuilder();
        values.append("?,?,?,?,?");
        Set<String> datasetdims = getDataSetDims(datasetId,modelCacheHelper);
        for(ErpMemberMap dimension: config.getDimensions().values()){
            // Dimensions the dataset does not have get no columns in this statement.
            if(!datasetdims.contains(dimension.getNumber())){
                continue;
            }
            values.append(",?,?");
            String field = getField(dimension);
            sql.append(",fchild").append(field);
            sql.append(",fmain").append(field);
        }

        sql.append(") values (")
                .append(values)
                .append(")");

        return sql.toString();
    }

    @NotNull
    public static Set<String> getDataSetDims(Long datasetId, IModelCacheHelper modelCacheHelper) {
        Set<String> datasetdims = new HashSet<>(16);
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
        dimensions.forEach(dim-> datasetdims.add(dim.getNumber()));
        return datasetdims;
    }


    /**
     * Returns null when the cell, dimSet or configured dimensions are empty. Otherwise the row has
     * 5 fixed values followed by a child and main member pair per configured dimension in dimSet,
     * in buildSqlByDataSet's order.
     */
    public static Object[] buildParam(Set<String> dimSet, BGCell cell, ErpDataReportConfig config, Long childDataSetId, Long mainDataSetId, Long id, Long batchId){
        if(cell==null || cell.getMemberMap() ==null || cell.getMemberMap().isEmpty()
            || dimSet ==null || dimSet.isEmpty()
                ||(config ==null|| config.getDimensions() ==null || config.getDimensions().isEmpty())
        ){
            return null;
        }
        int startIndex = 5;
        Object[] param = new Object[dimSet.size() *2 + startIndex];
        param[0] = id;
        param[1] = batchId;
        param[2] = cell.getValue();
        param[3] = childDataSetId;
        param[4] = mainDataSetId;
        for(ErpMemberMap dimension: config.getDimensions().values()){
            if(!dimSet.contains(dimension.getNumber())) continue;
            String childNumber = cell.getMemberMap().get(dimension.getNumber());
            param[startIndex++] = childNumber;
            String mainNumber = null;
            if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                // Account numbers are mapped per child dataset; other dimensions use the shared
                // member map.
                mainNumber = config.getAccountMap().get(childDataSetId).get(childNumber);
            }else{
                mainNumber = config.getMemberNumberMap().get(dimension.getNumber()).get(childNumber);
            }
            // Unmapped members: a child "None" member maps to the main dimension's None member
            // when its short number is known. For example, short number "EN" gives child "ENNone",
            // and main short number "ME" gives "MENone". Any other unmapped member keeps its child
            // number.
            if(mainNumber==null){
                //对应“无”成员时，优先取主维度的“无”成员，否则主号码就是子号码
                if(childNumber.equals(config.getDimShortNumberMap().get(dimension.getNumber())+"None")){
                    String mainShortNumber = config.getMainDimShortNumberMap() ==null?null:config.getMainDimShortNumberMap().get(dimension.getMainNumber());
                    mainNumber = childNumber;
                    if(mainShortNumber != null){
                        mainNumber = (mainShortNumber+"None");
                    }
                }else{
                    mainNumber = childNumber;
                }
            }
            param[startIndex++] = mainNumber;
        }
        return param;
    }

    /**
     * Drops the batch's snapshot table if it exists; a missing table is not an error.
     */
    public static void deleteSnapshotRecord(McRptSchemeBean mcRptSchemeBean) {

        String tablename = getTableName(mcRptSchemeBean);
        if(StringUtils.isEmpty(tablename)){
            return;
        }
        if(DB.exitsTable(BgBaseConstant.epm, tablename)){
            DB.execute(BgBaseConstant.epm, "drop table " + tablename);
        }
    }
}

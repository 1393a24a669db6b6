/*
 * Plugs this budget module into the ERP integration receive scheme: execution is handed to
 * ErpDataReceiveServiceHelper, delete clears the scheme's table, and syncPreData refreshes the
 * scheme's dimension config before returning it compressed. The table is named from the scheme id
 * and lives in the epm database. Whether it is created, emptied or dropped depends on whether the
 * scheme's tenant is itself.
 */
package kd.epm.eb.business.spi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.erp.datareceive.ErpDataReceiveServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportSqlHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpLocaleString;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.service.AbstractMcRecSchemeExectueService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * erp集成接收
 */
@SdkSpiApi(name = "McRecSchemeExecuteService")
public class EbErpMcDataReceiveService extends AbstractMcRecSchemeExectueService {
    @Override
    protected void doExecute(McRecSchemeBean mcRecSchemeBean) {
        ErpDataReceiveServiceHelper.execute(mcRecSchemeBean);
    }

    @Override
    public void delete(McRecSchemeBean mcRecSchemeBean) {
        // Clean-up needs the table to exist, so a scheme whose table was never created, or was
        // already dropped, returns at once.
        String tableName = ErpDataReportSqlHelper.getTableName(mcRecSchemeBean.getId());
        if (!DB.exitsTable(BgBaseConstant.epm, tableName)) {
            return;
        }
        // Only ISC-sourced schemes are touched, and other schemes keep their table. A self tenant
        // keeps the table and loses only rows with fsrcid above zero. Any other tenant has the
        // whole table dropped, matching syncPreData, which creates the table only for non-self
        // tenants.
        if (mcRecSchemeBean.isIscData()) {
            // isc应用
            if (mcRecSchemeBean.getTenantBean().isSelf()) {
                DB.execute(BgBaseConstant.epm, "delete from " + tableName + " where fsrcid > 0");
            } else {
                DB.execute(BgBaseConstant.epm, "drop table " + tableName);
            }
        }
    }

    @Override
    public EpbsOperationResult<String> syncPreData(McRecSchemeBean mcRecSchemeBean) {
        EpbsOperationResult<String> result = new EpbsOperationResult<>();
        ErpDataReportConfig config = ErpDataReceiveServiceHelper.parseConfig(mcRecSchemeBean);
        // With no config or no dimensions, the result is returned with no data set and no table is
        // created.
        if (config == null || config.getDimensions() == null || config.getDimensions().size() == 0) {
            return result;
        }
        if (!mcRecSchemeBean.getTenantBean().isSelf()) {
            // 创建表
            ErpDataReportSqlHelper.createDynamicTable(mcRecSchemeBean.getId(), config);
        }

        // 检查维度是否存在
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                "number,shortnumber,name", new QFilter("model", "=", mcRecSchemeBean.getModelId()).toArray());
        // The short-number map is rebuilt from scratch on every call and keyed by main dimension
        // number. A dimension whose id is not among the model's dimensions is skipped, so it keeps
        // its stored name and gets no short-number entry.
        config.setMainDimShortNumberMap(new HashMap<>(16));
        for (ErpMemberMap dimension : config.getDimensions().values()) {
            DynamicObject mainDim = dimensions.get(dimension.getMainId());
            if (mainDim == null) {
                // 维度已删
                continue;
            }

            // 修改维度名称为最新的
            dimension.setMainname(new ErpLocaleString(mainDim.getLocaleString("name")));
            config.getMainDimShortNumberMap().put(dimension.getMainNumber(), mainDim.getString("shortnumber"));
        }
        result.setData(ErpDataReportServiceHelper.compressConfig(config));
        return result;
    }


}

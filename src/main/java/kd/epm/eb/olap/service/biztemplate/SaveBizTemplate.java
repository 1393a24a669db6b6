/*
 * Saves a request's cells through OlapManager, using the write option held by this instance, then
 * returns the same cell list the request carried.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 写数业务模板：按写数选项保存请求的单元格，返回保存的单元格
 */
public class SaveBizTemplate {

    /**
     * A default option is used unless setOlapWriteOption replaces it; each newInstance gets its
     * own.
     */
    private OlapWriteOption olapWriteOption = new OlapWriteOption();

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    public void setOlapWriteOption(OlapWriteOption olapWriteOption) {
        this.olapWriteOption = olapWriteOption;
    }

    public List<BGCell> doService(SaveRequest request) {
        OlapManager.getInstance().saveList(request, olapWriteOption);
        return request.getCells();
    }
}

/*
 * Chooses the business models that control applies to. Models are taken from cache by scenario
 * version, either limited by the business time or not. They are then kept only where the bill's
 * business unit is an Entity member. It also picks the bill-number field the entity actually has.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 控制的业务模型：按业务时间找控制版本，按业务单元筛选
 */
public class BizUtils {

    /** 单据编号字段 */
    public static final String BILL_NUMBER = "billno";

    /** 业务时间在控制版本生效期内的业务模型；isTime 为false时不看生效期 */
    public Collection<BizModel> queryModel(Date bizTime, boolean isTime) {
        return isTime ? CacheServiceHelper.queryCacheByScenVer(bizTime) : CacheServiceHelper.queryCacheByScenVerNoTime();
    }

    /** 业务单元是其组织成员的业务模型 */
    public Collection<BizModel> filterModel(Collection<BizModel> models, BgControlData controlData) {
        // With no models or no business unit, the input comes back unfiltered, which may be the
        // same collection or null.
        if (models == null || controlData.getBizOrgUnit() == null) {
            return models;
        }
        List<BizModel> result = new ArrayList<>();
        for (BizModel model : models) {
            // The match is by organization number in each model's Entity dimension. A model that
            // lacks the org is dropped.
            if (model.getModelCache().getMember(SysDimensionEnum.Entity.getNumber(), null, controlData.getBizOrgUnit().getNumber()) != null) {
                result.add(model);
            }
        }
        return result;
    }

    /** 单据编号字段：单据有billno时取billno，否则取number */
    public String getBillNumberField(String entityNumber) {
        // The lookup goes by the entity's property keys, so an entity without billno falls back to
        // "number" even if it has no such field.
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(BILL_NUMBER) ? BILL_NUMBER : "number";
    }
}

/*
 * Provides the shared machinery for per-strategy snapshot generation within a distribution scheme.
 * A subclass decides which objects to load in createBizSnapshot and calls addBizEntitySnapshot.
 * That method builds a detail and a snapshot row per object, delegates the row's data to
 * fillMcSnapShotBeanOtherInfo, and saves the builder once at the end unless the context is
 * check-only. The model cache and strategy map are loaded lazily on first use and reused.
 * Replacement results accumulate in disMemberReplaceDtos for the caller to read after generation.
 */
package kd.epm.eb.business.erp.dis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;

/**
 * 分发方案按一种策略生成业务对象的快照：快照行写入快照构建器，校验与成员替换的结果收集在本服务中
 */
public abstract class AbstractSchemeDisCreateSnapService {

    private final DisSchemeContext disSchemeContext;
    private final McSnapshotDynamicBuilder snapShotBuilder;
    /** 本次生成的快照明细 */
    private final List<McDisSchemeDetailBean> detailBeans;
    /**
     * Results are appended in the order subclasses report them. The list is never cleared, so one
     * service instance covers one generation run.
     */
    private final List<ErpDisMemberReplaceDto> disMemberReplaceDtos = new ArrayList<>(16);
    /**
     * Filled on first call to getModelCache and reused afterwards.
     */
    private IModelCacheHelper modelCache;
    /**
     * Filled on first call to getStrategyBeans and reused afterwards.
     */
    private Map<String, McStrategyBean> strategyBeans;

    /**
     * detailBeans may be null, in which case details are built but not collected.
     */
    public AbstractSchemeDisCreateSnapService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder snapShotBuilder, List<McDisSchemeDetailBean> detailBeans) {
        this.disSchemeContext = disSchemeContext;
        this.snapShotBuilder = snapShotBuilder;
        this.detailBeans = detailBeans;
    }

    /** 生成本策略的快照 */
    public abstract void createBizSnapshot();

    /** 快照行的数据 */
    public abstract void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck);

    public abstract EbStrategyEnum getStrategyEnum();

    public DisSchemeContext getDisSchemeContext() {
        return disSchemeContext;
    }

    public McSnapshotDynamicBuilder getSnapShotBuilder() {
        return snapShotBuilder;
    }

    /** 仅校验：不写快照 */
    public boolean isOlyCheck() {
        return disSchemeContext.isOnlyCheck();
    }

    public IModelCacheHelper getModelCache() {
        // Not synchronized, so concurrent first calls may each create a cache.
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(disSchemeContext.getSchemeBean().getModelId());
        }
        return modelCache;
    }

    /** 方案所在体系的管控策略：策略编码 -> 策略 */
    public Map<String, McStrategyBean> getStrategyBeans() {
        // Keyed by strategy number, which addBizEntitySnapshot matches against
        // getStrategyEnum().getNumber().
        if (strategyBeans == null) {
            strategyBeans = ErpMcStrategyHelper.getTargetBeans(disSchemeContext.getSchemeBean().getModelId());
        }
        return strategyBeans;
    }

    public void addDisMemberReplaceDto(ErpDisMemberReplaceDto dto) {
        disMemberReplaceDtos.add(dto);
    }

    /** 校验与成员范围替换的结果 */
    public List<ErpDisMemberReplaceDto> getDisMemberReplaceDtos() {
        return disMemberReplaceDtos;
    }

    /**
     * 按实体的加载属性查询对象，以 idKey 的值为键、对象的JSON为值
     */
    public static Map<Long, String> loadDynamicObject(BizEntityLoadProperty loadProperty, QFBuilder builder, String idKey) {
        // A null select string, used when loadAll is set, loads every property. Otherwise only the
        // listed properties are loaded.
        DynamicObject[] objs = BusinessDataServiceHelper.load(loadProperty.getEntityNumber(), selectProperties(loadProperty), builder.toArray());
        return ErpCommonHelper.toJson(objs, loadProperty.getLoadProperties(), idKey);
    }

    /**
     * 每个满足条件的对象生成一行快照：明细记业务对象，数据由 fillMcSnapShotBeanOtherInfo 填写；仅校验时不写入
     */
    protected void addBizEntitySnapshot(BizEntityLoadProperty bizEntity, QFilter[] filters) {
        // Looked up once before the loop, since every object in this call shares the same
        // strategy.
        McStrategyBean strategyBean = getStrategyBeans().get(getStrategyEnum().getNumber());
        for (DynamicObject obj : BusinessDataServiceHelper.load(bizEntity.getEntityNumber(), selectProperties(bizEntity), filters)) {
            McDisSchemeDetailBean detail = new McDisSchemeDetailBean();
            detail.setSchemeId(disSchemeContext.getSchemeBean().getId());
            // When the model has no strategy with this number, the enum's own number is recorded
            // instead.
            detail.setStrategyNum(strategyBean == null ? getStrategyEnum().getNumber() : strategyBean.getNumber());
            detail.setEntityNumber(bizEntity.getEntityNumber());
            detail.setBizId(obj.getLong("id"));
            // In check-only mode the bean is standalone and never reaches the builder. Otherwise
            // newDy registers it with the builder, so the save below persists it.
            McSnapshotBean snapshotBean = isOlyCheck() ? new McSnapshotBean(detail) : snapShotBuilder.newDy(detail);
            snapshotBean.setBiz(detail.getBizId());
            // The detail's scheme, strategy, entity and business ID are already set here, so the
            // subclass can read them from the bean.
            fillMcSnapShotBeanOtherInfo(snapshotBean, bizEntity, obj, isOlyCheck());
            if (detailBeans != null) {
                detailBeans.add(detail);
            }
        }
        // A single save after the loop persists all rows of this call together. In check-only mode
        // nothing is written.
        if (!isOlyCheck()) {
            snapShotBuilder.save();
        }
    }

    private static String selectProperties(BizEntityLoadProperty loadProperty) {
        // The same rule is used by loadDynamicObject and addBizEntitySnapshot, so both load
        // identical property sets.
        return loadProperty.isLoadAll() ? null : loadProperty.getLoadProperties();
    }
}

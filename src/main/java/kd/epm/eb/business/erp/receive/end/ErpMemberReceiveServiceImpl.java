/*
 * Receives dimension members by sending them, grouped by receive-system dimension, to a member
 * service for that dimension. Only the Account, DataType and InternalCompany dimensions have such
 * a service; members of other or unmapped dimensions are logged and skipped. groupByDimension does
 * the preparation shared by validate and save: it sets the context, groups the snapshots and
 * records preset members in the context. Each call creates fresh member services, so their
 * per-dimension state never carries over. Validate joins their messages, and save merges their
 * mappings and SQL batches into one result.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.helper.ErpToDoListHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.end.member.AbstractErpMemberReceiveService;
import kd.epm.eb.business.erp.receive.end.member.ErpAccountMemberReceiveService;
import kd.epm.eb.business.erp.receive.end.member.ErpDataTypeMemberReceiveService;
import kd.epm.eb.business.erp.receive.end.member.ErpICMemberReceiveService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 接收维度成员：分发来的成员按所在维度交给该维度的成员接收服务（科目、数据类型、内部往来），
 * 成员放在接收体系中对应的维度、视图与上级下
 */
public class ErpMemberReceiveServiceImpl extends AbstractErpReceiveService {
    private static final Log log = LogFactory.getLog(ErpMemberReceiveServiceImpl.class);

    /**
     * Built on first use from the context's target model and cached; later calls reuse it even if
     * a different context has been set since.
     */
    private IModelCacheHelper receivehelper;
    /**
     * Set by groupByDimension; getReceivehelper reads it, so groupByDimension must run before the
     * helper is first used.
     */
    private ReceiveSchemeContext context;

    /** 接收体系的模型缓存 */
    public IModelCacheHelper getReceivehelper() {
        if (receivehelper == null) {
            receivehelper = ModelCacheContext.getOrCreate(context.getMcSchemeNoticeBean().getTarModelId());
        }
        return receivehelper;
    }

    /**
     * Returns a new instance on every call and null for any other dimension number; callers rely
     * on groupByDimension having already dropped dimensions that get null.
     */
    private static AbstractErpMemberReceiveService newMemberService(String dimNumber) {
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return new ErpAccountMemberReceiveService();
        } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
            return new ErpDataTypeMemberReceiveService();
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
            return new ErpICMemberReceiveService();
        }
        return null;
    }

    /** 接收体系维度 -> 成员快照；没有对应维度或没有接收服务的维度不在其中 */
    private Map<Dimension, List<MemberSnapshotDto>> groupByDimension(ReceiveSchemeContext context) {
        this.context = context;
        new ErpDimensionReceiveServerImpl().validateData(context);
        // Keeps dimensions in first-seen order, which sets the order in which their SQL batches
        // are merged.
        Map<Dimension, List<MemberSnapshotDto>> groups = new LinkedHashMap<>(4);
        List<MemberSnapshotDto> dtos = ErpToDoListHelper.getMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.MEMBER, BizEntityLoadProperty.MEMBER_VIEWMEMBER);
        for (MemberSnapshotDto dto : dtos) {
            // A snapshot reaches a receive dimension through the dimension mapping in the context;
            // an unmapped source dimension, or one without a member service, is logged and
            // skipped.
            Long dimensionId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dto.getDimensionId());
            Dimension dimension = IDUtils.isNull(dimensionId) ? null : getReceivehelper().getDimension(dimensionId);
            if (dimension == null || newMemberService(dimension.getNumber()) == null) {
                log.info("member-receive-skipped, dimension:" + dto.getDimensionId());
                continue;
            }
            groups.computeIfAbsent(dimension, k -> new ArrayList<>(16)).add(dto);
        }
        for (Dimension dimension : groups.keySet()) {
            // For each kept dimension, received rows of this batch whose origin number is a preset
            // number of the receive system are recorded in the context as number -> source ID.
            // presetParentId uses these to place children of preset parents. Example: a received
            // row with origin number X and origin ID 501, where X is a preset number, adds X ->
            // 501.
            Set<String> presets = ErpCommonHelper.getPersetNumbers(dimension.getNumber(), 0L, getReceivehelper());
            Map<String, Long> disPresets = context.getDisPresets().computeIfAbsent(dimension.getId(), k -> new HashMap<>(4));
            for (EbReceiveData receiveData : EbReceiveDataService.getInstance().queryEbReceiveDataList(context.getMcSchemeNoticeBean().getBatchId(),
                    context.getMcSchemeNoticeBean().getTenantinfo(), dimension.getMemberModel(), "originbizid,origindatanumber")) {
                if (presets != null && presets.contains(receiveData.getOrigindatanumberString())) {
                    disPresets.put(receiveData.getOrigindatanumberString(), receiveData.getOriginbizidLong());
                }
            }
        }
        return groups;
    }

    @Override
    public String validateData(ReceiveSchemeContext context) {
        List<String> msgs = new ArrayList<>(4);
        for (Map.Entry<Dimension, List<MemberSnapshotDto>> group : groupByDimension(context).entrySet()) {
            msgs.addAll(newMemberService(group.getKey().getNumber()).validate(this, context, group.getKey().getId(), group.getValue()));
        }
        // Null when no dimension reported a problem; otherwise one message per line.
        return msgs.isEmpty() ? null : String.join("\n", msgs);
    }

    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        ErpReceiveInsertPojo insertPojo = new ErpReceiveInsertPojo();
        // Mappings from all dimensions are merged per load property; SQL batches are appended
        // dimension by dimension, each in the order getDbBatchCorePojos gives.
        insertPojo.setErpMappingRelationInsertPojoListMap(new HashMap<>(4));
        for (Map.Entry<Dimension, List<MemberSnapshotDto>> group : groupByDimension(context).entrySet()) {
            AbstractErpMemberReceiveService memberService = newMemberService(group.getKey().getNumber());
            // receive fills the member service's batches and mappings, so it must run before
            // getInsertDbPojo is read.
            memberService.receive(this, context, group.getKey().getId(), group.getValue());
            memberService.getInsertDbPojo().getMappings().forEach((property, pojos) ->
                    insertPojo.getErpMappingRelationInsertPojoListMap().computeIfAbsent(property, k -> new ArrayList<>(16)).addAll(pojos));
            memberService.getInsertDbPojo().getDbBatchCorePojos().forEach(pojo -> addDbBatchCorePojo(insertPojo, pojo));
        }
        return insertPojo;
    }
}

/*
 * Shared base for the ERP receive services that turn the records received in one batch into
 * objects of the target budget model. Subclasses build an ErpReceiveInsertPojo in saveReceiveData.
 * The helpers here hand out target ids from pools of 100 pre-generated ids held on the
 * ReceiveSchemeContext, pair each received source id and number with a target id and number, and
 * record those pairs in the context so getMapping can find them later. mapByNumber instead matches
 * received numbers against objects already in the target model, and validateByNumber and
 * saveByNumber run it over several entities. The enabled-language list is loaded once per instance
 * and cached in a field.
 */
package kd.epm.eb.business.erp.receive.end;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.orm.erp.EbReceiveDataOrmConstant;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

import org.apache.commons.collections4.CollectionUtils;

/**
 * erp接收数据服务的基础实现
*/
public abstract class AbstractErpReceiveService implements IErpReceiveService, EbReceiveDataOrmConstant {
    //所有语种
    private List<String> locales = null;
    /**
     * 生成预算模型的数据
     * @param erpReceiveSchemeContext
     * @return
     */
    @Override
    public abstract ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext erpReceiveSchemeContext);

    /**
     * 返回在任一map中有非空值的语种
     * @param map
     * @return
     */
    public List<String> getLocales(Map<String, String>... map){
        // An explicit null argument returns the cached list itself rather than a filtered copy.
        if(map == null){
            return getLocales();
        }
        // The cached list is copied so that retainAll below does not shrink the shared cache. The
        // result keeps the enabled-language order and drops any language with no non-empty value
        // in at least one map, and it also drops map keys that are not enabled languages. Example:
        // with enabled [zh_CN, en_US] and a single map {zh_CN: "a"}, the result is [zh_CN].
        List<String> locales = new ArrayList<>(getLocales());
        Set<String> hasLocales = new HashSet<>(3);
        for(Map<String, String> m : map){
            if(m != null){
                for (Map.Entry<String, String> entry : m.entrySet()) {
                    if(StringUtils.isNotEmpty(entry.getValue())){
                        hasLocales.add(entry.getKey());
                    }
                }
            }
        }
        locales.retainAll(hasLocales);
        return locales;
    }

    /**
     * Fills the per-instance cache on the first call. It loads the enabled languages reflectively
     * from InteServiceHelper.getEnabledLang, converts each entry to JSON with Jackson and back to
     * a map with fastjson, and keeps the entry's "number" value. Any exception is swallowed. If
     * nothing was loaded, zh_CN is added, so the list always holds at least one locale. The list
     * stays cached even when it was filled by that fallback, so later calls never retry the
     * lookup.
     */
    public List<String> getLocales(){
        if(locales == null){
            locales = new ArrayList<>(3);
            try{
                ObjectMapper mapper = new ObjectMapper();
                Class clazz = Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
                Method method = clazz.getDeclaredMethod("getEnabledLang");
                List<Object> langList = (List<Object>) method.invoke(clazz.newInstance());
                for(Object langObj : langList){
                    String jsonString = mapper.writeValueAsString(langObj);
                    HashMap map = JSON.parseObject(jsonString, HashMap.class);
                    locales.add(map.get("number").toString());
                }
            }catch (Exception e){
            }
            if(locales.isEmpty()){
                locales.add("zh_CN");
            }
        }
        return locales;
    }

    /**
     * Returns the target id already mapped in the context for this entity and source id. When
     * IDUtils.isNull treats the found id as absent and isCreate is true, it draws a pooled id and
     * records the mapping, so later lookups of the same source id get the same target. When
     * isCreate is false, a missing mapping is returned as found.
     */
    public Long getMapping(ReceiveSchemeContext context, String entityNumber, Long srcId, boolean isCreate){
        Long id = context.getMapping(entityNumber, srcId);
        if(IDUtils.isNull(id) && isCreate){
            id = generateId(context);
            context.addMapping(entityNumber, srcId, id);
        }
        return id;
    }
    /**
     * Pops ids from the context's pool and refills the pool with 100 generated ids only when it is
     * empty, so ids are fetched in batches rather than one per call. Popping removes each id, so
     * the same pool never hands an id out twice. Without a context it returns 0.
     */
    public Long generateId(ReceiveSchemeContext context){

        if(context == null){
            return 0L;
        }
        LinkedList<Long> ids = context.getNewIds();

        if(ids.isEmpty()){
            long[] gids = ID.genLongIds(100);
            for(long id : gids){
                ids.add(id);
            }
        }
        return ids.pop();
    }
    /**
     * Uses the same pooling as generateId, with string ids kept in a separate pool on the context.
     * Without a context it returns null.
     */
    public String generateStringId(ReceiveSchemeContext context){

        if(context == null){
            return null;
        }
        LinkedList<String> ids = context.getNewStringIds();

        if(ids.isEmpty()){
            String[] gids = ID.genStringIds(100);
            for(String id : gids){
                ids.add(id);
            }
        }
        return ids.pop();
    }

    /**
     * 空转空格
     * @param localeString
     * @return
     */
    protected String getLocaleString(String localeString){
        // Null becomes a single space. Every other value, including an empty string, is returned
        // unchanged.
        if(localeString == null){
            localeString = " ";
        }
        return localeString;
    }
    public void addDbBatchCorePojo(ErpReceiveInsertPojo insertPojo, DbBatchCorePojo dbPojo){

        // A batch with no target pojo, no parameter rows or no SQL is ignored without notice, so
        // only batches that can be executed reach the insert pojo. The list is created when the
        // first batch is accepted.
        if(insertPojo == null || dbPojo == null
                || dbPojo.getParamArrayList() == null || dbPojo.getParamArrayList().isEmpty()
                || StringUtils.isEmpty(dbPojo.getSqlString())){
            return;
        }
        if(insertPojo.getDbBatchCorePojoList() == null){
            insertPojo.setDbBatchCorePojoList(new ArrayList<>(16));
        }
        insertPojo.getDbBatchCorePojoList().add(dbPojo);
    }

    /**
     * 获取EbErpMappingRelation对象列表
     *
     * @param context
     * @param entityNumber
     * @param bizNumSet
     * @param maxLength
     * @return
     */
    public List<ErpMappingRelationInsertPojo> getBizEntityMappingRelationList(ReceiveSchemeContext context
            , String entityNumber, Set<String> bizNumSet, int maxLength) {
        // Loads the origin id and number of every record received in this notice's batch for the
        // entity. An empty result returns an immutable empty list and skips the overload.
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        List<EbReceiveData> varReceiveDataList = EbReceiveDataService.getInstance().queryEbReceiveDataList(
                Long.valueOf(mcSchemeNoticeBean.getBatchId()),
                mcSchemeNoticeBean.getTenantinfo(),
                entityNumber,
                "originbizid,origindatanumber"
        );
        if(CollectionUtils.isEmpty(varReceiveDataList)){
            return  Collections.emptyList();
        }
        return getBizEntityMappingRelationList(context,entityNumber,bizNumSet,varReceiveDataList,maxLength);
    }

    /**
     * 获取EbErpMappingRelation对象列表
     *
     * @param context
     * @param entityNumber
     * @param entityNumberSuffix
     * @param bizNumSet
     * @param receiveDataList
     * @param maxLength
     * @return
     */
    public List<ErpMappingRelationInsertPojo> getBizEntityMappingRelationList(
            ReceiveSchemeContext context, String entityNumber,Object entityNumberSuffix, Set<String> bizNumSet
            , Collection<EbReceiveData> receiveDataList, int maxLength){
        List<ErpMappingRelationInsertPojo> ebErpMappingRelationList = new ArrayList<>(receiveDataList.size());
        // When a suffix is given, it forms the key for id mappings: entity "dim" with suffix 5
        // gives "dim_5". Number mappings instead receive the bare entity and the suffix as
        // separate arguments.
        String entityNumberStr = (entityNumberSuffix != null) ?
                entityNumber + "_" + entityNumberSuffix :  entityNumber;
        for(EbReceiveData ebReceiveData : receiveDataList){
            ErpMappingRelationInsertPojo ebErpMappingRelation = new ErpMappingRelationInsertPojo();
            ebErpMappingRelation.setEntityNumber(entityNumberStr);
            ebErpMappingRelation.setOriginbizidLong(ebReceiveData.getOriginbizidLong());
            ebErpMappingRelation.setOriginbiznumberString(ebReceiveData.getOrigindatanumberString());
            // The suppliers are evaluated only inside the context, so the context decides whether
            // a new pooled id is drawn or a new number is built.
            ebErpMappingRelation.setTargetbizidLong(context.getOldMapping(entityNumberStr
                    , ebReceiveData.getOriginbizidLong(), ()->generateId(context)));
            ebErpMappingRelation.setTargetbiznumberString(
                    context.getOldNumberMapping(entityNumber, entityNumberSuffix, ebReceiveData.getOrigindatanumberString()
                    ,()-> ErpCommonHelper.buildNumber(ebReceiveData.getOrigindatanumberString(), bizNumSet, maxLength)));
            ebErpMappingRelationList.add(ebErpMappingRelation);
            // Each produced number is added to bizNumSet, so buildNumber sees the numbers already
            // assigned earlier in this loop when it builds later ones.
            if (bizNumSet != null) {
                bizNumSet.add(ebErpMappingRelation.getTargetbiznumberString());
            }
        }
        return ebErpMappingRelationList;
    }

    /**
     * 获取EbErpMappingRelation对象列表
     *
     * @param context
     * @param entityNumber
     * @param bizNumSet
     * @param receiveDataList
     * @param maxLength
     * @return
     */
    public List<ErpMappingRelationInsertPojo> getBizEntityMappingRelationList(
            ReceiveSchemeContext context, String entityNumber, Set<String> bizNumSet
            , Collection<EbReceiveData> receiveDataList, int maxLength){
        return getBizEntityMappingRelationList(context, entityNumber, null, bizNumSet, receiveDataList, maxLength);
    }

    /**
     * 保存映射数据到上下文
     *
     * @param context
     * @param entityNumberSuffix
     * @param entityNumber
     * @param ebErpMappingRelationList
     */
    public void saveMappingToContext(ReceiveSchemeContext context, Object entityNumberSuffix, String entityNumber,  List<ErpMappingRelationInsertPojo> ebErpMappingRelationList) {
        // Ids are stored under the bare entityNumber, and the suffix is passed only with the
        // number mapping.
        for(ErpMappingRelationInsertPojo mappingRelation : ebErpMappingRelationList) {
            context.addMapping(entityNumber, mappingRelation.getOriginbizidLong(), mappingRelation.getTargetbizidLong());
            context.addNumberMapping(entityNumber, entityNumberSuffix,  mappingRelation.getOriginbiznumberString(), mappingRelation.getTargetbiznumberString());
        }
    }

    /**
     * 保存映射数据到上下文
     *
     * @param context
     * @param entityNumber
     * @param ebErpMappingRelationList
     */
    public void saveMappingToContext(ReceiveSchemeContext context, String entityNumber,  List<ErpMappingRelationInsertPojo> ebErpMappingRelationList) {
        // A null suffix makes this the same as the unsuffixed form.
        saveMappingToContext(context, null, entityNumber, ebErpMappingRelationList);
    }

    /**
     * 需要引用校验的数据保存
     * @param modelId
     * @param ebErpMappingRelationListMap
     */
    @Override
    public void saveQuote(Long modelId, Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> ebErpMappingRelationListMap) {

    }

    /**
     * 按编码把本批次接收的某实体对象对应到接收体系中已有的对象：映射记入上下文并返回；体系中没有的编码加入 missingNumbers
     */
    protected List<ErpMappingRelationInsertPojo> mapByNumber(ReceiveSchemeContext context, BizEntityLoadProperty entity, Collection<String> missingNumbers) {
        McSchemeNoticeBean noticeBean = context.getMcSchemeNoticeBean();
        // The entity's id map is created before the query, so the context holds an entry for the
        // entity even when nothing was received or nothing matches.
        context.getMappings().computeIfAbsent(entity.getEntityNumber(), k -> new HashMap<Long, Long>(16));
        List<EbReceiveData> receiveDataList = EbReceiveDataService.getInstance().queryEbReceiveDataList(noticeBean.getBatchId(),
                noticeBean.getTenantinfo(), entity.getEntityNumber(), "originbizid,origindatanumber");
        if (receiveDataList.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Long> targetIds = new HashMap<>(16);
        // Indexes every object of this entity in the target model by number. If two objects share
        // a number, the last one read wins.
        for (DynamicObject obj : QueryServiceHelper.query(entity.getEntityNumber(), "id,number", new QFilter("model", "=", noticeBean.getTarModelId()).toArray())) {
            targetIds.put(obj.getString("number"), obj.getLong("id"));
        }
        List<ErpMappingRelationInsertPojo> result = new ArrayList<>(receiveDataList.size());
        for (EbReceiveData receiveData : receiveDataList) {
            // A received number with no match is added to missingNumbers and skipped. A match maps
            // the source id to the existing target id and maps the number to itself, because the
            // object keeps its number. Example: received id 11 with number A01, where the target
            // model has A01 with id 900, gives the id mapping 11→900 and the number mapping
            // A01→A01.
            Long targetId = targetIds.get(receiveData.getOrigindatanumberString());
            if (targetId == null) {
                missingNumbers.add(receiveData.getOrigindatanumberString());
                continue;
            }
            context.addMapping(entity.getEntityNumber(), receiveData.getOriginbizidLong(), targetId);
            context.addNumberMapping(entity.getEntityNumber(), null, receiveData.getOrigindatanumberString(), receiveData.getOrigindatanumberString());
            ErpMappingRelationInsertPojo pojo = new ErpMappingRelationInsertPojo();
            pojo.setEntityNumber(entity.getEntityNumber());
            pojo.setOriginbizidLong(receiveData.getOriginbizidLong());
            pojo.setOriginbiznumberString(receiveData.getOrigindatanumberString());
            pojo.setTargetbizidLong(targetId);
            pojo.setTargetbiznumberString(receiveData.getOrigindatanumberString());
            result.add(pojo);
        }
        return result;
    }

    /** 按编码对应各实体：没有对应的给出提示，有对应的映射作为接收数据 */
    protected String validateByNumber(ReceiveSchemeContext context, BizEntityLoadProperty... entities) {
        // Runs mapByNumber over each entity in order, collecting all unmatched numbers in one
        // list. It returns null when every received number matched, and otherwise returns one
        // message listing the numbers comma-separated. The matched mappings are written to the
        // context as a side effect.
        List<String> missing = new ArrayList<>(4);
        for (BizEntityLoadProperty entity : entities) {
            mapByNumber(context, entity, missing);
        }
        return missing.isEmpty() ? null : ResManager.loadResFormat("接收的体系中没有这些对象：%1。", "ErpReceive_0", "epm-eb-business", String.join(",", missing));
    }

    /** 按编码对应各实体，映射作为接收数据 */
    protected ErpReceiveInsertPojo saveByNumber(ReceiveSchemeContext context, BizEntityLoadProperty... entities) {
        // Each entity's mappings are stored under its own key. Unmatched numbers go to a throwaway
        // list and are dropped here.
        ErpReceiveInsertPojo insertPojo = new ErpReceiveInsertPojo();
        insertPojo.setErpMappingRelationInsertPojoListMap(new HashMap<>(4));
        for (BizEntityLoadProperty entity : entities) {
            insertPojo.getErpMappingRelationInsertPojoListMap().put(entity, mapByNumber(context, entity, new ArrayList<>(1)));
        }
        return insertPojo;
    }
}

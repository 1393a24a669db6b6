/*
 * Manages the sandbox boxes of an analysis canvas, stored as rows of the eb_analysiscanvas_box
 * entity, and reads and writes the multidimensional cell data of one box. Query methods turn rows
 * into AnalysisCanvasBox models through transToModel. Write methods turn models back into entity
 * objects through packageDynamicObject or copyPackageDynamicObject and save them inside
 * TX.required; on failure they mark the transaction for rollback and rethrow as KDBizException.
 * Exactly one box per canvas is meant to carry the activated status, and updateActivatedBox resets
 * the whole canvas before setting it. Sandbox writes put an AnalysisContext on OlapContext for the
 * save and the rule chain, then clear it.
 */
package kd.epm.eb.business.analysiscanvas;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasBoxService {

    private static final Log log = LogFactory.getLog(AnalysisCanvasBoxService.class);
    private static final String ENTITY_NAME = "eb_analysiscanvas_box";

    /**
     * Holder idiom: the instance is built when InnerClass is first loaded, which happens on the
     * first getInstance call; class initialization runs once, so every caller gets the same
     * object.
     */
    private static class InnerClass {
        private final static AnalysisCanvasBoxService instance = new AnalysisCanvasBoxService();
    }

    public static AnalysisCanvasBoxService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasBoxService() {

    }

    /**
     * Uses the cached single load with only the name field, and returns an empty string instead of
     * null when no box has this id.
     */
    public String loadCacheName(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, "name", new QFilter[] {new QFilter("id", "=", id)});
        return dynamicObject == null ? "" : dynamicObject.getString("name");
    }

    /**
     * Never returns null: a missing box raises a KDBizException telling the user to close and
     * reopen the canvas.
     */
    public AnalysisCanvasBox load(Long id) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq", new QFilter[] {new QFilter("id", "=", id)});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前沙盘不存在。请关闭画布，重新打开。", "AnalysisCanvasService_1", "epm-eb-business"));
        }
        return transToModel(dynamicObject);
    }


    /**
     * Results follow the order of the ids argument, not database order: for ids [30, 10] a query
     * returning 10 then 30 is re-sorted to 30, 10. Ids with no row are simply absent, and a
     * duplicated id sorts by its first position.
     */
    public List<AnalysisCanvasBox> load(List<Long> ids) {
         DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, "id,canvasid,name,status,type,bseq", new QFilter[]{new QFilter("id", "in", ids)});
         if (CollectionUtils.isEmpty(dataList)){
             return Collections.emptyList();
         }
         return dataList.stream().map(this::transToModel).sorted(Comparator.comparingInt(o -> ids.indexOf(o.getId()))).collect(Collectors.toList());
    }

    /**
     * The base box is the canvas box whose type equals BoxType.BASE; its absence is treated as a
     * missing sandbox.
     */
    public AnalysisCanvasBox loadBaseBox(Long canvasId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
                new QFilter[] {new QFilter("canvasid", "=", canvasId).and("type", "=", AnalysisCanvasConstants.BoxType.BASE.getValue())});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前沙盘不存在。请关闭画布，重新打开。", "AnalysisCanvasService_1", "epm-eb-business"));
        }
        return transToModel(dynamicObject);
    }

    /**
     * If no box of the canvas is activated, the base box is persisted as activated, so later calls
     * find it directly. The returned model still holds the status read before that update.
     */
    public AnalysisCanvasBox loadActivated(Long canvasId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,canvasid,name,status,type,bseq",
                new QFilter[] {new QFilter("canvasid", "=", canvasId).and("status", "=", AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue())});
        if (dynamicObject == null) {
            AnalysisCanvasBox baseBox = loadBaseBox(canvasId);
            updateActivatedBox(baseBox.getId(), canvasId);
            return baseBox;
        }
        return transToModel(dynamicObject);
    }

    /**
     * Ordered by bseq ascending, which getSeq depends on.
     */
    public List<AnalysisCanvasBox> loadByCanvas(Long canvasId) {
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, "id,canvasid,name,status,type,bseq", new QFilter[]{new QFilter("canvasid", "=", canvasId)}, "bseq");
        if (CollectionUtils.isEmpty(dataList)){
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * Primary keys of at most the first two boxes of the canvas, by bseq ascending.
     */
    public List<Object> loadCompareCanvas(Long canvasId){
        QFilter qFilter = new QFilter("canvasid", "=", canvasId);
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME, qFilter.toArray(), "bseq", 2);
    }
    /**
     * Primary keys of at most size boxes, newest id first.
     */
    public List<Object> loadLatestBox(Long canvasId, int size){
        QFilter qFilter = new QFilter("canvasid", "=", canvasId);
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME, qFilter.toArray(), "id desc", size);
    }

    /**
     * Takes the last box of the bseq-ordered list and adds one: seqs 1, 2, 5 give 6, and a canvas
     * with no boxes gives 1. Gaps are not reused.
     */
    public int getSeq(long canvasId) {
        List<AnalysisCanvasBox> boxList = loadByCanvas(canvasId);
        if (CollectionUtils.isNotEmpty(boxList)) {
            return boxList.get(boxList.size() - 1).getSeq() + 1;
        }
        return 1;
    }

    public List<Long> loadBoxIdByCanvas(Long canvasId) {
        return loadByCanvas(canvasId).stream().map(AnalysisCanvasBox::getId).collect(Collectors.toList());
    }

    /**
     * Copies only the box records to the new canvas; the box data and comments that delete removes
     * are not copied here.
     */
    public void copySandbox(Long oldCanvasId, Long newCanvasId) {
        List<AnalysisCanvasBox> oldAnalysisCanvasBoxList = getInstance().loadByCanvas(oldCanvasId);
        List<AnalysisCanvasBox> newAnalysisCanvasBoxList = this.getNewAnalysisCanvasBoxList(oldAnalysisCanvasBoxList, newCanvasId);
        this.copyDataSave(newAnalysisCanvasBoxList);
    }

    /**
     * Builds one copy per old box with a fresh id and the new canvas id, keeping name, type, seq
     * and status from the original.
     */
    public List<AnalysisCanvasBox> getNewAnalysisCanvasBoxList(List<AnalysisCanvasBox> oldAnalysisCanvasBoxList, Long newCanvasId) {
        int size = oldAnalysisCanvasBoxList.size();
        List<AnalysisCanvasBox> newAnalysisCanvasBoxList = new ArrayList<>(size);
        List<Long> ids = new ArrayList<>(size);
        // All ids are drawn first and then sorted, so the n-th box of the old list (already in
        // bseq order) gets the n-th smallest new id and id order matches seq order in the copy.
        for (int i = 0; i < size; i++) {
            ids.add(GlobalIdUtil.genGlobalLongId());
        }
        // 回写的时候位置不能乱 排序
        Collections.sort(ids);
        // A lambda cannot reassign a local int, so an AtomicInteger serves as the running index
        // into ids.
        AtomicInteger num = new AtomicInteger(0);
        oldAnalysisCanvasBoxList.forEach(oldAnalysisCanvasBox -> {
            // 数据实体
            AnalysisCanvasBox newAnalysisCanvasBox = new AnalysisCanvasBox();
            try {
                // BeanUtils copies properties from the second argument into the first; the id and
                // canvas id are overwritten right after, so only the remaining fields come from
                // the old box.
                BeanUtils.copyProperties(newAnalysisCanvasBox, oldAnalysisCanvasBox);
            } catch (IllegalAccessException | InvocationTargetException e){
                log.error(e.getMessage(),e);
                throw new KDBizException(e.getMessage());
            }
            newAnalysisCanvasBox.setCanvasId(newCanvasId);
            newAnalysisCanvasBox.setId(ids.get(num.getAndIncrement()));
            newAnalysisCanvasBoxList.add(newAnalysisCanvasBox);
        });
        return newAnalysisCanvasBoxList;
    }

    /**
     * Models with an id update the existing row; those without get a new global id and a new
     * entity object. TX.required joins a surrounding transaction if there is one, so markRollback
     * on failure also rolls that one back.
     */
    public Object[] save(List<AnalysisCanvasBox> models) {
        DynamicObject[] objects = models.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
        try(TXHandle tx = TX.required()){
            try {
                return SaveServiceHelper.save(objects);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Unlike save, every model becomes a new entity object with its preassigned id, so rows are
     * inserted rather than loaded and updated.
     */
    public void copyDataSave(List<AnalysisCanvasBox> models) {
        DynamicObject[] objects = models.stream().map(this::copyPackageDynamicObject).toArray(DynamicObject[]::new);
        try(TXHandle tx = TX.required()){
            try {
                SaveServiceHelper.save(objects);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Order matters: the whole canvas is reset to unactivated before the target box is set, so
     * reversing the two statements would leave no box activated. Both statements share one
     * transaction.
     */
    public void updateActivatedBox(Long boxId, Long canvasId) {
        try(TXHandle tx = TX.required()){
            try {
                // 全部置为 【未激活】 状态
                DB.update(BgBaseConstant.epm, "update T_EB_ANALYSISCANVAS_BOX set fstatus = ? where fcanvasid = ?",
                        new Object[] {AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue(), canvasId});
                // 指定的沙盘设为 【已激活】
                DB.update(BgBaseConstant.epm, "update T_EB_ANALYSISCANVAS_BOX set fstatus = ? where fid = ?",
                        new Object[] {AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue(), boxId});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Removes the cube sandbox data, the box data, the comments and finally the box rows in one
     * transaction; any failure rolls back all four steps.
     */
    public void delete(List<Long> ids) {
        try(TXHandle tx = TX.required()){
            try {
                AnalysisCubeService.getInstance().delSandbox(ids);
                AnalysisCanvasBoxDataService.getInstance().deleteByBox(ids);
                // 删除评论
                AnalysisCanvasCommentService.getInstance().deleteByBox(ids);
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Predict records are deleted after delete has closed its transaction, so a failure there does
     * not undo the box deletion. A canvas without boxes passes an empty id list to both calls.
     */
    public void deleteByCanvasId(Long canvasId) {
        List<Long> boxIds = loadBoxIdByCanvas(canvasId);
        this.delete(boxIds);
        PredictRecordService.getInstance().deleteCanvasRecord(canvasId,boxIds);
    }

    /**
     * The entity field bseq maps to the model's seq.
     */
    public AnalysisCanvasBox transToModel(DynamicObject dynamicObject) {
        AnalysisCanvasBox model = new AnalysisCanvasBox();
        model.setId(dynamicObject.getLong("id"));
        model.setCanvasId(dynamicObject.getLong("canvasid"));
        model.setType(dynamicObject.getString("type"));
        model.setName(dynamicObject.getString("name"));
        model.setSeq( dynamicObject.getInt("bseq"));
        model.setStatus(dynamicObject.getString("status"));
        return model;
    }

    /**
     * When IDUtils.isNull reports the id as unset, a new id and a new object are created;
     * otherwise the stored row is loaded and every field is overwritten. The generated id is set
     * on the entity object only, not on the model.
     */
    private DynamicObject packageDynamicObject(AnalysisCanvasBox model) {
        DynamicObject dynamicObject;
        Long id = model.getId();
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("id", id);
        dynamicObject.set("canvasid", model.getCanvasId());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("type", model.getType());
        dynamicObject.set("bseq", model.getSeq());
        dynamicObject.set("status", model.getStatus());
        return dynamicObject;
    }

    // 复制沙盘使用的
    private DynamicObject copyPackageDynamicObject(AnalysisCanvasBox model) {
        DynamicObject dynamicObject;
        Long id = model.getId();
        dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("id", id);
        dynamicObject.set("canvasid", model.getCanvasId());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("type", model.getType());
        dynamicObject.set("bseq", model.getSeq());
        dynamicObject.set("status", model.getStatus());
        return dynamicObject;

    }

    /**
     * 查询沙盘数据
     */
    public List<Map<String, Object>> querySandboxData(Long modelId, Long datasetId, Long sandboxId,
                                                      Map<String, List<String>> dimMembers) {
        // Member lists become LinkedHashSets, which drop duplicates and keep first-seen order:
        // ["A", "B", "A"] becomes {A, B}.
        Map<String, Set<String>> queryDim = new HashMap<>(dimMembers.size());
        dimMembers.forEach((dim, members) -> queryDim.put(dim, new LinkedHashSet<>(members)));

        QueryService queryService = QueryService.getInstance();
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(sandboxId);
        if (canvasBox == null) {
            throw new KDBizException(ResManager.loadKDString("沙盘不存在", "AnalysisCanvasBoxService_0", "epm-eb-business"));
        }

        // 1. 读数
        List<QueryDto> queryList = new ArrayList<>(1);
        // The result is later read from queryList.get(0), so the dto built here has to end up in
        // queryList.
        QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId,datasetId,Collections.emptyMap(),queryList);
        QueryDtoHelper.mergeQueryDim(queryDto,queryDim);

        // A base box reads base data; any other box reads its own sandbox data.
        if (ModelHelper.isBaseBox(canvasBox)) {
            queryService.queryBaseData(queryList, null);
        } else {
            queryService.querySandboxData(canvasBox, queryList, null);
        }
        ModelCacheContext.getOrCreate(modelId);

        Map<MembersKey, BGCell> bgCellMap = queryList.get(0).getQueryResult();
        List<Map<String, Object>> resultList = new ArrayList<>(bgCellMap.size());
        // Cells without a value are skipped; each row is the cell's dimension-to-member map plus a
        // "value" key, such as {Account: A1, Period: P1, value: 100}.
        for (BGCell cell : bgCellMap.values()) {
            if (cell.getValue() == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(cell.getMemberMap());
            row.put("value", cell.getValue());
            resultList.add(row);
        }
        return resultList;
    }

    /**
     * 回写沙盘数据
     */
    public List<BGCell> writeSandboxData(Long modelId, Long datasetId, Long sandboxId,
                                         List<Map<String, Object>> cells) {
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(sandboxId);
        if (canvasBox == null) {
            throw new KDBizException(ResManager.loadKDString("沙盘不存在", "AnalysisCanvasBoxService_0", "epm-eb-business"));
        }

        // 数据模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // 多维数据
        List<BGCell> bgCells = new ArrayList<>(cells.size());
        // Each input map yields one cell with a member for every dimension of the dataset; a
        // missing dimension gets that dimension's none member, and keys that match no dimension
        // (other than "value") are ignored.
        for (Map<String, Object> cellData : cells) {
            Map<String, String> memberMap = new LinkedHashMap<>();
            for (Dimension dim : dimensionList) {
                String dimNumber = dim.getNumber();
                Object memValue = cellData.get(dimNumber);
                if (memValue != null) {
                    memberMap.put(dimNumber, String.valueOf(memValue));
                } else {
                    memberMap.put(dimNumber, modelCache.getDimension(dimNumber).getNoneNumber());
                }
            }
            BGCell bgCell = new BGCell(memberMap);

            Object value = cellData.get("value");
            if (value != null) {
                // The value passes through its string form into BigDecimal, so 12.5 becomes 12.5
                // exactly; a non-numeric value throws NumberFormatException. A cell without a
                // value keeps a null value.
                bgCell.setValue(new BigDecimal(String.valueOf(value)));
            }

            bgCells.add(bgCell);
        }

        // Unboxing here means a box without a canvas id would throw a NullPointerException.
        long canvasId = canvasBox.getCanvasId();
        AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, sandboxId, datasetId);
        AnalysisContext analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasId, sandboxId, canvasDataset.getSeq());
        analysisContext.getAnalysisCubeMap().put(datasetId, canvasDataset.getAnalysisCubeNum());
        // Only dimensions whose view id is neither null nor zero get an entry in the view map.
        Map<String, Long> viewMap = new HashMap<>(dimensionList.size());
        for (Dimension dim : dimensionList) {
            Long viewId = modelCache.getViewByDataSetAndDimNumber(datasetId, dim.getNumber());
            if ((viewId != null) && (!viewId.equals(0L))) {
                viewMap.put(dim.getNumber(), viewId);
            }
        }

        // 回写数据
        try {
            // The context is set before the save and the rules and cleared in finally, so it does
            // not stay on the thread after either success or an exception.
            OlapContext.setAnalysisContext(analysisContext);
            log.info("沙箱多维数据" + JsonUtils.getJsonString(bgCells));

            // 保存数据
            SaveRequest request = new SaveRequest(modelId, datasetId, bgCells, viewMap);
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            OlapWriteOption opt = new OlapWriteOption();
            // The save ignores data locks for sandbox writes.
            opt.setIgnoreDataLock(true);
            saveBizTemplate.setOlapWriteOption(opt);
            List<BGCell> saveCells = saveBizTemplate.doService(request); // 保存后的数据
            // 分析台回写时，默认执行规则
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setAnalysisContext(analysisContext);
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, saveCells, RuleExecuteTypeEnum.ANALYSIS.getType(),options);
            // Callers receive the saved cells, not the cells built from the input maps.
            return saveCells;
        } finally {
            OlapContext.clearAnalysisContext();
        }
    }

}

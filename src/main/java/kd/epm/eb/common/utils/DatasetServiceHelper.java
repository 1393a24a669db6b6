/*
 * Looks up datasets and their account members for a model, a business model or a single dataset
 * id. Each method first queries the eb_dataset, eb_businessmodel or account tree entity only to
 * find the owning model id, then fetches Dataset and Member objects from that model's cache via
 * ModelCacheContext.getOrCreate. Rows that the cache cannot resolve are dropped, so results may be
 * shorter than the queried rows. Static and instance methods share the single INSTANCE.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 数据集服务：体系或业务模型下的数据集及数据集的科目
 */
public class DatasetServiceHelper {

    /**
     * Single shared instance; the static getDataSetIdByBusModelIds delegates through it.
     */
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    private DatasetServiceHelper() {
    }

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 体系下全部数据集 */
    public static List<Dataset> getAllDatasets(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = new ArrayList<>();
        // Only ids are queried, sorted by number, so the result keeps dataset number order.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id", new QFilter("model", "=", modelId).toArray(), "number")) {
            Dataset dataset = modelCache.getDataSet(row.getLong("id"));
            if (dataset != null) {
                datasets.add(dataset);
            }
        }
        return datasets;
    }

    /** 数据集，不存在时为空 */
    public Dataset getDataSet(Long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", datasetId).toArray());
        // The dataset row is read first because the model cache to use depends on the dataset's
        // model.
        return dataset == null ? null : ModelCacheContext.getOrCreate(dataset.getLong("model")).getDataSet(datasetId);
    }

    /** 业务模型下的数据集 */
    public List<Dataset> getDataSetObjByBizModelId(Long bizModelId) {
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "model", new QFilter("id", "=", bizModelId).toArray());
        if (bizModel == null) {
            return new ArrayList<>();
        }
        // Every dataset of the owning model is loaded and then filtered by business model id in
        // memory.
        return getAllDatasets(bizModel.getLong("model")).stream()
                .filter(dataset -> bizModelId.equals(dataset.getBizModelId())).collect(Collectors.toList());
    }

    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        return getDataSetObjByBizModelId(bizModelId).stream().map(Dataset::getId).collect(Collectors.toList());
    }

    /** 数据集下的科目成员（科目成员记录其所属数据集） */
    public List<Member> listAccountByDatasetId(Collection<Long> datasetIds) {
        List<Member> accounts = new ArrayList<>();
        if (datasetIds == null || datasetIds.isEmpty()) {
            return accounts;
        }
        // One matching dataset supplies the model id, so all given ids are expected to belong to
        // the same model.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "in", datasetIds).toArray());
        if (dataset == null) {
            return accounts;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataset.getLong("model"));
        for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id,dataset",
                new QFilter("dataset", "in", datasetIds).toArray())) {
            // Account members are fetched from the cache with view id 0; ids missing from the
            // cache are skipped.
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, row.getLong("id"));
            if (member != null) {
                accounts.add(member);
            }
        }
        return accounts;
    }

    /** 业务模型下的数据集ID */
    public static List<Long> getDataSetIdByBusModelIds(Collection<Long> bizModelIds) {
        List<Long> ids = new ArrayList<>();
        // Ids are appended per business model in input order; bizModelIds must not be null.
        for (Long bizModelId : bizModelIds) {
            ids.addAll(INSTANCE.getDataSetIdByBizModelId(bizModelId));
        }
        return ids;
    }

    /** 科目所属数据集的业务模型，科目不存在时为空 */
    public Long queryBizModelByAccountId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "model,dataset", new QFilter("id", "=", accountId).toArray());
        if (account == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(account.getLong("model"));
        // The account row gives both the model, which selects the cache, and the dataset, which
        // the cache maps to its business model.
        return modelCache.getBusModelByDataSet(account.getLong("dataset"));
    }

    /** 数据集对象（id、编码、体系） */
    public static DynamicObject loadDatasets(Long datasetId) {
        return QueryServiceHelper.queryOne("eb_dataset", "id,number,model", new QFilter("id", "=", datasetId).toArray());
    }
}

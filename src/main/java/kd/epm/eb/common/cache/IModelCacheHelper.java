/*
 * Defines the read API over one model's cached metadata: dimensions, member trees, views and view
 * groups, datasets and business models. Implementations are obtained from
 * ModelCacheContext.getOrCreate. Lookups are keyed by dimension code plus view ID, and the
 * business-model methods first map a business model and dimension to the view assigned to it, then
 * search that tree.
 */
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存：体系、维度、成员、视图、数据集与业务模型。
 * 视图ID为空或0时取维度自身的成员树。
 */
public interface IModelCacheHelper {

    /**
     * The model itself; Model.of uses it to get from a business model back to its model.
     */
    Model getModelobj();

    Dimension getDimension(String number);

    Dimension getDimension(Long id);

    /** 体系的全部维度 */
    List<Dimension> getDimensionList();

    /** 数据集的维度 */
    List<Dimension> getDimensionList(Long datasetId);

    /** 业务模型下各数据集的维度 */
    List<Dimension> getDimensionListByBusModel(Long bizModelId);

    /**
     * ModelCacheServiceHelper reads a null result as "not in this view" and retries with view 0.
     */
    Member getMember(String dimNumber, Long viewId, String number);

    Member getMember(String dimNumber, Long viewId, Long id);

    /** 成员及其范围（RangeEnum）内的成员 */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    List<Member> getMember(String dimNumber, Long viewId, Long id, int range);

    Member getRootMember(String dimNumber, Long viewId);

    /** 成员范围内的成员（树的顺序），可修改的新列表；编码为空时没有成员 */
    List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range);

    Dataset getDataSet(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);

    /** 业务模型为维度指定的视图，未指定时为0 */
    Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /** 维度编码 -> 业务模型为其指定的视图 */
    Map<String, Long> getViewsByBusModel(Long bizModelId);

    /** 数据集的维度编码 */
    String[] getDimensionNums(Long datasetId);

    /** 先取业务模型为维度指定的视图中的成员，再取维度自身的成员树，最后取维度的其他视图 */
    /** 成员：先在业务模型的视图中找，再在维度中找 */
    Member getMemberByAnyView(Long bizModelId, String dimNumber, Long id);

    Member getMemberByAnyView(Long bizModelId, String dimNumber, String number);

    /** 维度编码 -> 业务模型为其指定的视图所在的视图分组 */
    Map<String, Long> getViewGroupsByBusModel(Long bizModelId);

    /** 维度编码 -> 维度 */
    Map<String, Dimension> getDimensionMap();

    /** 视图中这些编码的成员 */
    List<Member> getMembers(String dimNumber, Long viewId, Set<String> numbers);

    /** 业务模型为维度指定的视图所在视图组的全部视图；未指定视图时为维度自身（0） */
    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /** 各维度的视图：业务模型指定的视图，未指定的维度为0（维度自身） */
    Map<String, Long> getViewsByBusModelIncludeBase(Long bizModelId);

    /** 分析成员所在的视图：成员树中没有分析视图，取基础视图 */
    Long getAnalyzeMemberViewId(Long baseViewId, Member member);

    /** 业务模型下各维度可用的视图 */
    Map<String, List<Long>> getViewGroupViewsByBusModel(Long bizModelId);

    /** 成员的全部下级，includeSelf时含自身 */
    List<Member> getChildren(Member member, boolean includeSelf);

    /** 全部视图中按编码找成员：先维度自身的成员树，再维度的各视图 */
    default Member getMember(String dimNumber, String number) {
        // Delegates to the model-wide search, so business-model views are never consulted here.
        // Use getMemberByAnyView with a bizModelId when a business model applies.
        return getMemberByAnyView(dimNumber, number);
    }

    /** 数据集的维度：编码 -> 维度 */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    /** 所给编码的维度 */
    List<Dimension> getDimensionList(String[] numbers);

    /** 成员的各级上级，由近及远；includeSelf 时以成员自身开头 */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** 成员：先在维度自身的成员树中找，再在维度的各视图中找 */
    Member getMemberByAnyView(String dimNumber, String number);
}

/*
 * Creates query items and adds them to the caller's list, and merges the members to read into an
 * item dimension by dimension.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 读数项的构造
 */
public class QueryDtoHelper {

    /**
     * 新建数据集的读数项，并加入读数列表
     */
    public static QueryDto getQueryDto(Long modelId, Long datasetId, Map<String, Long> dimViewMap, List<QueryDto> queryList) {
        QueryDto queryDto = new QueryDto(modelId, datasetId, dimViewMap);
        // The item goes into the caller's list at once, so later merges into it are visible to
        // whoever reads the list.
        queryList.add(queryDto);
        return queryDto;
    }

    /**
     * 把各维度的成员并入读数项
     */
    public static void mergeQueryDim(QueryDto queryDto, Map<String, Set<String>> queryDim) {
        // Members go into an insertion-ordered set per dimension, so duplicates collapse and
        // first-seen order is kept. For example, merging {A,B} and then {B,C} gives A,B,C.
        queryDim.forEach((dim, members) -> queryDto.getQueryDim().computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(members));
    }
}

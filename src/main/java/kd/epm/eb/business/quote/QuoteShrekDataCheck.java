/*
 * Reports members that have cells in the multidimensional store. Member numbers are mapped to ids,
 * and every dataset of the model that contains the checked dimension is queried with a filter on
 * that dimension's member numbers only. The member number of each returned cell on that dimension
 * is then mapped back to an id.
 */
package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 多维库中有数据的成员：含该维度的各数据集中，落在成员上的单元格
 */
public class QuoteShrekDataCheck extends AbstractQuoteCheck {

    public static QuoteShrekDataCheck get() {
        return new QuoteShrekDataCheck();
    }

    @Override
    protected Set<Long> quoted(CheckQuote checkQuote, Map<Long, Member> members) {
        Set<Long> result = new LinkedHashSet<>();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        // When there are no members or the dimension is unknown, an empty set is returned without
        // listing any dataset.
        if (members.isEmpty() || dimension == null) {
            return result;
        }
        // Cells identify members by number, so this reverse map turns cell values back into the
        // ids the caller expects.
        Map<String, Long> idByNumber = new HashMap<>(members.size());
        members.values().forEach(m -> idByNumber.put(m.getNumber(), m.getId()));
        for (Dataset dataset : DatasetServiceHelper.getAllDatasets(checkQuote.getModelId())) {
            // A dataset without the dimension cannot hold cells on these members, so it is
            // skipped.
            if (!dataset.getDimensionList().contains(dimension.getNumber())) {
                continue;
            }
            // Only the checked dimension is filtered and the others are left open, so any cell on
            // a checked member counts.
            QueryRequest request = new QueryRequest(checkQuote.getModelId(), dataset.getId(),
                    Collections.singletonMap(dimension.getNumber(), idByNumber.keySet().stream().collect(Collectors.toSet())));
            try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(request)) {
                while (reader.hasNext()) {
                    BGCell cell = reader.next();
                    // A cell whose member number is not in the map is ignored. Found ids
                    // accumulate across datasets in one ordered set.
                    Long memberId = idByNumber.get(cell.getMemberMap().get(dimension.getNumber()));
                    if (memberId != null) {
                        result.add(memberId);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected String quoteName() {
        return ResManager.loadKDString("业务数据", "QuoteShrekDataCheck_0", "epm-eb-business");
    }
}

/*
 * Reads existing cell data for a forecast's scope and keys each cell by its members in the
 * dataset's dimension order. When a non-base sandbox is given, the read goes through the
 * analysis-canvas query path. Otherwise it reads straight from the OLAP store. getCellValue then
 * looks cells up with the same key helper and rescales the value by the forecast data unit. Both
 * sides must build keys from the same dimension order or lookups miss. One shared stateless
 * instance is exposed through getInstance.
 */
package kd.epm.eb.business.forecast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 预测读数：读取预测范围内的当期数据
 */
public class QueryService {

    private static final QueryService INSTANCE = new QueryService();

    public static QueryService getInstance() {
        return INSTANCE;
    }

    /**
     * 读取各维度所给成员的已有数据，以数据集维度顺序的成员组合为键；给出非基础沙盘时读该沙盘的数据
     */
    public Map<MembersKey, BGCell> queryCurrData(long modelId, long datasetId, Long sandboxId,
                                                 Map<String, Set<String>> queryDim, Map<String, Long> dimViewMap) {
        // The sandbox path is taken only when an id is set and the loaded box isn't the base box;
        // a base box falls through to the OLAP read below.
        if (IDUtils.isNotNull(sandboxId)) {
            AnalysisCanvasBox box = AnalysisCanvasBoxService.getInstance().load(sandboxId);
            if (!ModelHelper.isBaseBox(box)) {
                List<QueryDto> queryList = new ArrayList<>(1);
                // queryList goes to getQueryDto and then to querySandboxData, and the result is
                // read back from queryDto, so these calls must stay in this order.
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, dimViewMap, queryList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
                kd.epm.eb.business.analysiscanvas.query.QueryService.getInstance().querySandboxData(box, queryList, null);
                return queryDto.getQueryResult();
            }
        }
        // The dataset's dimension numbers, in order, fix the member order inside every key.
        List<String> dimList = ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId).stream()
                .map(Dimension::getNumber).collect(Collectors.toList());
        Map<MembersKey, BGCell> result = new HashMap<>(16);
        // try-with-resources closes the reader even if iteration throws. A later cell with the
        // same member combination overwrites an earlier one.
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(modelId, datasetId, queryDim))) {
            while (reader.hasNext()) {
                BGCell cell = reader.next();
                result.put(key(cell.getMemberMap(), dimList), cell);
            }
        }
        return result;
    }

    private static MembersKey key(Map<String, String> memberMap, List<String> dimList) {
        // Builds the key by taking each dimension in list order, e.g. dims [Entity, Account] with
        // map {Account:A1, Entity:E1} give key (E1, A1). A dimension absent from the map puts null
        // in its slot.
        return new MembersKey(dimList.stream().map(memberMap::get).toArray(String[]::new));
    }

    /**
     * 单元格的值换算为预测的数据单位（值 ÷ 数据单位）；没有数据时为空
     */
    public Object getCellValue(IModelCacheHelper modelCache, Map<String, String> cellMap, List<String> dimList,
                               Map<MembersKey, BGCell> dataMap, BigDecimal dataUnit) {
        BGCell cell = dataMap.get(key(cellMap, dimList));
        if (cell == null || cell.getValue() == null) {
            return null;
        }
        // Parsing the value's toString accepts whatever numeric type the cell holds.
        BigDecimal value = new BigDecimal(cell.getValue().toString());
        // A null unit, or one equal to 1 at any scale (compareTo ignores scale, so 1.00 counts),
        // returns the value unscaled.
        if (dataUnit == null || dataUnit.compareTo(BigDecimal.ONE) == 0) {
            return value;
        }
        // Divides to 10 decimals, half-up, and strips trailing zeros. For example, 1500000 / 10000
        // becomes 1.5E+2 with scale -2, so the next line resets the scale to 0 and returns 150
        // rather than exponent form. A unit of 0 makes divide throw ArithmeticException.
        BigDecimal converted = value.divide(dataUnit, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return converted.scale() < 0 ? converted.setScale(0) : converted;
    }
}

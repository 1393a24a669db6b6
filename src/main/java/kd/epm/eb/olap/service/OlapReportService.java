/*
 * Builds the floating rows for each float query request. For each request it reads the saved cells
 * in the request's member range through an OLAP reader, keeps only cells that match one
 * fixed-dimension column, and collapses them into one row per distinct combination of
 * float-dimension members. Each request yields exactly one FloatRows, in request order, carrying
 * the request's number, seq and float dimensions. The member range is narrowed by the query
 * itself, and matchesFixedDim is the only per-cell filter. The service is a stateless singleton.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 报表的多维查询
 */
public class OlapReportService {

    private static final OlapReportService INSTANCE = new OlapReportService();

    public static OlapReportService getInstance() {
        return INSTANCE;
    }

    /**
     * 模板浮动区域的浮动行：每个请求读取其成员范围内已保存的单元格，留下与某一列的固定成员相符的，
     * 按浮动维度成员的组合去重，每个组合一行（按读出的顺序）
     */
    public List<FloatRows> getFloatMember(Long templateId, List<FloatQueryRequest> requests, OlapFloatOption option) {
        // Sized to the request list because exactly one FloatRows is added per request, in the
        // same order.
        List<FloatRows> result = new ArrayList<>(requests.size());
        for (FloatQueryRequest request : requests) {
            FloatRows floatRows = new FloatRows();
            floatRows.setNumber(request.getNumber());
            floatRows.setSeq(request.getSeq());
            floatRows.setFloatDims(request.getFloatDims());
            // Keyed by the list of float members; List equality is element by element, so two
            // cells with [E1, A1] hit the same key, while the linked map keeps first-read order.
            Map<List<String>, FloatRows.FloatRow> rows = new LinkedHashMap<>();
            // The reader is closed at the end of each request's loop, even if next() throws.
            try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(
                    new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo()))) {
                while (reader.hasNext()) {
                    BGCell cell = reader.next();
                    if (!matchesFixedDim(cell.getMemberMap(), request.getFixedDim())) {
                        continue;
                    }
                    List<String> items = new ArrayList<>(request.getFloatDims().size());
                    // The per-dimension map is built only when the option asks for it; otherwise
                    // each row carries null.
                    Map<String, String> rowMembers = option.isCollectRowMemberInfo() ? new HashMap<>(16) : null;
                    for (String dimNumber : request.getFloatDims()) {
                        String member = cell.getMemberMap().get(dimNumber);
                        items.add(member);
                        if (rowMembers != null) {
                            rowMembers.put(dimNumber, member);
                        }
                    }
                    // putIfAbsent keeps the row from the first matching cell and ignores later
                    // duplicates; a float dimension missing from the cell contributes a null item.
                    rows.putIfAbsent(items, new FloatRows.FloatRow(items, rowMembers));
                }
            }
            floatRows.getFloatRows().addAll(rows.values());
            result.add(floatRows);
        }
        return result;
    }

    /** 单元格的成员与某一列的固定成员逐个相符（列上给出的成员才比较） */
    private static boolean matchesFixedDim(Map<String, String> cellMembers, FloatQueryRequest.FixedDim fixedDim) {
        // When there is no fixed dimension or no member columns, every cell passes.
        if (fixedDim == null || fixedDim.getMemberNumbers() == null || fixedDim.getMemberNumbers().isEmpty()) {
            return true;
        }
        List<String> dims = fixedDim.getDimNumbers();
        for (List<String> column : fixedDim.getMemberNumbers()) {
            boolean match = true;
            // Compares only up to the shorter of the column and the dimension list. With dims [D1,
            // D2] and column [a], only D1 is checked, and an empty column matches any cell.
            for (int i = 0; i < column.size() && i < dims.size() && match; i++) {
                match = column.get(i).equals(cellMembers.get(dims.get(i)));
            }
            if (match) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Rebuilds, from values the form stored in its page cache, what a single report cell stands for.
 * getMemberMapByCell parses an A1-style position and then layers members in a fixed order:
 * viewpoint members first, then page selections, then header cells. Each later source overrides an
 * earlier one for the same dimension. getDimensionViewByCell reuses that map's keys. Every call
 * parses the cached JSON again, so no state is kept between calls.
 */
package kd.epm.eb.spread.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 报表编制页面的状态，取自页面缓存：模板模型（{@link #TEMPLATE_MODEL}，模板数据列的 JSON）、表格（{@link #SHEET}，
 * 行列上的成员单元格以 user object "dimnumber"、"number" 记维度与成员）、页面维度当前所选成员（{@link #PAGE_MEMBERS}，
 * 维度编码到成员编码的 JSON）与所选单元格（{@link #SELECTOR}，如 "C4"）
 */
public class ReportEditHelper {

    public static final String TEMPLATE_MODEL = "templateModel";
    public static final String SHEET = "sheet";
    public static final String PAGE_MEMBERS = "pageDimMembers";
    public static final String SELECTOR = "spreadSelector";

    /**
     * The cache is taken once from the view, and every getter reads through it, so values written
     * to the cache after construction are still seen.
     */
    private final IPageCache pageCache;

    public ReportEditHelper(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public ITemplateModel getTemplateModel() {
        return TemplateModelJSONUtil.parseITemplateModel(pageCache.get(TEMPLATE_MODEL));
    }

    public SpreadSelector getSpreadSelector() {
        return new SpreadSelector(pageCache.get(SELECTOR));
    }

    /**
     * 单元格的成员（维度编码到成员编码）：模板的视角成员、页面维度的所选成员，及同一行中其左、同一列中其上的成员单元格
     */
    public Map<String, String> getMemberMapByCell(String position) {
        int[] cell = parsePosition(position);
        // Insertion order is kept, so viewpoint dimensions come first. A later put for the same
        // dimension replaces the member but leaves that key in its original position.
        Map<String, String> members = new LinkedHashMap<>(16);
        ITemplateModel templateModel = getTemplateModel();
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            members.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
        }
        String pageMembers = pageCache.get(PAGE_MEMBERS);
        if (pageMembers != null) {
            Map<String, String> selected = JSON.parseObject(pageMembers, new TypeReference<Map<String, String>>() { });
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                String number = selected.get(entry.getDimension().getNumber());
                if (number != null) {
                    members.put(entry.getDimension().getNumber(), number);
                }
            }
        }
        Sheet sheet = JSON.parseObject(pageCache.get(SHEET), Sheet.class);
        for (ECell header : sheet.getCells()) {
            boolean rowHeader = header.getRow() == cell[0] && header.getCol() < cell[1];
            boolean colHeader = header.getCol() == cell[1] && header.getRow() < cell[0];
            // Cells are applied in list order, so when several headers name the same dimension,
            // the last one in the list wins, whatever its distance from the target.
            if ((rowHeader || colHeader) && header.getUserObject("dimnumber") != null) {
                members.put(header.getUserObject("dimnumber"), header.getUserObject("number"));
            }
        }
        return members;
    }

    /** 单元格各维度的视图：模板为维度指定的视图，未指定时为 0 */
    public Map<String, Long> getDimensionViewByCell(String position) {
        Map<String, Long> views = getTemplateModel().getDimemsionViews();
        Map<String, Long> dimensionViews = new LinkedHashMap<>(16);
        // The keys come from the member map, so only dimensions that resolve for this cell appear,
        // and they appear in the same order.
        for (String dimNumber : getMemberMapByCell(position).keySet()) {
            Long viewId = views == null ? null : views.get(dimNumber);
            // A missing view id is stored as 0 rather than null, so callers can unbox the value
            // without a check.
            dimensionViews.put(dimNumber, viewId == null ? 0L : viewId);
        }
        return dimensionViews;
    }

    /** "C4" 为第 3 行（自 0 起）第 2 列 */
    private static int[] parsePosition(String position) {
        int i = 0;
        int col = 0;
        while (i < position.length() && Character.isLetter(position.charAt(i))) {
            // Letters are read as bijective base 26. For "AB10", A gives 1, then B gives
            // 1*26+2=28, so the column index is 27 and the row index is 9.
            col = col * 26 + Character.toUpperCase(position.charAt(i++)) - 'A' + 1;
        }
        // If no digits follow the letters, parseInt throws NumberFormatException. If there are no
        // letters, col stays 0 and the column index becomes -1.
        return new int[] {Integer.parseInt(position.substring(i)) - 1, col - 1};
    }

    /** 表格中所选区域 */
    public static class SpreadSelector {
        private final String startPosition;

        public SpreadSelector(String startPosition) {
            this.startPosition = startPosition;
        }

        /** 所选区域的起始单元格，未选时为空 */
        public String getStartPosition() {
            return startPosition;
        }
    }
}

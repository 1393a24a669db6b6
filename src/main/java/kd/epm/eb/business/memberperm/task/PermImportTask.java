/*
 * Runs a permission import as a background task: the first sheet of the uploaded workbook is split
 * into rows, each row becomes a value array in the context table's layout, and rows without errors
 * are batch-inserted. Errors are collected per row in errorMap; a fatal error skips every step
 * after reading, and an interrupt stops reading and drops the rows collected so far. Subclasses
 * add checks through afterSelData and beforeSaveData, later work through afterSaveData, and result
 * data through getReturnData. The outcome goes back as custom feedback: the saved row count, the
 * errors keyed by 1-based row, and that data.
 */
package kd.epm.eb.business.memberperm.task;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.billimpexp.XSBGSheet;
import kd.epm.eb.business.memberperm.args.PermImportArgs;
import kd.epm.eb.business.memberperm.context.MemberPermImportContext;
import kd.epm.eb.business.memberperm.context.MemberPermOpContext;
import kd.epm.eb.business.memberperm.context.PermImportContext;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 权限导入后台任务：读入上传的表格，逐步校验、保存，反馈保存的行数及各行的错误。
 * 任务参数：url（上传文件）、modelId、opType（PermOpType），成员权限另有 bizModelId、dimNumbers（维度编码，逗号分隔）、
 * viewControlDims（受视图控制的维度，逗号分隔）
 */
public abstract class PermImportTask extends AbstractTask {

    /**
     * Set by initContext before anything else runs; readFile, dealRowData, saveData and validTitle
     * all take the table layout from it.
     */
    protected PermImportContext importContext;
    /** 行号（从0起） -> 错误 */
    protected final Map<Integer, List<String>> errorMap = new TreeMap<>();
    /**
     * Keyed by user number and filled by loadUserInfo; each load adds to the map, and a number
     * that is loaded again replaces its entry.
     */
    protected final Map<String, UserInfo> userInfoMap = new HashMap<>(16);
    protected final Map<String, UserInfo> userGroupInfoMap = new HashMap<>(16);
    /**
     * Turned on by any addError call with fatal true and never cleared, so a single fatal error
     * disables every step after reading.
     */
    private boolean fatal;

    /** 读取中断：文件整体有误 */
    private static class ImportInterrupted extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The order is required: the context and layout must exist before readFile, and all errors
     * must be in errorMap before they are copied into the result.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        initContext(requestContext, params);
        PermImportArgs importArgs = new PermImportArgs();
        // Only sheet 0 is read; try-with-resources closes the stream and workbook, and an
        // IOException becomes a KDBizException carrying its message.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) params.get("url"));
             Workbook workbook = WorkbookFactory.create(in)) {
            importArgs.setSheet(new XSBGSheet(workbook.getSheetAt(0)));
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("读取导入文件失败：%s", "PermImportTask_0", "epm-eb-business", e.getMessage()));
        }
        try {
            readFile(importArgs);
        } catch (ImportInterrupted e) {
            // An interrupt discards the rows collected so far, so nothing is inserted.
            importArgs.setSaveList(new ArrayList<>());
        }
        int saved = 0;
        if (!fatal) {
            afterSelData(importArgs);
            beforeSaveData(importArgs);
            // The two pre-save hooks run even when no row is left, but saveData and afterSaveData
            // run only when at least one row remains.
            if (!importArgs.getSaveList().isEmpty()) {
                saveData(importArgs);
                afterSaveData(importArgs);
                // The reported count is the args' total row count, not the size of the save list.
                saved = importArgs.getAllRowCount();
            }
        }
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("savedRowCount", saved);
        Map<Integer, List<String>> errors = new LinkedHashMap<>(16);
        // Shifts rows to 1-based, so an error on rowIndex 0 is reported as row 1; the TreeMap
        // keeps rows ascending and the LinkedHashMap preserves that order.
        errorMap.forEach((rowIndex, msgs) -> errors.put(rowIndex + 1, msgs));
        result.put("errors", errors);
        result.put("data", getReturnData());
        feedbackCustomdata(result);
    }

    protected void initContext(RequestContext requestContext, Map<String, Object> customParam) {
        RequestContext.set(requestContext);
        Long modelId = IDUtils.toLong(customParam.get("modelId"));
        // opType must be the name of a PermOpType constant; a missing value becomes the text null,
        // and valueOf then throws.
        PermOpType opType = PermOpType.valueOf(String.valueOf(customParam.get("opType")));
        // Template-permission imports get a context without a table layout here.
        if (opType == PermOpType.TEMPPERMIMPORT) {
            importContext = new PermImportContext(modelId, opType);
            return;
        }
        List<SimpleObject> dimObjs = new ArrayList<>(4);
        for (String number : split(customParam.get("dimNumbers"))) {
            Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(number);
            // A number that matches no dimension in the model is still kept, with id 0 and the
            // number in place of the name.
            dimObjs.add(new SimpleObject(dimension == null ? 0L : dimension.getId(), dimension == null ? number : dimension.getName(), number));
        }
        Set<String> viewControlDims = new LinkedHashSet<>(split(customParam.get("viewControlDims")));
        // DATAPERMIMPORT maps to the data group; every other non-template type maps to the manager
        // group, whose layout has a single manage column.
        PermGroupEnum permGroup = opType == PermOpType.DATAPERMIMPORT ? PermGroupEnum.DATA : PermGroupEnum.MANAGER;
        MemberPermImportContext context = new MemberPermImportContext(modelId, opType, new MemberPermOpContext(dimObjs,
                viewControlDims, IDUtils.toLong(customParam.get("bizModelId")), permGroup));
        context.setTableInfo(PermImpExpUtil.getMemberPermTable(dimObjs, viewControlDims, permGroup == PermGroupEnum.DATA));
        importContext = context;
    }

    /**
     * Collection elements are turned into strings one by one; a text is trimmed and split on
     * commas, dropping the spaces around them, so " Entity , Account " gives Entity and Account.
     * Null or blank input gives an empty list.
     */
    private static List<String> split(Object value) {
        List<String> items = new ArrayList<>(4);
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> items.add(String.valueOf(v)));
        } else if (value != null && !value.toString().trim().isEmpty()) {
            items.addAll(Arrays.asList(value.toString().trim().split("\\s*,\\s*")));
        }
        return items;
    }

    /** 逐行拆成数据行，有错误的行不保存 */
    protected void readFile(PermImportArgs importArgs) {
        List<Object[]> saveList = importArgs.getSaveList();
        XSBGSheet sheet = importArgs.getSheet();
        for (int rowIndex = 0; rowIndex < sheet.getRowCount(); rowIndex++) {
            Object[] rowData = dealRowData(sheet.getRowVal(rowIndex), rowIndex);
            // A row is kept only if dealRowData returned it and no error has been recorded for it
            // yet; errors added to it later by hooks do not remove it here.
            if (rowData != null && !errorMap.containsKey(rowIndex)) {
                saveList.add(rowData);
            }
        }
    }

    /** 表格中的值按列放入数据行 */
    protected Object[] dealRowData(String[] rowValues, int rowIndex) {
        Table table = importContext.getTableInfo();
        // Array slots follow the columns' db indexes; a column lacking a db index or a sheet index
        // is skipped, and its slot stays null.
        Object[] rowData = new Object[table.getDbColumnCount()];
        for (Column column : table.getColumns().values()) {
            if (column.getDbColIndex() >= 0 && column.getIndex() >= 0) {
                // A missing required value records a non-fatal error, but the row is still
                // returned, so readFile is what drops it.
                rowData[column.getDbColIndex()] = getValueOnRow(rowValues, column, null, rowIndex);
            }
        }
        return rowData;
    }

    protected void afterSelData(PermImportArgs importArgs) {
    }

    protected void beforeSaveData(PermImportArgs importArgs) {
    }

    /** 数据行插入导入表 */
    protected void saveData(PermImportArgs importArgs) {
        Table table = importContext.getTableInfo();
        String[] fields = new String[table.getDbColumnCount()];
        table.getColumns().values().stream().filter(c -> c.getDbColIndex() >= 0).forEach(c -> fields[c.getDbColIndex()] = c.getKey());
        // One placeholder per field: keys a, b and c at db indexes 0 to 2 give insert into
        // T(a,b,c) values(?,?,?), matching the slot order dealRowData writes.
        String sql = "insert into " + table.getTableName() + "(" + String.join(",", fields) + ") values("
                + String.join(",", Collections.nCopies(fields.length, "?")) + ")";
        List<Object[]> rows = importArgs.getSaveList();
        // All kept rows are inserted in one batch on the form database route.
        DB.executeBatch(BgFormConstant.DBROUTE, sql, rows);
    }

    protected void afterSaveData(PermImportArgs importArgs) {
    }

    protected Object getReturnData() {
        return null;
    }

    /** 标题行须与导入表的列标题一致 */
    protected void validTitle(String[] values, int rowIndex) {
        // Only columns with a sheet index are checked, and a row shorter than that index also
        // fails. The first mismatch records a fatal error and stops reading at once; for example,
        // a wrong title at index 4 is reported as column 5.
        for (Column column : importContext.getTableInfo().getColumns().values()) {
            int index = column.getIndex();
            if (index >= 0 && (index >= values.length || !column.getName().equals(values[index]))) {
                addError(rowIndex, ResManager.loadKDString("导入模板不正确，第%s列应为“%s”", "PermImportTask_1", "epm-eb-business",
                        index + 1, column.getName()), true, true);
            }
        }
    }

    protected String getValueOnRow(String[] values, Column column, String defaultValue, int rowIndex) {
        return getValueOnRow(values, column, defaultValue, rowIndex, false);
    }

    /** 单元格为空时取默认值；必录列为空且不允许为空时记错误 */
    protected String getValueOnRow(String[] values, Column column, String defaultValue, int rowIndex, boolean allowEmpty) {
        // An index that is negative or past the end of the row counts as an empty cell.
        String value = column.getIndex() >= 0 && column.getIndex() < values.length ? values[column.getIndex()] : null;
        if (StringUtils.isEmpty(value)) {
            if (column.isMustInput() && !allowEmpty) {
                // The error is non-fatal, so only this row is left out of the save list.
                addError(rowIndex, ResManager.loadKDString("%s不能为空", "PermImportTask_2", "epm-eb-business", column.getName()), false);
            }
            return defaultValue;
        }
        return value;
    }

    protected void addError(int rowIndex, String errorMsg, boolean fatal) {
        // Messages build up per row in call order, and fatal is OR-ed in, so it can only turn on.
        errorMap.computeIfAbsent(rowIndex, k -> new ArrayList<>(2)).add(errorMsg);
        this.fatal |= fatal;
    }

    /** interrupt时不再读取文件 */
    protected void addError(int rowIndex, String errorMsg, boolean fatal, boolean interrupt) {
        addError(rowIndex, errorMsg, fatal);
        if (interrupt) {
            // Caught in execute, where it ends readFile and empties the save list.
            throw new ImportInterrupted();
        }
    }

    /** 按编码加载用户或用户组 */
    protected void loadUserInfo(Set<String> numbers, boolean isGroup) {
        // An empty set returns without querying.
        if (numbers.isEmpty()) {
            return;
        }
        Map<String, UserInfo> target = isGroup ? userGroupInfoMap : userInfoMap;
        // Numbers with no match leave no entry, so a missing map key means the user or group was
        // not found.
        for (DynamicObject user : QueryServiceHelper.query(isGroup ? "bos_usergroup" : "bos_user", "id,number,name",
                new QFilter("number", "in", numbers).toArray())) {
            target.put(user.getString("number"), new UserInfo(user.getLong("id"), user.getString("number"), user.getString("name")));
        }
    }
}

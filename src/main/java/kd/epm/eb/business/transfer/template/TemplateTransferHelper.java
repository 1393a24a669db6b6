/*
 * Moves budget templates between models. It reads a template's serialized layout (FDATA JSON) to
 * list the dimension members, variables, properties and property values it references, then
 * rewrites those references and the template's model, dataset, catalog and view ids for the target
 * model. It also checks or creates supporting rows (catalogs, styles, dimension relations) in the
 * target database. Extraction starts at extractFdataReferences and funnels every walker into
 * classifyMemberReference, which fills four shared collections. Replacement starts at replaceData,
 * which rewrites base info and the view map before members. Catalog ids are remapped only if
 * syncTemplateCatalogs has already stored catalogIdMapping in the context's bizParam.
 */
package kd.epm.eb.business.transfer.template;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.transfer.core.CommValidDTO;
import kd.epm.eb.business.transfer.core.DataTransDTO;
import kd.epm.eb.business.transfer.core.MetaTransDTO;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Holds only static methods and a private constructor. Every method reads what it needs from the
 * TransImportContext argument or from the target database, so the class keeps no state between
 * calls.
 */
public class TemplateTransferHelper {

    private static final Log log = LogFactory.getLog(TemplateTransferHelper.class);

    private TemplateTransferHelper() {
    }

    /**
     * Collects the references a template's FDATA makes so they can be checked against the target
     * model. Viewpoint and page members come first, then the area or partition walkers chosen by
     * template type. All walkers append into the four collections created here, which end up in
     * the returned CommValidDTO: member triples of (dimension, view number, member), and
     * (dimension, number) pairs for variables, properties and property values.
     */
    public static CommValidDTO extractFdataReferences(String fdata, TransImportContext ctx) {
        List<Triple<String, String, String>> validMembers   = new ArrayList<>(16);
        Set<Pair<String, String>>            validVars      = new HashSet<>(16);
        Set<Pair<String, String>>            validProps     = new HashSet<>(16);
        Set<Pair<String, String>>            validPropValues = new HashSet<>(16);

        // A blank FDATA yields a CommValidDTO whose four collections are empty rather than null,
        // so callers can iterate the result without checks.
        if (StringUtils.isBlank(fdata)) {
            return new CommValidDTO(validMembers, validVars, validProps, validPropValues);
        }

        ITemplateModel templateModel;
        try {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(fdata);
        } catch (Exception e) {
            // Parse errors are logged and swallowed here, returning empty collections. replaceData
            // parses the same JSON without a catch, so a malformed FDATA passes extraction but
            // throws during replacement.
            log.warn("解析FDATA JSON失败", e);
            return new CommValidDTO(validMembers, validVars, validProps, validPropValues);
        }

        // The template's own view map is read once and shared by every walker, so each reference
        // is tied to the view number that resolveViewNumber derives from this map.
        Map<String, Long> dimViews = templateModel.getDimemsionViews();

        // 通用位置：视角成员与页面成员
        extractViewpointMembers(
                templateModel.getViewpointmembentry(), dimViews, null,
                ctx, validMembers, validVars, validPropValues);
        // Page members, like the template-level viewpoint members above, are resolved with a null
        // partition. Both therefore use the dimension's template-wide view entry rather than an
        // area or partition one.
        extractPageMembers(
                templateModel.getPagemembentry(), dimViews,
                ctx, validMembers, validVars, validPropValues);

        // 根据模板类型分别处理
        if (templateModel instanceof FixTemplateModel) {
            // FixTemplateModel instances carry multi-area settings with sheet cells. Every other
            // model type is treated as dynamic and walked through its area range entry and
            // row/column partitions.
            extractFixTemplateReferences(
                    templateModel, dimViews, ctx,
                    validMembers, validVars, validProps, validPropValues);
        } else {
            // 动态模板
            extractDynamicTemplateReferences(
                    templateModel, dimViews, ctx,
                    validMembers, validVars, validProps, validPropValues);
        }

        return new CommValidDTO(validMembers, validVars, validProps, validPropValues);
    }

    /**
     * Two-step lookup. DimensionViewServiceHelper picks the view id from the template's map for
     * the dimension and partition flag, then getViewNumberFromMeta turns that source id into the
     * exported view number. The result is null when no id is found, when the id is 0, or when the
     * meta has no number for it.
     */
    protected static String resolveViewNumber(Map<String, Long> dimViews,
            String dimNumber, String partition, TransImportContext ctx) {
        Long viewId = DimensionViewServiceHelper.getViewId(dimViews, dimNumber, partition);
        return getViewNumberFromMeta(dimNumber, viewId, ctx);
    }

    /**
     * Handles one member per viewpoint entry. partition is null for template-level entries and is
     * the area start for area-level entries of FixTemplateModel, which lets each area resolve its
     * own view.
     */
    protected static void extractViewpointMembers(
            List<IViewPointDimensionEntry> entries,
            Map<String, Long> dimViews, String partition,
            TransImportContext ctx,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validPropValues) {
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        for (IViewPointDimensionEntry entry : entries) {
            IDimension dimension = entry.getDimension();
            IDimensionMember member = entry.getMember();
            // Entries lacking either the dimension or its member contribute nothing rather than
            // producing a partial reference.
            if (dimension == null || member == null) {
                continue;
            }
            String dimNumber = dimension.getNumber();
            String memNumber = member.getNumber();
            String memType = member.getType();

            String viewNumber = resolveViewNumber(dimViews, dimNumber, partition, ctx);
            classifyMemberReference(dimNumber, viewNumber, memNumber, memType,
                    validMembers, validVars, validPropValues);
        }
    }

    /**
     * Unlike viewpoint entries, a page entry can hold several members, all classified under the
     * same dimension and view.
     */
    protected static void extractPageMembers(
            List<IPageDimensionEntry> entries,
            Map<String, Long> dimViews,
            TransImportContext ctx,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validPropValues) {
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        for (IPageDimensionEntry entry : entries) {
            IDimension dimension = entry.getDimension();
            if (dimension == null) {
                continue;
            }
            String dimNumber = dimension.getNumber();
            List<IDimensionMember> members = entry.getMembers();
            if (CollectionUtils.isEmpty(members)) {
                continue;
            }
            // The view number is resolved once per dimension, before the member loop, because
            // every member of the entry shares it.
            String viewNumber = resolveViewNumber(dimViews, dimNumber, null, ctx);
            for (IDimensionMember member : members) {
                String memNumber = member.getNumber();
                String memType = member.getType();
                classifyMemberReference(dimNumber, viewNumber, memNumber, memType,
                        validMembers, validVars, validPropValues);
            }
        }
    }

    /**
     * Walks each multi-area setting of a FixTemplateModel: area viewpoint members, Property-type
     * row and column headers, data cells in the area sheet, and float partitions. The area start
     * string doubles as the partition flag for view resolution, so cells and float partitions of
     * one area all look up views with the same flag.
     */
    protected static void extractFixTemplateReferences(
            ITemplateModel templateModel,
            Map<String, Long> dimViews,
            TransImportContext ctx,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validProps,
            Set<Pair<String, String>> validPropValues) {
        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        if (CollectionUtils.isEmpty(areaRanges)) {
            return;
        }
        for (IMultiAreaSetting areaSetting : areaRanges) {
            // 区域视角维度成员
            extractViewpointMembers(
                    areaSetting.getAreaViewpointmembentry(), dimViews,
                    areaSetting.getAreaRangeStart(),
                    ctx, validMembers, validVars, validPropValues);

            // 区域属性
            extractHeaderProperties(areaSetting.getRowHeaders(), validProps);
            // Row and column headers of the same area feed one set, so a property used on both
            // axes is recorded once.
            extractHeaderProperties(areaSetting.getColHeaders(), validProps);

            // 表格内数据成员
            String areaStart = areaSetting.getAreaRangeStart();
            // Sheet cells carry their reference in the user objects keyed "dimnumber" and
            // "number". An area may have no sheet, which is checked before iterating.
            if (areaSetting.getAreaSheet() != null) {
                areaSetting.getAreaSheet().iteratorECells(cell -> {
                    Object dimNumberObj = cell.getUserObject("dimnumber");
                    Object memNumberObj = cell.getUserObject("number");
                    // Cells without both user objects hold no dimension reference and are skipped.
                    if (dimNumberObj == null || memNumberObj == null) {
                        return;
                    }
                    String dimNumber = String.valueOf(dimNumberObj);
                    String memNumber = String.valueOf(memNumberObj);
                    // Cells bypass classifyMemberReference. Any '@' in the number, not only a
                    // leading one, marks a variable, and no member type is checked here, so a cell
                    // never lands in the property-value set. For example, number "A@1" under
                    // dimension "Entity" is stored as the variable pair (Entity, A@1).
                    if (memNumber.contains("@")) {
                        validVars.add(Pair.of(dimNumber, memNumber));
                    } else {
                        String viewNumber = resolveViewNumber(dimViews, dimNumber, areaStart, ctx);
                        validMembers.add(Triple.of(dimNumber, viewNumber, memNumber));
                    }
                });
            }

            // 关联区域
            if (areaSetting.getFloatOnWhere() != -1
                    && CollectionUtils.isNotEmpty(areaSetting.getFloatInfos())) {
                // Float partitions are read only when getFloatOnWhere is not -1 and float infos
                // exist. Each float partition reuses the area start as its flag instead of an
                // "r"/"c" index.
                String floatAreaStart = areaStart;
                areaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition partition = floatInfo.getPartition();
                    extractRowColPartitionMembers(partition, dimViews, ctx,
                            validMembers, validVars, validPropValues, floatAreaStart);
                });
            }
        }
    }

    /**
     * Dynamic templates have one area range entry for headers and a partition setting. Its row and
     * column partitions each carry dimension entries and metric members, and there are no sheet
     * cells to scan.
     */
    protected static void extractDynamicTemplateReferences(
            ITemplateModel templateModel,
            Map<String, Long> dimViews,
            TransImportContext ctx,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validProps,
            Set<Pair<String, String>> validPropValues) {
        // 区域行列属性和维度
        IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();
        // Only Property-type headers of the area range yield anything here; other header types are
        // ignored by extractHeaderProperties.
        if (areaRangeEntry != null) {
            extractHeaderProperties(areaRangeEntry.getRowHeaders(), validProps);
            extractHeaderProperties(areaRangeEntry.getColHeaders(), validProps);
        }

        // 分区数据成员（含度量维度成员）
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (partitionSetting != null) {
            List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
            if (CollectionUtils.isNotEmpty(rowPartitions)) {
                // The partition flag is the axis letter plus the zero-based list position; for
                // example, the third row partition gets "r2" and the first column partition gets
                // "c0". replacePartitionSetting builds the same flags, so extraction and
                // replacement resolve the same views.
                for (int i = 0; i < rowPartitions.size(); i++) {
                    extractRowColPartitionMembers(rowPartitions.get(i), dimViews, ctx,
                            validMembers, validVars, validPropValues, "r" + i);
                }
            }

            List<RowColPartition> colPartitions = partitionSetting.getColPartition();
            if (CollectionUtils.isNotEmpty(colPartitions)) {
                for (int i = 0; i < colPartitions.size(); i++) {
                    extractRowColPartitionMembers(colPartitions.get(i), dimViews, ctx,
                            validMembers, validVars, validPropValues, "c" + i);
                }
            }
        }
    }

    /**
     * Only headers of type "Property" count, recorded as the pair (referenced dimension, header
     * number). A header missing either part is ignored, and duplicates collapse because validProps
     * is a set.
     */
    protected static void extractHeaderProperties(List<IHeaderInfo> headers,
            Set<Pair<String, String>> validProps) {
        if (CollectionUtils.isEmpty(headers)) {
            return;
        }
        for (IHeaderInfo header : headers) {
            if ("Property".equals(header.getType())) {
                String dimNumber = header.getRefDimension();
                String propNumber = header.getNumber();
                if (StringUtils.isNotBlank(dimNumber) && StringUtils.isNotBlank(propNumber)) {
                    validProps.add(Pair.of(dimNumber, propNumber));
                }
            }
        }
    }

    /**
     * Shared by dynamic partitions and FixTemplateModel float partitions; the flag argument picks
     * the view for each partition. Dimension entries are classified member by member, then metric
     * members go through the same classifier, each using its own dimension number for the view
     * lookup.
     */
    protected static void extractRowColPartitionMembers(RowColPartition partition,
            Map<String, Long> dimViews, TransImportContext ctx,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validPropValues,
            String partitionFlag) {
        if (partition == null) {
            return;
        }
        for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
            IDimension dimension = entry.getDimension();
            if (dimension == null) {
                continue;
            }
            String dimNumber = dimension.getNumber();
            // One view number serves all members of this entry, since they share the dimension and
            // the partition flag.
            String viewNumber = resolveViewNumber(dimViews, dimNumber, partitionFlag, ctx);
            List<IDimensionMember> members = entry.getMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (IDimensionMember member : members) {
                    String memNumber = member.getNumber();
                    String memType = member.getType();
                    // 属性值特殊处理：取 longNumber
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)
                            && StringUtils.isNotBlank(member.getLongNumber())) {
                        // Property-type members use their longNumber when it is not blank, so the
                        // property-value pair holds the long number rather than the short one. A
                        // blank longNumber keeps the short number.
                        memNumber = member.getLongNumber();
                    }
                    classifyMemberReference(dimNumber, viewNumber, memNumber, memType,
                            validMembers, validVars, validPropValues);
                }
            }
        }

        // 度量维度成员（复用标准维度处理）
        List<IMetricDimMmeber> metricMembers = partition.getMetricDimMmebers();
        // Metric members carry their own dimension number via getDimnumber, so each may resolve a
        // different view. They pass through the same classifier as ordinary members.
        if (CollectionUtils.isNotEmpty(metricMembers)) {
            for (IMetricDimMmeber metric : metricMembers) {
                String dimNumber = metric.getDimnumber();
                String viewNumber = resolveViewNumber(dimViews, dimNumber, partitionFlag, ctx);
                classifyMemberReference(dimNumber, viewNumber, metric.getNumber(), metric.getType(),
                        validMembers, validVars, validPropValues);
            }
        }
    }

    protected static void classifyMemberReference(String dimNumber, String viewNumber,
            String memNumber, String memType,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validPropValues) {
        if (StringUtils.isBlank(memNumber)) {
            return;
        }
        // 系统变量 @SYS_CUR 不需要校验
        if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(memType)
                && "@SYS_CUR".equals(memNumber)) {
            return;
        }
        // 变量成员（以 @ 开头）
        if (memNumber.charAt(0) == '@') {
            // Because the '@' test comes before the Property test, a Property-typed "@X" goes to
            // validVars, not validPropValues. A SysVar-typed number other than "@SYS_CUR" also
            // reaches this test and, starting with '@', is recorded as a variable.
            validVars.add(Pair.of(dimNumber, memNumber));
        } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)) {
            // 属性值
            validPropValues.add(Pair.of(dimNumber, memNumber));
        } else {
            // 普通维度成员
            validMembers.add(Triple.of(dimNumber, viewNumber, memNumber));
        }
    }

    /**
     * 替换 Fdata JSON 中的维度和成员编码为目标体系ID
     * <p>
     * 处理流程：
     * 1. 解析 FDATA JSON 为 ITemplateModel
     * 2. 替换基础信息中的模型ID、业务模型ID、数据集ID、目录ID
     * 3. 替换所有维度视图的 key 和 value（源视图编码→目标视图ID）
     * 4. 根据模板类型调用固定报表/动态报表的具体替换方法
     * 5. 将替换后的模型序列化为 JSON 返回
     *
     * @param fdata 原始 Fdata JSON 字符串
     * @param ctx   导入上下文
     * @return 替换后的 Fdata JSON 字符串
     */
    public static String replaceData(String fdata, TransImportContext ctx) {
        // A blank FDATA is returned unchanged, and null stays null; otherwise parsing exceptions
        // propagate to the caller. Base info and dimension views are rewritten before the
        // type-specific walkers, because the dynamic walkers look up view ids in the already
        // rewritten dimemsionViews by target dimension number.
        if (StringUtils.isBlank(fdata)) {
            return fdata;
        }
        // 1. 解析 JSON
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(fdata);

        // 2. 替换 baseinfo
        replaceTemplateBaseInfo(templateModel, ctx);

        // 3. 替换所有维度视图 user object
        replaceDimensionViews(templateModel, ctx);

        // 4. 根据模板类型调用具体替代逻辑
        if (templateModel instanceof FixTemplateModel) {
            // Each branch serializes with its own utility: FixtemplateSerializerUtil for
            // FixTemplateModel and TemplateModelJSONUtil otherwise. The resulting string is what
            // replaceData returns.
            return replaceFixTemplateData(templateModel, ctx);
        } else {
            return replaceDynamicTemplateData(templateModel, ctx);
        }
    }

    /**
     * 替换 baseinfo（模型ID、业务模型、数据集、目录）
     *
     * @param templateModel 模板模型
     * @param ctx           导入上下文
     */
    protected static void replaceTemplateBaseInfo(ITemplateModel templateModel, TransImportContext ctx) {
        // Mutates the template's BgTemplate in place, and a model without base info is left
        // untouched. Model and business model ids are taken directly from the context. Dataset and
        // catalog ids change only when a mapping is found; otherwise the source ids remain.
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        if (bgTemplate == null) {
            return;
        }

        // 模型ID、业务模型ID：替换为目标体系值
        bgTemplate.setModelID(ctx.getModelId());
        bgTemplate.setBizModel(ctx.getBizModelId());

        // 数据集ID：通过源数据集ID查找编码，再映射为目标数据集ID
        Long srcDatasetId = bgTemplate.getDatasetID();
        // Dataset ids go through the exported number. For example, source id 100 maps to "DS01" in
        // the meta dataset map; if the context dataset map holds {555: "DS01"}, the template gets
        // 555. Ids of 0 or below are skipped, and getTargetDatasetId throws if the context dataset
        // map is empty.
        if (srcDatasetId != null && srcDatasetId > 0) {
            String datasetNumber = getDatasetNumberFromMeta(srcDatasetId, ctx);
            if (datasetNumber != null && !datasetNumber.isEmpty()) {
                Long tarDatasetId = getTargetDatasetId(datasetNumber, ctx);
                if (tarDatasetId != null) {
                    bgTemplate.setDatasetID(tarDatasetId);
                }
            }
        }

        // 目录ID：通过 bizParam 中的 catalogIdMapping 映射
        Long srcCatalogId = bgTemplate.getCatalog();
        // The catalog mapping is read from bizParam under "catalogIdMapping", which
        // syncTemplateCatalogs stores. If that sync has not run, or the source catalog was not
        // among the synced ones, the source catalog id is kept.
        if (srcCatalogId != null && srcCatalogId > 0) {
            Map<Long, Long> catalogMapping = (Map) ctx.getBizParam().get("catalogIdMapping");
            if (catalogMapping != null && catalogMapping.containsKey(srcCatalogId)) {
                bgTemplate.setCatalog(catalogMapping.get(srcCatalogId));
            }
        }
    }

    /**
     * 替换所有维度视图的 key 和 value
     * <p>
     * 遍历模型的 dimemsionViews，对每个条目：
     * - 提取源维度编码（去掉下划线部分）
     * - 通过 dimNumberMapping 映射为目标维度编码
     * - 通过 srcViewId → meta → srcViewNumber → targetViewId 获取目标视图ID
     * - 找不到目标视图则设为0
     *
     * @param templateModel 模板模型
     * @param ctx           导入上下文
     */
    protected static void replaceDimensionViews(ITemplateModel templateModel, TransImportContext ctx) {
        // Rebuilds the template's view map for the target. Each key is split into dimension number
        // and optional suffix, and the dimension is mapped. The value becomes the target view id
        // found through the exported view number, or 0 when any step fails. A null or empty map is
        // left as is.
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        if (MapUtils.isEmpty(dimViews)) {
            return;
        }

        Map<String, Map<String, Long>> tarDimViewMap = ctx.getDimViewMap();

        // 构建新集合
        Map<String, Long> newDimViews = new HashMap<>(dimViews.size());

        // buildDimNumberMapping returns an empty map, so every getOrDefault below yields the
        // source dimension number and only the view ids change.
        Map<String, String> dimNumberMapping = buildDimNumberMapping(ctx);

        for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
            // Keys are split at the last underscore. "Entity_r0" gives dimension "Entity" with
            // suffix "_r0", and "Cost_Center_c1" gives "Cost_Center" with "_c1". A key without an
            // underscore is taken whole as the dimension number.
            String srcKey = entry.getKey();

            // 提取源维度编码（去掉下划线部分）
            String pureDimNumber = srcKey.contains("_")
                    ? srcKey.substring(0, srcKey.lastIndexOf('_'))
                    : srcKey;

            // 目标维度编码：通过 dimNumberMapping 映射，默认使用源编码
            String tarDimNumber = dimNumberMapping.getOrDefault(pureDimNumber, pureDimNumber);

            // 目标视图ID查询：
            // srcViewId → meta → srcViewNumber → 在 tarDimViewMap 中查找 targetViewId
            Long tarViewId = 0L;
            // Lookup chain: the source view id becomes a view number through the meta
            // "viewIdNumberMap", and that number is looked up in the target dimension's map from
            // ctx.getDimViewMap(). For example, id 7001 → "V01" → target {V01: 8801} gives 8801. A
            // missing target dimension, an unknown id or an unknown number all leave 0.
            if (tarDimViewMap != null && tarDimViewMap.containsKey(tarDimNumber)) {
                Map<String, Long> viewMap = tarDimViewMap.get(tarDimNumber);
                // 从 meta 中获取源视图编码
                String srcViewNumber = getViewNumberFromMeta(pureDimNumber, entry.getValue(), ctx);
                if (srcViewNumber != null && viewMap.containsKey(srcViewNumber)) {
                    tarViewId = viewMap.get(srcViewNumber);
                }
            }

            // value 始终设为目标视图ID（0表示找不到目标视图）
            // 构建新的key
            String tarKey = srcKey.contains("_")
                    ? tarDimNumber + srcKey.substring(srcKey.lastIndexOf('_'))
                    : tarDimNumber;
            // The suffix is reattached to the target dimension number, so "Entity_r0" stays
            // "Entity_r0" when unmapped. If two source keys produce the same target key, the later
            // one in iteration order overwrites the earlier.
            newDimViews.put(tarKey, tarViewId);
        }

        // 替换原集合
        templateModel.getDimemsionViews().clear();
        // The same map instance is cleared and refilled rather than replaced. Code that already
        // holds the reference from getDimemsionViews, such as replaceDynamicTemplateData,
        // therefore sees the rewritten keys and ids.
        templateModel.getDimemsionViews().putAll(newDimViews);
    }

    /**
     * 替换固定报表（FixTemplateModel）中所有 user object
     *
     * @param templateModel 模板模型
     * @param ctx           导入上下文
     * @return 替换后的 Fdata JSON
     */
    protected static String replaceFixTemplateData(ITemplateModel templateModel, TransImportContext ctx) {
        // FixTemplateModel references are rewritten by number only. Viewpoint and page members,
        // area viewpoint members, sheet cells and float partitions get target dimension and member
        // numbers, but no ids are set on this path.
        Map<String, String> dimNumberMapping = buildDimNumberMapping(ctx);

        // a. viewpointmembentry - user object 只有编码
        replaceViewpointMembers(templateModel.getViewpointmembentry(), dimNumberMapping, ctx);

        // b. pagemembentry
        replacePageMembers(templateModel.getPagemembentry(), dimNumberMapping, ctx);

        // c. areaRanges
        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        if (CollectionUtils.isNotEmpty(areaRanges)) {
            for (IMultiAreaSetting areaSetting : areaRanges) {
                // areaSetting 视角维度
                replaceViewpointMembers(areaSetting.getAreaViewpointmembentry(), dimNumberMapping, ctx);

                // 表格内数据成员（Sheet 中的 ECell）
                if (areaSetting.getAreaSheet() != null) {
                    // Each referencing cell gets its dimension number mapped and its member number
                    // resolved. Variables, detected by any '@', go through getTargetVarNumber;
                    // other members go through getTargetMemberNumber with both source and target
                    // dimension numbers.
                    areaSetting.getAreaSheet().iteratorECells(cell -> {
                        Object dimNumberObj = cell.getUserObject("dimnumber");
                        Object memNumberObj = cell.getUserObject("number");
                        if (dimNumberObj == null || memNumberObj == null) {
                            return;
                        }
                        String dimNumber = String.valueOf(dimNumberObj);
                        String tarDimNumber = dimNumberMapping.getOrDefault(dimNumber, dimNumber);
                        String memNumber = String.valueOf(memNumberObj);
                        String newMemNumber;
                        if (memNumber.contains("@")) {
                            // 变量成员：替换为目标变量编码
                            newMemNumber = getTargetVarNumber(memNumber, ctx);
                        } else {
                            // 普通成员
                            newMemNumber = getTargetMemberNumber(dimNumber, tarDimNumber, memNumber, ctx);
                        }
                        // Both user objects are written only after the new numbers are computed,
                        // because the member lookup above still needs the original dimension
                        // number read from the cell.
                        cell.setUserObject("dimnumber", tarDimNumber);
                        cell.setUserObject("number", newMemNumber);
                    });
                }

                // e. 关联区域 floatInfos
                if (areaSetting.getFloatOnWhere() != -1
                        && CollectionUtils.isNotEmpty(areaSetting.getFloatInfos())) {
                    // Float partitions use the number-only variant, matching how the rest of a
                    // FixTemplateModel area is handled. The float condition is the same one
                    // extractFixTemplateReferences uses.
                    areaSetting.getFloatInfos().forEach(floatInfo -> {
                        RowColPartition partition = floatInfo.getPartition();
                        replaceRowColPartitionMembers(partition, dimNumberMapping, ctx);
                    });
                }
            }
        }

        // 序列化为 JSON
        return FixtemplateSerializerUtil.toJson(templateModel);
    }

    /**
     * 替换动态报表（DynamicTemplateModel）中所有 user object
     *
     * @param templateModel 模板模型
     * @param ctx           导入上下文
     * @return 替换后的 Fdata JSON
     */
    protected static String replaceDynamicTemplateData(ITemplateModel templateModel, TransImportContext ctx) {
        // Dynamic templates store ids beside numbers, so this path also resolves target dimension
        // and member ids. dimViews is the map replaceDimensionViews already rewrote, keyed by
        // target dimension number and holding target view ids, which is what the getViewId calls
        // in the helpers need.
        Map<String, String> dimNumberMapping = buildDimNumberMapping(ctx);
        Map<String, Long> dimViews = templateModel.getDimemsionViews();

        // a. viewpointmembentry - user object 包含 dim id/number, member id/number
        replaceViewpointMembersWithId(templateModel.getViewpointmembentry(), dimNumberMapping, dimViews, ctx);

        // b. pagemembentry
        replacePageMembersWithId(templateModel.getPagemembentry(), dimNumberMapping, dimViews, ctx);

        // c. areaRangeEntry
        IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();
        // Headers and the row/column dimension lists of the area range reference only dimensions,
        // so only dimension ids and numbers change there.
        if (areaRangeEntry != null) {
            replaceAreaRangeEntry(areaRangeEntry, dimNumberMapping, ctx);
        }

        // d. partitionSetting
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (partitionSetting != null) {
            replacePartitionSetting(partitionSetting, dimNumberMapping, dimViews, ctx);
        }

        // e. 序列化为 JSON
        return TemplateModelJSONUtil.toJSONString(templateModel);
    }

    /**
     * 替换视角维度成员（只替换编码）
     */
    protected static void replaceViewpointMembers(List<IViewPointDimensionEntry> entries,
            Map<String, String> dimNumberMapping, TransImportContext ctx) {
        // Number-only rewrite for viewpoint entries. The member number is resolved with the source
        // and target dimension numbers before the dimension number itself is overwritten.
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        for (IViewPointDimensionEntry entry : entries) {
            IDimension dimension = entry.getDimension();
            IDimensionMember member = entry.getMember();
            if (dimension == null || member == null) {
                continue;
            }
            String srcDimNumber = dimension.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);
            String memNumber = member.getNumber();
            String newMemNumber = resolveNewMemberNumber(srcDimNumber, tarDimNumber, memNumber, member.getType(), ctx);

            dimension.setNumber(tarDimNumber);
            member.setNumber(newMemNumber);
        }
    }

    /**
     * 替换页维度成员（PageDimension级别，只替换编码）
     */
    protected static void replacePageMembers(List<IPageDimensionEntry> entries,
            Map<String, String> dimNumberMapping, TransImportContext ctx) {
        // Every member of a page entry is resolved against the same source/target dimension pair.
        // The dimension number is updated even when the entry has no members.
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        for (IPageDimensionEntry entry : entries) {
            IDimension dimension = entry.getDimension();
            if (dimension == null) {
                continue;
            }
            String srcDimNumber = dimension.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);
            List<IDimensionMember> members = entry.getMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (IDimensionMember member : members) {
                    String memNumber = member.getNumber();
                    String newMemNumber = resolveNewMemberNumber(srcDimNumber, tarDimNumber, memNumber, member.getType(), ctx);
                    member.setNumber(newMemNumber);
                }
            }
            dimension.setNumber(tarDimNumber);
        }
    }

    /**
     * 替换视角维度成员（动态模板，包含 id 和 number）
     */
    protected static void replaceViewpointMembersWithId(List<IViewPointDimensionEntry> entries,
            Map<String, String> dimNumberMapping, Map<String, Long> dimViews, TransImportContext ctx) {
        // For each entry, the target dimension id comes from the target model cache (0 if absent),
        // and the view comes from the rewritten view map with no partition flag. The member number
        // and id are then resolved separately, and the id lookup uses the original member number
        // and type.
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        for (IViewPointDimensionEntry entry : entries) {
            IDimension dimension = entry.getDimension();
            IDimensionMember member = entry.getMember();
            if (dimension == null || member == null) {
                continue;
            }
            String srcDimNumber = dimension.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);

            // 获取目标维度ID
            Long tarDimId = getTargetDimensionId(tarDimNumber, ctx);
            dimension.setId(tarDimId);
            dimension.setNumber(tarDimNumber);

            // 获取当前维度视图
            Long viewId = DimensionViewServiceHelper.getViewId(dimViews, tarDimNumber, null);
            String memNumber = member.getNumber();

            // 替换 number 为目标体系编码
            String newMemNumber = resolveNewMemberNumber(srcDimNumber, tarDimNumber, memNumber, member.getType(), ctx);
            // 根据类型获取目标成员ID
            Long newMemId = resolveNewMemberId(srcDimNumber, tarDimNumber, viewId, memNumber, member.getType(), ctx);

            // An id of 0 is written when resolution fails, for example when the member is missing
            // from the target view. The template then keeps the number but points to no member.
            member.setId(newMemId);
            member.setNumber(newMemNumber);
        }
    }

    /**
     * 替换页维度成员（动态模板，包含 id 和 number）
     */
    protected static void replacePageMembersWithId(List<IPageDimensionEntry> entries,
            Map<String, String> dimNumberMapping, Map<String, Long> dimViews, TransImportContext ctx) {
        // Same as the viewpoint variant, but for page entries with several members. The dimension
        // id, number and view id are set once per entry and reused for each member.
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        for (IPageDimensionEntry entry : entries) {
            IDimension dimension = entry.getDimension();
            if (dimension == null) {
                continue;
            }
            String srcDimNumber = dimension.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);

            Long tarDimId = getTargetDimensionId(tarDimNumber, ctx);
            dimension.setId(tarDimId);
            dimension.setNumber(tarDimNumber);

            // The view id lookup uses the target dimension number because the dimemsionViews keys
            // were already rewritten by replaceDimensionViews.
            Long viewId = DimensionViewServiceHelper.getViewId(dimViews, tarDimNumber, null);

            List<IDimensionMember> members = entry.getMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (IDimensionMember member : members) {
                    String memNumber = member.getNumber();
                    String newMemNumber = resolveNewMemberNumber(srcDimNumber, tarDimNumber, memNumber, member.getType(), ctx);
                    Long newMemId = resolveNewMemberId(srcDimNumber, tarDimNumber, viewId, memNumber, member.getType(), ctx);
                    member.setId(newMemId);
                    member.setNumber(newMemNumber);
                }
            }
        }
    }

    /**
     * 替换动态报表区域范围设置中的维度和成员
     *
     * @param areaRangeEntry 区域范围设置
     * @param dimNumberMapping 维度编码映射（源→目标）
     * @param ctx 导入上下文
     */
    protected static void replaceAreaRangeEntry(IAreaRangeEntry areaRangeEntry,
            Map<String, String> dimNumberMapping, TransImportContext ctx) {
        // 行列属性
        replaceDimensionHeaders(areaRangeEntry.getRowHeaders(), dimNumberMapping, ctx);
        // Headers on both axes and the row and column dimension lists are all treated as dimension
        // references; each gets a mapped number and a target dimension id.
        replaceDimensionHeaders(areaRangeEntry.getColHeaders(), dimNumberMapping, ctx);
        // 行列维度
        replaceDimensionList(areaRangeEntry.getRowdimensions(), dimNumberMapping, ctx);
        replaceDimensionList(areaRangeEntry.getColdimensions(), dimNumberMapping, ctx);
    }

    /**
     * 替换维度头信息（IHeaderInfo）中的维度引用
     *
     * @param headers 维度头信息列表
     * @param dimNumberMapping 维度编码映射
     * @param ctx 导入上下文
     */
    protected static void replaceDimensionHeaders(List<IHeaderInfo> headers,
            Map<String, String> dimNumberMapping, TransImportContext ctx) {
        // Every header, whatever its type, has its number mapped as a dimension number and its id
        // set from getTargetDimensionId. A header number that names no dimension in the target
        // model ends up with id 0.
        if (CollectionUtils.isEmpty(headers)) {
            return;
        }
        for (IHeaderInfo header : headers) {
            String srcDimNumber = header.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);
            Long tarDimId = getTargetDimensionId(tarDimNumber, ctx);
            header.setId(tarDimId);
            header.setNumber(tarDimNumber);
        }
    }

    /**
     * 替换维度列表（IDimension）中的引用
     *
     * @param dimensions 维度列表
     * @param dimNumberMapping 维度编码映射
     * @param ctx 导入上下文
     */
    protected static void replaceDimensionList(List<IDimension> dimensions,
            Map<String, String> dimNumberMapping, TransImportContext ctx) {
        // For dimension list entries, the id comes from the target model cache by mapped number,
        // and is 0 when the target model has no such dimension.
        if (CollectionUtils.isEmpty(dimensions)) {
            return;
        }
        for (IDimension dimension : dimensions) {
            String srcDimNumber = dimension.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);
            Long tarDimId = getTargetDimensionId(tarDimNumber, ctx);
            dimension.setId(tarDimId);
            dimension.setNumber(tarDimNumber);
        }
    }

    /**
     * 替换动态报表分区设置中的维度和成员
     *
     * @param partitionSetting 分区设置
     * @param dimNumberMapping 维度编码映射
     * @param dimViews 维度视图映射
     * @param ctx 导入上下文
     */
    protected static void replacePartitionSetting(IPartitionSetting partitionSetting,
            Map<String, String> dimNumberMapping, Map<String, Long> dimViews, TransImportContext ctx) {
        // 行分区
        List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
        // Builds the flags "r0", "r1", … and "c0", "c1", … from list positions, the same scheme
        // extractDynamicTemplateReferences uses, so each partition finds the view entry keyed for
        // it.
        if (CollectionUtils.isNotEmpty(rowPartitions)) {
            for (int i = 0; i < rowPartitions.size(); i++) {
                replaceRowColPartitionMembersWithId(rowPartitions.get(i), dimNumberMapping, dimViews,
                        "r" + i, ctx);
            }
        }
        // 列分区
        List<RowColPartition> colPartitions = partitionSetting.getColPartition();
        if (CollectionUtils.isNotEmpty(colPartitions)) {
            for (int i = 0; i < colPartitions.size(); i++) {
                replaceRowColPartitionMembersWithId(colPartitions.get(i), dimNumberMapping, dimViews,
                        "c" + i, ctx);
            }
        }
    }

    /**
     * 替换 RowColPartition 内的维度和成员（只替换编码，不替换 ID）
     */
    protected static void replaceRowColPartitionMembers(RowColPartition partition,
            Map<String, String> dimNumberMapping, TransImportContext ctx) {
        // Number-only rewrite for float partitions of FixTemplateModel areas. Dimension and member
        // numbers are replaced, and a quick-add entry's default parent number is replaced as a
        // variable or a member. Metric members are not visited on this path.
        if (partition == null) {
            return;
        }
        for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
            IDimension dimension = entry.getDimension();
            if (dimension == null) {
                continue;
            }
            String srcDimNumber = dimension.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);
            dimension.setNumber(tarDimNumber);

            List<IDimensionMember> members = entry.getMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (IDimensionMember member : members) {
                    String memNumber = member.getNumber();
                    String newMemNumber = resolveNewMemberNumber(srcDimNumber, tarDimNumber, memNumber, member.getType(), ctx);
                    member.setNumber(newMemNumber);
                }
            }
            // 快速新增维度
            if (entry.isQuickAddNew() && StringUtils.isNotEmpty(entry.getDefaultParentNum())) {
                // The default parent of a quick-add entry is itself a member reference, so it is
                // remapped the same way as sheet cells: any '@' makes it a variable, otherwise it
                // goes through getTargetMemberNumber.
                String parentNum = entry.getDefaultParentNum();
                // 默认父成员需替换为目标体系对应成员
                String newParentNum;
                if (parentNum.contains("@")) {
                    newParentNum = getTargetVarNumber(parentNum, ctx);
                } else {
                    newParentNum = getTargetMemberNumber(srcDimNumber, tarDimNumber, parentNum, ctx);
                }
                entry.setDefaultParentNum(newParentNum);
                dimension.setNumber(tarDimNumber);
            }
        }
    }

    /**
     * 替换 RowColPartition 内的维度和成员（动态模板，包含 id）
     */
    protected static void replaceRowColPartitionMembersWithId(RowColPartition partition,
            Map<String, String> dimNumberMapping, Map<String, Long> dimViews, String suffix,
            TransImportContext ctx) {
        // Id-aware rewrite for dynamic partitions. suffix is the "r"/"c" flag, used with the
        // target dimension number to pick the partition's view id from the rewritten view map.
        if (partition == null) {
            return;
        }
        for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
            IDimension dimension = entry.getDimension();
            if (dimension == null) {
                continue;
            }
            String srcDimNumber = dimension.getNumber();
            String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);

            Long tarDimId = getTargetDimensionId(tarDimNumber, ctx);
            dimension.setId(tarDimId);
            dimension.setNumber(tarDimNumber);

            // The view is looked up once per dimension entry and shared by all its members; metric
            // members below do not use it.
            Long viewId = DimensionViewServiceHelper.getViewId(dimViews, tarDimNumber, suffix);

            List<IDimensionMember> members = entry.getMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (IDimensionMember member : members) {
                    String memNumber = member.getNumber();
                    // For Property-type members with a long number, the id is looked up by long
                    // number while the stored number is resolved from the short number.
                    // extractRowColPartitionMembers likewise records the long number.
                    String memNumberForId = memNumber;
                    // 属性值取 longNumber
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())
                            && StringUtils.isNotBlank(member.getLongNumber())) {
                        memNumberForId = member.getLongNumber();
                    }
                    String newMemNumber = resolveNewMemberNumber(srcDimNumber, tarDimNumber, memNumber, member.getType(), ctx);
                    Long newMemId = resolveNewMemberId(srcDimNumber, tarDimNumber, viewId, memNumberForId, member.getType(), ctx);
                    member.setId(newMemId);
                    member.setNumber(newMemNumber);
                }
            }
        }

        // 度量维度成员
        List<IMetricDimMmeber> metricMembers = partition.getMetricDimMmebers();
        // Metric members are resolved with view id 0, so their id lookup ignores partition views.
        // Their dimension number, member number and id are all updated.
        if (CollectionUtils.isNotEmpty(metricMembers)) {
            for (IMetricDimMmeber metric : metricMembers) {
                String srcDimNumber = metric.getDimnumber();
                String tarDimNumber = dimNumberMapping.getOrDefault(srcDimNumber, srcDimNumber);
                String memNumber = metric.getNumber();
                String newMemNumber = resolveNewMemberNumber(srcDimNumber, tarDimNumber, memNumber, metric.getType(), ctx);

                // 度量维度成员不按视图查找
                Long newMemId = resolveNewMemberId(srcDimNumber, tarDimNumber, 0L, memNumber, metric.getType(), ctx);

                metric.setId(newMemId);
                metric.setDimnumber(tarDimNumber);
                metric.setNumber(newMemNumber);
            }
        }
    }

    // =========================================================================
    // F. 辅助方法 - 映射构建
    // =========================================================================

    /**
     * 构建维度编码映射（源体系编码 → 目标体系编码）。
     * 默认实现：使用源编码不变（无映射）。
     *
     * @param ctx 导入上下文
     * @return 维度编码映射（源→目标），可能为空 Map
     */
    protected static Map<String, String> buildDimNumberMapping(TransImportContext ctx) {
        // 默认空映射：使用源编码不变
        return Collections.emptyMap();
    }

    /**
     * 解析成员在目标体系中的编码（number）
     *
     * @param srcDimNumber 源维度编码
     * @param tarDimNumber 目标维度编码（经过mapping后）
     * @param memNumber 成员编码
     * @param memType 成员类型
     * @param ctx 导入上下文
     * @return 目标体系成员编码
     */
    protected static String resolveNewMemberNumber(String srcDimNumber, String tarDimNumber,
            String memNumber, String memType, TransImportContext ctx) {
        // 默认：使用源编码不变
        return memNumber;
    }

    /**
     * 解析成员在目标体系中的ID
     *
     * @param srcDimNumber 源维度编码
     * @param tarDimNumber 目标维度编码
     * @param viewId 视图ID
     * @param memNumber 成员编码
     * @param memType 成员类型
     * @param ctx 导入上下文
     * @return 目标体系成员ID，找不到返回0
     */
    protected static Long resolveNewMemberId(String srcDimNumber, String tarDimNumber,
            Long viewId, String memNumber, String memType, TransImportContext ctx) {
        // Picks an id by type, in this order. A blank number gives 0, and a SysVar "@SYS_CUR"
        // gives the F7Constant system-variable id. The Property type looks up a property value
        // under the source dimension number. The Var type, or any '@', goes to getTargetVarId.
        // Everything else is a member lookup in the target dimension and view, and each lookup
        // returns 0 when nothing is found.
        if (StringUtils.isBlank(memNumber)) {
            return 0L;
        }
        // 系统变量
        if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(memType)
                && "@SYS_CUR".equals(memNumber)) {
            return F7Constant.ENTITY_SYSTEM_VAR_ID;
        }
        // 属性值
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)) {
            // Property values are looked up under the source dimension number, not the mapped one,
            // in the context's member property cache.
            return getTargetPropertyValueId(srcDimNumber, memNumber, ctx);
        }
        // 变量成员（含@或Type=Var）
        if (RangeF7PropertyCataEnum.Var.getIndex().equals(memType)
                || memNumber.contains("@")) {
            return getTargetVarId(memNumber, ctx);
        }
        // 普通维度成员
        return getTargetMemberId(tarDimNumber, viewId, memNumber, ctx);
    }

    // =========================================================================
    // G. 辅助方法 - 源编码→目标体系映射
    // =========================================================================

    /**
     * 获取目标体系中维度的ID
     *
     * @param dimNumber 目标维度编码
     * @param ctx 导入上下文
     * @return 目标体系维度ID，找不到返回0
     */
    protected static Long getTargetDimensionId(String dimNumber, TransImportContext ctx) {
        // Reads from the target model cache held by the context. An unknown dimension number gives
        // 0 rather than null.
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        Dimension dimension = tarModelCache.getDimension(dimNumber);
        return dimension != null ? dimension.getId() : 0L;
    }

    /**
     * 获取目标体系中成员的ID
     *
     * @param dimNumber 目标维度编码
     * @param viewId 视图ID，null表示默认视图
     * @param memNumber 目标体系成员编码
     * @param ctx 导入上下文
     * @return 目标体系成员ID，找不到返回0
     */
    protected static Long getTargetMemberId(String dimNumber, Long viewId, String memNumber,
            TransImportContext ctx) {
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        // A null view id becomes 0 for the cache lookup, the same value used for metric members. A
        // missing member yields 0.
        Long lookupViewId = viewId == null ? 0L : viewId;
        Member member = tarModelCache.getMember(dimNumber, lookupViewId, memNumber);
        return member != null ? member.getId() : 0L;
    }

    /**
     * 获取目标体系中成员的编码
     *
     * @param srcDimNumber 源维度编码
     * @param tarDimNumber 目标维度编码
     * @param memNumber 源成员编码
     * @param ctx 导入上下文
     * @return 目标体系成员编码
     */
    protected static String getTargetMemberNumber(String srcDimNumber, String tarDimNumber,
            String memNumber, TransImportContext ctx) {
        // 默认使用源编码不变
        return memNumber;
    }

    /**
     * 获取目标体系中变量的编码
     *
     * @param varNumber 源变量编码
     * @param ctx 导入上下文
     * @return 目标变量编码（默认返回原编码）
     */
    protected static String getTargetVarNumber(String varNumber, TransImportContext ctx) {
        // 变量编码直接复用
        return varNumber;
    }

    /**
     * 获取目标体系中变量的ID
     *
     * @param varNumber 源变量编码
     * @param ctx 导入上下文
     * @return 目标变量ID，找不到返回0
     */
    protected static Long getTargetVarId(String varNumber, TransImportContext ctx) {
        // Reverse lookup over the context's id→number variable map: the first entry whose number
        // equals varNumber wins, so {301: "@Year"} gives 301 for "@Year". An empty map or no match
        // gives 0.
        Map<Long, String> varInfoMap = ctx.getVarInfoMap();
        if (MapUtils.isEmpty(varInfoMap)) {
            return 0L;
        }
        for (Map.Entry<Long, String> entry : varInfoMap.entrySet()) {
            if (varNumber.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 0L;
    }

    /**
     * 获取目标体系中属性值的ID
     *
     * @param dimNumber 维度编码
     * @param propValueNumber 属性值编码
     * @param ctx 导入上下文
     * @return 目标属性值ID，找不到返回0
     */
    protected static Long getTargetPropertyValueId(String dimNumber, String propValueNumber,
            TransImportContext ctx) {
        // Without a member property cache, or when the cache has no value for the dimension and
        // number, 0 is returned.
        if (ctx.getMemberPropCache() != null) {
            CustomPropertyValue propValue = ctx.getMemberPropCache().getPropertyValue(dimNumber, propValueNumber);
            if (propValue != null) {
                return propValue.getId();
            }
        }
        return 0L;
    }

    /**
     * 从 meta 中通过源数据集ID找到 datasetNumber
     * <p>
     * meta 结构：metaDTO.getDatasetMap() → 源ID→编码
     * </p>
     *
     * @param srcDatasetId 源数据集ID
     * @param ctx 导入上下文
     * @return 源数据集编码，找不到返回null
     */
    protected static String getDatasetNumberFromMeta(Long srcDatasetId, TransImportContext ctx) {
        // The meta dataset map is keyed by source dataset id and holds numbers. A missing meta,
        // map or key all yield null, which makes replaceTemplateBaseInfo keep the source id.
        if (ctx.getMetaDTO() != null && ctx.getMetaDTO().getDatasetMap() != null) {
            return (String) ctx.getMetaDTO().getDatasetMap().get(srcDatasetId);
        }
        return null;
    }

    /**
     * 通过 meta 中的 datasetNumber 找到目标体系的 datasetId
     * <p>
     * 使用 ctx.getDatasetMap()（存储 目标ID → 编码）反向查找
     * </p>
     *
     * @param datasetNumber 数据集编码（来自源体系meta）
     * @param ctx 导入上下文
     * @return 目标数据集ID，找不到返回null
     * @throws IllegalStateException 如果ctx.getDatasetMap()为空
     */
    protected static Long getTargetDatasetId(String datasetNumber, TransImportContext ctx) {
        // A null number or context returns null, so the caller keeps the source dataset id.
        if (datasetNumber == null || ctx == null) {
            return null;
        }
        Map<Long, String> datasetMap = ctx.getDatasetMap();
        // An empty context dataset map throws, which aborts replaceData for any template whose
        // dataset number was found in meta.
        if (MapUtils.isEmpty(datasetMap)) {
            throw new IllegalStateException(
                    ResManager.loadKDString("导入上下文中 datasetMap 未初始化",
                            "TemplateTransferHelper_6",
                            "epm-eb-business"));
        }
        // datasetMap: ID→number，反向查找 number→ID
        for (Map.Entry<Long, String> entry : datasetMap.entrySet()) {
            // Linear reverse scan of the id→number map. If several target ids share a number, the
            // first in the map's iteration order is returned.
            if (datasetNumber.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 根据 viewId 从 meta 中获取 viewNumber
     * <p>
     * meta 结构：metaDTO.extParam.get("viewIdNumberMap") → Map<Object, Object> viewId→viewNumber
     * </p>
     *
     * @param dimNumber 维度编码
     * @param viewId 视图ID
     * @param ctx 导入上下文
     * @return 视图编码，找不到返回null
     */
    protected static String getViewNumberFromMeta(String dimNumber, Long viewId,
            TransImportContext ctx) {
        // A null or 0 id means no view and returns null before any meta access. The dimension
        // number plays no part in the lookup key.
        if (viewId == null || viewId == 0L) {
            return null;
        }
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO != null && metaDTO.getExtParam() != null) {
            Map<String, Object> extParam = metaDTO.getExtParam();
            Object viewMapObj = extParam.get("viewIdNumberMap");
            if (viewMapObj instanceof Map) {
                Map<Object, Object> viewIdNumberMap = (Map<Object, Object>) viewMapObj;
                // 支持 Long、String 两种 key 类型
                Object number = viewIdNumberMap.get(viewId);
                // The meta map may hold ids as Long or as strings, so the Long key is tried first
                // and then its decimal form, for example 7001L and then "7001". A found value is
                // returned via String.valueOf.
                if (number == null) {
                    number = viewIdNumberMap.get(String.valueOf(viewId));
                }
                if (number != null) {
                    return String.valueOf(number);
                }
            }
        }
        return null;
    }

    /**
     * 校验fdata（模板JSON）中引用的维度视图在目标环境的存在性。
     * <p>
     * {@link #replaceDimensionViews} 在视图查找失败时会静默把 value 设为 0。
     * 该方法在替换前完成同样的映射（dimNumber → tarDimNumber → srcViewNumber → tarViewId），
     * 找不到目标视图则用指定的错误消息收集错误，便于前端展示给用户。
     *
     * @param fdata 模板源数据JSON字符串
     * @param ctx 导入上下文
     * @return 错误消息列表（为空表示全部命中）
     */
    public static List<String> validateDimensionViews(String fdata, TransImportContext ctx) {
        // Runs the same key split and lookup chain as replaceDimensionViews without changing
        // anything, turning each failure into a localized message. Blank or unparsable FDATA and
        // an empty view map give an empty list, which means all views were found.
        List<String> errors = new ArrayList<>();
        if (StringUtils.isBlank(fdata)) {
            return errors;
        }
        ITemplateModel templateModel;
        try {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(fdata);
        } catch (Exception e) {
            log.warn("校验视图存在性时解析FDATA失败", e);
            return errors;
        }
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        if (MapUtils.isEmpty(dimViews)) {
            return errors;
        }
        Map<String, Map<String, Long>> tarDimViewMap = ctx.getDimViewMap();
        Map<String, String> dimNumberMapping = buildDimNumberMapping(ctx);

        Set<String> reported = new HashSet<>(8);
        for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
            Long srcViewId = entry.getValue();
            // Entries whose source view id is null or 0 reference no view and are not checked.
            if (srcViewId == null || srcViewId == 0L) {
                continue;
            }
            String srcKey = entry.getKey();
            // A key equal to the text "null" cannot be split into a dimension number, so it is
            // logged and skipped.
            if ("null".equals(srcKey)) {
                log.error("srcKey is null");
                continue;
            }
            String pureDimNumber = srcKey.contains("_")
                    ? srcKey.substring(0, srcKey.lastIndexOf('_'))
                    : srcKey;
            String tarDimNumber = dimNumberMapping.getOrDefault(pureDimNumber, pureDimNumber);

            String srcViewNumber = getViewNumberFromMeta(pureDimNumber, srcViewId, ctx);
            // When the source id has no number in meta, the message names only the dimension. The
            // dedup key then uses the id, such as "Entity#7001", so two keys of the same dimension
            // pointing to view 7001 are reported once.
            if (StringUtils.isBlank(srcViewNumber)) {
                String dedupKey = tarDimNumber + "#" + srcViewId;
                if (reported.add(dedupKey)) {
                    errors.add(
                            ResManager.loadResFormat(
                                    "维度%1关联的视图在目标体系不存在。",
                                    "TemplateTransferHelper_7",
                                    "epm-eb-business",
                                    tarDimNumber));
                }
                continue;
            }

            // Once the view number is known, dedup is by target dimension and view number;
            // "Entity#V01" covers both "Entity_r0" and "Entity_c1". A pair already reported is
            // skipped before the target lookup.
            String dedupKey = tarDimNumber + "#" + srcViewNumber;
            if (reported.contains(dedupKey)) {
                continue;
            }

            Map<String, Long> viewMap = tarDimViewMap == null ? null : tarDimViewMap.get(tarDimNumber);
            Long tarViewId = viewMap == null ? null : viewMap.get(srcViewNumber);
            // A dimension missing from the target view map, an unknown view number, or a stored id
            // of 0 all count as absent and are reported with both the dimension and the view
            // number.
            if (tarViewId == null || tarViewId == 0L) {
                reported.add(dedupKey);
                errors.add(
                        ResManager.loadResFormat(
                                "维度%1关联的视图%2在目标体系不存在。",
                                "TemplateTransferHelper_8",
                                "epm-eb-business",
                                tarDimNumber, srcViewNumber));
            }
        }
        return errors;
    }

    /**
     * 校验模板发布表引用的维度关系结构是否一致
     * <p>
     * 将导入数据包中的 TEMPLATE_RELATION 发布数据与导出的维度关系结构
     * 和目标系统的维度关系结构进行对比。
     * <p>
     * 校验逻辑：
     * <ul>
     *   <li>FBASEDATAID = 源维度关系ID</li>
     *   <li>srcStruct = 源维度关系的 entries</li>
     *   <li>tarStruct = 目标维度关系的 entries（通过编码匹配）</li>
     *   <li>找到目标关系 → 比较两个 entries 列表是否一致（维度顺序、维度属性、视图）</li>
     *   <li>找不到 → 校验失败</li>
     * </ul>
     *
     * @param rowData 模板行数据（子表含 TEMPLATE_RELATION 维度关系数据）
     * @param ctx 导入上下文
     * @return 错误信息列表（为空表示全部一致）
     */
    public static List<String> validateDimRelations(DataTransDTO rowData, TransImportContext ctx) {
        // For each TEMPLATE_RELATION child row, checks three things: the referenced dimension
        // relation exists in the exported data, a relation with the same number exists in the
        // target model, and both have the same entry structure. Missing children, relation rows,
        // meta extParam or exported relations end the check early with no errors.
        List<String> errors = new ArrayList<>();
        Map<String, List<DataTransDTO>> children = rowData.getChildren();
        if (children == null) {
            return errors;
        }
        List<DataTransDTO> relationList = children.get(TableRelationEnum.TEMPLATE_RELATION.name());
        if (CollectionUtils.isEmpty(relationList)) {
            return errors;
        }

        // 从导出数据获取源维度关系结构
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            return errors;
        }
        // Exported relations are maps with "id", "number" and "entries". Each entry is a map
        // holding "dimNumber", "propNumber" and "viewNumbers", the same shape
        // queryTargetDimRelationStructures builds for the target.
        List<Map<String, Object>> srcDimRelations =
                (List<Map<String, Object>>) metaDTO.getExtParam().get("dimRelations");
        if (CollectionUtils.isEmpty(srcDimRelations)) {
            return errors;
        }

        // 构建源维度关系结构映射：dimRelationId → entries
        Map<Long, List<Map<String, Object>>> srcRelationStructMap = new HashMap<>(srcDimRelations.size());
        // Relations lacking an id or entries are left out of this map, so rows referencing them
        // are reported as not found in the exported data.
        for (Map<String, Object> srcRelation : srcDimRelations) {
            Long id = getLongValue(srcRelation, "id");
            List<Map<String, Object>> entries = (List<Map<String, Object>>) srcRelation.get("entries");
            if (id != null && entries != null) {
                srcRelationStructMap.put(id, entries);
            }
        }

        // 查询目标系统的维度关系结构（返回 Map<tarRelationId, entriesList> 和 Map<number, tarRelationId>）
        long modelId = ctx.getModelId();
        // Target structures and numbers are queried once per call, covering every relation of the
        // model, and reused for all rows. Each call still runs several queries.
        Map<Long, List<Map<String, Object>>> tarRelationStructures = queryTargetDimRelationStructures(modelId);
        Map<String, Long> tarRelationNumberMap = queryTargetDimRelationNumbers(modelId);

        // 对每条维度关系引用进行校验
        for (DataTransDTO relation : relationList) {
            Map<String, Object> rawData = relation.getRawData();
            if (rawData == null) {
                continue;
            }
            // FBASEDATAID holds the source relation id; rows with no id, or with 0, reference no
            // relation and are skipped.
            Long srcBaseDataId = getLongValue(rawData, "FBASEDATAID");
            if (srcBaseDataId == null || srcBaseDataId == 0L) {
                continue;
            }

            // 获取源维度关系的 entries
            List<Map<String, Object>> srcEntries = srcRelationStructMap.get(srcBaseDataId);
            // 检查源数据中是否存在该 srcBaseDataId
            if (srcEntries == null) {
                errors.add(
                        ResManager.loadResFormat(
                                "维度关系%1在导出数据中未找到",
                                "TemplateTransferHelper_3",
                                "epm-eb-business", srcBaseDataId));
                continue;
            }

            // 获取源维度关系编码
            String srcNumber = null;
            // The number is found by rescanning the exported list, since the map built above keeps
            // only entries.
            for (Map<String, Object> srcRelation : srcDimRelations) {
                Long id = getLongValue(srcRelation, "id");
                if (srcBaseDataId.equals(id)) {
                    srcNumber = (String) srcRelation.get("number");
                    break;
                }
            }

            // 通过源维度关系编码 找到目标系统对应维度关系ID
            if (StringUtils.isBlank(srcNumber) || !tarRelationNumberMap.containsKey(srcNumber)) {
                // A row fails here when the exported relation has no number or no target relation
                // shares it. Each failing row adds one message and the loop moves on.
                errors.add(
                        ResManager.loadResFormat(
                                "维度关系编码%1在目标体系中不存在",
                                "TemplateTransferHelper_4",
                                "epm-eb-business", srcNumber));
                continue;
            }
            // 找到目标体系对应维度关系ID，再到目标体系查找维度关系结构
            Long tarRelationId = tarRelationNumberMap.get(srcNumber);
            List<Map<String, Object>> tarEntries = tarRelationStructures.get(tarRelationId);

            // 比较 entries 结构（维度顺序、维度属性、视图是否一致）
            if (tarEntries == null || !entriesMatch(srcEntries, tarEntries)) {
                // A target relation with no entries is reported the same way as one whose entries
                // differ.
                errors.add(
                        ResManager.loadResFormat(
                                "维度关系%1的结构配置不一致",
                                "TemplateTransferHelper_5",
                                "epm-eb-business", srcNumber));
                continue;
            }
        }
        return errors;
    }

    /** 查询目标系统中所有维度关系的 编码→ID 映射 */
    protected static Map<String, Long> queryTargetDimRelationNumbers(long modelId) {
        // Maps number to id for all relations of the model. If two rows share a number, the later
        // row read overwrites the earlier.
        Map<String, Long> numberMap = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fnumber FROM t_eb_dimensionrelation WHERE fmodelid=?", modelId);
        try (DataSet ds = DB.queryDataSet("queryTargetDimRelationNumbers", BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                numberMap.put(row.getString("fnumber"), row.getLong("fid"));
            }
        }
        return numberMap;
    }

    /**
     * 校验模板目录路径是否在目标体系中存在
     * <p>
     * 沿目录层级向上逐级校验：
     * - 如果目标体系中存在相同编码的目录，比较父级结构是否一致
     * - 如果目标体系中不存在，则允许创建，继续校验上级目录
     *
     * @param srcRawData 源模板发布表单原始数据
     * @param ctx 导入上下文
     * @return 错误信息列表（为空表示校验通过）
     */
    public static List<String> validateCatalogPath(Map<String, Object> srcRawData, TransImportContext ctx) {
        List<String> errors = new ArrayList<>();
        // Walks from the template's catalog up through its exported parents. A catalog that exists
        // in the target by number must have a parent with the same number there. Catalogs absent
        // from the target pass, since syncTemplateCatalogs can create them. A missing catalog id
        // is itself an error.
        Long srcCatalogId = getLongValue(srcRawData, "FTEMPLATECATALOGID");
        if (srcCatalogId == null || srcCatalogId == 0L) {
            errors.add(
                    ResManager.loadKDString("模板目录不能为空",
                            "TemplateTransferHelper_2",
                            "epm-eb-business"));
            return errors;
        }

        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            return errors;
        }
        List<Map<String, Object>> catalogs =
                (List<Map<String, Object>>) metaDTO.getExtParam().get("catalogs");
        if (CollectionUtils.isEmpty(catalogs)) {
            return errors;
        }

        // 构建源目录数据 id→catalogMap
        Map<Long, Map<String, Object>> srcCatalogById = new HashMap<>(catalogs.size());
        // Exported catalogs are keyed by FID; rows whose FID is not numeric are ignored.
        for (Map<String, Object> catalog : catalogs) {
            Long id = getLongValue(catalog, "FID");
            if (id != null) {
                srcCatalogById.put(id, catalog);
            }
        }

        // 沿目录层级向上逐级校验
        Long currentId = srcCatalogId;
        long modelId = ctx.getModelId();
        // The walk ends at a root (parent null or 0), at a parent id missing from the export, at a
        // catalog with a blank number, or at the first mismatch.
        while (currentId != null && currentId > 0) {
            Map<String, Object> srcCatalog = srcCatalogById.get(currentId);
            if (srcCatalog == null) {
                break;
            }
            String number = getStringValue(srcCatalog, "FNUMBER");
            Long srcParentId = getLongValue(srcCatalog, "FPARENTID");

            if (StringUtils.isBlank(number)) {
                break;
            }

            // 在目标体系中查询是否存在相同编码的目录
            Long tarCatalogId = queryTargetCatalogId(modelId, number);
            if (tarCatalogId != null) {
                // 存在：校验父级结构是否一致
                String tarParentNumber = queryTargetCatalogParentNumber(tarCatalogId);
                // A root catalog compares with an empty parent number, and the target side also
                // gives "" for a root, so two roots match. For example, source "C2" under "C1"
                // against target "C2" under "X" gives the error for "C2".
                String srcParentNumber = "";
                if (srcParentId != null && srcParentId > 0) {
                    Map<String, Object> srcParent = srcCatalogById.get(srcParentId);
                    if (srcParent != null) {
                        srcParentNumber = getStringValue(srcParent, "FNUMBER");
                    }
                }
                // Both sides are trimmed and null becomes empty, so a null and a blank parent
                // number count as equal.
                if (!StringUtils.equals(
                        StringUtils.trimToEmpty(srcParentNumber),
                        StringUtils.trimToEmpty(tarParentNumber))) {
                    errors.add(
                            ResManager.loadResFormat(
                                    "目录%1的父级结构不一致，无法导入",
                                    "TemplateTransferHelper_1",
                                    "epm-eb-business", number));
                    break;
                }
            }
            // 继续校验上级目录
            currentId = srcParentId;
        }

        return errors;
    }

    /** 根据模型ID和编码查询目标体系中目录ID */
    protected static Long queryTargetCatalogId(long modelId, String number) {
        // Returns the first matching id or null. The query is limited to the given model, so
        // catalogs of other models with the same number are ignored.
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid FROM t_eb_templatecatalog WHERE fmodelid=? AND fnumber=?", modelId, number);
        try (DataSet ds = DB.queryDataSet("queryTargetCatalogId", BgFormConstant.DBROUTE, sql)) {
            if (ds.hasNext()) {
                return ds.next().getLong("fid");
            }
            return null;
        }
    }

    /** 查询目标体系中目录的父级编码 */
    protected static String queryTargetCatalogParentNumber(Long catalogId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(
                "SELECT p.fnumber FROM t_eb_templatecatalog c "
                + "LEFT JOIN t_eb_templatecatalog p ON c.fparentid=p.fid "
                + "WHERE c.fid=?",
                catalogId);
        // The left join keeps catalogs without a parent, whose parent number comes back null. An
        // unknown catalog id gives "".
        try (DataSet ds = DB.queryDataSet("queryTargetCatalogParentNumber", BgFormConstant.DBROUTE, sql)) {
            if (ds.hasNext()) {
                return ds.next().getString("fnumber");
            }
            return "";
        }
    }

    /**
     * 同步模板目录数据
     * <p>
     * 处理流程：
     * 1. 从 extParam 读取源目录数据
     * 2. 收集需要导入的目录及其所有父级目录
     * 3. 按层级从父到子创建目录（编码已存在则不创建）
     * 4. 构建源目录ID → 目标目录ID 映射，存入 ctx.bizParam 供后续目录ID替换使用
     *
     * @param extParam MetaTransDTO.extParam
     * @param ctx 导入上下文
     * @param neededCatalogIds 实际被引用的目录ID集合
     */
    public static void syncTemplateCatalogs(Map<String, Object> extParam, TransImportContext ctx, Set<Long> neededCatalogIds) {
        // Creates in the target model the catalogs that templates reference, plus all their
        // ancestors, reusing catalogs whose number already exists. It records a source→target id
        // map in bizParam under "catalogIdMapping" for replaceTemplateBaseInfo. Nothing is done
        // when either the exported catalog list or the needed ids are empty.
        List<Map<String, Object>> catalogs = (List<Map<String, Object>>) extParam.get("catalogs");
        if (CollectionUtils.isEmpty(catalogs) || CollectionUtils.isEmpty(neededCatalogIds)) {
            return;
        }

        long modelId = ctx.getModelId();

        // 构建源目录数据 id→catalogMap
        Map<Long, Map<String, Object>> srcCatalogById = new HashMap<>(catalogs.size());
        for (Map<String, Object> catalog : catalogs) {
            Long id = getLongValue(catalog, "FID");
            if (id != null) {
                srcCatalogById.put(id, catalog);
            }
        }

        // 1. 收集需要导入的目录及其所有父级目录
        Set<Long> requiredIds = new HashSet<>(neededCatalogIds.size() * 3);
        // Climbs each needed catalog's parent chain, collecting ids; needed {30} with parents
        // 30→20→10→0 gives {30, 20, 10}. A chain stops at a root, at an id absent from the export
        // (that id is still added), or at an id already collected.
        for (Long catalogId : neededCatalogIds) {
            Long currentId = catalogId;
            while (currentId != null && currentId > 0) {
                // Stopping on an id already present means shared ancestors are walked once and a
                // parent loop cannot repeat forever.
                if (!requiredIds.add(currentId)) {
                    break;
                }
                Map<String, Object> catalog = srcCatalogById.get(currentId);
                if (catalog == null) {
                    break;
                }
                currentId = getLongValue(catalog, "FPARENTID");
            }
        }

        // 2. 筛选出所有需要导入的目录数据
        List<Map<String, Object>> neededCatalogs = catalogs.stream()
                .filter(c -> requiredIds.contains(getLongValue(c, "FID")))
                .collect(Collectors.toList());

        // 3. 批量查询目标系统已有目录（按 FNUMBER 映射）
        Set<String> srcCatalogNumbers = neededCatalogs.stream()
                .map(c -> getStringValue(c, "FNUMBER"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // One query fetches existing target catalogs for all needed numbers. The map is updated as
        // catalogs are created, so later rows with the same number reuse the new id.
        Map<String, Long> tarCatalogMap = queryExistingCatalogs(modelId, srcCatalogNumbers);

        // 4. 按父子层级排序（父目录在前）
        List<Map<String, Object>> sortedCatalogs = sortCatalogsByHierarchy(neededCatalogs, srcCatalogById);

        // 5. 逐个处理：编码已存在则映射到已有ID，否则创建
        Map<Long, Long> catalogIdMapping = new HashMap<>(neededCatalogs.size());
        // Rows are handled parents first, so when a child is created its parent's target id is
        // already in catalogIdMapping, whether the parent was created or matched by number.
        for (Map<String, Object> catalog : sortedCatalogs) {
            Long srcId = getLongValue(catalog, "FID");
            String number = getStringValue(catalog, "FNUMBER");
            String name = getStringValue(catalog, "FNAME");
            Long srcParentId = getLongValue(catalog, "FPARENTID");

            // 目标体系已存在：编码一致，无需创建
            if (tarCatalogMap.containsKey(number)) {
                // A catalog whose number already exists in the target is not created. Its source
                // id is mapped to the existing target id, and its target parent is not compared.
                catalogIdMapping.put(srcId, tarCatalogMap.get(number));
                continue;
            }

            // 构建目标父目录ID
            Long tarParentId = 0L;
            // A parent missing from the mapping, for example one that was not exported, falls back
            // to 0 for the new catalog's parent.
            if (srcParentId != null && srcParentId > 0) {
                // 父级已被处理并记录在映射中（源父ID → 目标父ID）
                tarParentId = catalogIdMapping.getOrDefault(srcParentId, 0L);
            }

            // 创建新目录
            Long newCatalogId = createCatalog(modelId, tarParentId, catalog);
            // The new id is recorded by source id, for children, and by number, for later rows
            // with the same number.
            catalogIdMapping.put(srcId, newCatalogId);
            // 更新缓存（供同轮后续同编码处理）
            tarCatalogMap.put(number, newCatalogId);
        }

        // 存入 ctx.bizParam，供后续 replaceTemplateBaseInfo 使用
        Map<String, Object> bizParam = ctx.getBizParam();
        // A context without bizParam gets a new map, so the mapping has somewhere to be stored.
        if (bizParam == null) {
            bizParam = new HashMap<>(8);
            ctx.setBizParam(bizParam);
        }
        bizParam.put("catalogIdMapping", catalogIdMapping);
    }

    /**
     * 批量查询目标系统中已存在的目录（按编码）
     */
    protected static Map<String, Long> queryExistingCatalogs(long modelId, Set<String> numbers) {
        // Returns a number→id map for this model. An empty number set returns before any SQL is
        // built.
        Map<String, Long> result = new HashMap<>(numbers.size());
        if (CollectionUtils.isEmpty(numbers)) {
            return result;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "SELECT FID, FNUMBER FROM t_eb_templatecatalog WHERE FMODELID=?",
                modelId);
        sqlBuilder.append(" AND ");
        sqlBuilder.appendIn("FNUMBER", numbers.toArray(new String[0]));
        try (DataSet ds = DB.queryDataSet(TemplateTransferHelper.class.getName(),
                BgFormConstant.DBROUTE, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Columns are read by position, 0 = FID and 1 = FNUMBER, matching the SELECT
                // order.
                Long id = row.getLong(0);
                String number = row.getString(1);
                result.put(number, id);
            }
        }
        return result;
    }

    /**
     * 按父子层级排序目录（父目录在前，子目录在后）
     */
    protected static List<Map<String, Object>> sortCatalogsByHierarchy(
            List<Map<String, Object>> catalogs, Map<Long, Map<String, Object>> srcCatalogById) {
        // Orders catalogs breadth-first from the roots. A catalog is a root when its parent is
        // null, 0, or not among the exported catalogs. Each dequeued catalog scans the whole list
        // for its children, so the cost grows with the square of the list size. The visited set
        // keeps a catalog from being queued twice.
        List<Map<String, Object>> sorted = new ArrayList<>(catalogs.size());
        Set<Long> visited = new HashSet<>(catalogs.size());
        Queue<Map<String, Object>> queue = new LinkedList<>();

        // 先放入根目录
        for (Map<String, Object> catalog : catalogs) {
            Long parentId = getLongValue(catalog, "FPARENTID");
            if (parentId == null || parentId == 0 || !srcCatalogById.containsKey(parentId)) {
                Long id = getLongValue(catalog, "FID");
                if (id != null) {
                    queue.add(catalog);
                    visited.add(id);
                }
            }
        }

        // BFS 按层级排序
        while (!queue.isEmpty()) {
            Map<String, Object> current = queue.poll();
            sorted.add(current);
            Long currentId = getLongValue(current, "FID");
            for (Map<String, Object> catalog : catalogs) {
                Long parentId = getLongValue(catalog, "FPARENTID");
                Long id = getLongValue(catalog, "FID");
                // A child is enqueued only when it has an FID that visited has not seen; rows
                // without an FID are never queued here.
                if (currentId != null && currentId.equals(parentId) && id != null && visited.add(id)) {
                    queue.add(catalog);
                }
            }
        }

        // 层级遍历未覆盖到的目录放入末尾
        for (Map<String, Object> catalog : catalogs) {
            // Catalogs unreachable from any root, such as those in a parent loop, are appended in
            // input order so none are lost. Their parents may then come after them.
            Long id = getLongValue(catalog, "FID");
            if (id != null && !visited.contains(id)) {
                sorted.add(catalog);
            }
        }

        return sorted;
    }

    /**
     * 在目标数据库中创建目录记录
     */
    protected static Long createCatalog(long modelId, Long parentId, Map<String, Object> catalogData) {
        // Inserts one catalog row with a fresh id, the target model and the given parent, copying
        // every other column the target table has from the exported row. It then inserts one
        // language row per exported "_langs" entry, linked by the same FID.
        Long newId = ID.genLongId();

        // 查询目标表字段元数据
        Map<String, String> fieldTypeMap = (Map<String, String>) DB.getFieldInfo(BgFormConstant.DBROUTE, "t_eb_templatecatalog")
                .stream().collect(Collectors.toMap(f -> ((FieldInfo) f).getFieldName().toUpperCase(), f -> ((FieldInfo) f).getDataType().toLowerCase(), (v1, v2) -> v1));

        // Column names from the field info are upper-cased and types lower-cased. If names repeat
        // after upper-casing, the merge function keeps the first type.
        List<String> insertFields = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // FID, FMODELID and FPARENTID are set from the arguments and skipped in the column loop,
        // so exported values for them never reach the insert.
        insertFields.add("FID");
        params.add(newId);

        insertFields.add("FMODELID");
        params.add(modelId);

        insertFields.add("FPARENTID");
        params.add(parentId);

        // 从源数据中提取字段
        for (Map.Entry<String, String> entry : fieldTypeMap.entrySet()) {
            String upperCol = entry.getKey();
            String dataType = entry.getValue();

            if ("FID".equals(upperCol) || "FMODELID".equals(upperCol) || "FPARENTID".equals(upperCol)) {
                continue;
            }

            // Exported values are matched to columns case-insensitively via getStyleFieldValue.
            // Columns the export lacks, or holds as null, are left out of the insert.
            Object value = getStyleFieldValue(catalogData, upperCol);
            if (value != null) {
                insertFields.add(upperCol);
                // For date-like column types, a string is parsed with Timestamp.valueOf, which
                // expects the JDBC timestamp escape format. A string it rejects is passed through
                // unchanged.
                if (value instanceof String && (dataType.contains("timestamp") || dataType.contains("datetime") || dataType.contains("date"))) {
                    try {
                        params.add(java.sql.Timestamp.valueOf((String) value));
                    } catch (IllegalArgumentException e) {
                        params.add(value);
                    }
                } else if (value instanceof Long && (dataType.contains("timestamp") || dataType.contains("datetime") || dataType.contains("date"))) {
                    // A Long in a date-like column is taken as epoch milliseconds; 0L becomes the
                    // epoch instant.
                    params.add(new java.sql.Timestamp((Long) value));
                } else {
                    params.add(value);
                }
            }
        }

        // Column names and placeholders come from the same insertFields list, so they stay aligned
        // with params whatever order the field-info map iterates in.
        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("INSERT INTO t_eb_templatecatalog (" + fieldStr + ") VALUES (" + placeholders + ")", params.toArray());
        DB.execute(BgFormConstant.DBROUTE, sqlBuilder);

        // 创建目录语言
        List<Map<String, Object>> langs = (List<Map<String, Object>>) catalogData.get("_langs");
        // Each language row gets its own new string primary key, while FID ties it to the new
        // catalog.
        if (CollectionUtils.isNotEmpty(langs)) {
            for (Map<String, Object> lang : langs) {
                String pkid = GlobalIdUtil.genStringId();
                String langName = getStringValue(lang, "FNAME");
                String fullName = getStringValue(lang, "FFULLNAME");
                String localeId = getStringValue(lang, "FLOCALEID");
                SqlBuilder langSql = new SqlBuilder();
                langSql.append("INSERT INTO t_eb_templatecatalog_l (FID, FPKID, FNAME, FFULLNAME, FLOCALEID) VALUES (?,?,?,?,?)",
                        newId, pkid, langName, fullName, localeId);
                DB.execute(BgFormConstant.DBROUTE, langSql);
            }
        }

        return newId;
    }

    /**
     * 同步模板样式(样式)数据
     * <p>
     * 处理流程：
     * 1. 从 extParam 读取源样式数据
     * 2. 批量查询目标系统已有样式（按 FNUMBER 映射，FMODEL = modelId）
     * 3. 编码不存在则创建新样式/语言，编码已存在则删除后重新创建
     *
     * @param extParam MetaTransDTO.extParam
     * @param ctx 导入上下文
     * @param neededStyleNumbers 实际被依赖的样式编码集合
     */
    public static void syncTemplateStyles(Map<String, Object> extParam, TransImportContext ctx,
            Set<String> neededStyleNumbers) {
        // Recreates the needed styles in the target model. Each exported style whose number is
        // needed is inserted with a new id, after any target style with that number has been
        // deleted along with its language rows. The target's default flag is copied over before
        // deletion, so an existing default stays the default.
        List<Map<String, Object>> styles = (List<Map<String, Object>>) extParam.get("styles");
        if (CollectionUtils.isEmpty(styles) || CollectionUtils.isEmpty(neededStyleNumbers)) {
            return;
        }

        long modelId = ctx.getModelId();

        // 收集需要导入的样式（按编码匹配）
        List<Map<String, Object>> neededStyles = styles.stream()
                .filter(s -> neededStyleNumbers.contains(getStringValue(s, "FNUMBER")))
                .collect(Collectors.toList());

        // Needed numbers with no exported style are ignored; if none match, no queries run.
        if (CollectionUtils.isEmpty(neededStyles)) {
            return;
        }

        // 查询目标系统已有样式（按 FNUMBER 映射，FMODEL = modelId）
        Map<String, Long> tarStyleNumberMap = queryExistingStyles(modelId, neededStyleNumbers);
        // 查询目标系统已有样式的默认状态（FISDEFAULT），用于删除后恢复
        Map<String, String> tarStyleIsDefaultMap = queryExistingStylesIsDefault(modelId, neededStyleNumbers);

        for (Map<String, Object> style : neededStyles) {
            String number = getStringValue(style, "FNUMBER");
            String name = getStringValue(style, "FNAME");
            List<Map<String, Object>> styleLangs = (List<Map<String, Object>>) style.get("_langs");

            // A style without a number never matches an existing one and is created new.
            Long existingStyleId = number == null ? null : tarStyleNumberMap.get(number);

            if (existingStyleId != null) {
                // 编码相同：删除已有关联语言和样式，再新建
                // 补充 FISDEFAULT：将目标系统已有样式的默认状态赋给源数据
                String tarIsDefault = tarStyleIsDefaultMap.get(number);
                // The target's FISDEFAULT overwrites the value in the exported map itself.
                // createStyle then inserts it and, when it is "1", clears the flag on the model's
                // other styles.
                if (tarIsDefault != null) {
                    style.put("FISDEFAULT", tarIsDefault);
                }
                // The old style and its language rows are removed before the insert, so the new
                // style does not share the number with the old row.
                deleteStyle(existingStyleId);
            }

            // 创建新样式（生成新ID）
            Long newStyleId = createStyle(modelId, number, name, style);

            // 创建语言
            if (CollectionUtils.isNotEmpty(styleLangs)) {
                // Language rows are created only when the exported style has "_langs" entries.
                createStyleLangs(newStyleId, styleLangs);
            }
        }

    }

    /**
     * 批量查询目标系统中已存在样式的 FISDEFAULT 默认状态（按编码）
     */
    protected static Map<String, String> queryExistingStylesIsDefault(long modelId, Set<String> numbers) {
        // Reads FISDEFAULT as a string per number. Numbers not present in the target are absent
        // from the map, so tarIsDefault is null for them.
        Map<String, String> result = new HashMap<>(numbers.size());
        if (CollectionUtils.isEmpty(numbers)) {
            return result;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "SELECT FNUMBER, FISDEFAULT FROM t_eb_templatestyle WHERE FMODEL=?",
                modelId);
        sqlBuilder.append(" AND ");
        sqlBuilder.appendIn("FNUMBER", numbers.toArray(new String[0]));
        try (DataSet ds = DB.queryDataSet(TemplateTransferHelper.class.getName() + "_isdefault",
                BgFormConstant.DBROUTE, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String number = row.getString(0);
                String isDefault = row.getString(1);
                result.put(number, isDefault);
            }
        }
        return result;
    }

    /**
     * 批量查询目标系统中已存在的样式（按编码，FMODEL = modelId）
     */
    protected static Map<String, Long> queryExistingStyles(long modelId, Set<String> numbers) {
        // Same shape as queryExistingCatalogs but on the style table, whose model column is
        // FMODEL. Columns are read by position: 0 = FID, 1 = FNUMBER.
        Map<String, Long> result = new HashMap<>(numbers.size());
        if (CollectionUtils.isEmpty(numbers)) {
            return result;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "SELECT FID, FNUMBER FROM t_eb_templatestyle WHERE FMODEL=?",
                modelId);
        sqlBuilder.append(" AND ");
        sqlBuilder.appendIn("FNUMBER", numbers.toArray(new String[0]));
        try (DataSet ds = DB.queryDataSet(TemplateTransferHelper.class.getName(),
                BgFormConstant.DBROUTE, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong(0);
                String number = row.getString(1);
                result.put(number, id);
            }
        }
        return result;
    }

    /**
     * 构建目标系统中维度关系 ID 映射（源ID → 目标ID）
     * <p>
     * 通过维度关系编码匹配，构建源维度关系ID 到 目标维度关系ID 的映射。
     *
     * @param extParam MetaTransDTO.extParam（包含 dimRelations 源数据）
     * @param ctx 导入上下文
     * @return 源维度关系ID → 目标维度关系ID 的映射
     */
    public static Map<Long, Long> buildDimRelationIdMapping(Map<String, Object> extParam,
            TransImportContext ctx) {
        // Matches exported relations to target relations by number. Relations without an id or
        // number, or whose number has no target, are left out of the returned map.
        Map<Long, Long> mapping = new HashMap<>(8);
        List<Map<String, Object>> srcDimRelations = (List<Map<String, Object>>) extParam.get("dimRelations");
        if (CollectionUtils.isEmpty(srcDimRelations)) {
            return mapping;
        }

        long modelId = ctx.getModelId();
        // Target relation numbers are queried once for the model, and every exported relation is
        // matched against this one map.
        Map<String, Long> tarRelationNumberMap = queryTargetDimRelationNumbers(modelId);

        for (Map<String, Object> srcRelation : srcDimRelations) {
            Long srcId = getLongValue(srcRelation, "id");
            String srcNumber = (String) srcRelation.get("number");
            if (srcId == null || StringUtils.isBlank(srcNumber)) {
                continue;
            }
            Long tarId = tarRelationNumberMap.get(srcNumber);
            if (tarId != null) {
                mapping.put(srcId, tarId);
            }
        }

        return mapping;
    }

    /**
     * 比较源和目标维度关系结构是否一致
     * <p>
     * 比较内容：维度数量、每个维度的编号、维度属性、对应的视图列表
     * 注意：维度成员不用比较，这里只比较维度和视图结构
     *
     * @param srcEntries 源维度关系结构
     * @param tarEntries 目标维度关系结构
     * @return true=一致，false=不一致
     */
    protected static boolean entriesMatch(List<Map<String, Object>> srcEntries,
            List<Map<String, Object>> tarEntries) {
        // Entries are compared position by position, so the same dimensions in a different
        // sequence do not match. View lists are compared as ordered lists, and target lists are
        // sorted by queryTargetDimRelationStructures, so exported lists match only in that same
        // sorted order.
        if (srcEntries.size() != tarEntries.size()) {
            return false;
        }
        for (int i = 0; i < srcEntries.size(); i++) {
            Map<String, Object> src = srcEntries.get(i);
            Map<String, Object> tar = tarEntries.get(i);

            if (!StringUtils.equals((String) src.get("dimNumber"), (String) tar.get("dimNumber"))) {
                return false;
            }
            if (!StringUtils.equals((String) src.get("propNumber"), (String) tar.get("propNumber"))) {
                return false;
            }
            // 比较对应的视图列表
            List<String> srcViews = (List<String>) src.get("viewNumbers");
            List<String> tarViews = (List<String>) tar.get("viewNumbers");
            // A missing view list counts as empty, so null on one side equals an empty list on the
            // other.
            if (srcViews == null) {
                srcViews = Collections.emptyList();
            }
            if (tarViews == null) {
                tarViews = Collections.emptyList();
            }

            if (!srcViews.equals(tarViews)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 查询目标系统中所有维度关系的结构
     * <p>
     * 返回 Map<dimRelationId, List<entryStructureMap>>，每个 entryStructureMap 包含：
     * - dimNumber: 维度编码
     * - propNumber: 维度属性编码
     * - viewNumbers: 视图编码列表
     *
     * @param modelId 模型ID
     * @return Map<维度关系ID, 维度关系结构列表>
     */
    protected static Map<Long, List<Map<String, Object>>> queryTargetDimRelationStructures(long modelId) {
        // For every relation of the model, builds its entries in fseq order, each reduced to
        // dimension number, property number and sorted view numbers. It first loads id→number maps
        // for dimensions, views and custom properties, then joins relation entries and entry
        // views.
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();

        // 1. 查询维度信息：id → number
        SqlBuilder dimSql = new SqlBuilder();
        dimSql.append("SELECT fid, fnumber FROM t_eb_dimension WHERE fmodelid=?", modelId);
        Map<Long, String> dimIdToNumber = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTargetDimRelationStructures_dim", BgFormConstant.DBROUTE, dimSql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dimIdToNumber.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // 2. 查询视图信息：id → number
        SqlBuilder viewSql = new SqlBuilder();
        viewSql.append("SELECT fid, fnumber FROM t_eb_dimensionview WHERE fmodelid=?", modelId);
        Map<Long, String> viewIdToNumber = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTargetDimRelationStructures_view", BgFormConstant.DBROUTE, viewSql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                viewIdToNumber.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // 3. 查询自定义属性信息：id → number
        SqlBuilder propSql = new SqlBuilder();
        propSql.append("SELECT fid, fnumber FROM t_eb_customproperty WHERE fmodelid=?", modelId);
        Map<Long, String> propIdToNumber = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTargetDimRelationStructures_prop", BgFormConstant.DBROUTE, propSql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                propIdToNumber.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // 4. 查询维度关系 + 维度明细
        SqlBuilder entrySql = new SqlBuilder();
        // Ordering by relation id then fseq, together with the LinkedHashMap, keeps each
        // relation's entries in sequence, which entriesMatch relies on when comparing by position.
        entrySql.append(
                "SELECT r.fid as relationid, e.fentryid, e.fdimension, e.fdimproperty, e.fseq "
                + "FROM t_eb_dimensionrelation r "
                + "JOIN t_eb_dimensionrelation_e e ON r.fid=e.fid "
                + "WHERE r.fmodelid=? "
                + "ORDER BY r.fid, e.fseq", modelId);

        Map<Long, List<Map<String, Object>>> tempResult = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("queryTargetDimRelationStructures", BgFormConstant.DBROUTE, entrySql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long relationId = row.getLong("relationid");
                Long entryId = row.getLong("fentryid");
                Long dimensionId = row.getLong("fdimension");
                Long propId = row.getLong("fdimproperty");

                Map<String, Object> entryInfo = new HashMap<>(8);
                entryInfo.put("entryId", entryId);
                // Unknown dimension ids become "", and a property id of null or 0 also becomes "",
                // so such entries compare as empty strings.
                entryInfo.put("dimNumber", dimIdToNumber.getOrDefault(dimensionId, ""));
                entryInfo.put("propNumber", propId != null && propId > 0 ? propIdToNumber.getOrDefault(propId, "") : "");

                // entryId is kept in the entry map only so views can be attached in step 6, where
                // it is removed.
                tempResult.computeIfAbsent(relationId, k -> new ArrayList<>()).add(entryInfo);
            }
        }

        // 5. 查询视图信息
        SqlBuilder viewEntrySql = new SqlBuilder();
        viewEntrySql.append(
                "SELECT v.fentryid, v.fbasedataid FROM t_eb_dimensionrelation_v v "
                + "JOIN t_eb_dimensionrelation_e e ON v.fentryid=e.fentryid "
                + "JOIN t_eb_dimensionrelation r ON e.fid=r.fid "
                + "WHERE r.fmodelid=?", modelId);
        Map<Long, List<String>> entryViewMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTargetDimRelationStructures_v", BgFormConstant.DBROUTE, viewEntrySql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long entryId = row.getLong("fentryid");
                Long viewId = row.getLong("fbasedataid");
                // View ids that are null, 0, or unknown to the model are recorded as "", so an
                // entry's view list can contain empty strings.
                String viewNumber = viewId != null && viewId > 0 ? viewIdToNumber.getOrDefault(viewId, "") : "";
                entryViewMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(viewNumber);
            }
        }

        // 6. 填充视图信息，视图编码排序
        for (Map.Entry<Long, List<Map<String, Object>>> entry : tempResult.entrySet()) {
            for (Map<String, Object> entryInfo : entry.getValue()) {
                // Entries with no view rows get Collections.emptyList(). Sorting that empty list
                // changes nothing, and the same list object is stored.
                Long entryId = (Long) entryInfo.remove("entryId");
                List<String> viewNumbers = entryViewMap.getOrDefault(entryId, Collections.emptyList());
                // Sorting makes the comparison independent of the order in which view rows were
                // read.
                Collections.sort(viewNumbers); // 按编号排序，避免视图顺序不一致
                entryInfo.put("viewNumbers", viewNumbers);
            }
        }

        result.putAll(tempResult);
        return result;
    }

    // ========== 样式同步辅助方法 ==========
    // =========================================================================

    /**
     * 删除指定的样式及其语言（按样式ID）
     */
    protected static void deleteStyle(Long styleId) {
        // Language rows are deleted before the main row, both matched by the style's id.
        SqlBuilder sqlLang = new SqlBuilder();
        sqlLang.append("DELETE FROM t_eb_templatestyle_l WHERE fid=?", styleId);
        DB.execute(BgFormConstant.DBROUTE, sqlLang);
        SqlBuilder sql = new SqlBuilder();
        sql.append("DELETE FROM t_eb_templatestyle WHERE fid=?", styleId);
        DB.execute(BgFormConstant.DBROUTE, sql);
    }

    /**
     * 在目标数据库中创建样式主表记录
     * <p>
     * 动态探测 t_eb_templatestyle 表字段结构，匹配源数据字段值进行插入，
     * 并在同模型下将默认样式唯一化。
     */
    protected static Long createStyle(long modelId, String number, String name,
            Map<String, Object> styleData) {
        // Works like createCatalog, but the model column is FMODEL and there is no parent column
        // set. Only string values in date-like columns are converted; a Long is inserted as is.
        Long newId = ID.genLongId();

        // 查询目标表字段元数据
        Map<String, String> fieldTypeMap = (Map<String, String>) DB.getFieldInfo(BgFormConstant.DBROUTE, "t_eb_templatestyle")
                .stream().collect(Collectors.toMap(f -> ((FieldInfo) f).getFieldName().toUpperCase(), f -> ((FieldInfo) f).getDataType().toLowerCase(), (v1, v2) -> v1));

        List<String> insertFields = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        insertFields.add("FID");
        params.add(newId);

        insertFields.add("FMODEL");
        params.add(modelId);

        // 从源数据中提取字段
        for (Map.Entry<String, String> entry : fieldTypeMap.entrySet()) {
            String upperCol = entry.getKey();
            String dataType = entry.getValue();

            if ("FID".equals(upperCol) || "FMODEL".equals(upperCol)) {
                continue;
            }

            Object value = getStyleFieldValue(styleData, upperCol);

            if (value != null) {
                insertFields.add(upperCol);
                // 时间戳类型转换（源数据为字符串时）
                if (value instanceof String && (dataType.contains("timestamp")
                        || dataType.contains("datetime") || dataType.contains("date"))) {
                    // An unparsable date string is passed through as the original string.
                    try {
                        params.add(java.sql.Timestamp.valueOf((String) value));
                    } catch (IllegalArgumentException e) {
                        params.add(value);
                    }
                } else {
                    params.add(value);
                }
            }
        }

        // Column list and placeholders come from insertFields, so they line up with params
        // whatever order the field-info map iterates in.
        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "INSERT INTO t_eb_templatestyle (" + fieldStr + ") VALUES (" + placeholders + ")",
                params.toArray());
        DB.execute(BgFormConstant.DBROUTE, sqlBuilder);

        // 保证每个模型的默认样式只有一份数据
        Object isDefault = getStyleFieldValue(styleData, "FISDEFAULT");
        // Only an FISDEFAULT whose string form is "1" triggers the reset, after which every other
        // style of the model gets '0', leaving the new style as the single default. A null value
        // becomes "null" and does nothing.
        if ("1".equals(String.valueOf(isDefault))) {
            SqlBuilder updateSql = new SqlBuilder();
            updateSql.append(
                    "UPDATE t_eb_templatestyle SET fisdefault='0' WHERE fmodel=? AND fid<>?",
                    modelId, newId);
            DB.execute(BgFormConstant.DBROUTE, updateSql);
        }

        return newId;
    }

    /**
     * 安全读取样式数据字段值，兼容大小写及原始字段名
     */
    protected static Object getStyleFieldValue(Map<String, Object> styleData, String fieldName) {
        // Lookup order: exact key, then lower-case key, then a case-insensitive scan, so "FNUMBER"
        // finds a "fnumber" or "FNumber" entry. A key present with a null value stops at the first
        // step and returns null.
        if (styleData == null || fieldName == null) {
            return null;
        }
        if (styleData.containsKey(fieldName)) {
            return styleData.get(fieldName);
        }
        String lower = fieldName.toLowerCase();
        if (styleData.containsKey(lower)) {
            return styleData.get(lower);
        }
        for (Map.Entry<String, Object> entry : styleData.entrySet()) {
            if (fieldName.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 创建样式语言记录
     */
    protected static void createStyleLangs(Long newStyleId, List<Map<String, Object>> styleLangs) {
        // Creates one language row per entry, each with a new string FPKID and the style's new id
        // as FID.
        for (Map<String, Object> lang : styleLangs) {
            String pkid = GlobalIdUtil.genStringId();
            String langName = getStringValue(lang, "FNAME");
            String localeId = getStringValue(lang, "FLOCALEID");
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(
                    "INSERT INTO t_eb_templatestyle_l (FID, FPKID, FNAME, FLOCALEID) VALUES (?,?,?,?)",
                    newStyleId, pkid, langName, localeId);
            DB.execute(BgFormConstant.DBROUTE, sqlBuilder);
        }
    }

    // =========================================================================
    // I. 辅助方法 - 通用
    // =========================================================================

    /**
     * 从 Map 中安全获取 Long 值
     *
     * @param map 数据Map
     * @param key 键名
     * @return Long值，获取失败返回null
     */
    public static Long getLongValue(Map<String, Object> map, String key) {
        // Uses the same three-step key lookup as getStyleFieldValue, but a null value at one step
        // falls through to the next. Only Number instances convert, so Integer 5 gives 5L while
        // the string "5" gives null.
        if (map == null || key == null) {
            return null;
        }
        Object value = map.get(key);
        if (value == null) {
            // 尝试小写key
            value = map.get(key.toLowerCase());
        }
        if (value == null) {
            // 尝试忽略大小写查找
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null;
    }

    /**
     * 从 Map 中安全获取 String 值
     *
     * @param map 数据Map
     * @param key 键名
     * @return String值
     */
    public static String getStringValue(Map<String, Object> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        Object value = map.get(key);
        if (value == null) {
            value = map.get(key.toLowerCase());
        }
        if (value == null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        // Any non-null value is converted with toString, so numbers come back as their text; 12L
        // gives "12".
        return value != null ? value.toString() : null;
    }

    /**
     * 根据模型ID获取模型名称
     *
     * @param modelId 模型ID
     * @return 模型名称，获取失败返回模型ID字符串
     */
    public static String getModelNameById(Long modelId) {
        // A null or 0 id gives an empty string. Otherwise an exception during the cache lookup is
        // logged, and if no name was returned the id text such as "1001" comes back.
        if (modelId == null || modelId == 0L) {
            return "";
        }
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            if (modelCache != null && modelCache.getModelobj() != null) {
                return modelCache.getModelobj().getName();
            }
        } catch (Exception e) {
            log.warn("getModelNameById failed, modelId={}", modelId, e);
        }
        return String.valueOf(modelId);
    }
}

/*
 * Turns a received template package into batched SQL for the target model. It covers catalog rows,
 * template style rows, and templates with their mobile configs, export info, parts, dimension
 * property settings, weave descriptions, excluded dimensions and read-only settings.
 * saveReceiveData first builds catalog and template mapping relations and saves them into the
 * context. It then asks three builders for delete and insert batches, and those builders read the
 * saved mappings back to find each row's new id. Every builder fills positional Object[] rows that
 * match one SQL constant column for column, and it deletes under the new ids before it inserts.
 * saveQuote takes the template mapping relations and records member quotes for the received
 * templates.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.TemplateCatalogSnapshotDto;
import kd.epm.eb.business.erp.dto.TemplateDimPropertyEntry;
import kd.epm.eb.business.erp.dto.TemplateDimPropertySnapshot;
import kd.epm.eb.business.erp.dto.TemplateDimPropertySubEntry;
import kd.epm.eb.business.erp.dto.TemplateExclusiveSnapshot;
import kd.epm.eb.business.erp.dto.TemplateExportInfoSnapshot;
import kd.epm.eb.business.erp.dto.TemplateMobReportConfigSnapshot;
import kd.epm.eb.business.erp.dto.TemplatePartSnapshot;
import kd.epm.eb.business.erp.dto.TemplateReadonlySnapshot;
import kd.epm.eb.business.erp.dto.TemplateSnapshot;
import kd.epm.eb.business.erp.dto.TemplateStyleSnapshot;
import kd.epm.eb.business.erp.dto.TemplateWeaveDescSnapshot;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.helper.ErpTemplateHelper;
import kd.epm.eb.business.erp.helper.ErpToDoListHelper;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the inherited getLocales, generateId, generateStringId,
 * getBizEntityMappingRelationList and saveMappingToContext. It keeps no instance state, so each
 * call works only from the context or arguments passed in.
 */
public class ErpTemplateReceiveServiceImpl extends AbstractErpReceiveService{

    /**
     * Used only in saveReceiveData, and only when the EPM_ERP_TEMPLATE_LOG parameter is on.
     */
    private static final Logger logger = LoggerFactory.getLogger(ErpTemplateReceiveServiceImpl.class);

    /**
     * The source root catalog is recognised by the number root. It is renamed to group and hung
     * under the target's own root, and every other long number gains a group segment after root.
     */
    private static final String TEMPLATE_CATALOG_ROOT_NUMBER = "root";
    private static final String TEMPLATE_CATALOG_GROUP = "group";

    /**
     * Catalog, template, language and relation deletes are keyed by fid, while child-table deletes
     * are keyed by their template column, so one list of new template ids can drive every template
     * delete. Only the style delete binds two values, model id and number, because style rows
     * receive fresh ids on every receive.
     */
    private static final String DELETE_TEMPLATE_CATALOG_SQL = "delete from t_eb_templatecatalog where fid=?";
    private static final String DELETE_TEMPLATE_CATALOG_LANG_SQL = "delete from t_eb_templatecatalog_l where fid=?";
    private static final String DELETE_TEMPLATE_SQL = "delete from t_eb_template where fid=?";
    private static final String DELETE_TEMPLATE_LANG_SQL = "delete from t_eb_template_l where fid=?";
    private static final String DELETE_TEMPLATE_RELATION_SQL = "delete from t_eb_templaterelation where fid=?";
    private static final String DELETE_TEMPLATE_CONFIG_SQL = "delete from t_eb_mobreportconfig where ftemplate=?";
    private static final String DELETE_TEMPLATE_EXPORT_SQL = "delete from t_eb_exportinfo where ftemplate=?";
    private static final String DELETE_TEMPLATE_PART_SQL = "delete from t_eb_templatepart where ftemplate=?";
    private static final String DELETE_TEMPLATE_DIM_PROPERTY_SQL = "delete from t_eb_dimpropertysetting where ftemplateid=?";
    private static final String DELETE_TEMPLATE_WEAVE_DESC_SQL = "delete from t_eb_weavedescentity where ftemplateid=?";
    private static final String DELETE_TEMPLATE_EXCLUSIVE_SQL = "delete from t_eb_setexclusive where ftemplate=?";
    private static final String DELETE_TEMPLATE_READONLY_SQL = "delete from t_eb_dyntempl_readonly where ftemplateid=?";
    private static final String DELETE_TEMPLATE_STYLE_SQL = "delete from t_eb_templatestyle where fmodel=? and fnumber=?";

    /**
     * Each insert's placeholder count equals the length of the Object[] built for it: 20 for
     * catalogs, 13 for styles, 39 for templates, and so on. Array slot i binds the i-th listed
     * column, so adding or reordering a column means changing the matching index in its builder.
     */
    private static final String INSERT_TEMPLATE_CATALOG_SQL = "insert into t_eb_templatecatalog(fid,fnumber,fstatus,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,flongnumber,flevel,fisleaf,fparentid,fmodelid,fmodelorg,fmasterid,fsequence,fname,ffullname,fsyncstatus,fsyncdate) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_CATALOG_LANG_SQL = "insert into t_eb_templatecatalog_l(fpkid,fid,flocaleid,fname,ffullname) values(?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_SQL = "insert into t_eb_template(fid,fnumber,fname,ftemplatecatalogid,fusage,fmodifierid,fcreateorgid,fmodifytime,fcreatorid,fcreatetime,fmodelid,fgroup,ftemplatetype,fsequence,feffectivedate,fdata,fdataunit,fvarbaseforeb,frptgroup,fspreadserial,frulegroup,ftemplatestatus,ftempversion,fdatasetid,fisrelation,fdimrelationid,fdimmemdefaultdisplaytype,ffloatcalculate,fisreadonly,fsyncstatus,fsyncdate,fsyncmainnumber,frunrulewhenopen,frunexaminewhenopen,frptreadonly,fsynccalcrule,fversion,fvirtualmodeswitch,ftemplatestylenumber) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_LANG_SQL = "insert into t_eb_template_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_RELATION_SQL = "insert into t_eb_templaterelation(fid,fpkid,fbasedataid) values(?,?,?)";
    private static final String INSERT_TEMPLATE_CONFIG_SQL = "insert into t_eb_mobreportconfig(fid,ftemplate,fnumber,fmobconfig) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_EXPORT_SQL = "insert into t_eb_exportinfo(fid,ftemplate,fspreadserial,fcreatetime) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_STYLE_SQL = "insert into t_eb_templatestyle(fid,fmodel,fcreaterfield,fmodifierfield,fcreatedatefield,fmodifydatefield,frowjson,fcoljson,fceljson,fattrjson,ftitjson,fnumber,fname) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_STYLE_LANG_SQL = "insert into t_eb_templatestyle_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_PART_SQL = "insert into t_eb_templatepart(fid,fnumber,fname,fstatus,fenable,fparttype,fmodelid,fdseq,ftemplate,fcreatorid,fmodifierid,fcreatetime,fmodifytime) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_PART_LANG_SQL = "insert into t_eb_templatepart_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_SQL = "insert into t_eb_dimpropertysetting(fid,fnumber,fname,fstatus,fenable,fmodelid,ftemplateid,farearange,fcreatorid,fmodifierid,fcreatetime,fmodifytime) values(?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_LANG_SQL = "insert into t_eb_dimpropertysetting_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_ENTRY_SQL = "insert into t_eb_dimpropertyentry(fentryid,fid,fdimensionid,fseq) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_SUB_ENTRY_SQL = "insert into t_eb_dimpropertysubentry(fdetailid,fentryid,fdseq,fcustompropertyid,fseq,faddmustinput) values(?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_WEAVE_DESC_SQL = "insert into t_eb_weavedescentity(fid,ftemplateid,fdesc,fcreater,fmodifier,fcreatedate,fmodifydate) values(?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_WEAVE_DESC_LANG_SQL = "insert into t_eb_weavedescentity_l(fpkid,fid,flocaleid,fdesc) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_EXCLUSIVE_SQL = "insert into t_eb_setexclusive(fid,fmodel,ftemplate,fdimension) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_READONLY_SQL = "insert into t_eb_dyntempl_readonly(fid,ftemplateid,fmodelid,fisrow,fpartition,freadonlymems,fsettingtype,fdseq) values(?,?,?,?,?,?,?,?)";


    /**
     * Always returns null, so this handler adds no checks of its own before saving.
     */
    @Override
    public String validateData(ReceiveSchemeContext context) {
        return null;
    }

    /**
     * Returns a pojo that holds the catalog and template mapping relations plus the SQL batches;
     * nothing is written to the database here. The order of steps matters: mappings reach the
     * context before the builders read them, and the style builder fills the style number mapping
     * that the template builder reads.
     */
    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        // The full number mappings are serialized to JSON only when this parameter is on, so large
        // packages add no logging cost by default.
        if (BgParamUtils.loadBooleanParam("EPM_ERP_TEMPLATE_LOG")) {
            logger.info("ErpTemplateReceiveServiceImpl.saveReceiveData numberMappings: {}", SerializationUtils.toJsonString(context.getNumberMappings()));
        }
        // The set is filled by getLocalTemplateCatalogs with the target model's existing catalog
        // numbers, and is then handed to catalog mapping. The same call returns the local root
        // catalog id under which the received root is hung.
        Set<String> catalogNumbers = new HashSet<>(16);
        //获取模型下现有模板目录
        Long rootCatalogId = ErpTemplateHelper.getLocalTemplateCatalogs(context.getMcSchemeNoticeBean().getTarModelId(), catalogNumbers);
        //插入待办映射表数据
        ErpReceiveInsertPojo erpReceiveInsertPojo = new ErpReceiveInsertPojo();
        // This must run before the batch builders. It passes the catalog and template relation
        // lists to saveMappingToContext, and both builders then look up new ids through
        // context.getMappings().
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationMap = getErpMappingRelationMap(context,catalogNumbers);
        erpReceiveInsertPojo.setErpMappingRelationInsertPojoListMap(erpMappingRelationMap);
        List<DbBatchCorePojo> dbBatchDataList = new ArrayList<>(16);
        // Catalog, style and template batches are appended in that order. The template builder
        // resolves each template's style number through the style number mapping that
        // getTemplateStyleDBBatch fills, so styles must be built before templates.
        dbBatchDataList.addAll(getTemplateCatalogDBBatch(context, rootCatalogId));
        dbBatchDataList.addAll(getTemplateStyleDBBatch(context));
        dbBatchDataList.addAll(getTemplateDBBatch(context));
        erpReceiveInsertPojo.setDbBatchCorePojoList(dbBatchDataList);
        return erpReceiveInsertPojo;
    }

    /**
     * Builds mapping relations first for catalogs and then for templates. Each list is stored in
     * the result under its BizEntityLoadProperty key and is also saved into the context. Catalogs
     * pass the set of local catalog numbers, while templates pass null in that slot.
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationMap(ReceiveSchemeContext context, Set<String> catalogNumbers) {
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>(16);
        //模板目录
        List<ErpMappingRelationInsertPojo> templateCatalogMappingRelationList = getBizEntityMappingRelationList(context, BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), catalogNumbers, 50);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.TEMPLATE_CATALOG, templateCatalogMappingRelationList);
        saveMappingToContext(context, BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), templateCatalogMappingRelationList);

        //报表模板
        List<ErpMappingRelationInsertPojo> templateMappingRelationList = getBizEntityMappingRelationList(context, BizEntityLoadProperty.TEMPLATE.getEntityNumber(), null, 50);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.TEMPLATE, templateMappingRelationList);
        saveMappingToContext(context, BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateMappingRelationList);
        return erpMappingRelationInsertPojoListMap;
    }

    /**
     * Produces four catalog batches: delete catalogs by new id, delete their language rows by the
     * same ids, insert catalogs, and insert language rows. Example: a source root with level 1 and
     * long number root becomes number group, long number root.group and level 2, and its child
     * root.a at level 2 becomes root.group.a at level 3.
     */
    private List<DbBatchCorePojo> getTemplateCatalogDBBatch(ReceiveSchemeContext context, Long rootCatalogId) {
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<String> locales = getLocales();
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        //模板目录
        Map<Long, Long> idMapping = context.getMappings().get(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber());
        List<Object[]> deleteParamList = new ArrayList<>(16);// 删除目录sql列表
        List<Object[]> catalogParamList = new ArrayList<>(16);// 插入目录sql列表
        List<Object[]> catalogLangParamList = new ArrayList<>(16);// 插入目录语言sql列表
        // Catalog snapshots come from the notice's original to-do data for the template strategy;
        // each one yields one catalog row and one delete row.
        List<TemplateCatalogSnapshotDto> catalogSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_CATALOG);
        for (TemplateCatalogSnapshotDto snapshotDto : catalogSnapshotList) {
            String oldNumber =snapshotDto.getNumber();
            // Falls back to 0 when the source id has no recorded mapping, so such a catalog is
            // deleted and inserted under id 0.
            Long newId = idMapping.getOrDefault(snapshotDto.getId(), 0L);
            // Non-root catalogs take their number from the context's catalog number mapping; for
            // the root this value is overwritten just below.
            String newNumber = context.getNumberMapping(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), oldNumber);
            String longNumber = snapshotDto.getLongNumber();
            if (TEMPLATE_CATALOG_ROOT_NUMBER.equals(oldNumber)) {
                newNumber = TEMPLATE_CATALOG_GROUP;
                longNumber = TEMPLATE_CATALOG_ROOT_NUMBER + "." + TEMPLATE_CATALOG_GROUP;
            } else {
                // String.replace inserts the group segment wherever root occurs in the long
                // number, for example root.a.b becomes root.group.a.b.
                longNumber = longNumber.replace(TEMPLATE_CATALOG_ROOT_NUMBER, TEMPLATE_CATALOG_ROOT_NUMBER + "." + TEMPLATE_CATALOG_GROUP);
            }
            Object[] param = new Object[20];
            param[0] = newId;
            param[1] = newNumber;
            param[2] = snapshotDto.getStatus();
            param[3] = userId;
            param[4] = now;
            param[5] = userId;
            param[6] = now;
            param[7] = snapshotDto.getEnable();
            param[8] = longNumber;
            // Every catalog moves down one level because the group catalog now sits between the
            // target root and the received tree.
            param[9] = snapshotDto.getLevel() + 1;// 层级+1
            // Flags are stored as the strings 1 and 0, the same convention used for every flag
            // column built in this file.
            param[10] = snapshotDto.isLeaf() ? "1" : "0";

            // For non-root catalogs the parent goes through the same id mapping. Here an unmapped
            // parent yields null rather than the 0 used for the catalog's own id.
            Long newParentId = idMapping.get(snapshotDto.getParentId());
            if (TEMPLATE_CATALOG_ROOT_NUMBER.equals(oldNumber)) {
                // 来源根节点挂到本地根目录下
                newParentId = rootCatalogId;
            }
            param[11] = newParentId;
            param[12] = tarModelId;
            param[13] = 0L;// fmodelorg
            param[14] = 0L;// fmasterid
            param[15] = snapshotDto.getSequence();
            String name = snapshotDto.getNameString();
            ILocaleString nameLocale = snapshotDto.getName();
            // Only the root's name is replaced, by the default template group name. Its full name
            // still comes from the snapshot, and the replaced ILocaleString also feeds the
            // language rows below.
            if (TEMPLATE_CATALOG_ROOT_NUMBER.equals(oldNumber)) {
                nameLocale = BusinessTipUtils.defaultTemplateGroupName();
                name = nameLocale.getLocaleValue();
            }
            param[16] = name;
            param[17] = snapshotDto.getFullNameString();
            param[18] = "";// fsyncstatus
            param[19] = null;// fsyncdate
            catalogParamList.add(param);

            // A language row is written for a locale when either the name or the full name has
            // text there. Whichever of the two is missing is stored as an empty string instead of
            // null.
            ILocaleString fullNameLocale = snapshotDto.getFullName();
            for (String locale : locales) {
                if (StringUtils.isEmpty(nameLocale.get(locale)) && StringUtils.isEmpty(fullNameLocale.get(locale))) {
                    continue;
                }
                Object[] langParam = new Object[5];
                // Catalog language keys come from generateStringId, and the row points back to its
                // catalog through newId.
                langParam[0] = generateStringId(context);// fpkid
                langParam[1] = newId;
                langParam[2] = locale;
                langParam[3] = nameLocale.get(locale) == null ? "" : nameLocale.get(locale);
                langParam[4] = fullNameLocale.get(locale) == null ? "" : fullNameLocale.get(locale);
                catalogLangParamList.add(langParam);
            }

            // 按目录ID删除
            Object[] deleteParam = new Object[1];
            deleteParam[0] = newId;
            deleteParamList.add(deleteParam);
        }
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);
        // All four batches are added even when there are no snapshots, unlike the style and
        // child-table batches, which are skipped when empty. Deletes come ahead of the inserts for
        // the same ids; putting them after would remove the new rows if the batches run in list
        // order.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_CATALOG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_CATALOG_LANG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), catalogParamList, INSERT_TEMPLATE_CATALOG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), catalogLangParamList, INSERT_TEMPLATE_CATALOG_LANG_SQL));
        return dbBatchCorePojoList;
    }

    /**
     * Builds the style batches and records in the context which number each received style gets in
     * the target model. A style whose number already exists there keeps that number, and the
     * existing row is deleted by model and number. Otherwise ErpCommonHelper.buildNumber derives a
     * number from the old number and the set of existing numbers. Every inserted style receives a
     * fresh generateId id, whether or not it replaces an existing row.
     */
    private List<DbBatchCorePojo> getTemplateStyleDBBatch(ReceiveSchemeContext context) {
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<String> locales = getLocales();
        //模板样式
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        Set<String> styleNumbers = ErpTemplateHelper.getTemplateStyleNumbers(tarModelId);
        List<Object[]> templateStyleParamList = new ArrayList<>(16);// 模板样式sql列表
        List<Object[]> templateStyleLangParamList = new ArrayList<>(16);// 模板样式语言sql列表
        // computeIfAbsent puts the style entry into the context's own number mappings, so every
        // put on newNumberMap is visible later through context.getNumberMapping.
        Map<String, String> newNumberMap  = context.getNumberMappings().computeIfAbsent(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), e -> new HashMap<>(16));
        List<TemplateStyleSnapshot> templateStyleSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_STYLE);
        List<Object[]> deleteParamList = new ArrayList<>(16);
        for (TemplateStyleSnapshot snapshot : templateStyleSnapshotList) {
            Object[] styleParam = new Object[13];
            Long id = generateId(context);
            String oldNumber = snapshot.getNumber();
            String newNumber;
            // Reusing an existing number means the target's current style with that number is
            // replaced by this snapshot's content under a new id.
            if (styleNumbers.contains(oldNumber)) {
                newNumber = oldNumber;
                Object[] deleteParam = new Object[2];
                deleteParam[0] = tarModelId;
                deleteParam[1] = oldNumber;
                deleteParamList.add(deleteParam);
            } else {
                newNumber = ErpCommonHelper.buildNumber(oldNumber, styleNumbers, 50);
            }
            styleParam[0] = id;
            styleParam[1] = tarModelId;
            styleParam[2] = userId;
            styleParam[3] = userId;
            styleParam[4] = now;
            styleParam[5] = now;
            styleParam[6] = snapshot.getRowJson();
            styleParam[7] = snapshot.getColJson();
            styleParam[8] = snapshot.getCelJson();
            styleParam[9] = snapshot.getAttrJson();
            styleParam[10] = snapshot.getTitJson();
            styleParam[11] = newNumber;
            styleParam[12] = snapshot.getNameString();
            templateStyleParamList.add(styleParam);

            ILocaleString styleName = snapshot.getName();
            for (String locale : locales) {
                // Language rows are written only for locales where the style name has text.
                if (StringUtils.isEmpty(styleName.get(locale))) {
                    continue;
                }
                Object[] langParam = new Object[4];
                langParam[0] = generateStringId(context);
                langParam[1] = id;
                langParam[2] = locale;
                langParam[3] = styleName.get(locale);
                templateStyleLangParamList.add(langParam);
            }

            // Recorded for every received style, including reused numbers where old and new are
            // equal, so every received style number resolves in getTemplateDBBatch.
            newNumberMap.put(oldNumber, newNumber);
        }
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);
        // Each batch is added only when it has rows. The language batch is tied to the insert
        // batch, so it is added, possibly empty, whenever any style is inserted.
        if (!deleteParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_STYLE_SQL));
        }
        if (!templateStyleParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), templateStyleParamList, INSERT_TEMPLATE_STYLE_SQL));
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), templateStyleLangParamList, INSERT_TEMPLATE_STYLE_LANG_SQL));
        }
        return dbBatchCorePojoList;
    }

    /**
     * Builds all template batches. Id mappings for datasets, dimension relation schemes, catalogs
     * and templates translate source ids to target ids, using 0 where none is recorded. Side
     * snapshots are indexed by source template id, and the add helpers then emit each template's
     * child rows under its new id. Ten deletes keyed by the new template ids clear the template
     * and its child tables, and they are listed before the inserts.
     */
    private List<DbBatchCorePojo> getTemplateDBBatch(ReceiveSchemeContext context) {
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        // 数据集ID映射
        Map<Long, Long> datasetIdMapping = context.getMappings().get(BizEntityLoadProperty.EB_DATASET.getEntityNumber());
        // 维度关系方案ID映射
        Map<Long, Long> dimRelationIdMapping = context.getMappings().get(BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber());
        //模板目录id映射
        Map<Long, Long> catalogIdMapping = context.getMappings().get(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber());
        //模板id映射
        Map<Long, Long> idMapping = context.getMappings().get(BizEntityLoadProperty.TEMPLATE.getEntityNumber());
        //模板
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<String> locales = getLocales();

        List<Object[]> deleteParamList = new ArrayList<>(16);// 删除sql列表
        List<Object[]> templateParamList = new ArrayList<>(16);//插入模板列表
        List<TemplateSnapshot> templateSnapshotList = ErpToDoListHelper.getMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE);
        List<Object[]> dimRelationParamList = new ArrayList<>(16);// 维度关系参数列表
        List<Object[]> templateLangParamList = new ArrayList<>(16);// 模板语言参数列表
        List<Object[]> templateMobParamList = new ArrayList<>(16);// 移动端报表配置参数列表
        List<TemplateMobReportConfigSnapshot> templateMobSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_MOB);
        // Stays null when there are no mobile config snapshots; addTemplateMobParam tests it with
        // CollectionUtils.isEmpty before any lookup. Collectors.toMap throws IllegalStateException
        // when two snapshots share a template id, so at most one mobile config per source template
        // is accepted.
        Map<Long, TemplateMobReportConfigSnapshot> templateMobMap = null;
        if (CollectionUtils.isNotEmpty(templateMobSnapshotList)) {
            templateMobMap = templateMobSnapshotList.stream().collect(Collectors.toMap(TemplateMobReportConfigSnapshot::getTemplateId, v -> v));
        }
        List<Object[]> templateExportParamList = new ArrayList<>(16);// 模板导出参数列表
        List<TemplateExportInfoSnapshot> templateExportSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_EXPORT);
        // Same indexing rules as the mobile config map: null when there are no snapshots, and at
        // most one export entry per source template id.
        Map<Long, TemplateExportInfoSnapshot> templateExportMap = null;
        if (CollectionUtils.isNotEmpty(templateExportSnapshotList)) {
            templateExportMap = templateExportSnapshotList.stream().collect(Collectors.toMap(TemplateExportInfoSnapshot::getTemplateId, v -> v));
        }
        List<Object[]> templatePartParamList = new ArrayList<>(16);//模板部件参数列表
        List<Object[]> templatePartLangParamList = new ArrayList<>(16);//模板部件语言参数列表
        List<TemplatePartSnapshot> templatePartSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_PART);
        // Parts, dimension property settings and read-only settings can number several per
        // template. They are grouped into lists by source template id instead of going through
        // toMap, and these maps start empty rather than null.
        Map<Long, List<TemplatePartSnapshot>> templatePartMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(templatePartSnapshotList)){
            for(TemplatePartSnapshot snapshotDto : templatePartSnapshotList){
                Long templateId = snapshotDto.getTemplateId();
                List<TemplatePartSnapshot> templatePartList= templatePartMap.computeIfAbsent(templateId, v -> new ArrayList<>(10));
                templatePartList.add(snapshotDto);
            }
        }
        List<Object[]> templateDimPropParamList = new ArrayList<>(16);// 模板维度属性列表
        List<Object[]> templateDimPropLangParamList = new ArrayList<>(16);// 模板维度属性语言参数列表
        List<Object[]> templateDimPropEntryParamList = new ArrayList<>(16);// 模板维度属性分录参数列表
        List<Object[]> templateDimPropSubEntryParamList = new ArrayList<>(16);// 模板维度属性子分录参数列表
        List<TemplateDimPropertySnapshot> templateDimPropSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY);
        Map<Long, List<TemplateDimPropertySnapshot>> templateDimPropMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(templateDimPropSnapshotList)){
            for(TemplateDimPropertySnapshot snapshotDto : templateDimPropSnapshotList){
                Long templateId = snapshotDto.getTemplateId();
                List<TemplateDimPropertySnapshot> templateDimPropList= templateDimPropMap.computeIfAbsent(templateId, v -> new ArrayList<>(10));
                templateDimPropList.add(snapshotDto);
            }
        }
        List<Object[]> templateWeaveDescParamList = new ArrayList<>(16);//模板编制说明参数列表
        List<Object[]> templateWeaveDescLangParamList = new ArrayList<>(16);//模板编制说明语言参数列表
        List<TemplateWeaveDescSnapshot> templateWeaveDescSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_WEAVE_DESC);
        Map<Long, TemplateWeaveDescSnapshot> templateWeaveDescMap = null;
        if (CollectionUtils.isNotEmpty(templateWeaveDescSnapshotList)) {
            // Same one-per-template rule as the mobile config map, enforced by toMap; the weave
            // description and excluded dimension maps both follow it.
            templateWeaveDescMap = templateWeaveDescSnapshotList.stream().collect(Collectors.toMap(TemplateWeaveDescSnapshot::getTemplateId, v -> v));
        }
        List<Object[]> templateExclusiveParamList = new ArrayList<>(16);//模板排除维度参数列表
        List<TemplateExclusiveSnapshot> templateExclusiveSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_EXCLUSIVE);
        Map<Long, TemplateExclusiveSnapshot> templateExclusiveMap = null;
        if (CollectionUtils.isNotEmpty(templateExclusiveSnapshotList)) {
            templateExclusiveMap = templateExclusiveSnapshotList.stream().collect(Collectors.toMap(TemplateExclusiveSnapshot::getTemplateId, v -> v));
        }
        List<Object[]> templateReadonlyParamList = new ArrayList<>(16);//模板只读设置参数列表
        List<TemplateReadonlySnapshot> templateReadonlySnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_READONLY);
        Map<Long, List<TemplateReadonlySnapshot>> templateReadonlyMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(templateReadonlySnapshotList)){
            for(TemplateReadonlySnapshot snapshotDto : templateReadonlySnapshotList){
                Long templateId = snapshotDto.getTemplateId();
                List<TemplateReadonlySnapshot> readonlyList= templateReadonlyMap.computeIfAbsent(templateId, v -> new ArrayList<>(10));
                readonlyList.add(snapshotDto);
            }
        }
        // Each template is handled completely within one pass: its main row, its language rows,
        // all child rows, and then its delete row.
        for (TemplateSnapshot snapshotDto : templateSnapshotList) {
            Long oldTemplateId = snapshotDto.getId();
            // An unmapped template id falls back to 0. The same new id keys the main row, every
            // child row and the deletes.
            Long newTemplateId = idMapping.getOrDefault(oldTemplateId, 0L);
            Object[] param = new Object[39];
            param[0] = newTemplateId;
            // The template number is copied unchanged, unlike catalog and style numbers, which go
            // through number mappings.
            param[1] = snapshotDto.getNumber();
            param[2] = snapshotDto.getNameString();
            // Catalog, dataset and dimension relation ids all fall back to 0 when unmapped, so a
            // template whose catalog was not mapped points at catalog 0.
            param[3] = catalogIdMapping.getOrDefault(snapshotDto.getTemplateCatalogId(), 0L);
            param[4] = "";// fusage
            param[5] = userId;
            param[6] = snapshotDto.getCreateOrgId();
            // Creator, modifier and both timestamps come from the receiving user and one shared
            // now value, which also becomes the effective date at slot 14.
            param[7] = now;
            param[8] = userId;
            param[9] = now;
            param[10] = tarModelId;
            param[11] = snapshotDto.getGroupId();
            param[12] = snapshotDto.getTemplateType();
            param[13] = snapshotDto.getSequence();
            param[14] = now;// feffectivedate
            String data  = snapshotDto.getData();
            // Serialized template data is rewritten by ErpTemplateHelper.replaceData with the new
            // template id only when it is non-empty; null or empty data is stored as it is.
            if (StringUtils.isNotEmpty(data)) {
                data = ErpTemplateHelper.replaceData(context, newTemplateId, data);
            }
            param[15] = data;
            param[16] = snapshotDto.getDataUnit();
            param[17] = snapshotDto.getVarBaseForEb();
            param[18] = snapshotDto.getRptGroup();
            param[19] = snapshotDto.getSpreadSerial();
            param[20] = snapshotDto.getRuleGroup();
            param[21] = snapshotDto.getTemplateStatus();
            param[22] = snapshotDto.getTempVersion();
            param[23] = datasetIdMapping.getOrDefault(snapshotDto.getDatasetId(), 0L);
            param[24] = snapshotDto.isRelation() ? "1" : "0";
            param[25] = dimRelationIdMapping.getOrDefault(snapshotDto.getDimRelationId(), 0L);
            param[26] = snapshotDto.getDisplayType();
            param[27] = snapshotDto.isFloatCalculate() ? "1" : "0";
            param[28] = snapshotDto.isReadOnly() ? "1" : "0";
            param[29] = snapshotDto.getSyncStatus();
            param[30] = snapshotDto.getSyncDate();
            param[31] = snapshotDto.getSyncMainNumber();
            param[32] = snapshotDto.isRunRuleWhenOpen() ? "1" : "0";
            param[33] = snapshotDto.isRunExamineWhenOpen() ? "1" : "0";
            param[34] = snapshotDto.isRptReadOnly() ? "1" : "0";
            param[35] = snapshotDto.isSyncCalcRule() ? "1" : "0";
            param[36] = snapshotDto.getVersion();
            param[37] = snapshotDto.isVirtualModeSwitch() ? "1" : "0";
            // Resolves through the style number mapping filled by getTemplateStyleDBBatch, so that
            // builder must already have run for this context.
            param[38] = context.getNumberMapping(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), snapshotDto.getTemplateStyleNumber());
            templateParamList.add(param);

            ILocaleString name = snapshotDto.getName();
            for (String locale : locales) {
                if (StringUtils.isEmpty(name.get(locale))) {
                    continue;
                }
                Object[] langParam = new Object[4];
                // Template language keys come from generateId, whereas catalog, style and part
                // language keys use generateStringId.
                langParam[0] = generateId(context);
                langParam[1] = newTemplateId;
                langParam[2] = locale;
                langParam[3] = name.get(locale);
                templateLangParamList.add(langParam);
            }

            // Each helper looks up its snapshots by the old template id, writes the new id into
            // the rows, and appends them to the shared lists declared above.
            addDimRelationParam(dimRelationParamList, snapshotDto.getDimRelationIds(), dimRelationIdMapping, newTemplateId);
            addTemplateMobParam(templateMobParamList, templateMobMap, oldTemplateId, newTemplateId);
            addTemplateExportParam(templateExportParamList, templateExportMap, oldTemplateId, newTemplateId, now);
            addTemplatePartParam(templatePartParamList, templatePartLangParamList, templatePartMap, oldTemplateId, newTemplateId, context, userId, now);
            addTemplateDimPropertyParam(templateDimPropParamList, templateDimPropLangParamList, templateDimPropEntryParamList, templateDimPropSubEntryParamList, templateDimPropMap, context, oldTemplateId, newTemplateId, userId, now);
            addTemplateWeaveDesc(templateWeaveDescParamList, templateWeaveDescLangParamList, templateWeaveDescMap, context, oldTemplateId, newTemplateId, userId, now);
            addTemplateExclusive(templateExclusiveParamList, templateExclusiveMap, context, oldTemplateId, newTemplateId, userId, now);
            addTemplateReadonly(templateReadonlyParamList, templateReadonlyMap, context, oldTemplateId, newTemplateId);

            // 按模板ID删除
            Object[] deleteParam = new Object[1];
            deleteParam[0] = newTemplateId;
            deleteParamList.add(deleteParam);
        }
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);
        // Deletes are tagged with the TEMPLATE entity number even for child tables, while child
        // inserts are tagged with their own entity numbers. Template and template language inserts
        // are always added; child-table inserts are added only when they have rows.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_LANG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_RELATION_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_CONFIG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_EXPORT_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_PART_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_DIM_PROPERTY_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_WEAVE_DESC_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_EXCLUSIVE_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_READONLY_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateParamList, INSERT_TEMPLATE_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateLangParamList, INSERT_TEMPLATE_LANG_SQL));
        if (!dimRelationParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), dimRelationParamList, INSERT_TEMPLATE_RELATION_SQL));
        }
        if (!templateMobParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_MOB.getEntityNumber(), templateMobParamList, INSERT_TEMPLATE_CONFIG_SQL));
        }
        if (!templateExportParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_EXPORT.getEntityNumber(), templateExportParamList, INSERT_TEMPLATE_EXPORT_SQL));
        }
        if (!templatePartParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_PART.getEntityNumber(), templatePartParamList, INSERT_TEMPLATE_PART_SQL));
        }
        if (!templatePartLangParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_PART.getEntityNumber(), templatePartLangParamList, INSERT_TEMPLATE_PART_LANG_SQL));
        }
        if (!templateDimPropParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropParamList, INSERT_TEMPLATE_DIM_PROPERTY_SQL));
        }
        if (!templateDimPropLangParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropLangParamList, INSERT_TEMPLATE_DIM_PROPERTY_LANG_SQL));
        }
        if (!templateDimPropEntryParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropEntryParamList, INSERT_TEMPLATE_DIM_PROPERTY_ENTRY_SQL));
        }
        if (!templateDimPropSubEntryParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropSubEntryParamList, INSERT_TEMPLATE_DIM_PROPERTY_SUB_ENTRY_SQL));
        }
        if (!templateWeaveDescParamList.isEmpty()) {
            // The weave description language batch is added only together with its parent insert
            // batch, so description language rows are never queued without their descriptions.
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_WEAVE_DESC.getEntityNumber(), templateWeaveDescParamList, INSERT_TEMPLATE_WEAVE_DESC_SQL));
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_WEAVE_DESC.getEntityNumber(), templateWeaveDescLangParamList, INSERT_TEMPLATE_WEAVE_DESC_LANG_SQL));
        }
        if (!templateExclusiveParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_EXCLUSIVE.getEntityNumber(), templateExclusiveParamList, INSERT_TEMPLATE_EXCLUSIVE_SQL));
        }
        if (!templateReadonlyParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_READONLY.getEntityNumber(), templateReadonlyParamList, INSERT_TEMPLATE_READONLY_SQL));
        }

        return dbBatchCorePojoList;
    }

    /**
     * Adds at most one export row per template, with an id from ID.genLongId. Only the spread
     * serial is copied from the snapshot, and the creation time is the shared now value.
     */
    private void addTemplateExportParam(List<Object[]> templateExportParamList, Map<Long, TemplateExportInfoSnapshot> templateExportMap, Long oldTemplateId, Long newTemplateId, Date now) {
        if (CollectionUtils.isEmpty(templateExportMap)) {
            return;
        }
        TemplateExportInfoSnapshot exportInfo = templateExportMap.get(oldTemplateId);
        if (exportInfo != null) {
            Object[] exportParam = new Object[4];
            exportParam[0] = ID.genLongId();
            exportParam[1] = newTemplateId;
            exportParam[2] = exportInfo.getSpreadSerial();
            exportParam[3] = now;
            templateExportParamList.add(exportParam);
        }
    }

    /**
     * Adds at most one mobile report config row per template under a fresh ID.genLongId id,
     * copying its number and config unchanged.
     */
    private void addTemplateMobParam(List<Object[]> templateMobParamList, Map<Long, TemplateMobReportConfigSnapshot> templateMobMap, Long oldTemplateId, Long newTemplateId) {
        if (CollectionUtils.isEmpty(templateMobMap)) {
            return;
        }
        TemplateMobReportConfigSnapshot reportConfig = templateMobMap.get(oldTemplateId);
        if (reportConfig != null) {
            Object[] mobParam = new Object[4];
            mobParam[0] = ID.genLongId();
            mobParam[1] = newTemplateId;
            mobParam[2] = reportConfig.getNumber();
            mobParam[3] = reportConfig.getMobConfig();
            templateMobParamList.add(mobParam);
        }
    }

    /**
     * Writes one relation row per source dimension relation id: fid is the new template id, fpkid
     * is a fresh ID.genLongId value, and the base data id is the mapped relation id or 0. Example:
     * for ids {7, 9} where only 7 maps to 70, the rows carry base data ids 70 and 0.
     */
    private void addDimRelationParam(List<Object[]> dimRelationParamList, Set<Long> dimRelationIds, Map<Long, Long> dimRelationIdMapping, Long newTemplateId) {
        if (CollectionUtils.isEmpty(dimRelationIds)) {
            return;
        }
        for (Long dimRelationId : dimRelationIds) {
            Object[] relationParam = new Object[3];
            relationParam[0] = newTemplateId;
            relationParam[1] = ID.genLongId();
            relationParam[2] = dimRelationIdMapping.getOrDefault(dimRelationId, 0L);
            dimRelationParamList.add(relationParam);
        }
    }

    /**
     * Copies every part of the old template under a new generateId id, linked to the new template
     * and to the target model. Number, name, status, enable, part type and dseq come from the
     * snapshot. Language rows are written only for locales with a non-empty name.
     */
    private void addTemplatePartParam(List<Object[]> templatePartParamList, List<Object[]> templatePartLangParamList, Map<Long, List<TemplatePartSnapshot>>  templatePartMap, Long oldTemplateId, Long newTemplateId, ReceiveSchemeContext context, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templatePartMap)) {
            return;
        }
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        List<String> locales = getLocales();
        List<TemplatePartSnapshot> templatePartList = templatePartMap.get(oldTemplateId);
        if(CollectionUtils.isNotEmpty(templatePartList)){
            for(TemplatePartSnapshot templatePart: templatePartList){
                Object[] partParam = new Object[13];
                Long newId = generateId(context);
                partParam[0] = newId;
                partParam[1] = templatePart.getNumber();
                partParam[2] = templatePart.getNameString();
                partParam[3] = templatePart.getStatus();
                partParam[4] = templatePart.getEnable();
                partParam[5] = templatePart.getPartType();
                partParam[6] = tarModelId;
                partParam[7] = templatePart.getDseq();
                partParam[8] = newTemplateId;
                partParam[9] = userId;
                partParam[10] = userId;
                partParam[11] = now;
                partParam[12] = now;
                templatePartParamList.add(partParam);

                ILocaleString name = templatePart.getName();
                for (String locale : locales) {
                    if (StringUtils.isEmpty(name.get(locale))) {
                        continue;
                    }
                    Object[] langParam = new Object[4];
                    langParam[0] = generateStringId(context);
                    langParam[1] = newId;
                    langParam[2] = locale;
                    langParam[3] = name.get(locale);
                    templatePartLangParamList.add(langParam);
                }
            }
        }
    }

    /**
     * Writes a three-level chain for each dimension property setting of the old template. The
     * setting row gets a new id, each entry row points to that id through fid, and each sub-entry
     * row points to its entry's new id through fentryid. Dimension and custom property ids go
     * through context.getMapping, and both fseq columns are fixed at 0.
     */
    private void addTemplateDimPropertyParam(List<Object[]> templateDimPropParamList, List<Object[]> templateDimPropLangParamList,
                                             List<Object[]> templateDimPropEntryParamList, List<Object[]> templateDimPropSubEntryParamList,
                                             Map<Long, List<TemplateDimPropertySnapshot>>  templateDimPropMap, ReceiveSchemeContext context,
                                             Long oldTemplateId, Long newTemplateId, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templateDimPropMap)) {
            return;
        }
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        List<String> locales = getLocales();
        List<TemplateDimPropertySnapshot> templateDimPropList = templateDimPropMap.get(oldTemplateId);
        if(CollectionUtils.isNotEmpty(templateDimPropList)){
            for(TemplateDimPropertySnapshot templateDimProp: templateDimPropList){
                Object[] dimPropParam = new Object[12];
                Long newId = generateId(context);
                dimPropParam[0] = newId;
                dimPropParam[1] = templateDimProp.getNumber();
                dimPropParam[2] = templateDimProp.getNameString();
                dimPropParam[3] = templateDimProp.getStatus();
                dimPropParam[4] = templateDimProp.getEnable();
                dimPropParam[5] = tarModelId;
                dimPropParam[6] = newTemplateId;
                dimPropParam[7] = templateDimProp.getAreaRange();
                dimPropParam[8] = userId;
                dimPropParam[9] = userId;
                dimPropParam[10] = now;
                dimPropParam[11] = now;
                templateDimPropParamList.add(dimPropParam);

                ILocaleString name = templateDimProp.getName();
                // Unlike the other language loops, this one writes a row for every locale and
                // stores an empty string where the name is missing.
                for (String locale : locales) {
                    Object[] langParam = new Object[4];
                    langParam[0] = generateStringId(context);
                    langParam[1] = newId;
                    langParam[2] = locale;
                    langParam[3] = name.get(locale) == null ? "" : name.get(locale);
                    templateDimPropLangParamList.add(langParam);
                }

                List<TemplateDimPropertyEntry> dimPropertyEntryList = templateDimProp.getTemplateDimPropertyEntryList();
                // The entry and sub-entry lists are iterated without a null check, so each
                // snapshot must supply lists, which may be empty.
                for(TemplateDimPropertyEntry dimPropertyEntry : dimPropertyEntryList){
                    Object[] entryParam = new Object[4];
                    Long newId2 = generateId(context);
                    entryParam[0] = newId2;
                    entryParam[1] = newId;
                    entryParam[2] = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimPropertyEntry.getDimensionId());
                    entryParam[3] = 0L;
                    templateDimPropEntryParamList.add(entryParam);

                    List<TemplateDimPropertySubEntry> dimPropertySubEntryList = dimPropertyEntry.getTemplateDimPropertySubEntryList();
                    for(TemplateDimPropertySubEntry subEntry : dimPropertySubEntryList){
                        Object[] subEntryParam = new Object[6];
                        Long newId3 = generateId(context);
                        subEntryParam[0] = newId3;
                        subEntryParam[1] = newId2;
                        subEntryParam[2] = subEntry.getDseq();
                        subEntryParam[3] = context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), subEntry.getCustomPropertyId());
                        subEntryParam[4] = 0L;
                        subEntryParam[5] = subEntry.isAddMustInput() ? "1" : "0";
                        templateDimPropSubEntryParamList.add(subEntryParam);
                    }
                }
            }
        }
    }

    /**
     * Adds at most one weave description per template under a generateId id. Description language
     * rows are written only for locales with text.
     */
    private void addTemplateWeaveDesc(List<Object[]> templateWeaveDescParamList, List<Object[]> templateWeaveDescLangParamList, Map<Long, TemplateWeaveDescSnapshot> templateWeaveDescMap, ReceiveSchemeContext context, Long oldTemplateId, Long newTemplateId, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templateWeaveDescMap)) {
            return;
        }
        List<String> locales = getLocales();
        TemplateWeaveDescSnapshot templateWeaveDesc = templateWeaveDescMap.get(oldTemplateId);
        if (templateWeaveDesc != null) {
            Object[] weaveDescParam = new Object[7];
            Long newId = generateId(context);
            weaveDescParam[0] = newId;
            weaveDescParam[1] = newTemplateId;
            weaveDescParam[2] = templateWeaveDesc.getDescString();
            weaveDescParam[3] = userId;
            weaveDescParam[4] = userId;
            weaveDescParam[5] = now;
            weaveDescParam[6] = now;
            templateWeaveDescParamList.add(weaveDescParam);

            ILocaleString desc = templateWeaveDesc.getDesc();
            for (String locale : locales) {
                if (StringUtils.isEmpty(desc.get(locale))) {
                    continue;
                }
                Object[] langParam = new Object[4];
                langParam[0] = generateStringId(context);
                langParam[1] = newId;
                langParam[2] = locale;
                langParam[3] = desc.get(locale);
                templateWeaveDescLangParamList.add(langParam);
            }
        }
    }

    /**
     * Adds at most one excluded dimension row per template. It binds the target model, the new
     * template id and the dimension id mapped through context.getMapping.
     */
    private void addTemplateExclusive(List<Object[]> templateExclusiveParamList, Map<Long, TemplateExclusiveSnapshot> templateExclusiveMap, ReceiveSchemeContext context, Long oldTemplateId, Long newTemplateId, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templateExclusiveMap)) {
            return;
        }
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        TemplateExclusiveSnapshot templateExclusive = templateExclusiveMap.get(oldTemplateId);
        if (templateExclusive != null) {
            Object[] exclusiveParam = new Object[4];
            Long newId = generateId(context);
            exclusiveParam[0] = newId;
            exclusiveParam[1] = tarModelId;
            exclusiveParam[2] = newTemplateId;
            exclusiveParam[3] = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), templateExclusive.getDimensionId());
            templateExclusiveParamList.add(exclusiveParam);
        }
    }

    /**
     * Adds every read-only setting of the old template under new generateId ids, with its member
     * list rewritten by ErpTemplateHelper.replaceReadonlyMems.
     */
    private void addTemplateReadonly(List<Object[]> templateReadonlyParamList, Map<Long, List<TemplateReadonlySnapshot>> templateReadonlyMap, ReceiveSchemeContext context, Long oldTemplateId, Long newTemplateId) {
        if (CollectionUtils.isEmpty(templateReadonlyMap)) {
            return;
        }
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        List<TemplateReadonlySnapshot> readonlyList = templateReadonlyMap.get(oldTemplateId);
        if (CollectionUtils.isNotEmpty(readonlyList)) {
            for (TemplateReadonlySnapshot snapshot : readonlyList) {
                Object[] readonlyParam = new Object[8];
                Long newId = generateId(context);
                readonlyParam[0] = newId;
                readonlyParam[1] = newTemplateId;
                readonlyParam[2] = tarModelId;
                // Boolean.TRUE.equals maps both false and null to 0, so a missing flag is stored
                // the same as false.
                readonlyParam[3] = Boolean.TRUE.equals(snapshot.getIsRow()) ? "1" : "0";
                readonlyParam[4] = snapshot.getPartition();
                readonlyParam[5] = ErpTemplateHelper.replaceReadonlyMems(context, snapshot.getReadonlyMems());
                readonlyParam[6] = snapshot.getSettingType();
                readonlyParam[7] = snapshot.getDseq();
                templateReadonlyParamList.add(readonlyParam);
            }
        }
    }

    /**
     * Reads the TEMPLATE relations and passes their target ids, de-duplicated through a Set, to
     * QuoteTemplateUpgradeService.saveTemplateMemberQuote for the given model. It does nothing
     * when there are no template relations.
     */
    @Override
    public void saveQuote(Long modelId,
                          Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> ebErpMappingRelationListMap) {
        List<ErpMappingRelationInsertPojo> erpMappingRelationTemplateList = ebErpMappingRelationListMap.get(BizEntityLoadProperty.TEMPLATE);
        if (CollectionUtils.isEmpty(erpMappingRelationTemplateList)) {
            return;
        }
        Set<Long> templateIds = erpMappingRelationTemplateList.stream().map(ErpMappingRelationInsertPojo::getTargetbizidLong).collect(Collectors.toSet());
        new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId, templateIds);
    }
}

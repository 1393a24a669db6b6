/*
 * Builds the report-template part of a distribution scheme snapshot. createBizSnapshot requests
 * snapshots through addBizEntitySnapshot for template catalogs, the styles of the scheme's model,
 * several per-template entity kinds and the templates themselves, each with its own "in" filter.
 * fillMcSnapShotBeanOtherInfo turns one loaded object into a gzip-Base64 payload, choosing the DTO
 * by entity kind. For report templates it stores both the original data and a copy whose template
 * model has been run through SchemeDisTemplateReplace with this service and the shared model
 * cache. The member replacement service is created lazily and kept for the life of the service.
 */
package kd.epm.eb.business.erp.dis;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.TemplateCatalogSnapshotDto;
import kd.epm.eb.business.erp.dto.TemplateDimPropertySnapshot;
import kd.epm.eb.business.erp.dto.TemplateExclusiveSnapshot;
import kd.epm.eb.business.erp.dto.TemplateExportInfoSnapshot;
import kd.epm.eb.business.erp.dto.TemplateMobReportConfigSnapshot;
import kd.epm.eb.business.erp.dto.TemplatePartSnapshot;
import kd.epm.eb.business.erp.dto.TemplateReadonlySnapshot;
import kd.epm.eb.business.erp.dto.TemplateSnapshot;
import kd.epm.eb.business.erp.dto.TemplateStyleSnapshot;
import kd.epm.eb.business.erp.dto.TemplateWeaveDescSnapshot;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.memreplace.DimensionMemberReplaceServic;
import kd.epm.eb.business.erp.templateparse.ErpSchemeTemplateParserHelper;
import kd.epm.eb.business.erp.templateparse.SchemeDisTemplateReplace;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

/**
 * 报表模板快照
 */
public class SchemeDisTemplateCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

    /**
     * Stays null until getMemberRangeDtoReplaceService first builds it.
     */
    private DimensionMemberReplaceServic memberRangeDtoReplaceService;

    /**
     * Passes the context, snapshot builder and scheme detail beans straight to the base class; no
     * template-specific state is set here.
     */
    public SchemeDisTemplateCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder,
                                                  List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
    }

    /**
     * Requests one snapshot per template-related entity kind. When no template is selected it
     * returns before any request, so catalogs, styles and the rest are skipped even if catalog ids
     * are present.
     */
    @Override
    public void createBizSnapshot() {
        DisSchemeContext disSchemeContext = getDisSchemeContext();
        Set<Long> selectedTemplateIds = disSchemeContext.getSelectedTemplateIds();
        if (selectedTemplateIds == null || selectedTemplateIds.isEmpty()) {
            return;
        }
        // 查询目录
        QFBuilder builder = new QFBuilder("id", "in", disSchemeContext.getSelectedTemplateCataLogIds());
        // Catalogs are filtered by their own selected ids, not by template id.
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_CATALOG, builder.toArray());
        // 获取样式要用到模型id
        builder = new QFBuilder("model.id", "in", Long.valueOf(disSchemeContext.getSchemeBean().getModelId()));
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_STYLE, builder.toArray());
        // 获取导出格式快照
        builder = new QFBuilder("template.id", "in", disSchemeContext.getSelectedTemplateIds());
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_EXPORT, builder.toArray());
        // 移动端需要移动端配置文件
        builder = new QFBuilder("template.id", "in", disSchemeContext.getSelectedTemplateIds());
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_MOB, builder.toArray());
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_PART, builder.toArray());
        // 维度属性
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY, builder.toArray());
        // 编织描述
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_WEAVE_DESC, builder.toArray());
        //专有界面模板
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_EXCLUSIVE, builder.toArray());
        //设置模板界面成员只读
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_READONLY, builder.toArray());
        // 报表模板
        builder = new QFBuilder("id", "in", disSchemeContext.getSelectedTemplateIds());
        // The templates themselves are filtered on their own id and requested last.
        this.addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE, builder.toArray());
    }

    /**
     * Maps one loaded object to its snapshot payload: each entity kind has its own DTO, which is
     * gzip-compressed to Base64 and stored as origin data. For an entity kind not listed here,
     * configInfo stays empty but is still serialized. With onlyCheck true the payload is still
     * built, including the template replacement, but the bean is left untouched.
     */
    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {
        SnapshotConfigInfo configInfo = new SnapshotConfigInfo();
        if (BizEntityLoadProperty.TEMPLATE_CATALOG == bizEntity) {
            TemplateCatalogSnapshotDto originData = new TemplateCatalogSnapshotDto(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE == bizEntity) {
            // 原始和替换后两份
            TemplateSnapshot originData = new TemplateSnapshot(obj);
            // The origin is compressed before getReplaceData runs because getReplaceData
            // overwrites the data of this same object; in the other order, the replaced content
            // would also be stored as the origin.
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
            TemplateSnapshot replaceData = getReplaceData(originData, obj);
            configInfo.setReplaceData(NewGzipUtils.compressToBase64(replaceData));
        } else if (BizEntityLoadProperty.TEMPLATE_MOB == bizEntity) {
            TemplateMobReportConfigSnapshot originData = new TemplateMobReportConfigSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_STYLE == bizEntity) {
            TemplateStyleSnapshot originData = new TemplateStyleSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_EXPORT == bizEntity) {
            TemplateExportInfoSnapshot originData = new TemplateExportInfoSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_PART == bizEntity) {
            TemplatePartSnapshot originData = new TemplatePartSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY == bizEntity) {
            TemplateDimPropertySnapshot originData = new TemplateDimPropertySnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_WEAVE_DESC == bizEntity) {
            TemplateWeaveDescSnapshot originData = new TemplateWeaveDescSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_EXCLUSIVE == bizEntity) {
            TemplateExclusiveSnapshot originData = new TemplateExclusiveSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_READONLY == bizEntity) {
            TemplateReadonlySnapshot originData = new TemplateReadonlySnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        }
        if (!onlyCheck)
            mcSnapshotBean.setData(SerializationUtils.toJsonString(configInfo));
    }

    /**
     * 获取存储的模板数据
     */
    private TemplateSnapshot getReplaceData(TemplateSnapshot originData, DynamicObject obj) {
        ITemplateModel templateModel = TemplateHelper.parseTemplateModel(obj);
        if (templateModel != null) {
            SchemeDisTemplateReplace parser = new SchemeDisTemplateReplace(this, templateModel);
            ErpSchemeTemplateParserHelper.parseTemplateModel(templateModel, this.getModelCache(), parser);
            String data;
            // Fixed templates go through their own serializer, and every other model type uses the
            // generic JSON writer.
            if (templateModel instanceof FixTemplateModel){
                data = FixtemplateSerializerUtil.toJson(templateModel);
            }else {
                data = TemplateModelJSONUtil.toJSONString(templateModel);
            }
            originData.setData(data);
        }
        return originData;
    }

    /**
     * Builds the replacement service from this service and the model cache on the first call, and
     * returns that same instance on later calls.
     */
    public DimensionMemberReplaceServic getMemberRangeDtoReplaceService() {
        if (this.memberRangeDtoReplaceService == null) {
            this.memberRangeDtoReplaceService = new DimensionMemberReplaceServic(this, this.getModelCache());
        }
        return memberRangeDtoReplaceService;
    }

    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.TEMPLATE;
    }
}

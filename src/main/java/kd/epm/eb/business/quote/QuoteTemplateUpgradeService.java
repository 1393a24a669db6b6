/*
 * Rebuilds the member references of templates from their stored content. Each requested template
 * of the model is read from t_eb_template, and its fdata is parsed into an ITemplateModel.
 * QuoteTemplateBuilder turns that model into MemberQuoteDao entries. The old template references
 * are then deleted and the new ones saved.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 重建模板的成员引用：按模板当前的内容解析出引用，替换模板原有的引用
 */
public class QuoteTemplateUpgradeService {

    public void saveTemplateMemberQuote(Long modelId, Set<Long> templateIds) {
        if (templateIds == null || templateIds.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<MemberQuoteDao> quotes = new ArrayList<>();
        SqlBuilder sql = new SqlBuilder();
        // Only templates of the given model are read. Ids of other models, or ids with no row,
        // contribute no quotes.
        sql.append("select fid, fdatasetid, fdata from t_eb_template where fmodelid = ? and", modelId);
        sql.appendIn("fid", templateIds.toArray());
        try (DataSet ds = DB.queryDataSet("saveTemplateMemberQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(row.getString("fdata"));
                quotes.addAll(QuoteTemplateBuilder.get().build(modelId, row.getLong("fdatasetid"), templateModel, row.getLong("fid"), modelCache));
            }
        }
        // All references are built before this delete, so a template that fails to parse throws
        // before any existing reference is removed. The delete uses every requested id, including
        // ids that matched no template row.
        MemberQuote.get().delete(MemberQuoteResourceEnum.Template.getIndex(), templateIds);
        MemberQuote.get().save(quotes);
    }
}

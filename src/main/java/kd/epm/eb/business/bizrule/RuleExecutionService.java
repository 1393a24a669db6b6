// Stand-in of the rule engine, which is not in this plug-in's files: builds the rule context of the saved cells and applies no rule.
package kd.epm.eb.business.bizrule;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.service.request.Options;

/**
 * 规则执行服务：写数后以保存的单元格触发规则链
 */
public class RuleExecutionService {

    private static final Log log = LogFactory.getLog(RuleExecutionService.class);

    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    /**
     * 以保存的单元格建立规则执行上下文，带上体系的生效规则与请求参数；规则公式的计算引擎不在本插件的文件中
     */
    public RuleExecutionContext executeRuleChain(Long bizModelId, Long datasetId, Long modelId, List<BGCell> cells,
                                                 String executeType, Options options) {
        // The context is built from the cells and the model cache obtained for modelId.
        RuleExecutionContext context = new RuleExecutionContext(cells, modelId, ModelCacheContext.getOrCreate(modelId));
        // If no enum type matches executeType, no type is set here. If several match, the last one
        // wins.
        for (RuleExecuteTypeEnum type : RuleExecuteTypeEnum.values()) {
            if (type.getType().equals(executeType)) {
                context.setRuleExecuteTypeEnum(type);
            }
        }
        context.setOptions(options);
        // Enabled rules are loaded for the whole model through RuleService.
        context.setAllEnableRule(RuleService.getInstance().getEnableRules(modelId));
        // cells and the rule list must not be null, since size() is called on both.
        log.info("rule chain of dataset " + datasetId + ": " + cells.size() + " cells, "
                + context.getAllEnableRule().size() + " enabled rules");
        // The context is returned without any rule being run on the cells.
        return context;
    }
}

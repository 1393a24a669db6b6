/*
 * Singleton that gathers the operation keys that trigger an advanced examine check from extension
 * plugins registered under the EPM_EB_EXAMINE_TRIGGER_EXT key. Each call to getTriggerOperateKeys
 * builds a fresh set, so the keys always reflect the currently registered plugins.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.sdk.epm.bgmd.formplugin.examine.IExamineCheckTriggerExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 高级审核校验触发服务（支持ext扩展）
 *
 */
public class ExamineCheckTriggerService {

    private static final Logger log = LoggerFactory.getLogger(ExamineCheckTriggerService.class);
    private static final ExamineCheckTriggerService INSTANCE = new ExamineCheckTriggerService();

    public static ExamineCheckTriggerService getInstance() {
        return INSTANCE;
    }

    /**
     * Private so that INSTANCE is the only object.
     */
    private ExamineCheckTriggerService() {
    }

    /**
     * 获取高级审核校验触发操作标识（支持ext扩展）
     *
     * @return 高级审核校验触发操作标识集合
     */
    public Set<String> getTriggerOperateKeys() {
        Set<String> operateKeys = new HashSet<>(2);
        // Any failure is logged and swallowed; the caller gets whatever keys were collected before
        // the error, possibly none.
        try {
            PluginProxyHelper.init(IExamineCheckTriggerExtService.class, "EPM_EB_EXAMINE_TRIGGER_EXT")
                    .runReplace(plugin -> {
                        List<String> keys = plugin.getExamineCheckTriggerOperates();
                        // Null or empty key lists are ignored, and the set drops duplicate keys
                        // returned by several plugins.
                        if (CollectionUtils.isNotEmpty(keys)) {
                            operateKeys.addAll(keys);
                        }
                    });
        } catch (Exception e) {
            log.error("Failed to get examine check trigger operate keys from ext plugin", e);
        }

        return operateKeys;
    }
}

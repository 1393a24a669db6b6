/*
 * Collects the extension field numbers that member-extension plugins declare for one dimension of
 * a model, keeping plugin order and dropping repeats.
 */
package kd.epm.eb.olap.sdk.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.ArrayList;

import kd.sdk.epm.eb.ext.IEbMemberExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;
import kd.sdk.epm.eb.pojo.EbSdkHeader;

import org.apache.commons.lang3.StringUtils;

/**
 * 成员扩展字段
 */
public class EbMemberOlapSdkHelper {

    /** 扩展插件声明的字段编码，按插件顺序去重 */
    public static List<String> getExtFieldStringList(PluginProxyHelper<IEbMemberExtService> memberExtPluginProxyHelper,
                                                     Long modelId, String modelNumber, String dimNumber) {
        // Insertion-ordered set, so the first occurrence wins: plugin lists [a, b] and [b, c] give
        // [a, b, c].
        Set<String> fields = new LinkedHashSet<>(16);
        for (List<EbSdkHeader> headers : memberExtPluginProxyHelper.callReplace(item -> item.getExtFieldPairList(modelId, modelNumber, dimNumber))) {
            for (EbSdkHeader header : headers) {
                // Null headers and blank field numbers are skipped.
                if (header != null && StringUtils.isNotBlank(header.getNumberString())) {
                    fields.add(header.getNumberString());
                }
            }
        }
        return new ArrayList<>(fields);
    }
}

package kd.epm.eb.business.forecast.helper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预测配置的维度视图与成员配置解析
 */
public class PredictHelper {

    /**
     * 维度视图配置 {"维度编码": 视图ID} 转为维度编码到视图ID的映射
     */
    public static Map<String, Long> getViewMap(String dimView) {
        Map<String, Long> viewMap = new HashMap<>(16);
        if (StringUtils.isEmpty(dimView)) {
            return viewMap;
        }
        JSON.parseObject(dimView).forEach((dim, view) -> viewMap.put(dim, IDUtils.toLong(view)));
        return viewMap;
    }

    /**
     * 成员配置 {"维度编码": [成员...]} 转为维度编码到成员JSON文本的映射
     */
    public static Map<String, String> json2Map(String dimConf) {
        Map<String, String> memberMap = new HashMap<>(16);
        if (StringUtils.isEmpty(dimConf)) {
            return memberMap;
        }
        JSONObject conf = JSON.parseObject(dimConf);
        conf.keySet().forEach(dim -> memberMap.put(dim, conf.getString(dim)));
        return memberMap;
    }
}

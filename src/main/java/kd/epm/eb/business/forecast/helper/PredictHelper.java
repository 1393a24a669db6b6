/*
 * Static helpers for forecast configuration. They decode JSON into maps, build a stable hash and
 * member list for a dimension combination, parse data units, and convert forecast time points into
 * budget period numbers. Empty configuration gives an empty map or a unit of 1 rather than null.
 */
package kd.epm.eb.business.forecast.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import org.apache.commons.lang3.tuple.Pair;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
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
        // Malformed JSON makes parseObject throw instead of returning the empty map; each view
        // value goes through IDUtils.toLong.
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
        // getString keeps array values as JSON text, e.g. {"Entity":["E1","E2"]} maps Entity to
        // the text ["E1","E2"].
        conf.keySet().forEach(dim -> memberMap.put(dim, conf.getString(dim)));
        return memberMap;
    }

    /**
     * 维度成员组合的哈希与成员列表：按维度顺序取除预算期间外各维度的成员，
     * 以“!”拼接后取SHA-256的前8字节为哈希，以“,”拼接为成员列表
     */
    public static Pair<Long, String> genDimMemHash(List<Dimension> dimensionList, Map<String, String> cellDimMap) {
        List<String> members = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            // The budget period is skipped, so every period of the same combination shares one
            // hash. A dimension missing from cellDimMap adds null, which join writes as "null".
            if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                members.add(cellDimMap.get(dimension.getNumber()));
            }
        }
        // For example, members [E1, A1] hash the text "E1!A1" and give the list "E1,A1". padToLong
        // reads the digest's first 8 bytes little-endian, and because order follows dimensionList,
        // reordering dimensions changes the hash.
        long hash = Hashing.sha256().hashString(String.join("!", members), StandardCharsets.UTF_8).padToLong();
        return Pair.of(hash, String.join(",", members));
    }

    /**
     * 数据单位（如1、1000、10000），未设置为1
     */
    public static BigDecimal getDataUnit(String dataUnit) {
        // trim tolerates surrounding spaces; text that isn't numeric throws NumberFormatException.
        return StringUtils.isEmpty(dataUnit) ? BigDecimal.ONE : new BigDecimal(dataUnit.trim());
    }

    /** 期间类型：月 */
    public static final int PERIOD_MONTH = 1;
    /** 期间类型：季 */
    public static final int PERIOD_QUARTER = 2;
    /** 期间类型：年 */
    public static final int PERIOD_YEAR = 3;

    /**
     * 预测序列的时间（毫秒）转为预算期间编码：月 FY2024.M_M01，季 FY2024.Q_Q1，年 FY2024
     */
    public static List<String> transTime2PeriodNumber(List<Long> timeList, int periodType) {
        List<String> numbers = new ArrayList<>(timeList.size());
        // Calendar.getInstance uses the default time zone, so a time near a month or year boundary
        // maps by the server's zone; the one instance is reused for every item.
        Calendar calendar = Calendar.getInstance();
        for (Long time : timeList) {
            // A null time keeps a null slot, so the output stays aligned with the input by
            // position.
            if (time == null) {
                numbers.add(null);
                continue;
            }
            calendar.setTimeInMillis(time);
            String year = "FY" + calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, hence the +1.
            int month = calendar.get(Calendar.MONTH) + 1;
            if (periodType == PERIOD_YEAR) {
                numbers.add(year);
            } else if (periodType == PERIOD_QUARTER) {
                // (month + 2) / 3 maps months 1–3 to 1, 4–6 to 2 and so on, e.g. August gives
                // (8+2)/3 = 3, so FY2024.Q_Q3.
                numbers.add(year + ".Q_Q" + ((month + 2) / 3));
            } else {
                // Any type other than year or quarter, 0 and unknown values included, falls
                // through to the month format, e.g. March 2024 gives FY2024.M_M03.
                numbers.add(year + String.format(".M_M%02d", month));
            }
        }
        return numbers;
    }
}

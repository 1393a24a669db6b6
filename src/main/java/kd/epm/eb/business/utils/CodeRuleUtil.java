/*
 * Builds bill numbers from the upper-cased entity number, the current date and a sequence. It
 * retries until no bill of that entity already has the number.
 */
package kd.epm.eb.business.utils;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 单据编码：实体编码、日期与流水号，跳过已有单据用过的编码
 */
public class CodeRuleUtil {

    /**
     * The counter is shared by all callers and held in memory, so numbering restarts from 1 when
     * the class is loaded again. The existence check then skips numbers already used.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private CodeRuleUtil() {
    }

    public static String getCodeRuleNumber(String entityNumber, DynamicObject bill) {
        String prefix = entityNumber.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(TimeServiceHelper.now()) + "-";
        String number;
        do {
            // Padding gives at least five digits: 7 becomes 00007, while 123456 stays 123456. Each
            // retry consumes one sequence value.
            number = prefix + String.format("%05d", SEQUENCE.incrementAndGet());
        } while (QueryServiceHelper.exists(entityNumber, new QFilter("billno", "=", number).toArray()));
        return number;
    }
}

/*
 * Collects, per dimension, the member numbers to aggregate. Repeated calls for the same dimension
 * merge into one insertion-ordered set without duplicates, and getMembers returns the live map.
 */
package kd.epm.eb.business.expr.business;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * 汇总表达式：各维度上要算出汇总值的成员
 */
public class AggregateExpr implements IExpress {
    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    public void addMembers(String dimNumber, Collection<String> numbers) {
        members.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>()).addAll(numbers);
    }

    /** 维度编码 -> 成员编码 */
    public Map<String, Set<String>> getMembers() {
        return members;
    }
}

/*
 * Flags the dimensions whose distinct member numbers are fewer than a tenth of the combinations
 * given; it needs at least 10 combinations.
 */
package kd.epm.eb.control.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 成员组合中重复度高的维度：不同成员数不到组合数一成的维度
 */
public class DimensionDuplicateAnalyzer {

    public static Set<String> findHighDuplicateDimensions(List<Map<String, String>> members) {
        Set<String> result = new HashSet<>();
        // Fewer than 10 combinations, or null, gives an empty result.
        if (members == null || members.size() < 10) {
            return result;
        }
        Map<String, Set<String>> distinct = new HashMap<>();
        for (Map<String, String> member : members) {
            if (member != null) {
                member.forEach((dim, number) -> distinct.computeIfAbsent(dim, k -> new HashSet<>()).add(number));
            }
        }
        distinct.forEach((dim, numbers) -> {
            // For example, with 50 combinations, a dimension with 4 distinct numbers is flagged
            // because 40 < 50. One with 5 is not, because 50 is not less than 50. Null entries
            // still count toward the size.
            if (numbers.size() * 10 < members.size()) {
                result.add(dim);
            }
        });
        return result;
    }
}

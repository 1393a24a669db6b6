/*
 * Walks through every combination of the added dimension member lists like a mixed-radix counter,
 * where the last added dimension changes fastest. index is the position of the next combination;
 * reset restarts it, clear also drops the lists.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个维度的成员组合：按加入的维度顺序逐个列出各维度成员的全部组合
 */
public class DimMembers {
    private final List<List<String>> members = new ArrayList<>();
    private int index;

    public void addMembers(List<String> dimMembers) {
        members.add(new ArrayList<>(dimMembers));
    }

    public void clear() {
        members.clear();
        index = 0;
    }

    public void reset() {
        index = 0;
    }

    private int size() {
        // With no dimensions the count is 0; any empty dimension also makes the product 0, so
        // hasNext is false.
        int size = members.isEmpty() ? 0 : 1;
        for (List<String> m : members) {
            size *= m.size();
        }
        return size;
    }

    public boolean hasNext() {
        return index < size();
    }

    /** 下一个组合：每个维度一个成员 */
    public String[] next() {
        String[] combination = new String[members.size()];
        int rest = index++;
        // The index is split into digits from the last dimension backward: with lists [A,B] and
        // [x,y,z], index 4 gives 4%3=1 (y), then 1%2=1 (B), so [B,y].
        for (int i = members.size() - 1; i >= 0; i--) {
            List<String> m = members.get(i);
            combination[i] = m.get(rest % m.size());
            rest /= m.size();
        }
        return combination;
    }
}

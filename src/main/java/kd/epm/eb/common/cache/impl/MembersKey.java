/*
 * Serves as a hashable key for a combination of member codes, compared element by element and in
 * order.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 成员组合键：按维度顺序排列的成员编码
 */
public class MembersKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] members;

    public MembersKey(String... members) {
        // Copies the array on the way in and on the way out, so changes to a caller's array never
        // alter the key or its hash.
        this.members = members.clone();
    }

    public String[] getMembers() {
        return members.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Order matters: (E1, A1) equals another (E1, A1) but not (A1, E1).
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        // Example: (E1, A1) prints as E1!A1.
        return String.join("!", members);
    }
}

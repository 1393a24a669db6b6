/*
 * Immutable holder for a user or user group's id, number and name, all set once in the
 * constructor; the id is a boxed Long.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * 用户或用户组
 */
public class UserInfo {
    private final Long id;
    private final String number;
    private final String name;

    public UserInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}

package kd.epm.eb.common.olapdao;

/**
 * 写数选项
 */
public class OlapWriteOption {

    /** 写数时不校验数据锁 */
    private boolean ignoreDataLock;

    public boolean isIgnoreDataLock() {
        return ignoreDataLock;
    }

    public void setIgnoreDataLock(boolean ignoreDataLock) {
        this.ignoreDataLock = ignoreDataLock;
    }
}

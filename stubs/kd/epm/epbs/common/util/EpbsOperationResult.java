// Stand-in for the maker's operation result: success flag, message and data.
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class EpbsOperationResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String msg;
    private T data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public EpbsOperationResult(boolean success, String msg, T data) {
        this(success, msg);
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return (success ? "success" : "fail: " + msg) + ", data=" + data;
    }
}

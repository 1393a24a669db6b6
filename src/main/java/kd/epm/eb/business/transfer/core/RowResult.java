/*
 * Records one imported row's outcome, the row data, either error messages or a new-row flag, and
 * the target data status text shown with it. Instances come only from the static factories, since
 * both constructors are private.
 */
package kd.epm.eb.business.transfer.core;

import java.util.List;

public class RowResult {
    public enum Status { OK, ERROR , UNCHANGED}

    private final Status status;
    private final DataTransDTO data;
    private List<String> errors;
    private boolean isNew;
    private String tarDataStatusTxt = " ";

    /*===== 构造方法保持 private =====*/
    private RowResult(Status status, DataTransDTO data, List<String> errors, String tarDataStatusTxt) {
        this.status = status;
        this.data   = data;
        this.errors = errors;
        this.tarDataStatusTxt = tarDataStatusTxt;
    }

    /**
     * Used for OK rows that carry the new-row flag; errors stays null on this path.
     */
    private RowResult(Status status, DataTransDTO data, boolean isNew, String tarDataStatusTxt) {
        this.status = status;
        this.data   = data;
        this.isNew = isNew;
        this.tarDataStatusTxt = tarDataStatusTxt;
    }

    /*===== 静态工厂方法 =====*/
    public static RowResult ok(DataTransDTO data, String tarDataStatusTxt) {
        // This overload leaves isNew false and errors null.
        return new RowResult(Status.OK, data, null, tarDataStatusTxt);
    }

    public static RowResult ok(DataTransDTO data, boolean isNew, String tarDataStatusTxt) {
        return new RowResult(Status.OK, data, isNew, tarDataStatusTxt);
    }

    public static RowResult error(DataTransDTO data, List<String> errors, String tarDataStatusTxt) {
        // Only this factory sets errors; for OK and UNCHANGED rows getErrors returns null, so
        // check isError first.
        return new RowResult(Status.ERROR, data, errors, tarDataStatusTxt);
    }

    public static RowResult unchanged(DataTransDTO data, String tarDataStatusTxt) {
        return new RowResult(Status.UNCHANGED, data, null, tarDataStatusTxt);
    }

    /*===== getter =====*/
    public List<String> getErrors()            { return errors; }
    public boolean isOk()                      { return status == Status.OK; }

    public boolean isError()                   { return status == Status.ERROR; }

    public boolean isUnchanged()               { return status == Status.UNCHANGED; }

    public Status getStatus()                  { return status; }

    public DataTransDTO getData()              { return data; }

    /**
     * False unless the row was built by ok(data, isNew, text) with true.
     */
    public boolean isNew() { return isNew; }

    public String getTarDataStatusTxt() {
        return this.tarDataStatusTxt;
    }


}

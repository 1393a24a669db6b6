/*
 * Concrete row or column header that fastjson builds for IHeaderInfo properties; type and
 * refDimension have setters only here, not on the interface.
 */
package kd.epm.eb.spread.template.headerarea;

public class HeaderInfo implements IHeaderInfo {

    private Long id;
    private String number;
    private String type;
    private String refDimension;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * Code holding the interface cannot change the type; set it on HeaderInfo or through the JSON.
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getRefDimension() {
        return refDimension;
    }

    public void setRefDimension(String refDimension) {
        this.refDimension = refDimension;
    }
}

/*
 * Plain holder of an id and a number that fastjson creates for each IDimension property in the
 * template JSON.
 */
package kd.epm.eb.spread.template.dimension;

public class DefaultDimension implements IDimension {

    private Long id;
    private String number;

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
}

package kd.epm.eb.spread.template.dimension;

public class DefaultDimMember implements IDimensionMember {

    private Long id;
    private String number;
    private String type;
    private String longNumber;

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

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}

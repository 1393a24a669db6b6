// Stand-in for the SDK's header of an extension column: field number, caption and tip.
package kd.sdk.epm.eb.pojo;

public class EbSdkHeader {
    private final String numberString;
    private final String nameString;
    private final String tipString;

    public EbSdkHeader(String numberString, String nameString, String tipString) {
        this.numberString = numberString;
        this.nameString = nameString;
        this.tipString = tipString;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getTipString() {
        return tipString;
    }
}

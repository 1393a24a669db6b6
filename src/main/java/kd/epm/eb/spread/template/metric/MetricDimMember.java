/*
 * Default member plus a dimnumber field, so scope and exclude keep DefaultDimMember's defaults and
 * JSON rules.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;

public class MetricDimMember extends DefaultDimMember implements IMetricDimMmeber {

    private String dimnumber;

    @Override
    public String getDimnumber() {
        return dimnumber;
    }

    @Override
    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }
}

/*
 * Ordered dimension mappings, filled in place through the getter; the OLAP handler uses the first
 * mapping whose target matches a dimension.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一组维度映射
 */
public class IntegrationDimMapGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<DataIntegrationDimMap> memberMaps = new ArrayList<>(10);

    public List<DataIntegrationDimMap> getMemberMaps() {
        return memberMaps;
    }
}

/*
 * Describes a multidimensional request: the cube to run on, the select command, and two holders,
 * OlapQuery and Properties, that carry extra request data through their setters.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * 多维请求：立方体、查询与请求属性
 */
public interface IKDOlapRequest {

    String getCubeNumber();

    SelectCommandInfo getSelect();

    OlapQuery getOlapQuery();

    Properties getProperties();

    /** 查询用到的维度 */
    class OlapQuery {
        /**
         * Both fields are stored as given; no copy is taken.
         */
        private String[] useDimension;
        private Map<String, ?> dimensionMap;

        public void setUseDimension(String[] useDimension) {
            this.useDimension = useDimension;
        }

        public void setDimensionMap(Map<String, ?> dimensionMap) {
            this.dimensionMap = dimensionMap;
        }
    }

    /** 请求属性 */
    class Properties {
        /**
         * Keyed by property name; setting a name again replaces its value.
         */
        private final Map<String, KDValue> values = new HashMap<>();

        public void setPropertyValue(String name, KDValue value) {
            values.put(name, value);
        }
    }
}

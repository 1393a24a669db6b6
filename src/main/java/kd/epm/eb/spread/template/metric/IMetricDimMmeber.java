/*
 * Member contract extended with its own dimension number; parsing maps it to MetricDimMember.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 分区中的度量维度成员：成员自带所属维度编码
 */
public interface IMetricDimMmeber extends IDimensionMember {

    String getDimnumber();

    void setDimnumber(String dimnumber);
}

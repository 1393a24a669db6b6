/*
 * Only getters are declared, so code that holds this type can read the dimension and its member
 * but cannot change them.
 */
package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 视角维度：一个维度取一个成员
 */
public interface IViewPointDimensionEntry {

    IDimension getDimension();

    IDimensionMember getMember();
}

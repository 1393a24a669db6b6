/*
 * Read contract for a page dimension entry; PageDimensionEntry returns its own member list.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 页面维度：一个维度可选的成员
 */
public interface IPageDimensionEntry {

    IDimension getDimension();

    List<IDimensionMember> getMembers();
}

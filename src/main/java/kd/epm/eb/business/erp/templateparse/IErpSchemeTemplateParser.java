/*
 * Callback contract through which ErpSchemeTemplateParserHelper hands over template settings. The
 * three overloads take a single categorized member, a member list for a page, row or column entry,
 * and a dimension view id. The type constants tag entries as normal, floating or quick-add.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.List;

import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IErpSchemeTemplateParser {

  // 普通
  public static final String TYPE_NORMAL = "normal";

  // 浮动
  public static final String TYPE_FLOAT = "float";

  // 快速新增
  public static final String TYPE_QUICKNEW = "quicknew";

  // 解析成员维度
  boolean parse(RangeF7PropertyCataEnum cat, TemplateAreaEnum area, String areaIndex,
		  String dimNumber, IDimensionMember member, int orderIndex,String templateType);

  // 解析成员维度
  void parse(TemplateAreaEnum area, String areaIndex,
		  String dimNumber, List<? extends IDimensionMember> member, int orderIndex,String templateType);

  // 解析视图维度
  void parse( String dimKey,String dimNumber,Long viewId);

}

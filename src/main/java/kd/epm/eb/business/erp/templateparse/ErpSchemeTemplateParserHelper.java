/*
 * Walks a report template model and reports every dimension setting it holds to an
 * IErpSchemeTemplateParser callback. The helper keeps no state; the parser collects whatever it
 * needs. The order is dimension views, viewpoint members, page members, then row and column
 * settings. Each call passes the area, an area index, the dimension number, the member or members,
 * an order index and a type tag (normal, float or quick-new). Row and column handling depends on
 * the concrete model type: a FixTemplateModel is read per area range, a DefaultTemplateModel per
 * row and column partition, and any other type yields no row or column callbacks.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ErpSchemeTemplateParserHelper {

	/**
	 * 解析模板设置信息
	 * @param templateModel
	 * @param modelCacheHelper
	 * @param parser
	 */ 
	public static void parseTemplateModel(ITemplateModel templateModel,IModelCacheHelper modelCacheHelper, IErpSchemeTemplateParser parser) {

		// Runs the four passes in a fixed order, so the parser always sees views first and
		// row/column entries last. A null templateModel is skipped by every pass.
		parseDimensionViews(templateModel, modelCacheHelper,parser);

		parseView(templateModel, modelCacheHelper,parser);

		parsePage(templateModel, modelCacheHelper,parser);

		parseRowCol(templateModel, modelCacheHelper,parser);

	}

	/**
	 * 解析维度视图设置信息
	 * @param templateModel
	 * @param modelCacheHelper
	 * @param parser
	 */
	private static void parseDimensionViews(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,IErpSchemeTemplateParser parser) {
		if(templateModel==null
				|| templateModel.getDimemsionViews()==null
				|| templateModel.getDimemsionViews().isEmpty()){
			return;
		}
		for (Map.Entry<String,Long> view : templateModel.getDimemsionViews().entrySet()) {
			String dimKey = view.getKey();
			// The dimension number is the part of the key before the first "_". For example,
			// "Entity_1" gives "Entity", a key without "_" is used whole, and a null or empty key
			// is passed on unchanged.
			String dimNumber = StringUtils.isEmpty(dimKey) ? dimKey :dimKey.split("_")[0];
			// With a null parser this pass does nothing rather than fail.
			if (parser != null) {
				parser.parse(dimKey, dimNumber,view.getValue());
			}
		}
	}

	/**
	 * 解析行列设置信息
	 * @param templateModel
	 * @param modelCacheHelper
	 * @param parser
	 */
	private static void parseRowCol(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,IErpSchemeTemplateParser parser) {
		if (templateModel instanceof FixTemplateModel) {
			FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
			if(CollectionUtils.isEmpty(templateModel.getAreaRanges())){
				return;
			}
			for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
				// The area index is the start cell of the range. For example, "B3:F10" gives "B3".
				String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
				int index = 0;

				// The area's viewpoint members are reported as PAGE entries of scope ONLY,
				// numbered 0, 1, 2 … within the area.
				for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
					IDimensionMember mem = new DefaultDimMember();
					mem.setNumber(entry.getMember().getNumber());
					mem.setScope(RangeEnum.ONLY.getIndex());
					parser.parse(RangeF7PropertyCataEnum.Member, TemplateAreaEnum.PAGE, _areaIndex, entry.getDimension().getNumber(), mem, index++,IErpSchemeTemplateParser.TYPE_NORMAL);
				}

				// An AtomicInteger is used because the lambda cannot change a local int. The count
				// advances only for cells carrying both the "dimnumber" and "number" user objects,
				// so it numbers dimension cells only.
				AtomicInteger atomicInteger = new AtomicInteger(0);
				multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
					Object _dimNumber = cell.getUserObject("dimnumber");
					Object _memberNumber = cell.getUserObject("number");
					if (_dimNumber != null && _memberNumber != null) {
						String dimNumber = String.valueOf(_dimNumber);
						String memNumber = String.valueOf(_memberNumber);

						IDimensionMember mem = new DefaultDimMember();
						mem.setNumber(memNumber);
						mem.setScope(RangeEnum.ONLY.getIndex());
						parser.parse(RangeF7PropertyCataEnum.Member, TemplateAreaEnum.ROW, _areaIndex, dimNumber, mem, atomicInteger.getAndIncrement(), IErpSchemeTemplateParser.TYPE_NORMAL);
					}
				});

				// A value of -1 skips float handling. Otherwise the counter is reset and raised
				// before each float info is handled, so the first float gets index 1 and every
				// entry of the same float shares its index.
				if(multiAreaSetting.getFloatOnWhere() != -1) {
					atomicInteger.set(0);
					multiAreaSetting.getFloatInfos().forEach(floatInfo->{
						RowColPartition rowColPartition = floatInfo.getPartition();
						atomicInteger.getAndIncrement();
						for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
							String dimNumber = entry.getDimension().getNumber();
							Dimension dimension = new Dimension();
							dimension.setNumber(dimNumber);
							parser.parse(TemplateAreaEnum.ROW, _areaIndex, dimNumber, entry.getMembers(),atomicInteger.get(),IErpSchemeTemplateParser.TYPE_FLOAT);
						}
						// This second pass over the same entries adds, for each quick-add entry
						// that has a default parent number, that parent as a single ONLY member
						// tagged TYPE_QUICKNEW with the float's index.
						for(IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
							// 快速新增规则：以默认父级成员作为解析成员
							if(rowColDimensionEntry!=null
									&& rowColDimensionEntry.isQuickAddNew() && rowColDimensionEntry.getDimension()!=null
							&& kd.bos.util.StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())){
								IDimensionMember mem = new DefaultDimMember();
								mem.setNumber(rowColDimensionEntry.getDefaultParentNum());
								mem.setScope(RangeEnum.ONLY.getIndex());
								parser.parse(RangeF7PropertyCataEnum.Member, TemplateAreaEnum.ROW, _areaIndex, rowColDimensionEntry.getDimension().getNumber(), mem, atomicInteger.get(), IErpSchemeTemplateParser.TYPE_QUICKNEW);
							}
						}
					});
				}
			}

			// Returns so that none of the DefaultTemplateModel handling below runs for a fix
			// model.
			return;
		}

		if(templateModel instanceof DefaultTemplateModel){
			DefaultTemplateModel defaultTemplateModel = (DefaultTemplateModel) templateModel;
			if(defaultTemplateModel.getPartitionSetting()!=null){
				// 行分区设置：
				int rowPartIndex = 0;
				for (RowColPartition partition : defaultTemplateModel.getPartitionSetting().getRowPartition()) {
					// The name uses the value before the increment, but the order index passed
					// below is read after it. So the first partition is named "r0" with order
					// index 1, the second "r1" with 2.
					String rowPart = "r"+rowPartIndex++;
					for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
						String dim = entry.getDimension().getNumber();
						parser.parse(TemplateAreaEnum.ROW, rowPart,dim,entry.getMembers(),rowPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
					}
					// Metric members are kept apart from the partition's dimension entries and are
					// reported under the Metric dimension number only when there are any.
					if(!partition.getMetricDimMmebers().isEmpty()){
						String dim = SysDimensionEnum.Metric.getNumber();
						parser.parse(TemplateAreaEnum.ROW, rowPart,dim,partition.getMetricDimMmebers(),rowPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
					}
				}

				int colPartIndex = 0;
				for (RowColPartition partition : defaultTemplateModel.getPartitionSetting().getColPartition()) {
					// Column partitions follow the same scheme as rows: "c0" with order index 1,
					// "c1" with 2.
					String colPart = "c"+colPartIndex++;
					for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
						String dim = entry.getDimension().getNumber();
						parser.parse(TemplateAreaEnum.COL, colPart,dim,entry.getMembers(),colPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
					}
					if(!partition.getMetricDimMmebers().isEmpty()){
						String dim = SysDimensionEnum.Metric.getNumber();
						parser.parse(TemplateAreaEnum.COL, colPart,dim,partition.getMetricDimMmebers(),colPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
					}
				}
			}
		}

	}

	/**
	 * 解析页面设置信息
	 * @param templateModel
	 * @param modelCacheHelper
	 * @param parser
	 */
	private static void parsePage(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,IErpSchemeTemplateParser parser) {
		if(templateModel==null
				|| CollectionUtils.isEmpty(templateModel.getPagemembentry())){
			return;
		}
		// Page members have no area index, and every page dimension is reported with order index
		// 0.
		for (IPageDimensionEntry pageMem : templateModel.getPagemembentry()) {
			String dimNumber = pageMem.getDimension().getNumber();
			parser.parse(TemplateAreaEnum.PAGE,null,dimNumber,pageMem.getMembers(),0,IErpSchemeTemplateParser.TYPE_NORMAL);
		}
	}

	/**
	 * 视图维度设置
	 * @param templateModel
	 * @param modelCacheHelper
	 * @param parser
	 */
	private static void parseView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,IErpSchemeTemplateParser parser) {
		if(templateModel==null
				|| CollectionUtils.isEmpty(templateModel.getViewpointmembentry())){
			return;
		}
		for (IViewPointDimensionEntry viewMem : templateModel.getViewpointmembentry()) {
			String dimNumber = viewMem.getDimension().getNumber();
			IDimensionMember member = viewMem.getMember();
			// A member whose number is a template variable for this dimension is reported under
			// the Var category, and any other under Member, both at order index 0.
			if(TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)){
				parser.parse(RangeF7PropertyCataEnum.Var,TemplateAreaEnum.PAGE,null,dimNumber,member,0,IErpSchemeTemplateParser.TYPE_NORMAL);
			}else{
				parser.parse(RangeF7PropertyCataEnum.Member,TemplateAreaEnum.PAGE,null,dimNumber,member,0,IErpSchemeTemplateParser.TYPE_NORMAL);
			}
		}
	}
}

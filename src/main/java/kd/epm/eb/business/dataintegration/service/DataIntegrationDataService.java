/*
 * Turns source rows into OLAP cells and resolves which enabled integration scheme a trigger
 * starts. One shared instance, reached through a holder class, also shares its cache of metric
 * enumeration values. metricMapper picks single or multiple metric mapping; both paths read values
 * with getFieldValue and pass each to metricSingleMapper, which converts it by the metric member's
 * data type, lets an extension plugin replace it and appends the cell.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.CallBackDataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.sdk.epm.bgmd.formplugin.dataintegrate.IDataIntegrateDataDealService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DataIntegrationDataService {

	private static final Log log = LogFactory.getLog(DataIntegrationDataService.class);

	private DataIntegrationDataService(){}
	
	private static class InnerClass {
		private static DataIntegrationDataService instance = new DataIntegrationDataService();
	}

	public static DataIntegrationDataService getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Maps metric member id to enum number to enum name; filled on first use of each enum metric,
	 * and the shown code never removes entries.
	 */
	Map<Long,Map<String, String>> metricEnumMap = new HashMap<>(16);
	
	public void handleInputData(Map<String, Object> callbackMap){
		log.info("集成任务成功回调：" + JSON.toJSONString(callbackMap));
		CallBackDataIntegrationStart.getInstance(callbackMap).run(false);
	}
	
	// 根据triggerId获取启用的集成方案id
	public Long getDataIntegrationId(Long triggerId) {
		if (triggerId == null || triggerId == 0) {
			throw new KDBizException(
					ResManager.loadResFormat("启动方案为空，不处理转换:%1。", "DataIntegrationDataService_2", "epm-eb-business", triggerId));
		}

		QFBuilder qbDi = new QFBuilder();
		qbDi.add(new QFilter("triggerid", "=", triggerId));
		qbDi.add(new QFilter("status", "=", "1"));

		// Only schemes with status "1" match; queryOne yields one row or null, and null becomes a
		// business exception naming the trigger id.
		DynamicObject diCol = QueryServiceHelper.queryOne("eb_integration", "id", qbDi.toArrays());

		if (diCol == null) {
			throw new KDBizException(
					ResManager.loadResFormat("匹配不到对应的预算系统集成映射方案 %1。", "DataIntegrationDataService_3", "epm-eb-business", triggerId));
		}
		return diCol.getLong("id");
	}

	/**
	 * Each comma-separated name is prefixed with f and tried as written, then lower case, then
	 * upper case; for "Amount,qty" the order is fAmount, famount, FAMOUNT, fqty, fqty, FQTY. The
	 * first non-blank value wins, otherwise an empty string is returned.
	 */
	public String getFieldValue(Map<String, String> row, String fieldStr) {
		String[] fieldArr = StringUtils.split(fieldStr, ",");
		for (String field : fieldArr) {
			field = "f" + field;
			String value = row.get(field);
			if (StringUtils.isBlank(value)) {
				value = row.get(field.toLowerCase());
				value = StringUtils.isNotBlank(value) ? value : row.get(field.toUpperCase());
			}
			if (!StringUtils.isBlank(value)) {
				return value;
			}
		}
		return "";
	}

	public List<IKDCell> metricMapper(DataIntegration di, int metricPos, Map<String, String> row,
			String[] members, Dimension metricDim, boolean hasNoLeafMember) {

		List<DataIntegrationMetricMap> metMapList = di.getMetMapList();
		List<IKDCell> cells = new ArrayList<>(10);
		
		// Single metric: the metric slot in members already names the target, so only the value
		// field is looked up.
		if (DataIntegrationMetricType.SINGLE.getCode().equals(di.getSrcmetrictype())) { // 单指标
			String valueField = di.getSrcsinglemetric(); // 映射字段名
			String value = getFieldValue(row, valueField);
			metricSingleMapper(cells, value, members, metricPos, metricDim, hasNoLeafMember);
		} else { // 多指标
			List<IKDCell> metricCells = mutipleMetricConvert(metMapList, metricPos, metricDim, row, members, hasNoLeafMember);
			cells.addAll(metricCells);
		}
		return cells;
	}

	public void metricSingleMapper(List<IKDCell> cells, Object value, String[] members, int metricIndex,
			Dimension metricDim, boolean hasNoLeafMember) {
		// Values from getFieldValue are never null, so a missing field arrives as an empty string
		// and, for a numeric metric, fails as a number conversion error.
		if (value == null) {
			throw new KDBizException(ResManager.loadKDString("value值为空", "DataIntegrationDataService_10", "epm-eb-business", new Object[0]));
		}
		IKDCell cell = KDCell.of(members);
		Member metricMember = metricDim.getMember(null, members[metricIndex]);
		// When only non-leaf storage is wanted, metrics without that flag yield no cell at all and
		// the plugin step is skipped too.
		if (hasNoLeafMember && !metricMember.isNoLeafStorage()) {
			return;
		}
		DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
		if (DataTypeEnum.DATETP == typeEnum) {
			try {
				Date date;
				if (value instanceof Date) {
					date = (Date) value;
				} else {
					String dataStr = value.toString();
					// Every Z in the text becomes " UTC", so a trailing Z can be read by the
					// pattern with a zone field.
					if (dataStr.endsWith("Z")) {
						dataStr = dataStr.replace("Z"," UTC");
					}
					date = DateUtils.parseDate(dataStr, FORMATS);
				}
				cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
			} catch (ParseException e) {
				throw new KDBizException(
						ResManager.loadResFormat("日期转换出错：%1。", "DataIntegrationDataService_9", "epm-eb-business", value));
			}
		} else if (DataTypeEnum.TXT == typeEnum) {
			cell.setValue(KDValue.valueOf(value.toString()));
		} else if (DataTypeEnum.ENUMTP == typeEnum) {

			Long metricMemberId = metricMember.getId();

			Map<String, String> enumMap = metricEnumMap.get(metricMemberId);

			if (enumMap == null) {

				DynamicObject metricObj = BusinessDataServiceHelper.loadSingleFromCache(metricMemberId, "epm_metricmembertree");

				DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");

				// Collectors.toMap throws IllegalStateException if two entries share an enum
				// number.
				enumMap = enumentryentity.stream().collect(Collectors.toMap(o->o.getString("enumnumber"),o->o.getString("enumname")));

				metricEnumMap.put(metricMemberId, enumMap);
			}
			// With {"1": "High"}, both "1" and "High" store High, while "3" raises the
			// out-of-range error.
			String strVal = value.toString();
			String enumname = enumMap.get(strVal);
			if(enumname != null){
				cell.setValue(KDValue.valueOf(enumMap.get(strVal)));
			}else {
				if(enumMap.containsValue(strVal)){
					cell.setValue(KDValue.valueOf(strVal));
				} else {
					throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内。", "DataIntegrationDataService_11", "epm-eb-business", strVal));
				}
			}
		} else {
			try {
				// Any other type, including an index that maps to no known type, is parsed as a
				// number: "12.50" keeps scale 2, "abc" raises the numeric conversion error.
				BigDecimal decimal;
				if (value instanceof BigDecimal) {
					decimal = (BigDecimal) value;
				} else {
					decimal = new BigDecimal(value.toString());
				}
				cell.setValue(KDValue.valueOf(decimal));
			} catch (NumberFormatException e) {
				throw new KDBizException(
						ResManager.loadResFormat("数值转换出错：%1。", "DataIntegrationDataService_8", "epm-eb-business", value));
			}
		}
		// If the extension point has a plugin, the cell value is replaced with what
		// cellValueOtherDeal returns for the converted value and the type's index.
		PluginProxyHelper.init(IDataIntegrateDataDealService.class,"EPM_EB_INTEGRATE_DATA_DEAL_EXT")
				.runReplace(plugin -> {
					Object extValue = plugin.cellValueOtherDeal(cell.getValue().getValue(),typeEnum.getOIndex());
					cell.setValue(KDValue.valueOf(extValue));
				});
		cells.add(cell);

	}

	private List<IKDCell> mutipleMetricConvert(List<DataIntegrationMetricMap> metMapList, int metricPos, Dimension metricDim,
			Map<String, String> row, String[] members, boolean hasNoLeafMember) {

		List<IKDCell> metricCells = new ArrayList<>(metMapList.size());
		for (DataIntegrationMetricMap metricMap : metMapList) {
			// Each mapping gets its own copy, so writing the target metric at metricPos never
			// leaks into the caller's array or the next mapping's cell.
			String[] mems = (String[]) ArrayUtils.clone(members);
			mems[metricPos] = metricMap.getMetrictarget();
			String valueField = metricMap.getMetricsource();
			String value = getFieldValue(row, valueField);
			metricSingleMapper(metricCells,value,mems,metricPos,metricDim,hasNoLeafMember);
		}
		return metricCells;
	}

	/**
	 * DateUtils.parseDate tries these in order and uses the first that parses; a bare year-month
	 * gives the first day of that month.
	 */
	private static final String[] FORMATS = { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM", "yyyy-MM-dd'T'HH:mm:ss.SSS Z" };
}

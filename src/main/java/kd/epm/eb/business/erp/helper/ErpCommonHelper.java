/*
 * Static helpers for receiving data between models. They hold preset member numbers per system
 * dimension, find the views tied to a dimension's view group, walk dotted paths through JSON maps,
 * and make unique numbers. They also build display text for selected members and load or reset the
 * old id and number mappings kept on a ReceiveSchemeContext. The static block fills persetNumbers
 * once, and both getPersetNumbers overloads read it. initOldMapping fills the context maps;
 * clearOldMapping later swaps them for empty ones.
 */
package kd.epm.eb.business.erp.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class ErpCommonHelper {

	/**
	 * Maps a system dimension number to its preset member numbers. The field is public and
	 * mutable, so any change by a caller is seen by every later lookup.
	 */
	public static Map<String,List<String>> persetNumbers = null;
	
	static {
		persetNumbers = new HashMap<>();
		// ChangeType gets its own copy because the next line appends "ChangeType" to it. The other
		// dimensions share the constant lists directly, so appending to those would change the
		// constants themselves.
		persetNumbers.put(SysDimensionEnum.ChangeType.getNumber(), new ArrayList<String>(DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET));
		persetNumbers.get(SysDimensionEnum.ChangeType.getNumber()).add("ChangeType");
		persetNumbers.put(SysDimensionEnum.InternalCompany.getNumber(), DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET);
		persetNumbers.put(SysDimensionEnum.Currency.getNumber(), DimensionViewConstant.CURRENCY_VIEW_ALL_PRESET);
		persetNumbers.put(SysDimensionEnum.AuditTrail.getNumber(), DimensionViewConstant.AUDITTRAIL_VIEW_ALL_PRESET);
		persetNumbers.put(SysDimensionEnum.Metric.getNumber(), DimensionViewConstant.METRIC_VIEW_ALL_PRESET);
		persetNumbers.put(SysDimensionEnum.DataType.getNumber(), DimensionViewConstant.DATATYPE_VIEW_ALL_PRESET);
		persetNumbers.put(SysDimensionEnum.Version.getNumber(), DimensionViewConstant.VERSION_VIEW_ALL_PRESET);
	}
	
	/** 根据成员选择器选择的成员ID，获取成员视图
	 */
	public static Set<Member> getSelectedViewMemberSet(Map<String, Map<Long, Set<Member>>> selectedViewMemberIdMap, String dimensionNumberString, Long viewIdLong) {
		
		// An empty or null outer map, or no entry for the dimension, gives an empty set.
		if(MapUtils.isEmpty(selectedViewMemberIdMap)) {
			return Collections.emptySet();
		}
		
		Map<Long, Set<Member>> viewOrDatasetIdMemberIdSetMap = selectedViewMemberIdMap.get(dimensionNumberString);
		if(MapUtils.isEmpty(viewOrDatasetIdMemberIdSetMap)) {
			return Collections.emptySet();
		}
		
		//无视图维度--->取0
		if(View.NoViewDimNums.contains(dimensionNumberString)) {
			return viewOrDatasetIdMemberIdSetMap.get(0L);
		}
		
		// A view id that is not in the map gives null rather than an empty set, so callers must
		// handle both.
		return viewOrDatasetIdMemberIdSetMap.get(viewIdLong);
	}

	/**
	 * Each object is serialized whole and keyed by its idKey value, which defaults to "id".
	 * properties only has to be non-empty for any output. When two objects share an id, the later
	 * one wins.
	 */
	public static Map<Long,String> toJson(DynamicObject[] objs,String properties,String idKey){
		Map<Long,String> map = new HashMap<>(16);
		if(objs == null || StringUtils.isEmpty(properties)){
			return map;
		}
		if(StringUtils.isEmpty(idKey)){
			idKey = "id";
		}
		String[] props = properties.split(",");
		for(DynamicObject obj:objs){
			Long id = obj.getLong(idKey);
			map.put(id,SerializationUtils.toJsonString(obj));
		}
		return map;
	}
	
	/**
	 * Parses the JSON into a HashMap and follows a dotted path. For example, "org.number" on
	 * {"org":{"number":"X"}} gives "X".
	 */
	public static Object getProp(String json,String prop){
		if(StringUtils.isEmpty(json) || StringUtils.isEmpty(prop)){
			return null;
		}
		HashMap map = SerializationUtils.fromJsonString(json, HashMap.class);
		return getObject(map,prop);
	}
	
	public static Object getObject(EntityJsonMap jsonMap,String prop){
		if(jsonMap == null || StringUtils.isEmpty(prop)){
			return null;
		}
		Object value = (Object)jsonMap;
		// Each segment goes one level deeper. If an intermediate value is neither a Map nor an
		// EntityJsonMap, such as a string or null, the result is null instead of an exception.
		for(String p : prop.split("\\.")){
			if(value instanceof Map){
				value = ((Map) value).get(p);
			}else if(value instanceof EntityJsonMap){
				value = ((EntityJsonMap) value).get(p);
			}else{
				return null;
			}
		}
		return value;
	}

	public static Object getObject(Map<String,Object> jsonMap,String prop){
		if(jsonMap == null || StringUtils.isEmpty(prop)){
			return null;
		}
		Object value = (Object)jsonMap;
		// Same walk as the EntityJsonMap overload, but nested values must be Maps.
		for(String p : prop.split("\\.")){
			if(value instanceof Map){
				value = ((Map) value).get(p);
			}else{
				return null;
			}
		}
		return value;
	}

	/**
	 * 根据在数据库中的number生成不重复的number
	 */
	public static  String buildNumber(String number,Set<String> numberSet,int maxLength) {
		// The number comes back unchanged when it is empty or not yet taken. Example with set
		// {"A","Acopy"} and maxLength 10: "A" is taken, so "Acopy" (5 chars) is tried; that is
		// taken too, so "Acopycopy" (9 chars) is tried and returned.
		if(StringUtils.isEmpty(number) || numberSet == null || numberSet.isEmpty() || !numberSet.contains(number)) {
			return number;
		}
		String copyNumber = number + "copy";
		// Once the appended form reaches maxLength, a generated string id with symbols replaced is
		// tried instead. The recursion then checks that id against the set.
		if(copyNumber.length() >= maxLength) {
			copyNumber = removeNonLetters(DBServiceHelper.genStringId());
		}
		return buildNumber(copyNumber,numberSet,maxLength);
	}

	public static String removeNonLetters(String text) {
		// Each character that is not an ASCII letter, digit or underscore becomes an underscore,
		// so the length is kept: "a-b.c" gives "a_b_c".
		return text.replaceAll("[^a-zA-Z0-9_]", "_");
	}

	public static void initOldMapping(ReceiveSchemeContext schemeContext){
		if(schemeContext == null){
			return ;
		}
		List<Map<String,Object>> oldMappingList = ErpMappingRelationService.getInstance().queryInitMappings(schemeContext.getMcSchemeNoticeBean().getTarModelId(), schemeContext.getMcSchemeNoticeBean().getTarBizModelId());
		// A null result leaves the context maps exactly as they were.
		if(oldMappingList == null){
			return ;
		}
		// Both maps are replaced before the loop, so earlier mappings are dropped rather than
		// merged.
		schemeContext.setOldNumberMappings(new HashMap<>(16));
		schemeContext.setOldMappings(new HashMap<>(16));
		IModelCacheHelper modelCacheHelper = null;
		List<Dimension> userDefinedDimensions = null;
		Long bizModelId = Long.valueOf(schemeContext.getMcSchemeNoticeBean().getTarBizModelId());
		for(Map<String,Object> oldMapping : oldMappingList){
			if(oldMapping == null){
				continue;
			}
			// entitynumber must not be null, because startsWith is called on it below.
			String entityNumber = (String)oldMapping.get("entitynumber");
			Long orignibizid = IDUtils.toLong(oldMapping.get("originbizid"));
			String originbiznumber = (String)oldMapping.get("originbiznumber");
			Long targetibizid = IDUtils.toLong(oldMapping.get("targetbizid"));
			String targetbiznumber = (String)oldMapping.get("targetbiznumber");
			String idMapKey = entityNumber;
			if(idMapKey.startsWith(BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber())){
				idMapKey = BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber();
			} else {
				for(SysDimensionEnum dimensionEnum : SysDimensionEnum.values()){
					if(StringUtils.isNotEmpty(dimensionEnum.getMemberTreemodel()) && idMapKey.startsWith(dimensionEnum.getMemberTreemodel())){
						idMapKey = dimensionEnum.getMemberTreemodel();
						break;
					}
				}
			}
			// A repeated origin id under the same key overwrites the earlier target id.
			schemeContext.getOldMappings().computeIfAbsent(idMapKey,k -> new HashMap<>(16)).put(orignibizid, targetibizid);
			schemeContext.getOldNumberMappings().computeIfAbsent(entityNumber,k -> new HashMap<>(16)).put(originbiznumber, targetbiznumber);
		}
	}
	public static void clearOldMapping(ReceiveSchemeContext schemeContext){
		if(schemeContext == null){
			return ;
		}
		schemeContext.setOldMappings(new HashMap<>(16));
		schemeContext.setOldNumberMappings(new HashMap<>(16));
	}

	public static boolean isAddSub(Long modelId){
		// A missing model id, or a model with no member strategy, defaults to true.
		if(IDUtils.isNull(modelId)){
			return true;
		}
		Map<String, McStrategyBean> beans = ErpMcStrategyHelper.getTargetBeans(modelId);
		if(beans != null && beans.get(EbStrategyEnum.MEMBER.getNumber()) != null){
			return beans.get(EbStrategyEnum.MEMBER.getNumber()).isAddSub();
		}
		return true;
	}

	public static Set<String> getPersetNumbers(String dimensionNumber){
		List<String> list = persetNumbers.get(dimensionNumber);
		// A fresh copy is returned so callers can change it without touching the shared list.
		// Dimensions without presets give null.
		return list == null ? null : new HashSet<>(list);
	}

	public static Set<String> getPersetNumbers(String dimensionNumber, Long viewId, IModelCacheHelper cacheHelper){
		List<String> list = persetNumbers.get(dimensionNumber);
		// The result always contains the dimension number itself, plus any presets.
		Set<String> result = Sets.newHashSet(dimensionNumber);
		if(list != null){
			result.addAll(list);
		}
		// The dimension must exist in the cache, because it is used without a null check.
		Dimension dimension = cacheHelper.getDimension(dimensionNumber);
		if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
			result.add(dimension.getNoneNumber());
		}
		// Root members of the given view are also treated as preset, except for the Account
		// dimension.
		if(IDUtils.isNotNull(viewId) && !SysDimensionEnum.Account.getNumber().equals(dimensionNumber)){
			List<Member> rootMembers = dimension.getView(viewId).getRootMember();
			if(rootMembers != null){
				for(Member member : rootMembers){
					if(member != null){
						result.add(member.getNumber());
					}
				}
			}
		}
		return result.isEmpty() ? null : result;


	}

	/**
	 * 获取和维度关联的所有视图
	 */
	@NotNull
	public static Set<Long> getViews(Long bizModelId, String dimNumber, IModelCacheHelper modelCacheHelper) {
		// The view group comes from the business model's map of dimension number to group id. A
		// dimension with no group gives an empty set.
		Long groupId = modelCacheHelper.getViewGroupsByBusModel(bizModelId).get(dimNumber);
		Set<Long> groupViews = new LinkedHashSet<>(16);
		if(IDUtils.isNotNull(groupId)){
			Set<Long> groupIds = new HashSet<>(16);
			groupIds.add(groupId);
			// Only the group and its direct children (parent.id equal to the group) are collected,
			// not deeper descendants.
			try(DataSet ds = QueryServiceHelper.queryDataSet("queryChildGroups", BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(),"id", new QFilter("parent.id","=",groupId).toArray(),null)){
				while (ds != null && ds.hasNext()){
					groupIds.add(ds.next().getLong("id"));
				}
			}
			// Views are read in dseq order, and the LinkedHashSet keeps that order while dropping
			// duplicates.
			try(DataSet ds = QueryServiceHelper.queryDataSet("queryViewGroupView", BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),"id", new QFilter("viewgroup.id","in",groupIds).toArray(),"dseq")){
				while (ds != null && ds.hasNext()){
					groupViews.add(ds.next().getLong("id"));
				}
			}
		}
		return groupViews;
	}

	/**
	 * 拼接所选成员的显示文本
	 */
	public static String parseMemberShow(ErpDataReportConfig config, String dimNumber, boolean isReceive, boolean isLimit) {
		// isReceive picks the main model, main business model and main number; otherwise the child
		// model and member number are used.
		List<ErpMemberMap> selectMembers = config == null ? null : config.getSelectedMembers().get(dimNumber);
		StringBuilder show = new StringBuilder();
		if(selectMembers != null && selectMembers.size() > 0){
			//获取EPM数据模型缓存
			IModelCacheHelper  modelCacheHelper = ModelCacheContext.getOrCreate(isReceive ? config.getMainModelId() : config.getChildModelId());
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			Long bizModelId = isReceive ? config.getMainBizModelId() : config.getChildBizModelId();
			for(ErpMemberMap member : selectMembers){
				// In limited mode the check runs before each entry is appended, so the text can
				// pass 300 characters by one entry before "..." ends it.
				if(isLimit && show.length() > 300){
					show.append("...");
					break;
				}
				if(show.length() > 0) {
					// Limited text is comma-separated; full text puts one entry per line.
					show.append(isLimit ? ",":"\n");
				}
				String name = isReceive ? member.getMainNumber() : member.getNumber();
				Member memberobj = null;
				// Dimensions without views look the member up by its stored view id. The others
				// search any view of the business model.
				if(View.NoViewDimNums.contains(dimNumber)){
					memberobj = dimension.getMember(IDUtils.toLong(member.getViewid()),name);
				} else {
					memberobj = modelCacheHelper.getMemberByAnyView(bizModelId,dimNumber,name);
				}
				// Each entry reads number_name(scope). The name part is left out when no member is
				// found: for A named Alpha and an unknown B, the text is
				// "A_Alpha(scope),B(scope)".
				show.append(name);
				if(memberobj != null) {
					name = memberobj.getName();
					show.append("_").append(name);
				}
				show.append("(").append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(")");
			}
		}
		return show.toString();
	}

	/** 对象的多语言文本，未设置时为空文本 */
	public static ILocaleString getLocaleString(DynamicObject obj, String property) {
		// A null locale string becomes an empty LocaleString so callers need no null check. obj
		// itself must not be null.
		ILocaleString value = obj.getLocaleString(property);
		return value == null ? new LocaleString() : value;
	}
}

/*
 * Imports template permission assignments from an uploaded sheet into the permission table of one
 * model. initContext must run first: it fixes the table layout and loads lookup maps of view
 * groups, model administrators, and budget and apply templates. readFile then turns each data row
 * into an array in database column order, keeping user numbers as text. After the base selection
 * step, afterSelData swaps those numbers for ids, drops duplicate keys and notes existing records
 * with the same key, then stamps ids and audit fields. saveData deletes the noted records before
 * the base save, and afterSaveData clears the per-import sets.
 */
package kd.epm.eb.business.memberperm.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.billimpexp.XSBGSheet;
import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.business.memberperm.args.PermImportArgs;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dimension.view.DimViewGroup;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.MemberType;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模板授权导入任务
 */
public class TempPermImportTask extends PermImportTask{
	//用户编码集合
	private Set<String> userNumbers = new HashSet<>(16);
	//用户组编码集合
	private Set<String> userGroupNumbers = new HashSet<>(16);
	//预算模板信息
	private Map<String, SimpleObject> ebTemplateInfo = new HashMap<>(16);
	//表单填报模板信息
	private Map<String, SimpleObject> applyTemplateInfo = new HashMap<>(16);
	/**
	 * View groups of the model keyed by group number; each group collects the ids of all its
	 * views, which getMemberOnViewGroup searches in order.
	 */
	private Map<String, DimViewGroup> viewGroupInfo = new HashMap<>(16);
	/**
	 * fids of rows already stored for this model whose fsign_key equals the key of an imported
	 * row; filled by checkReplaceRecord, deleted in saveData, cleared in afterSaveData.
	 */
	private List<Object> repIds = new ArrayList<>(16);
	//体系管理员
	private Map<String, Set<String>> adminUserIds = new HashMap<>(16);
	
	/**
	 * The super call comes first so importContext holds the model id that every loader below
	 * filters on; the table definition is set before any row is parsed, because every column
	 * position is read from it.
	 */
	@Override
	protected void initContext(RequestContext requestContext, Map<String, Object> importParameter) {
		super.initContext(requestContext, importParameter);
		importContext.setTableInfo(PermImpExpUtil.getTempPermTable(false));
		loadViewGroupInfo();
		loadAdminUserIds();
		loadTempInfo(true);
		loadTempInfo(false);
	}
	
	/**
	 * 加载体系管理员
	 */
	private void loadAdminUserIds() {
		// Cleared so a repeated call does not keep administrators loaded for an earlier model.
		adminUserIds.clear();
		QFilter filter = new QFilter("model", "=", importContext.getModelId());
		DynamicObject[] modelManagerList = BusinessDataServiceHelper.load("epm_modelperm", "model, modelpermentry, etype, eusers.number", filter.toArray());
		if(modelManagerList != null && modelManagerList.length > 0 ) {
			for(DynamicObject dynamicObject : modelManagerList) {
				DynamicObjectCollection modelpermentry = dynamicObject.getDynamicObjectCollection("modelpermentry");
				for(DynamicObject object : modelpermentry) {
					String userId = object.getString("eusers.number");
					String etype = object.getString("etype");
					// Keys are the entry's etype values; selUserInfo looks them up with the
					// UserTypeEnum user or user-group code.
					adminUserIds.computeIfAbsent(etype, f -> new HashSet<>(16)).add(userId);
				}
			}
		}
	}

	/**
	 * Every sheet row adds exactly one entry, which is null for the three header rows and for any
	 * row with a recorded error, so list positions match sheet row indexes when reading ends; the
	 * later passes report errors by that position.
	 */
	@Override
	protected void readFile(PermImportArgs importArgs) {
		List<Object[]> saveList = importArgs.getSaveList();
		XSBGSheet sheet = importArgs.getSheet();
		for (int rowIndex = 0; rowIndex < sheet.getRowCount(); rowIndex++) {
			String[] rowValues = sheet.getRowVal(rowIndex);
			Object[] rowData = dealRowData(rowValues, rowIndex);
			if (errorMap.containsKey(rowIndex)) {
				rowData = null;
			}
			saveList.add(rowData);
		}
	}
	
	/**
	 * Row 0 carries the model number in its second cell, row 1 is skipped, row 2 holds the titles,
	 * and only rows from index 3 produce data arrays.
	 */
	@Override
	protected Object[] dealRowData(String[] rowValues, int rowIndex) {
		Object[] rowData = null;
		if (rowIndex == 0) {
			checkModelInfo(rowValues, rowIndex);
		} else if (rowIndex == 1) {
			// 第二行不用处理
		} else if (rowIndex == 2) {
			// 标题行，校验标题
			validTitle(rowValues, rowIndex);
		} else {
			Table tableInfo = importContext.getTableInfo();
			// Sized to the table's database column count; setValue ignores any column whose index
			// falls outside this array.
			rowData = new Object[tableInfo.getDbColumnCount()];
			// The three steps fill separate columns and record errors without stopping one
			// another, so a single row can collect several errors.
			selUserInfo(rowValues, tableInfo, rowData, rowIndex);
			replaceTemplate(rowValues, tableInfo, rowData, rowIndex);
			replaceMember(rowValues, tableInfo, rowData, rowIndex);
		}
		return rowData;
	}
	
	/**
	 * 校验体系信息
	 * @param rowValues
	 * @param rowIndex
	 */
	private void checkModelInfo(String[] rowValues, int rowIndex) {
		String modelNumber = null;
		Long modelId = null;
		// With fewer than two cells the model id stays null and the "does not exist" message is
		// used.
		if (rowValues.length > 1) {
			modelNumber = rowValues[1];
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model"
					, "reporttype", new QFilter[] { new QFilter("shownumber", "=", modelNumber)});
			if (dynamicObject != null) {
				modelId = dynamicObject.getLong("id");
			}
		}
		String errorInfo = null;
		// Checks run in order: the model exists, it is the model chosen on screen, and the current
		// user has root permission on it; only the first failure is reported.
		if (modelId == null) {
			errorInfo = ResManager.loadKDString("编码为%s的体系不存在", "TempPermImportTask_3", "epm-eb-business", modelNumber);
		} else if (!modelId.equals(importContext.getModelId())) {
			errorInfo = ResManager.loadKDString("文件中的体系与界面选择的体系不一致", "TempPermImportTask_2", "epm-eb-business", modelNumber);
		}else if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId)) {
			errorInfo = ResManager.loadKDString("不是体系%s的管理员，不可进行导入操作", "TempPermImportTask_1", "epm-eb-business", modelNumber);
		}
		if(errorInfo != null) {
			addError(rowIndex, errorInfo, true, true);
		}
	}
	
	/**
	 * 查询用户和用户组信息
	 * @param rowValues
	 * @param tableInfo
	 * @param rowData
	 * @param rowIndex
	 */
	private void selUserInfo(String[] rowValues, Table tableInfo, Object[] rowData, int rowIndex) {
		Column userCol = tableInfo.getColumn("fuserid");
		Column userTypeCol = tableInfo.getColumn("fusertype");
		String userNumber = getValueOnRow(rowValues, userCol, "", rowIndex);
		// The type defaults to the user description; any other text, including a misspelling, is
		// treated as a user group.
		String userType = getValueOnRow(rowValues, userTypeCol, UserTypeEnum.USER.getDesc(), rowIndex);
		
		
		if (StringUtils.isNotEmpty(userNumber)) {
			
			//校验体系管理员
			String ut = UserTypeEnum.USER.getDesc().equals(userType) ? UserTypeEnum.USER.getCode() : UserTypeEnum.USERGROUP.getCode();
			Set<String> admins = adminUserIds.getOrDefault(ut, Collections.emptySet());
			// Administrator rows get an error and stop here, so their number is never queued for
			// lookup.
			if(admins.contains(userNumber)) {
				addError(rowIndex
						, ResManager.loadKDString("不能对体系管理员授权", "TempPermImportTask_13", "epm-eb-business")
						, false);
				return;
			}
			
			if (UserTypeEnum.USER.getDesc().equals(userType)) {
				// Numbers are gathered here and resolved in bulk by replaceUser after all rows are
				// read, so until then the user column holds the number string.
				userNumbers.add(userNumber);
				setValue(rowData, userTypeCol, UserTypeEnum.USER.getCode());
			} else {
				userGroupNumbers.add(userNumber);
				setValue(rowData, userTypeCol, UserTypeEnum.USERGROUP.getCode());
			}
			setValue(rowData, userCol, userNumber);
		}
	}
	
	/**
	 * 替换模板信息 
	 * @param rowValues
	 * @param tableInfo
	 * @param rowData
	 * @param rowIndex
	 */
	private void replaceTemplate(String[] rowValues, Table tableInfo, Object[] rowData, int rowIndex) {
		Column tempCol = tableInfo.getColumn("ftemplateid");
		Column tempTypeCol = tableInfo.getColumn("ftemplatetype");
		Column applyTempTypeCol = tableInfo.getColumn("fapplytemplateid");
		String templateNumber = getValueOnRow(rowValues, tempCol, "", rowIndex);
		// The type defaults to budget; any other text selects the apply-template map.
		String templateType = getValueOnRow(rowValues, tempTypeCol, TemplateTypeEnum.BUDGET.getDesc(), rowIndex);
		if (StringUtils.isNotEmpty(templateNumber)) {
			SimpleObject tempObj = null;
			String tempType = null;
			if (TemplateTypeEnum.BUDGET.getDesc().equals(templateType)) {
				tempType = TemplateTypeEnum.BUDGET.getCode();
				tempObj = ebTemplateInfo.get(templateNumber);
			} else {
				tempObj = applyTemplateInfo.get(templateNumber);
				tempType = TemplateTypeEnum.APPLY.getCode();
			}
			// For an apply template the template id is also written to fapplytemplateid; a budget
			// template writes 0 there. For example, apply template "T01" with id 88 stores 88 in
			// both id columns.
			if (tempObj != null) {
				setValue(rowData, tempCol, tempObj.getId());
				setValue(rowData, tempTypeCol, tempType);
				if(tempType.equals(TemplateTypeEnum.APPLY.getCode())) {
					setValue(rowData, applyTempTypeCol, tempObj.getId());
				}else {
					setValue(rowData, applyTempTypeCol, 0L);
				}
				
			} else {
				// An empty template number leaves the template columns unset without an error.
				addError(rowIndex, ResManager.loadKDString("编码为%s的模板不存在", "TempPermImportTask_4", "epm-eb-business", templateNumber), false);
			}
		}
	}

	/**
	 * 替换组织成员、属性、视图组、视图id
	 * @param rowValues
	 * @param tableInfo
	 * @param rowData
	 * @param rowIndex
	 */
	private void replaceMember(String[] rowValues, Table tableInfo, Object[] rowData, int rowIndex) {
		Column viewCol = tableInfo.getColumn("fviewid");
		Column viewGroupCol = tableInfo.getColumn("fviewgroupid");
		Column entityCol = tableInfo.getColumn("fentityid");
		Column entityTypeCol = tableInfo.getColumn("fentitytype");
		Column entityRangeCol = tableInfo.getColumn("fentity_range");
		Column entityExcludeCol = tableInfo.getColumn("fisexclude");
		String entityNumber = getValueOnRow(rowValues, entityCol, "", rowIndex, true);
		boolean isProperty = false;
		// A non-empty entity requires a view group; an empty one falls to the zero defaults below.
		if (StringUtils.isNotEmpty(entityNumber)) {
			String viewGroupNumber = getValueOnRow(rowValues, viewGroupCol, "", rowIndex);
			String entityType = getValueOnRow(rowValues, entityTypeCol, MemberType.MEMBER.getName(), rowIndex);
			if (StringUtils.isNotEmpty(viewGroupNumber)) {
				DimViewGroup viewGroupObj = viewGroupInfo.get(viewGroupNumber);
				if (viewGroupObj == null) {
					addError(rowIndex, ResManager.loadKDString("编码为%s的视图组不存在", "TempPermImportTask_8", "epm-eb-business", viewGroupNumber), false);
				} else {
					setValue(rowData, viewGroupCol, viewGroupObj.getId());
					if (MemberType.MEMBER.getName().equals(entityType)) { // 组织成员
						// The first view of the group that holds this entity number supplies both
						// the member id and its view id.
						Member member = getMemberOnViewGroup(viewGroupObj, importContext.getModelCacheHelper(), entityNumber);
						if (member == null) {
							addError(rowIndex, ResManager.loadKDString("编码为%s的组织成员不存在", "TempPermImportTask_7", "epm-eb-business", entityNumber), false);
						} else {
							setValue(rowData, entityCol, member.getId());
							setValue(rowData, viewCol, member.getViewOrDim().getId());
						}
						// The entity type is written even when the member lookup failed and an
						// error was added.
						setValue(rowData, entityTypeCol, MemberType.MEMBER.getFormId());
					} else { // 属性维度成员
						// 属性编码格式为propNumber!propValNumber
						String[] propNumbers = entityNumber.split("!");
						if (propNumbers.length != 2) {
							addError(rowIndex, ResManager.loadKDString("属性编码格式不正确", "TempPermImportTask_6", "epm-eb-business"), false);
						} else {
							String propNumber = propNumbers[0];
							String propValNumber = propNumbers[1];
							MemberPropCache memberPropCache = importContext.getMemberPropCache();
							CustomPropertyValue propertyVal = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), propNumber, propValNumber);
							if (propertyVal == null) {
								addError(rowIndex, ResManager.loadKDString("编码为%s的属性值不存在", "TempPermImportTask_5", "epm-eb-business", propValNumber), false);
							} else {
								setValue(rowData, entityCol, propertyVal.getId());
								// A property value has no view of its own, so the group's default
								// view id is stored.
								setValue(rowData, viewCol, viewGroupObj.getDefaultViewId());
							}
						}
						// Set even when the property value was not found, which still forces the
						// range to ONLY below.
						isProperty = true;
						setValue(rowData, entityTypeCol, MemberType.PROPERTY.getFormId());
					}
				}
			} else {
				addError(rowIndex, ResManager.loadKDString("组织成员的视图组不能为空", "TempPermImportTask_14", "epm-eb-business"), false);
			}
		} else {
			// Zeros keep the id columns, and so the sign key built from them, defined for rows
			// without an entity.
			setValue(rowData, entityCol, 0L);
			setValue(rowData, viewGroupCol, 0L);
			setValue(rowData, viewCol, 0L);
			setValue(rowData, entityTypeCol, MemberType.MEMBER.getFormId());
		}
		// The range defaults to the ONLY name; a name getRangeByName does not know yields null and
		// the range error.
		String entityRange = getValueOnRow(rowValues, entityRangeCol, RangeEnum.ONLY.getName(), rowIndex, true);
		RangeEnum rangeByName = RangeEnum.getRangeByName(entityRange);
		//属性类型成员授权范围只能是本级
		if (rangeByName != null && isProperty) {
			rangeByName = RangeEnum.ONLY;
		}
		if (rangeByName == null || !(rangeByName == RangeEnum.ONLY || rangeByName == RangeEnum.DIRECTSUB_EXCLUDE
				|| rangeByName == RangeEnum.DIRECTSUB || rangeByName == RangeEnum.ALL_EXCLUDE
				|| rangeByName == RangeEnum.ALL || rangeByName == RangeEnum.ALL_DETAIL
				|| rangeByName == RangeEnum.ALL_NOTDETAIL)) {
			addError(rowIndex, ResManager.loadKDString("组织范围不正确", "TempPermImportTask_9", "epm-eb-business"), false);
		} else {
			// The range is stored as its index, not its name.
			setValue(rowData, entityRangeCol, rangeByName.getIndex());
		}
		// Only the exact text "Y" stores "1"; a blank cell, "y" or any other text stores "0".
		String entityExcludeVal = "Y".equals(getValueOnRow(rowValues, entityExcludeCol, "N", rowIndex)) ? "1" : "0";
		setValue(rowData, entityExcludeCol, entityExcludeVal);
	}
	
	/**
	 * 保存数据
	 * @param importArgs
	 */
	@Override
	protected void saveData(PermImportArgs importArgs) {
		// 删除重复数据
		if (!repIds.isEmpty()) {
			// Ids are bound in batches of at most 10000 parameters per delete statement.
			int maxSize = 10000;
			String sql = "delete from " + importContext.getTableInfo().getTableName()
					+ " where fid in (" + SqlBatchUtils.getBatchParamsSql(maxSize) + ")";
			SqlBatchUtils.executeBatch(sql, repIds, maxSize);
		}
		// The old records sharing a sign key are removed before the base save, so each key ends
		// with only the newly imported record.
		super.saveData(importArgs);
	}
	
	@Override
	protected void afterSaveData(PermImportArgs importArgs) {
		super.afterSaveData(importArgs);
		// Only per-import sets are cleared; template, view group and administrator maps stay as
		// initContext loaded them.
		userNumbers.clear();
		userGroupNumbers.clear();
		repIds.clear();
	}
	
	@Override
	protected void afterSelData(PermImportArgs importArgs) {
		// replaceUser must precede checkReplaceRecord because the sign key uses the resolved user
		// id. Both passes null out bad rows in place so positions still match sheet rows, and
		// fillBaseInfo then removes the nulls, so the stored count covers valid rows only.
		super.afterSelData(importArgs);
		List<Object[]> allRowData = importArgs.getSaveList();
		replaceUser(allRowData);
		checkReplaceRecord(allRowData);
		fillBaseInfo(allRowData);
		importArgs.setAllRowCount(allRowData.size());
	}
	
	/**
	 * 填写公共信息
	 * @param allRowData
	 */
	private void fillBaseInfo(List<Object[]> allRowData) {
		// 去空行
		allRowData.removeIf(Objects::isNull);
		// After null rows are removed, an empty list needs no ids or audit fields.
		if(allRowData.isEmpty()) {
			return;
		}
		Table tableInfo = importContext.getTableInfo();
		Column versionCol = tableInfo.getColumn("fversion");
		Column modelCol = tableInfo.getColumn("fmodelid");
		Column creatorCol = tableInfo.getColumn("fcreator");
		Column createTimeCol = tableInfo.getColumn("fcreatetime");
		Column modifierCol = tableInfo.getColumn("fmodifier");
		Column modifyDateCol = tableInfo.getColumn("fmodifydate");
		Long modelId = importContext.getModelId();
		Date now = TimeServiceHelper.now();
		Long userId = UserUtils.getUserId();
		// One global id per remaining row, generated in a single call so ids[i] pairs with row i.
		long[] ids = GlobalIdUtil.genGlobalLongIds(allRowData.size());
		Column idColumn = importContext.getTableInfo().getColumn("fid");
		for (int i = 0; i < allRowData.size(); i++) {
			Object[] rowData = allRowData.get(i);
			// The id is written directly rather than through setValue, so the fid column index
			// must lie inside the array.
			rowData[idColumn.getDbColIndex()] = ids[i];
			setValue(rowData, versionCol, "V2");
			setValue(rowData, modelCol, modelId);
			setValue(rowData, creatorCol, userId);
			setValue(rowData, modifierCol, userId);
			setValue(rowData, createTimeCol, now);
			setValue(rowData, modifyDateCol, now);
		}
	}
	
	/**
	 * 校验重复数据
	 * @param allRowData
	 */
	private void checkReplaceRecord(List<Object[]> allRowData) {
		// The sign key joins template, user, entity and view group ids with "!" in that order; for
		// example template 101, user 7 and no entity give "101!7!0!0". Range and exclude flag are
		// not part of it.
		Table tableInfo = importContext.getTableInfo();
		Column userCol = tableInfo.getColumn("fuserid");
		Column templateCol = tableInfo.getColumn("ftemplateid");
		Column entityCol = tableInfo.getColumn("fentityid");
		Column viewGroupCol = tableInfo.getColumn("fviewgroupid");
		Column signKeyCol = tableInfo.getColumn("fsign_key");
		Set<String> signKeySet = new HashSet<>(16);
		String key = null;
		int rowIndex = 0;
		for (Object[] rowData : allRowData) {
			if (rowData != null) {
				Long userId = getValueOnRow(rowData, userCol, 0L);
				Long templateId = getValueOnRow(rowData, templateCol, 0L);
				Long entityId = getValueOnRow(rowData, entityCol, 0L);
				Long viewGroupId = getValueOnRow(rowData, viewGroupCol, 0L);
				key = templateId + "!" + userId + "!" + entityId + "!" + viewGroupId;
				// The first row with a key keeps it; any later row with the same key gets an error
				// and is nulled at its position.
				if (!signKeySet.add(key)) {
					addError(rowIndex, ResManager.loadKDString("已存在相同的数据", "TempPermImportTask_10", "epm-eb-business"), false);
					allRowData.set(rowIndex, null);
				} else {
					setValue(rowData, signKeyCol, key);
				}
			}
			rowIndex++;
		}
		// All stored rows of the model are scanned, and those whose key matches an imported key
		// are queued for deletion in saveData.
		if (!signKeySet.isEmpty()) {
			String sql = "select fid,fsign_key from "+ tableInfo.getTableName() 
					+ " where fmodelid = " + importContext.getModelId();
			try (DataSet dataSet = DB.queryDataSet("getSignKey", BgFormConstant.DBROUTE, sql)) {
				for(Row row : dataSet) {
					Long fid = row.getLong("fid");
					String signKey = row.getString("fsign_key");
					if (signKeySet.contains(signKey)) {
						repIds.add(fid);
					}
				}
			}
		}
		
	}
	
	private void replaceUser(List<Object[]> allRowData) {
		// Fills the inherited userInfoMap and userGroupInfoMap from the numbers gathered by
		// selUserInfo.
		loadUserInfo(userNumbers, false);
		loadUserInfo(userGroupNumbers, true);
		Table tableInfo = importContext.getTableInfo();
		Column userCol = tableInfo.getColumn("fuserid");
		Column userTypeCol = tableInfo.getColumn("fusertype");
		int rowIndex = 0;
		for (Object[] rowData : allRowData) {
			if (rowData != null) {
				String userNumber = (String) rowData[userCol.getDbColIndex()];
				String userType = (String) rowData[userTypeCol.getDbColIndex()];
				// A row whose number is missing from the loaded map gets an error and is nulled,
				// so it reaches neither key checking nor saving.
				if (UserTypeEnum.USER.getCode().equals(userType)) {
					UserInfo userInfo = userInfoMap.get(userNumber);
					if (userInfo == null) {
						addError(rowIndex, ResManager.loadKDString("编码为%s的用户不存在", "TempPermImportTask_12", "epm-eb-business", userNumber), false);
						allRowData.set(rowIndex, null);
					} else {
						rowData[userCol.getDbColIndex()] = userInfo.getId();
					}
				} else {
					UserInfo userInfo = userGroupInfoMap.get(userNumber);
					if (userInfo == null) {
						addError(rowIndex, ResManager.loadKDString("编码为%s的用户组不存在", "TempPermImportTask_11", "epm-eb-business", userNumber), false);
						allRowData.set(rowIndex, null);
					} else {
						rowData[userCol.getDbColIndex()] = userInfo.getId();
					}
				}
			}
			rowIndex++;
		}
	}
	
	/**
	 * Returns the default when the column lies beyond the array or its cell is null; the cast is
	 * unchecked, so callers must ask for the type actually stored.
	 */
	private <T> T getValueOnRow(Object[] rowData, Column column, T defaltValue) {
		Object value = null;
		if (column.getDbColIndex() < rowData.length) {
			value = rowData[column.getDbColIndex()];
		}
		if (value == null && defaltValue != null) {
			return defaltValue;
		} else {
			return (T) value; 
		}
	}
	
	/**
	 * Views are tried in list order and the first match wins; with no views, or no view holding
	 * the number, the result is null.
	 */
	private Member getMemberOnViewGroup(DimViewGroup viewGroupObj, IModelCacheHelper modelCacheHelper, String entityNumber) {
		Member member = null;
		List<Long> viewIds = viewGroupObj.getViewIds();
		if (viewIds != null) {
			for (Long viewId : viewIds) {
				member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber);
				if (member != null) {
					break;
				}
			}
		}
		return member;
	}
	
	
	
	/**
	 * Columns past the end of the array are skipped without error.
	 */
	private void setValue(Object[] rowValues, Column column, Object value) {
		if(column.getDbColIndex() < rowValues.length) {
			rowValues[column.getDbColIndex()] = value;	
		}
	 }
	
	/**
	 * Each query row is one view; views without a group number are skipped, the first row of a
	 * group builds its DimViewGroup and later rows only add their view id.
	 */
	private void loadViewGroupInfo() {
		DynamicObjectCollection viewObjs = QueryServiceHelper.query("eb_dimensionview", "id,viewgroup.id,viewgroup.number,viewgroup.name,viewgroup.defaultview"
				, new QFilter[] { new QFilter("model", "=", importContext.getModelId()) });
		for (DynamicObject viewObj : viewObjs) {
			Long viewId = viewObj.getLong("id");
			String viewGroupNumber = viewObj.getString("viewgroup.number");
			if (StringUtils.isNotEmpty(viewGroupNumber)) {
				DimViewGroup dimViewGroup = viewGroupInfo.get(viewGroupNumber);
				if (dimViewGroup == null) {
					String viewGroupName = viewObj.getString("viewgroup.name");
					Long viewGroupId = viewObj.getLong("viewgroup.id");
					Long defaultViewId = viewObj.getLong("viewgroup.defaultview");
					dimViewGroup = new DimViewGroup(viewGroupId, viewGroupNumber, viewGroupName, defaultViewId);
					viewGroupInfo.put(viewGroupNumber, dimViewGroup);
				}
				dimViewGroup.getViewIds().add(viewId);
			}
		}
	}
	
	/**
	 * Templates are keyed by number; if two share a number, the one read last replaces the earlier
	 * entry.
	 */
	private void loadTempInfo(boolean isEbTemplate) {
		String formNumber = isEbTemplate ? "eb_templateentity" : "eb_applytemplate";
		DynamicObjectCollection templateObjs = QueryServiceHelper.query(formNumber, "id,number,name"
				, new QFilter[] { new QFilter("model", "=", importContext.getModelId()) });
		Map<String, SimpleObject> targetMap = isEbTemplate ? ebTemplateInfo : applyTemplateInfo;
		for (DynamicObject templateObj : templateObjs) {
			targetMap.put(templateObj.getString("number"), new SimpleObject(Long.valueOf(templateObj.getLong("id"))
					, templateObj.getString("name"), templateObj.getString("number")));
		}
	}
}

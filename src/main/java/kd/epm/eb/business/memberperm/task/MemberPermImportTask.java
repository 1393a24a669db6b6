/*
 * Imports member permissions for users and user groups from a spreadsheet into a model, either
 * management permissions or data permissions (include, read, write, give), over one dimension or a
 * combination of dimensions. readFile first checks the header rows against the context's model,
 * business model and dimensions, then caches views, account members, users and groups, groups the
 * data rows by user and member key, and passes each user's rows to ValidManagePerm or
 * validMemberPerm. Those validators report errors per row and merge valid rows into new or
 * existing DimMembPermRecord objects, whose detail records are keyed by seq, and the records form
 * the save list. The fields onDealUserId, onDealUserNumber and currentDimension are set in
 * validPermByDimension before a validator runs and are read inside it. saveData writes the list in
 * one batch, and the ids of the affected users are the task's result.
 */
package kd.epm.eb.business.memberperm.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.ExcelRow;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.billimpexp.XSBGSheet;
import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.business.memberperm.args.PermImportArgs;
import kd.epm.eb.business.memberperm.context.MemberPermImportContext;
import kd.epm.eb.business.memberperm.util.DimPermImportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each override is one step of the PermImportTask run: context setup, reading and validating,
 * counting, collecting user ids, saving and returning a result. Caches and per-user cursors live
 * in instance fields, so one instance serves one import; userMap and groupMap are loaded only
 * while they are empty.
 */
public class MemberPermImportTask extends PermImportTask {

	/**
	 * Shared helper used for localized user-type names, member lookup by number or id, joining
	 * level strings, reading stored permissions and setting detail-record permission bits.
	 */
	private final DimPermImportUtil dimPermImportUtil =  DimPermImportUtil.getInstance();
	private static final String MEMBER = "member";
	private static final String OTHER = "other";
	/**
	 * Separator for dimension numbers, member keys and view-id chains, e.g. Entity#Account or
	 * 0#12#; strings joined this way are cut with substring(0, length - 1) to drop the trailing
	 * separator.
	 */
	private static final String SPLIT = "#";
	/**
	 * DOUBLE_AND and DOUBLE_SPLIT build the per-user key userType##userNumber&&id in
	 * validPermByDimension, which is later split on && for the id and on ## then && for the
	 * number; DOUBLE_AND also joins type and number when rows are compared with the importing
	 * user.
	 */
	private static final String DOUBLE_AND="&&";
	private static final String DOUBLE_SPLIT="##";
	/**
	 * Selected dimension numbers joined by #, e.g. Entity#Account; it is the only key
	 * resolveSheetByDimension files rows under, and the validators split it again to get the
	 * dimension order.
	 */
	private String dimPermGroupNumber = "";
	/**
	 * Zero when one dimension is selected, otherwise the dimension count; each column formula
	 * branches on zero, e.g. the include column is 7 for one dimension but 3 + 4 * size for a
	 * group.
	 */
	private int dimPermGroupSize = 0;
	/**
	 * Count of selected dimensions that are view controlled; each one shifts every later column by
	 * two, which is why the permission-column formulas add viewPermGroupSize * 2.
	 */
	private int viewPermGroupSize = 0;
	/**
	 * Account members keyed by number and by id, filled by initAccountMemberMap only when Account
	 * is a selected dimension and passed into the helper lookups; both maps stay empty otherwise.
	 */
	private Map<String,Member> accountMemberMap = new HashMap<>(16);
	private Map<Long,Member> accountIdMemberMap = new HashMap<>(16);
	/**
	 * Both view maps are filled by cacheAllViewNumber from every view of the model and are read by
	 * dimension number, then by view number.
	 */
	private Map<String, Map<String, Long>> dimViewNumberIdMap = new HashMap<>(16); //维度 - 视图编码 - 视图ID
	private Map<String, Map<String, String>> dimViewGroupNumMap = new HashMap<>(16); //维度 - 视图编码 - 视图分组编码
	/**
	 * Ids of the users or groups whose records reach the save list, gathered in beforeSaveData and
	 * returned by getReturnData; being a set, each id appears once.
	 */
	private Set<Long> refUserIds = new HashSet<>(16);
	/**
	 * Number-to-id maps for all users and all user groups, loaded by cacheUserAndGroup; a number
	 * missing here gives a null id, and resolveSheetByDimension reports that row.
	 */
	Map<String, Long> userMap = new HashMap<>(16);
	Map<String, Long> groupMap = new HashMap<>(16);
	/**
	 * Filled by validDimension with the sheet's dimension numbers only when they match the
	 * selection.
	 */
	private Set<String> dimNumberSet = new HashSet<>(16);
	/**
	 * Set by validPermByDimension to the group key being validated, e.g. Entity#Account, and read
	 * by validMemberPerm and doValidMemberPerm.
	 */
	private String currentDimension = null;
	/**
	 * True when the importing user has root permission on the model; it lets data rows skip the
	 * give-permission check, and management imports report an error without it.
	 */
	private boolean currentUserIsModelManage = false;

	/**
	 * Id and number of the user or group whose rows are being validated; set for each user key in
	 * validPermByDimension before a validator is called, and used by the validators to pick that
	 * user's existing record.
	 */
	private Long onDealUserId;
	private String onDealUserNumber;

	/**
	 * Set to true once any detail record receives a permission and never cleared in this class, so
	 * it remains true for every later user handled by the same instance.
	 */
	private boolean insertFlag = false;

	/**
	 * Derives the column-layout sizes from the selected dimensions before any sheet row is read.
	 * Example: Entity and Account selected with only Account view controlled gives
	 * dimPermGroupSize 2, dimPermGroupNumber Entity#Account and viewPermGroupSize 1; Account alone
	 * gives size 0, number Account and a view size of 1 if it is view controlled.
	 */
	@Override
	protected void initContext(RequestContext requestContext, Map<String, Object> customParam) {
		super.initContext(requestContext, customParam);
		MemberPermImportContext importContext = (MemberPermImportContext) super.importContext;
		// 获取维度权限分组大小
		this.dimPermGroupSize = importContext.getMemberPermOpContext().getDimObjs().size()>1 ? importContext.getMemberPermOpContext().getDimObjs().size(): 0;
		// 获取维度权限分组编码
		this.dimPermGroupNumber = importContext.getMemberPermOpContext().getDimObjs().stream()
				.map(SimpleObject::getNumber)
				.collect(Collectors.joining(SPLIT));
		// 当前维度控制视图的列的size
		Set<String> thisViewCtrls = importContext.getMemberPermOpContext().getDimObjs().stream()
				.map(SimpleObject::getNumber)
				.collect(Collectors.toSet());
		// retainAll keeps only the selected dimensions that are among the view-controlled ones, so
		// the set size is the number of extra view column pairs.
		thisViewCtrls.retainAll(importContext.getMemberPermOpContext().getViewControlDims());
		this.viewPermGroupSize = thisViewCtrls.size();
		// Computed once for the importing user and read through the field by validModel and
		// validMemberPerm.
		currentUserIsModelManage = ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(),importContext.getModelId());
	}

	/**
	 * Runs the whole read-and-validate pass. The order matters: resolveSheetByDimension looks ids
	 * up in userMap and groupMap, and the validators read the view and account caches, all of
	 * which are filled just before.
	 */
	@Override
	protected void readFile(PermImportArgs importArgs) {
		// 获取sheet
		XSBGSheet sheet = importArgs.getSheet();
		validBaseInfo(sheet);
		//缓存所有视图
		cacheAllViewNumber();
		//缓存科目成员
		initAccountMemberMap();
		//缓存所有用户和用户组
		cacheUserAndGroup();
		// 分组 维度编码,行记录
		Map<String, List<ExcelRow>> userPermRows = resolveSheetByDimension(sheet);
		// Only rows that survived resolveSheetByDimension are validated; when none survived, no
		// save list is set here.
		if (!userPermRows.isEmpty()) {
			// 校验
			List<DimMembPermRecord> permRecoreList = validPermByDimension(userPermRows);
			importArgs.setSaveList(permRecoreList);
		}
	}

	public Long getModelId() {
		return importContext.getModelId();
	}

	/**
	 * Business model chosen in the import context; it scopes the existing-record query, view and
	 * dataset lookups, and new data-permission records.
	 */
	private Long getBizModel() {
		return getContext().getMemberPermOpContext().getBizModelId();
	}

	/**
	 * Indexes every view of the model by dimension number and then view number, storing the view
	 * id in dimViewNumberIdMap and the view-group number in dimViewGroupNumMap; e.g. view V1 of
	 * Account in group G1 yields Account, V1 mapped to its id, and Account, V1 mapped to G1.
	 */
	private void cacheAllViewNumber(){
		// 获取所有的视图
		Long modelId = getModelId();
		DynamicObject[] dimensionViews =  BusinessDataServiceHelper.load( "eb_dimensionview",
				"id,number,dimension.number,viewgroup.number",
				new QFilter("model","=",modelId).toArray());
		for (DynamicObject dynamicObject : dimensionViews) {
			String dimensionNumber = dynamicObject.getString("dimension.number");
			// computeIfAbsent creates the inner map on the first view of each dimension; a view
			// number repeated within a dimension keeps the last row loaded.
			Map<String, Long> numberIdMap = dimViewNumberIdMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
			numberIdMap.put(dynamicObject.getString("number"),dynamicObject.getLong("id")) ;
			Map<String, String> viewGroupMap = dimViewGroupNumMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
			// 视图分组编码
			viewGroupMap.put(dynamicObject.getString("number"),dynamicObject.getString("viewgroup.number")) ;
		}
	}

	/**
	 * Turns the grouped rows into permission records. For each row it builds a member key from the
	 * member cells (plus view cells of view-controlled dimensions) and files the row under a
	 * per-user key. It then loads the stored records of all collected users at once, drops
	 * duplicate member keys per user, and hands each user's remaining rows to ValidManagePerm or
	 * validMemberPerm, which append to the returned list.
	 */
	private List<DimMembPermRecord> validPermByDimension(Map<String, List<ExcelRow>> map) {
		//逆序遍历
		ListIterator<Map.Entry<String, List<ExcelRow>>> iterator
				= new ArrayList<>(map.entrySet()).listIterator(map.size());
		List<DimMembPermRecord> permList = new ArrayList<>(10);
		while(iterator.hasPrevious()){
			Map.Entry<String, List<ExcelRow>> entry = iterator.previous();
			String dimensionNumber = entry.getKey();
			Map<String, Map<String, List<ExcelRow>>> userDimensionMap = new HashMap<>(16);
			Set<Long> userIds = new HashSet<>(16); // 过滤权限时需要
			// 缓存当前维度编码
			this.currentDimension = dimensionNumber;
			if(dimensionNumber != null){
				// 当前维度是否有视图控制
				boolean needValidView = !isEbModel() && !View.NoViewDimNums.contains(dimensionNumber);
				List<ExcelRow> data = entry.getValue();
				// dimNums limits the stored-record query to the selected dimensions, e.g.
				// Entity#Account splits into Entity and Account.
				String [] numSplit = dimensionNumber.split(SPLIT);
				List<String> dimNums = Arrays.asList(numSplit);
				Map<Long, DimMembPermRecord> permRecordMap = new HashMap<>(16);
				Table tableInfo = getContext().getTableInfo();
				List<SimpleObject> dimList = getContext().getMemberPermOpContext().getDimObjs();
				Column userTypeCol = tableInfo.getColumn("userType");
				Column userNumberCol = tableInfo.getColumn("userNumber");
				List<Column> dimMemberColList = new ArrayList<>(16);
				// viewCol is the generic viewNumber column, used only by the management duplicate
				// check; per-dimension view columns are found as <dimension>viewNumber below.
				Column viewCol = tableInfo.getColumns().get("viewNumber");
				for (SimpleObject simpleObject : dimList) {
					// Member columns are named <dimension number>MemberNumber and kept in
					// selection order, so colIndex below pairs each column with the dimList entry
					// at the same position.
					dimMemberColList.add(tableInfo.getColumn(simpleObject.getNumber()+"MemberNumber"));
				}
				// rowIndex is incremented before use, so the first data row is passed as 3; it
				// only feeds getValueOnRow.
				int rowIndex = 2; // excel行记录
				l1: for (ExcelRow row : data) {
					rowIndex ++;
					// 获取用户类型
					String userType = getValueOnRow(row.getValues() ,userTypeCol,null,rowIndex);
					// 获取用户编码
					String userNumber = getValueOnRow(row.getValues(),userNumberCol,null,rowIndex);
					// validMustInput already rejects empty type or number; this guard skips such
					// rows without an error.
					if (StringUtils.isEmpty(userType) || StringUtils.isEmpty(userNumber)) {
						continue;
					}
					int colIndex = 0; // 列号
					StringBuilder sb = new StringBuilder();
					// 视图编码用#拼接
					StringBuilder views = new StringBuilder();
					for (Column dimMemberCol : dimMemberColList) {
						String memberNumber = row.getValue(dimMemberCol);
						SimpleObject dimObject = dimList.get(colIndex ++);
						// An empty member cell rejects the whole row: the labeled continue leaves
						// the dimension loop, so the row never enters userDimensionMap.
						if (StringUtils.isEmpty(memberNumber)) {
							putErrorMsg(row, ResManager.loadKDString("%1$s%2$s\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MemberPermImportTask_1", "epm-eb-business", dimObject.getName(), dimMemberCol.getName()));
							continue l1;
						}
						// 如果该维度表需要控制视图 并且不是属性的话
						if (StringUtils.isNotEmpty(memberNumber) && !memberNumber.contains("!") && getContext().getMemberPermOpContext().getViewControlDims().contains(dimObject.getNumber())) {
							// 为空判断
							Column _viewCol = tableInfo.getColumn(dimObject.getNumber()+"viewNumber");
							// The view number is appended before its emptiness check; if it is
							// empty the row is dropped, and the partly built views string is
							// dropped with it.
							if (_viewCol != null) {
								String viewNumber = row.getValue(_viewCol);
								views.append(viewNumber).append(SPLIT);// 顺序不能乱
								if(kd.epm.eb.common.utils.StringUtils.isEmpty(viewNumber)){
									putErrorMsg(row, ResManager.loadKDString("%1$s%2$s\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MemberPermImportTask_1", "epm-eb-business", dimObject.getName(), _viewCol.getName()));
									continue l1;
								}
							}
						}
						// A ! in the cell marks a property value; tagging with the Property or
						// Member index keeps a member and a property apart in the key, e.g. E01
						// becomes E01!<member index>#.
						if (memberNumber.contains("!")) {
							sb.append(memberNumber).append("!").append(RangeF7PropertyCataEnum.Property.getIndex()).append(SPLIT);
						} else {
							sb.append(memberNumber).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(SPLIT);
						}
					}
					// Drops the trailing separator: members E01 and A100 give E01!<member
					// index>#A100!<member index>.
					String memberNumber = sb.substring(0, sb.length() - 1);
					Long id;
					// 获得用户或者用户组id
					if (dimPermImportUtil.getLocalName("user").equals(userType)) {
						id = userMap.get(userNumber);
					} else {
						id = groupMap.get(userNumber);
					}
					// Collecting every id lets the stored records of all users be fetched in one
					// query below.
					userIds.add(id);
					// 链接的用户和维度成员字符，用于分批过滤权限
					sb.setLength(0);
					// Reuses sb for the per-user key, e.g. user U001 with id 42 gives <user
					// type>##U001&&42; all rows of one user share this key.
					sb.append(userType).append(DOUBLE_SPLIT).append(userNumber).append(DOUBLE_AND).append(id);
					// 获取之前的map
					Map<String, List<ExcelRow>> stringSetMap = userDimensionMap.get(sb.toString());
					if (stringSetMap == null) {
						stringSetMap = new LinkedHashMap<>(16);
						List<ExcelRow> rowSet = new ArrayList<>(10);
						rowSet.add(row);
						// 有视图控制的话拼接视图编码，例如 10#XX#
						stringSetMap.put(views.length() == 0 ? memberNumber : memberNumber + SPLIT + views, rowSet);
					} else {
						// Later rows join the list of an equal key; a list with more than one row
						// marks a duplicate, handled below.
						List<ExcelRow> rows = stringSetMap.computeIfAbsent(views.length() == 0 ? memberNumber : memberNumber + SPLIT + views, v -> new ArrayList<>(10));
						rows.add(row);
					}
					userDimensionMap.put(sb.toString(), stringSetMap);
				}
				// viewMap, the business model's views per dimension, is loaded only for data
				// permission and stays null for management import.
				Map<String, List<Long>> viewMap = null;
				// Loads the stored records of all collected users for the selected dimensions in
				// one call, keyed by user id; data and management permissions are separate groups.
				if(isDataPerm()){
					// 过滤数据权限
					permRecordMap = MembPermRecordUtil.getUsersPermRecord(getModelId(),getBizModel(),dimNums, userIds, PermGroupEnum.DATA);
					viewMap = importContext.getModelCacheHelper().getViewGroupViewsByBusModel(getBizModel());
				}else if (!isDataPerm()){
					// 过滤管理权限
					permRecordMap = MembPermRecordUtil.getUsersPermRecord(getModelId(),getBizModel(),dimNums, userIds, PermGroupEnum.MANAGER);
				}
				// One pass per user key; the validator call at the end of each pass reads
				// onDealUserId and onDealUserNumber as set here.
				for (Map.Entry<String, Map<String, List<ExcelRow>>> mapEntry : userDimensionMap.entrySet()) {
					// 逐个校验用户对应维度的行是否成员重复
					String key = mapEntry.getKey(); // 用户类型##用户编码&&用户id
					String number = "";
					if (StringUtils.isNotEmpty(key)) {
						// Recovers the id from after && and the number from between ## and &&;
						// e.g. <type>##U001&&42 gives 42 and U001.
						onDealUserId = IDUtils.toLong(key.split(DOUBLE_AND)[1]);
						String[] split = key.split(DOUBLE_SPLIT);
						// 当前用户编码
						onDealUserNumber = split[1].split(DOUBLE_AND)[0];
						number = this.onDealUserNumber;
					}
					Map<String, List<ExcelRow>> value = mapEntry.getValue();
					Map<String, List<ExcelRow>> rowMap = new LinkedHashMap<>(16);
					// 成员重复的行报错，管理权限中有视图控制时按视图分组区分
					Map<String, ExcelRow> memberRowMap = new LinkedHashMap<>(16);
					for (Map.Entry<String, List<ExcelRow>> stringSetEntry : value.entrySet()) {
						List<ExcelRow> rows = stringSetEntry.getValue();
						String memberNumber = stringSetEntry.getKey();
						// Data permission: a key found on two or more rows rejects all of them, so
						// no copy of a duplicate is imported; a single row is kept.
						if (isDataPerm()) {
							// 同一成员不能重复
							if(CollectionUtils.isNotEmpty(rows) && rows.size() > 1){
								String errorMsg = ResManager.loadResFormat("\u7528\u6237\u201c%1\u201d\u7684\u7ef4\u5ea6\u201c%2\u201d\u7684\u7ef4\u5ea6\u6210\u5458\u6216\u5c5e\u6027\u5b58\u5728\u591a\u884c", "DimMembPermImportPlugin_28", "epm-eb-formplugin", number, dimensionNumber);
								for (ExcelRow row : rows) {
									putErrorMsg(row, errorMsg);
								}
							}else{
								memberRowMap.put(memberNumber,rows.get(0));
							}
						} else if (!isDataPerm()) {
							// isPropVal tests whether the key ends with the Property index, which
							// holds for property keys without a view suffix.
							boolean isPropVal = memberNumber.endsWith(RangeF7PropertyCataEnum.Property.getIndex());
							if(CollectionUtils.isNotEmpty(rows) && rows.size() > 1){
								// 非属性要判断视图
								if(needValidView && !isPropVal){
									// 视图+分组编码去重
									Map<String,Set<ExcelRow>> repeatRowMap = new HashMap<>(16);
									for (ExcelRow row : rows) {
										// 如果视图不存在的话报错
										String viewNumber = row.getValue(viewCol);
										Map<String, String> viewGroupMap = dimViewGroupNumMap.get(dimensionNumber);
										String viewGroupNumber = null;
										// The assignment inside the condition fetches the view
										// group; a missing map or a missing group both count as an
										// unknown view.
										if(viewGroupMap != null && (viewGroupNumber = viewGroupMap.get(viewNumber)) != null){
											Set<ExcelRow> rowSet = repeatRowMap.computeIfAbsent(viewNumber+"!"+viewGroupNumber, v -> new HashSet<>(16));
											rowSet.add(row);
										}else{
											String errorMsg = ResManager.loadResFormat("\u7f16\u7801\u4e3a%1\u7684\u89c6\u56fe\u4e0d\u5b58\u5728", "MemberPermImportTask_6", "epm-eb-business", viewNumber);
											putErrorMsg(row, errorMsg);
										}
									}
									// A bucket with one row keeps it under the member key, so
									// rowMap may hold several rows for one key from different view
									// groups; a bucket with more rows rejects all of them.
									for (Map.Entry<String, Set<ExcelRow>> setEntry : repeatRowMap.entrySet()) {
										Set<ExcelRow> rowSet = setEntry.getValue();
										if(CollectionUtils.isNotEmpty(rowSet)){
											if(rowSet.size() > 1){
												String errorMsg = ResManager.loadResFormat("\u7528\u6237\u201c%1\u201d\u7684\u7ef4\u5ea6\u201c%2\u201d\u7684\u7ef4\u5ea6\u6210\u5458\u6216\u5c5e\u6027\u5b58\u5728\u591a\u884c", "DimMembPermImportPlugin_28", "epm-eb-formplugin", number, dimensionNumber);
												for (ExcelRow row : rowSet) {
													putErrorMsg(row, errorMsg);
												}
											}else{
												List<ExcelRow> rowList = rowMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(1));
												rowList.add(rowSet.iterator().next());
											}
										}
									}
								}else{
									// Properties, and dimensions without view checks, allow no
									// duplicates: every row of the key is rejected.
									String errorMsg = ResManager.loadResFormat("\u7528\u6237\u201c%1\u201d\u7684\u7ef4\u5ea6\u201c%2\u201d\u7684\u7ef4\u5ea6\u6210\u5458\u6216\u5c5e\u6027\u5b58\u5728\u591a\u884c", "DimMembPermImportPlugin_28", "epm-eb-formplugin", number, dimensionNumber);
									for (ExcelRow row : rows) {
										putErrorMsg(row, errorMsg);
									}
								}
							}else{
								// A key with exactly one row is kept as is.
								List<ExcelRow> rowList = rowMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(1));
								rowList.add(rows.get(0));
							}
						}
					}
					// 校验权限
					if(!isDataPerm()){
						// Each user's kept rows are checked against that user's stored record and
						// the resulting record, if any, goes into permList.
						ValidManagePerm(rowMap,permRecordMap,permList);
					}else{
						validMemberPerm(memberRowMap,permRecordMap,permList,viewMap);
					}
				}
			}
		}
		return permList;
	}

	/**
	 * Adds the number of detail records to be saved to the base count; e.g. records with 3 and 2
	 * details and a prior count of 10 give 15.
	 */
	@Override
	protected void afterSelData(PermImportArgs args) {
		super.afterSelData(args);
		List<DimMembPermRecord> permRecords = args.getSaveList();
		if(CollectionUtils.isNotEmpty(permRecords)){
			int rowCount = 0;
			for (DimMembPermRecord permRecord : permRecords) {
				rowCount += permRecord.getAllDetailRecords().size();
			}
			args.setAllRowCount(rowCount + args.getAllRowCount());
		}
	}


	/**
	 * Gathers the uid of every record to be saved into refUserIds, the set later returned as the
	 * result.
	 */
	@Override
	protected void beforeSaveData(PermImportArgs importArgs) {
		super.beforeSaveData(importArgs);
		List<DimMembPermRecord> permRecords = importArgs.getSaveList();
		if(CollectionUtils.isNotEmpty(permRecords)){
			for (DimMembPermRecord permRecord : permRecords) {
				refUserIds.add(permRecord.getUid());
			}
		}
	}

	/**
	 * Saves all records in one batch with the selected dimension numbers in selection order, the
	 * business model, the model and the IMPORT operation type.
	 */
	@Override
	protected void saveData(PermImportArgs importArgs) {
		List<DimMembPermRecord> permRecords = importArgs.getSaveList();
		List<String> dimNums = getContext().getMemberPermOpContext().getDimObjs().stream()
				.map(SimpleObject::getNumber)
				.collect(Collectors.toList());
		MembPermRecordUtil.batchSavePermRecord(permRecords,dimNums,getBizModel(),getModelId(), MembPermOpType.IMPORT);
	}

	@Override
	protected void afterSaveData(PermImportArgs importArgs) {
		super.afterSaveData(importArgs);
	}

	/**
	 * The ids collected in beforeSaveData are the task's result.
	 */
	@Override
	protected Object getReturnData() {
		return refUserIds;
	}

	/**
	 * 校验当前导入模板的表头
	 * @param sheetAt
	 */
	private void validTemplate(XSBGSheet sheetAt) {
		// Column titles sit in row index 4; data rows start at index 5 in resolveSheetByDimension.
		ExcelRow titleRow = sheetAt.getRow(4);
		validTitle(titleRow.getValues(),titleRow.getRowIndex());
	}

	private String  getCellStringByRowAndIndex(ExcelRow row, int index) {
		return row.getValue(index) ;
	}

	/**
	 * Header checks read fixed rows: 0 holds the model number, 1 the business model number and 2
	 * the dimension numbers, each in column 1, and 4 the column titles.
	 */
	private void validBaseInfo(XSBGSheet sheetAt) {
		validModel(sheetAt);
		validBizModel(sheetAt);
		validDimension(sheetAt);
		validTemplate(sheetAt);
	}

	/**
	 * 导入交互的维度与模板中填写的维度是否一致
	 *
	 * @param sheetAt
	 */
	private void validDimension(XSBGSheet sheetAt) {
		// Management import skips the dimension-row check, so dimNumberSet stays empty for it.
		if (getContext().getMemberPermOpContext().getPermGroup() == PermGroupEnum.MANAGER) {
			return;
		}
		ExcelRow row = sheetAt.getRow(2);
		String _dimensionNumber = row.getValue(1);
		if (StringUtils.isEmpty(_dimensionNumber)) {
			String errorMsg = ResManager.loadKDString("\u6388\u6743\u7ef4\u5ea6\u7f16\u7801\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_54", "epm-eb-formplugin");
			addError(row.getRowIndex(), errorMsg, true, true);
		} else {
			// 界面选取的维度和模板中的维度顺序可以不一致，只要都存在即可
			Set<String> _dimNumberSet = Sets.newHashSet(_dimensionNumber.split(SPLIT));
			List<SimpleObject> dimObjs = getContext().getMemberPermOpContext().getDimObjs();
			boolean math = _dimNumberSet.size() == dimObjs.size()
					&& dimObjs.stream().map(SimpleObject::getNumber)
					.collect(Collectors.toSet()).containsAll(_dimNumberSet);
			if (!math) {
				addError(row.getRowIndex(), ResManager.loadKDString("\u6388\u6743\u7ef4\u5ea6\u7f16\u7801\u4e0e\u754c\u9762\u9009\u62e9\u7684\u4e0d\u4e00\u81f4\u3002", "MemberPermImportTask_3", "epm-eb-business"), true, true);
			}else{
				this.dimNumberSet.addAll(_dimNumberSet);
			}
		}
	}

	/**
	 * 目标模型是否与整体页面一致
	 *
	 * @param sheetAt
	 */
	private void validBizModel(XSBGSheet sheetAt) {
		// 管理权限不需要校验
		if (!isBGMDModel() || !isDataPerm()) {
			return;
		}
		// Reached only for BGMD models importing data permission; other models and management
		// imports return above.
		Long modelId = getModelId();
		ExcelRow row = sheetAt.getRow(1);
		String bizModelNumber = row.getValue(1);
		if (StringUtils.isEmpty(bizModelNumber)) {
			String errorMsg = ResManager.loadKDString("\u4e1a\u52a1\u6a21\u578b\u7f16\u7801\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728\u3002", "DimMembPermImportPlugin_53", "epm-eb-formplugin");
			addError(row.getRowIndex(), errorMsg, true, true);
		} else {
			QFilter qFilter = new QFilter("model", "=", modelId);
			QFilter number = new QFilter("number", "=", bizModelNumber);
			// Looks up the business model by number within the current model; not found and a
			// different id from the context's choice give separate errors.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", new QFilter[]{qFilter, number});
			if (dynamicObject == null) {
				String errorMsg = ResManager.loadKDString("\u4e1a\u52a1\u6a21\u578b\u7f16\u7801\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728\u3002", "DimMembPermImportPlugin_53", "epm-eb-formplugin");
				addError(row.getRowIndex(), errorMsg, true, true);
			} else {
				Long bizModelId = dynamicObject.getLong("id");
				if (!IDUtils.equals(getContext().getMemberPermOpContext().getBizModelId(), bizModelId)) {
					addError(row.getRowIndex(), ResManager.loadKDString("\u4e1a\u52a1\u6a21\u578b\u7f16\u7801\u4e0e\u754c\u9762\u4e0a\u9009\u62e9\u7684\u4e0d\u4e00\u81f4\u3002", "MemberPermImportTask_2", "epm-eb-business"), true, true);
				}
			}
		}
	}

	private void validModel(XSBGSheet sheetAt) {
		// Row 0, column 1 holds the model number, matched against epm_model by shownumber.
		ExcelRow row = sheetAt.getRow(0);
		String number = row.getValue(1);
		if(StringUtils.isEmpty(number)){
			String errorMsg = ResManager.loadKDString("\u4f53\u7cfb\u7f16\u7801\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_7", "epm-eb-formplugin");
			addError(row.getRowIndex(), errorMsg, true, true);
		}else{
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
					"reporttype", new QFilter[]{new QFilter("shownumber", "=", number)});
			if(dynamicObject != null){
				Long _modelId = dynamicObject.getLong("id");
				// An existing model that differs from the context's model is an error; the
				// administrator check for management import below runs whether or not the ids
				// match.
				if (!IDUtils.equals(_modelId, getModelId())) {
					addError(row.getRowIndex(), ResManager.loadKDString("\u4f53\u7cfb\u7f16\u7801\u4e0e\u754c\u9762\u9009\u62e9\u7684\u4e0d\u4e00\u81f4\u3002", "MemberPermImportTask_4", "epm-eb-business"), true, true);
				}
				// 功能权限判断
				if(!isDataPerm() && !currentUserIsModelManage){
					String errorMsg = ResManager.loadResFormat("\u60a8\u4e0d\u662f\u4f53\u7cfb\u201c%1\u201d\u7684\u7ba1\u7406\u5458", "DimMembPermImportPlugin_23", "epm-eb-formplugin", number);
					addError(row.getRowIndex(), errorMsg, true, true);
				}
			}else{
				String errorMsg = ResManager.loadKDString("\u4f53\u7cfb\u7f16\u7801\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_7", "epm-eb-formplugin");
				addError(row.getRowIndex(), errorMsg, true, true);
			}
		}
	}

	/**
	 * Row-level errors all pass the flag false here, unlike the header checks, which pass two
	 * further true flags.
	 */
	private void putErrorMsg(ExcelRow row, String errorMsg) {
		addError(row.getRowIndex(), errorMsg, false);
	}

	/**
	 * Reads data rows from index 5 and returns them in sheet order under the single key
	 * dimPermGroupNumber. A row is dropped with an error when validMustInput fails, when it names
	 * the importing user, or when its user or group is unknown, and dropped silently when that
	 * user or group is a model manager.
	 */
	private Map<String, List<ExcelRow>> resolveSheetByDimension(XSBGSheet sheet) {
		// 解析 sheet 获取相关行记录
		Map<String, List<ExcelRow>> map = new LinkedHashMap<>(16);
		int realRowNum = sheet.getRowCount();
		UserInfo userInfo = UserUtils.getUserInfo(UserUtils.getUserId());
		// Without user info the number is empty, so currentUser ends in && and no row with a
		// filled number can match it.
		String currentUserNumber = userInfo == null ? "" : userInfo.getNumber();
		// 获取当前登录用户
		String currentUser = UserTypeEnum.USER.getDesc() + DOUBLE_AND + currentUserNumber;
		// Managers of the model; rows for users or groups among them are skipped.
		Set<Long> managersByModel = ModelServiceHelper.getManagersByModel(getModelId(), true, true);
		boolean needValidView = needValidView();
		// 从表头之后的数据行开始读取
		for (int i = 5; i < realRowNum; i++) {
			// Null rows are skipped without an error.
			ExcelRow row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			if (!validMustInput(row, needValidView)) {
				continue;
			}
			String dimension = dimPermGroupNumber;
			String number = row.getValue(1);
			String type = row.getValue(0);
			String userNumber = type + DOUBLE_AND + number;
			// Comparing type&&number with the importing user's key stops users from importing
			// permissions for themselves.
			if (StringUtils.equals(userNumber, currentUser)) {
				String errorMsg = ResManager.loadResFormat("\u7528\u6237\u201c%1\u201d\u4e0e\u6267\u884c\u5bfc\u5165\u7528\u6237\u76f8\u540c", "DimMembPermImportPlugin_21", "epm-eb-formplugin", number);
				putErrorMsg(row, errorMsg);
				continue;
			}
			Long currentUserOrGroupId;
			boolean needRemove = false;
			// Stays 0 for any type other than user or user group, types that validMustInput has
			// already rejected.
			currentUserOrGroupId=0L;
			if (StringUtils.equals(dimPermImportUtil.getLocalName("user"), type)) {
				// 获取用户id
				currentUserOrGroupId = userMap.get(number);
				if (IDUtils.isNull(currentUserOrGroupId)) {
					needRemove = true; // 查找不到用户要给出提示
				} else {
					// Manager rows are skipped without an error message.
					if (managersByModel.contains(currentUserOrGroupId)) {
						//用户为管理员时跳过并过滤
						continue;
					}
				}
			} else if (StringUtils.equals(dimPermImportUtil.getLocalName("userGroup"), type)) {
				// 被授权用户是用户组，即类型为用户组
				currentUserOrGroupId = groupMap.get(number);
				if (IDUtils.isNull(currentUserOrGroupId)) {
					needRemove = true; // 查找不到用户组要给出提示
				} else {
					if (managersByModel.contains(currentUserOrGroupId)) {
						//用户组中管理员一并跳过并过滤
						continue;
					}
				}
			}
			// needRemove is set only when the number is missing from userMap or groupMap.
			if (needRemove) {
				String errorMsg = ResManager.loadResFormat("%1\u201c%2\u201d\u4e3a\u7a7a\u6216\u8005\u4e0d\u5b58\u5728","DimMembPermImportPlugin_22", "epm-eb-formplugin", type, number);
				putErrorMsg(row, errorMsg);
			} else {
				List<ExcelRow> rows;
				// Every row uses the same key, so the map ends up with one list.
				if (map.containsKey(dimension)) {
					rows = map.get(dimension);
				} else {
					rows = new ArrayList<>(10);
				}
				rows.add(row);
				map.put(dimension, rows);
			}
		}
		return map;
	}

	/**
	 * Loads number-to-id maps for all users and all user groups with no filter, each only while
	 * its map is empty, so a second call on the same instance queries nothing; a repeated number
	 * keeps the last id read.
	 */
	private void cacheUserAndGroup() {
		if(userMap.isEmpty()){
			QFilter[] qFilters = {};
			DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", qFilters, null);
			try {
				while (dataSet.hasNext()) {
					Row next = dataSet.next();
					String number = next.getString("number");
					Long id = next.getLong("id");
					userMap.put(number, id);
				}
			} finally {
				// Closing in finally releases the data set even when reading fails part way.
				if(dataSet != null){
					dataSet.close();
				}
			}
		}
		if(groupMap.isEmpty()){
			QFilter[] qFilters = {};
			DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup", "number,id", qFilters, null);
			try {
				while (groupDataSet.hasNext()) {
					Row next = groupDataSet.next();
					String number = next.getString("number");
					Long id = next.getLong("id");
					groupMap.put(number, id);
				}
			} finally {
				if(groupDataSet != null){
					groupDataSet.close();
				}
			}
		}
	}

	/**
	 * 校验必填项
	 * @param row
	 * @return 必填项都已填写时返回true
	 */
	private boolean validMustInput(ExcelRow row, boolean needValidView) {
		// Checks the cells every row needs and reports each missing one, so one row can collect
		// several errors; returns false if any check failed. Single-dimension layout: 0 user type,
		// 1 user number, 5 member or property, then 7 view for management with a view check, or 7
		// to 10 include, read, write and give for data permission.
		boolean needResolve = true;
		// 用户类型
		String stringCellValue = row.getValue(0);
		// The type must equal the localized user or user-group name; empty or other text fails.
		if (!dimPermImportUtil.getLocalName("user").equals(stringCellValue) && !dimPermImportUtil.getLocalName("userGroup").equals(stringCellValue)) {
			needResolve = false;
			String errorMsg = ResManager.loadResFormat("\u7528\u6237\u7c7b\u578b\u4e3a\u7a7a\u6216\u4e0d\u6b63\u786e", "DimMembPermImportPlugin_11", "epm-eb-formplugin");
			putErrorMsg(row, errorMsg);
		}

		// 用户编码
		String userNumber = row.getValue(1);
		if (StringUtils.isEmpty(userNumber)) {
			needResolve = false;
			String errorMsg = ResManager.loadResFormat("\u7528\u6237\u7f16\u7801\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_12", "epm-eb-formplugin");
			putErrorMsg(row, errorMsg);
		}

		// 因为维度分组和普通授权的模板相同,所以维度字段填写的校验可以共用
		if (isDimensionGroup()) {
			// 成员
			List<SimpleObject> dimObjs = getContext().getMemberPermOpContext().getDimObjs();
			// Dimension group: the member of dimension i is read from column 5 + 4i, e.g. 5 and 9
			// for two dimensions.
			int dimSize = dimObjs.size();
			int validIndex = 3;
			for (int i = 0; i < dimObjs.size(); i++) {
				String member  = row.getValue(validIndex + 2 + i * 4);
				if (StringUtils.isEmpty(member)) {
					String dimension = dimObjs.get(i).getNumber();
					needResolve = false;
					String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6%1\u7684\u7ef4\u5ea6\u6210\u5458\u7f16\u7801/\u5c5e\u6027\u7f16\u7801\u4e3a\u7a7a\u6216\u8005\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_77", "epm-eb-formplugin", dimension);
					putErrorMsg(row, errorMsg);
				}
			}
			// 是否填写权限项
			String include = row.getValue(validIndex +  dimSize * 4);
			// Permission columns follow the dimension blocks at 3 + 4 * size: for two dimensions
			// include, read, write and give are columns 11 to 14, and at least one must be filled.
			String read = row.getValue(validIndex +  dimSize * 4 + 1);
			String write = row.getValue(validIndex +  dimSize * 4 + 2);
			String give = row.getValue(validIndex +  dimSize * 4 + 3);
			if (StringUtils.isAllBlank(new CharSequence[]{include,read,write,give})) {
				needResolve = false;
				String errorMsg = ResManager.loadResFormat("\u6388\u6743\u7ef4\u5ea6\u7ec4\u5408\u7684\u6743\u9650\u9879\u90fd\u4e3a\u7a7a", "DimMembPermImportPlugin_60", "epm-eb-formplugin");
				putErrorMsg(row, errorMsg);
			}
		} else {
			// Single dimension: only the first selected dimension's member cell is checked.
			String dimension = getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
			String member = row.getValue(5);
			boolean isProp = false;
			if (StringUtils.isEmpty(member)) {
				needResolve = false;
				String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u201c%1\u201d\u6210\u5458\u7f16\u7801\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_14", "epm-eb-formplugin", dimension);
				putErrorMsg(row, errorMsg);
			} else {
				// A ! in the cell marks a property, which needs no view number.
				isProp = member.contains("!");
			}
			// Data permission needs at least one of include, read, write and give in columns 7 to
			// 10.
			if (isDataPerm()) {
				String include = row.getValue(7);
				String read = row.getValue(8);
				String write = row.getValue(9);
				String give = row.getValue(10);
				if (StringUtils.isAllBlank(new CharSequence[]{include,read,write,give})) {
					needResolve = false;
					String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458\u7f16\u7801%1\u7684\u6743\u9650\u9879\u90fd\u4e3a\u7a7a", "DimMembPermImportPlugin_16", "epm-eb-formplugin", member);
					putErrorMsg(row, errorMsg);
				}
			}
			// 如果需要判断是否有视图的话
			if(!isProp && needValidView){
				// needValidView is true only for management import, where column 7 holds the view
				// number.
				String viewNumber = row.getValue(7);
				if(StringUtils.isEmpty(viewNumber)){
					needResolve = false;
					String errorMsg = ResManager.loadResFormat("\u89c6\u56fe\u7f16\u7801\u4e3a\u7a7a","MemberPermImportTask_5","epm-eb-business", dimension);
					putErrorMsg(row, errorMsg);
				}
			}
		}
		return needResolve;
	}

	/**
	 *
	 * @param rowMap
	 * @param permRecordMap
	 * @param permList
	 */
	private void ValidManagePerm(Map<String, List<ExcelRow>> rowMap,
	                             Map<Long, DimMembPermRecord> permRecordMap,
	                             List<DimMembPermRecord> permList) {
		// A failing row is removed alone; its member key goes once no row is left under it.
		Iterator<Map.Entry<String, List<ExcelRow>>> iterator  = rowMap.entrySet().iterator();
		// Only the first selected dimension is used here, and needValidView is derived the same
		// way as in validPermByDimension.
		String currentDimension = getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
		boolean needValidView = !isEbModel() && !View.NoViewDimNums.contains(currentDimension);
		// 在校验之前 把视图或维度成员不存在的行处理掉
		while (iterator.hasNext()) {
			Map.Entry<String, List<ExcelRow>> next = iterator.next();
			List<ExcelRow> value = next.getValue();
			Iterator<ExcelRow> rowIterator = value.iterator();
			while (rowIterator.hasNext()) {
				ExcelRow row = rowIterator.next();
				// 如果是属性成员，先跳过校验
				String membOrProp = row.getValue(5);
				// Property values are checked later, in doValidManagePerm.
				if(membOrProp.contains("!")){
					continue;
				}
				Dimension dimension = importContext.getModelCacheHelper().getDimension(currentDimension);
				Member member ;
				if(needValidView){
					String viewNumber = row.getValue(7);
					// 视图
					Map<String, Long> numberIdMap = dimViewNumberIdMap.get(currentDimension);
					// The view number is turned into an id through the dimension's view index; a
					// miss reports the row and removes it from its list.
					Long viewId = numberIdMap.get(viewNumber);
					if(viewId == null){
						String errorMsg = ResManager.loadResFormat("\u7f16\u7801\u4e3a%1\u7684\u89c6\u56fe\u4e0d\u5b58\u5728","MemberPermImportTask_6","epm-eb-business",viewNumber);
						putErrorMsg(row, errorMsg);
						rowIterator.remove();
						continue;
					}
					member = dimension.getMember(viewId, membOrProp);
				}else{

					member = dimension.getStructOfMember(membOrProp);
				}
				// A member whose source is COSMIC_INVISIBLE counts as missing, the same as a null
				// lookup.
				if(member == null || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())){
					String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458%1\u4e3a\u7a7a\u6216\u8005\u4e0d\u5b58\u5728","DimMembPermImportPlugin_76","epm-eb-formplugin",membOrProp);
					putErrorMsg(row, errorMsg);
					rowIterator.remove();
				}
			}
			// Dropping emptied keys leaves doValidManagePerm only keys that still have rows.
			if (value.isEmpty()) {
				iterator.remove();
			}
		}
		// 校验功能权限（查询之后）
		doValidManagePerm(rowMap,permRecordMap,permList,needValidView);
	}

	/**
	 *
	 * @param rowMap
	 * @param permRecordMap
	 * @param permList
	 */
	private void doValidManagePerm(Map<String, List<ExcelRow>> rowMap,
	                               Map<Long,DimMembPermRecord> permRecordMap,
	                               List<DimMembPermRecord> permList, boolean needValidView) {
		// EB models have no view column, so the management flag is column 7; otherwise column 7
		// holds the view and the flag is column 9.
		int manageIndex = isEbModel() ? 7 : 9; // 管理的列号
		// 当前处理的维度编码
		String currentDimension = getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
		// The user id is the one set in validPermByDimension for the user being processed.
		long userId = this.onDealUserId;
		Dimension dimension = importContext.getModelCacheHelper().getDimension(currentDimension);
		// If the dimension is missing from the model cache, every remaining row of this user is
		// reported and nothing is built.
		if(dimension == null){
			String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6%1\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728","DimMembPermImportPlugin_36" ,"epm-eb-formplugin", currentDimension);
			Collection<List<ExcelRow>> values = rowMap.values();
			for (List<ExcelRow> value : values) {
				value.forEach(row->putErrorMsg(row, errorMsg));
			}
			return;
		}
		DimMembPermRecord mainPermRecord = null;
		if(permRecordMap != null) {
			mainPermRecord = permRecordMap.get(userId);
		}
		// 管理权限的权限已存在的集合
		Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord,true);
		// 获取当前用户id
		Long modifierId = UserUtils.getUserId();
		// 管理权限记录的seq是集合的大小
		int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
		// seq starts at the number of stored detail records, so new details follow them: with 4
		// stored, the first new one gets 4, the next 5.
		for (Map.Entry<String, List<ExcelRow>> entry : rowMap.entrySet()) {
			List<ExcelRow> value = entry.getValue();
			for (ExcelRow row : value) {
				// 获取维度成员编码或者属性
				String number = row.getValue(5);
				boolean isProp = number.contains("!");
				Long viewId = 0L; // 默认视图id为0
				boolean perm;
				String memberStr = null;
				// Property rows: the property must exist in the dimension, Account rejects
				// properties, and the management cell must read Y.
				if (isProp) {
					CustomPropertyValue propertyValue = importContext.getMemberPropCache().getPropertyValue(currentDimension, number);
					if (propertyValue == null) {
						String errorMsg = ResManager.loadResFormat("\u5c5e\u6027\u6210\u5458%1\u4e3a\u7a7a\u6216\u8005\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_62", "epm-eb-formplugin", number);
						putErrorMsg(row, errorMsg);
						continue;
					}
					if(SysDimensionEnum.Account.getNumber().equals(currentDimension)){
						// 不允许添加属性
						String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6%1\u4e0d\u5141\u8bb8\u5bfc\u5165\u5c5e\u6027\u6210\u5458", "DimMembPermImportPlugin_74", "epm-eb-formplugin" , currentDimension);
						putErrorMsg(row, errorMsg);
						continue;
					}
					String permStr = getPermStringCellValue(row,manageIndex);
					// Only Y passes: getPermStringCellValue turns Y into true, N into false and
					// other text into other, and N, other text and empty are all reported as an
					// invalid setting.
					if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr) && Boolean.parseBoolean(permStr)) {
						perm = true;
						// Property key: property id, Property index and view id 0, joined by !.
						memberStr = importContext.getMemberPropCache().getPropertyValue(currentDimension,number).getId() + "!"+RangeF7PropertyCataEnum.Property.getIndex()+"!"+0;
					} else {
						String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458%1\u7684%2\u6743\u9650\u8bbe\u7f6e\u6709\u8bef\uff0c\u5df2\u8df3\u8fc7\u5bf9\u5e94\u6743\u9650\u9879", "DimMembPermImportPlugin_15", "epm-eb-formplugin", number, DimMembPermType.MANAGER.getName());
						putErrorMsg(row, errorMsg);
						continue;
					}
				} else {
					Member member ;
					if(needValidView) {
						String viewNumber = row.getValue(7);
						// 视图
						Map<String, Long> numberIdMap = dimViewNumberIdMap.get(currentDimension);
						// ValidManagePerm already removed rows with an unknown view, so the id is
						// found here.
						viewId = numberIdMap.get(viewNumber);
						member = dimension.getMember(viewId, number);
					}else{
						member = dimension.getStructOfMember(number);
					}
					if(null == member){
						String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458%1\u4e3a\u7a7a\u6216\u8005\u4e0d\u5b58\u5728", "DimMembPermImportPlugin_76", "epm-eb-formplugin", number);
						putErrorMsg(row, errorMsg);
						continue;
					}
					// Member key: member id, Member index and view id (0 without a view check),
					// the same key used to look up a stored detail below.
					memberStr = member.getId()+"!"+ RangeF7PropertyCataEnum.Member.getIndex()+"!"+viewId;
					String permStr = getPermStringCellValue(row,manageIndex);
					if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr) && Boolean.parseBoolean(permStr)) {
						perm = Boolean.parseBoolean(permStr);
					} else {
						String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458%1\u7684%2\u6743\u9650\u8bbe\u7f6e\u6709\u8bef\uff0c\u5df2\u8df3\u8fc7\u5bf9\u5e94\u6743\u9650\u9879", "DimMembPermImportPlugin_15", "epm-eb-formplugin", number, DimMembPermType.MANAGER.getName());
						putErrorMsg(row, errorMsg);
						continue;
					}
				}
				// 有权限
				if(perm){
					DimMembPermDetailRecord[] permDetailRecords = null;
					String[] split = memberStr.split("!");
					long entryId = GlobalIdUtil.genGlobalLongId();
					// No management record yet for this user: a new one gets a fresh id, the
					// dimension short number wrapped in !, business model 0 and the MANAGER group,
					// with a single detail carrying only the manager bit.
					if(mainPermRecord == null){
						// 之前不存在主表，直接新增一个
						long mainId = GlobalIdUtil.genGlobalLongId();
						mainPermRecord = new DimMembPermRecord(mainId,getModelId(),
								"!"+dimension.getShortNumber()+"!", userId,0L, PermGroupEnum.MANAGER,modifierId,
								new Timestamp(TimeServiceHelper.now().getTime()));
						// 只有管理权限
						permDetailRecords = new DimMembPermDetailRecord[1];
						byte divNum = DimMembPermType.MANAGER.getDivNum();
						permDetailRecords[0] = new DimMembPermDetailRecord(mainId,entryId, IDUtils.toLong(split[0]),viewId,
								divNum,seq,!isProp,0);
					} else {
						// 找到了主表，判断是否存在子表
						permDetailRecords = refDetailRecordMap.get(memberStr);
						// A stored detail with the same key has its permission byte OR-ed with the
						// manager bit, keeping any bits already set; OR-ing again changes nothing.
						if(permDetailRecords == null){
							// 不存在就新建，seq需要递增
							permDetailRecords = new DimMembPermDetailRecord[1];
							// 只有管理权限
							byte divNum = DimMembPermType.MANAGER.getDivNum();
							permDetailRecords[0] = new DimMembPermDetailRecord(mainPermRecord.getId(),entryId,IDUtils.toLong(split[0]),viewId,
									divNum,seq,!isProp,0);
						}else{
							// 原始该权限存在，说明子表也存在，并且只有一行，那么就修改子表权限即可
							byte permVal = permDetailRecords[0].getPermVal();
							permDetailRecords[0].setPermVal((byte) (permVal | DimMembPermType.MANAGER.getDivNum()));
						}
					}
					// Marks that a detail received a permission, which allows the record to be
					// added at the end.
					this.insertFlag = true;
					// 把子表重新放入
					Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
					if (allDetailRecords == null) {
						allDetailRecords = new HashMap<>(16);
						mainPermRecord.setAllDetailRecords(allDetailRecords);
					}
					// Details are stored by seq; a stored detail keeps its own seq and so replaces
					// its own entry, while seq still advances.
					allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
					seq ++;
				}
			}
		}
		// The record is added only when the instance has written at least one detail.
		if (mainPermRecord != null && this.insertFlag) {
			permList.add(mainPermRecord);
		}
	}


	/**
	 * 校验数据权限行：成员、属性、视图是否存在，当前操作人是否有授予权限，
	 * 并汇总各行的级次与权限组合，供后续上下级及重复校验使用
	 * @param rowMap
	 * @param permRecordMap
	 * @param permList
	 */
	private void validMemberPerm(Map<String, ExcelRow> rowMap,
	                             Map<Long, DimMembPermRecord> permRecordMap,
	                             List<DimMembPermRecord> permList,
	                             Map<String,List<Long>> viewMap) {
		// First pass for data permission. For each kept row it resolves the member or property of
		// every selected dimension, reports and removes rows with a missing item or without the
		// importer's give permission, and indexes the rest in file-wide maps by view chain, level
		// combination and permission string; doValidMemberPerm then uses these maps for the
		// parent-child and repeat checks.
		Iterator<Map.Entry<String, ExcelRow>> iterator = rowMap.entrySet().iterator();
		Long userId = UserUtils.getUserId();
		String[] dimensionSplit = dimPermGroupNumber.split(SPLIT);
		DimMemberPermChecker currentUserGivePermChecker;
		// The importer's give checker covers all selected dimensions for a group, or only
		// currentDimension for one dimension.
		if (isDimensionGroup()) {
			//组合维度的授予权限校验
			currentUserGivePermChecker = DimMembPermHelper.getPermChecker(getModelId(), getBizModel(), Arrays.asList(dimensionSplit), true, userId, DimMembPermType.GIVE);
		} else {
			currentUserGivePermChecker = DimMembPermHelper.getPermChecker(getModelId(), getBizModel(), Lists.newArrayList(currentDimension), true, userId, DimMembPermType.GIVE);
		}
		// < 行key, < 维度编码, 维度成员集合 >>
		Map<String, Map<String, List<Member>>> allFileDataMemberMap = new HashMap<>(256);
		// < 级次组合, Set< 行key > >
		Map<String, Set<String>> fileLevelKeyMap = new HashMap<>(256);
		// < 视图id拼接, < 行key, < 维度编码, 成员长编码集合 >> >
		Map<String, Map<String, Map<String, Set<String>>>> allFileRowDataMap = new HashMap<>(16);
		// < 成员/属性, < 权限拼接, < 级次组合, 行key集合 >> >
		Map<String,Map<String,Map<String,Set<String>>>> allFilePermLevelMap = new HashMap<>(16);
		DimMembPermRecord mainPermRecord = null;
		if(permRecordMap != null) {
			// Stored data record of the user being processed, or null when the user has none.
			mainPermRecord = permRecordMap.get(onDealUserId);
		}
		// 当前用户已存在的数据权限
		Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord,false);
		// 遍历行记录
		Map<String, MemberItem> memberItemMap = new HashMap<>(16);
		// Removing through this iterator also removes the row from the caller's memberRowMap, the
		// same map doValidMemberPerm walks afterwards.
		while (iterator.hasNext()) {
			boolean containProp = false;
			boolean hasRemoveBoolean = false;
			Map.Entry<String, ExcelRow> next = iterator.next();
			ExcelRow row = next.getValue();
			String key = next.getKey();
			// memberItemMap is reused and cleared per row, so the give check sees only this row's
			// members.
			memberItemMap.clear();
			// 成员列的遍历上限
			int limit = dimPermGroupSize == 0 ? 4 : 3 + 4 * dimPermGroupSize;
			// limit is 4 for one dimension, giving one pass with i = 3, and 3 + 4 * size for a
			// group, giving i = 3, 7, 11 and so on. needValid turns false when any dimension holds
			// a property, which skips the give check for that row.
			boolean needValid = true;
			// < 维度编码, 维度成员集合 >
			Map<String, List<Member>> dimensionMap = new LinkedHashMap<>(dimPermGroupSize);
			// 视图id的拼接
			StringBuilder viewIdStr = new StringBuilder();
			Map<String,Set<String>> rowDataMap = new HashMap<>(16);
			Set<StringBuilder> groupLevelSet = new HashSet<>(16);
			StringBuilder idStr = new StringBuilder();
			StringBuilder permKey = new StringBuilder();
			Map<String,Boolean> permMap = new HashMap<>(4);
			int hasViewCount = 0; // 有视图控制的维度个数
			// 循环每个维度成员
			for (int i = 3,dimCount=0; i < limit && dimCount < dimensionSplit.length; dimCount++,i += 4) {
				// The permission columns are read again on each dimension pass but give the same
				// values; with one dimension and one view pair, include, read, write and give are
				// columns 9 to 12.
				String includeStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 7+ viewPermGroupSize*2 : 3+dimPermGroupSize*4+ viewPermGroupSize*2);
				String readStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 8+ viewPermGroupSize*2 : 4+dimPermGroupSize*4+ viewPermGroupSize*2);
				String writeStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 9+ viewPermGroupSize*2 : 5+dimPermGroupSize*4+ viewPermGroupSize*2);
				String giveStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 10+ viewPermGroupSize*2 : 6+dimPermGroupSize*4+ viewPermGroupSize*2);
				// Only explicit Y or N enter permMap; blank or invalid cells are filled from the
				// stored record when the permission string is built below.
				if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
					permMap.put("read",Boolean.parseBoolean(readStr));
				}
				if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
					permMap.put("write",Boolean.parseBoolean(writeStr));
				}
				if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
					permMap.put("give",Boolean.parseBoolean(giveStr));
				}
				if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
					permMap.put("include",Boolean.parseBoolean(includeStr));
				}
				// The member column is i + 2 plus two for each view-controlled dimension already
				// passed; e.g. a view-controlled first dimension has its member at 5 and view at
				// 7, and the second member is then at 11 with its view at 13.
				String dimensionStr = dimensionSplit[dimCount];
				// 维度成员编码或属性编码
				String membOrProp = row.getValue(i + 2 + hasViewCount*2);
				// 级次集合
				Set<StringBuilder> levelTemSet = new HashSet<>(16);
				StringBuilder idStrTmp = new StringBuilder();
				// A ! in the cell marks a property value.
				if (membOrProp.contains("!")) {
					// 校验属性是否存在当前维度
					// 是否有需要控制视图的
					if(getContext().getMemberPermOpContext().getViewControlDims().contains(dimensionStr)){
						// A property in a view-controlled dimension still has the view column pair
						// after it, so the column shift is counted.
						hasViewCount++;
					}
					// Properties put view id 0 into the chain, keeping one position per dimension
					// in sheet order.
					viewIdStr.append("0").append(SPLIT);// 顺序不能乱
					StringBuilder levelTmp = new StringBuilder();
					CustomPropertyValue propertyValue = importContext.getMemberPropCache().getPropertyValue(dimensionStr, membOrProp);
					// A missing property, or a property in Account or AuditTrail, rejects the row:
					// rowDataMap is cleared, the row is removed and break leaves the dimension
					// loop.
					if (propertyValue == null) {
						rowDataMap.clear();
						String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6%1\u4e2d\u4e0d\u5b58\u5728\u5c5e\u6027%2", "DimMembPermImportPlugin_63", "epm-eb-formplugin", dimensionStr, membOrProp);
						putErrorMsg(row, errorMsg);
						iterator.remove();
						hasRemoveBoolean = true;
						// 该行已经非法，跳到下一行
						break;
					}
					if(SysDimensionEnum.Account.getNumber().equals(dimensionStr) || SysDimensionEnum.AuditTrail.getNumber().equals(dimensionStr)){
						rowDataMap.clear();
						String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6%1\u4e0d\u5141\u8bb8\u5bfc\u5165\u5c5e\u6027\u6210\u5458", "DimMembPermImportPlugin_74", "epm-eb-formplugin", dimensionStr);
						putErrorMsg(row, errorMsg);
						iterator.remove();
						hasRemoveBoolean = true;
						// 该行已经非法，跳到下一行
						break;
					}
					// Any property in the row disables the importer's give check for the row.
					needValid = false;
					// rowDataMap holds the property's long number with a trailing !, and the
					// property's level is 0.
					rowDataMap.put(dimensionStr, Sets.newHashSet(propertyValue.getLongNumber() + "!"));
					levelTmp.append("0").append("!");
					idStrTmp.append(propertyValue.getId()).append("!").append(RangeF7PropertyCataEnum.Property.getIndex()).append(SPLIT);
					levelTemSet.add(levelTmp);
					containProp = true;
					// For a group, j is the dimension's position: when 4 * j + 3 is at least i the
					// id is appended, otherwise it is put in front.
					if (dimPermGroupSize > 0) {
						for (int j = 0; j < dimensionSplit.length; j++) {
							if (dimensionSplit[j].equals(dimensionStr)) {
								if (4 * j + 3 >= i) {
									dimPermImportUtil.connectLevelStr(groupLevelSet,levelTemSet,true);
									idStr.append(idStrTmp);
								}else{
									dimPermImportUtil.connectLevelStr(groupLevelSet,levelTemSet,false);
									idStr=idStrTmp.append(idStr);
								}
							}
						}
					} else {
						dimPermImportUtil.connectLevelStr(groupLevelSet,levelTemSet,true);
						idStr.append(idStrTmp);
					}
				} else {
					List<Member> members = null;
					if(getContext().getMemberPermOpContext().getViewControlDims().contains(dimensionStr)){
						// This dimension's view column is its member column plus two.
						String viewNumber = row.getValue(i + 4 + hasViewCount*2);
						hasViewCount++;
						// 校验视图不能为空
						if(kd.epm.eb.common.utils.StringUtils.isEmpty(viewNumber)){
							Column viewNumberColumn = importContext.getTableInfo().getColumn(dimensionStr+"viewNumber");
							rowDataMap.clear();
							dimensionMap.clear();
							String errorMsg = ResManager.loadKDString("%1$s%2$s\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MemberPermImportTask_1", "epm-eb-business",dimensionStr, viewNumberColumn.getName());
							putErrorMsg(row, errorMsg);
							iterator.remove();
							hasRemoveBoolean = true;
							break;
						}
						// A view that is not among viewMap's views of this dimension for the
						// business model is set to 0, which the next check reports.
						Long viewId = dimViewNumberIdMap.get(dimensionStr).get(viewNumber);
						// 视图不属于当前业务模型时视为不存在
						if(viewMap.get(dimensionStr) == null || !viewMap.get(dimensionStr).contains(viewId)){
							viewId = 0L;
						}
						if(IDUtils.isNull(viewId)){
							importContext.getTableInfo().getColumn(dimensionStr+"viewNumber");
							rowDataMap.clear();
							dimensionMap.clear();
							String errorMsg = ResManager.loadResFormat("\u7f16\u7801\u4e3a%1\u7684\u89c6\u56fe\u4e0d\u5b58\u5728\u6216\u4e0d\u5c5e\u4e8e\u5f53\u524d\u4e1a\u52a1\u6a21\u578b","MemberPermImportTask_7","epm-eb-business", viewNumber);
							// New EB models use the message without the business-model clause.
							if (getContext().getModelCacheHelper().getModelobj().isModelByNewEB()) {
								errorMsg = ResManager.loadResFormat("\u7f16\u7801\u4e3a%1\u7684\u89c6\u56fe\u4e0d\u5b58\u5728","MemberPermImportTask_6","epm-eb-business", viewNumber);
							}
							putErrorMsg(row, errorMsg);
							iterator.remove();
							hasRemoveBoolean = true;
							break;
						}
						members = new ArrayList<>(1);
						// With a valid view the member is looked up in that view only, so the list
						// holds at most one member.
						Member _member = importContext.getModelCacheHelper().getMember(dimensionStr, viewId, membOrProp);
						if(_member != null){
							members.add(_member);
						}
					}else{
						// Without view control the helper may return several members for one
						// number; all of them are kept for levels and long numbers.
						members = dimPermImportUtil.getMember(dimensionStr, membOrProp, true, viewMap, importContext.getModelCacheHelper(), accountMemberMap);
					}
					// 成员或属性为空的校验
					if (CollectionUtils.isEmpty(members)) {
						rowDataMap.clear();
						dimensionMap.clear();
						String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6%1\u7684\u6210\u5458%2\u4e3a\u7a7a\u6216\u4e0d\u5b58\u5728\u3002", "DimMembPermImportPlugin_35", "epm-eb-formplugin", dimensionStr, membOrProp);
						putErrorMsg(row, errorMsg);
						iterator.remove();
						hasRemoveBoolean = true;
						// 有空值时不处理该行数据
						break;
					}
					// The first member supplies the id, view id and give-check item.
					Member member = members.get(0);
					// 视图id
					Long memberViewId = 0L;
					// Members of a view report it through getViewOrDim; other members keep view id
					// 0.
					if ((Object) member.getViewOrDim() instanceof AbstractView) {
						memberViewId = ((AbstractView) (Object) member.getViewOrDim()).getId();
					}
					// 通过视图id的拼接用作判断是否同一视图下的父子关系
					viewIdStr.append(memberViewId).append(SPLIT);
					// The give-check item is built only for importers without root permission on
					// the model.
					if (!currentUserIsModelManage) {
						MemberItem memberItem = new MemberItem(true, member.getId(), memberViewId, member.getSeq());
						memberItemMap.put(dimensionStr,memberItem);
					}
					// Each member adds its level with a trailing ! to the row's levels and its
					// long number to rowDataMap.
					Set<String> longNumbers = new HashSet<>(members.size());
					members.forEach(mem->{
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(mem.getLevel()).append("!");
						levelTemSet.add(stringBuilder);
						longNumbers.add(mem.getLongNumber());
					});
					idStrTmp.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(SPLIT);
					// 一个维度可能包含多个成员，需要全部处理
					dimensionMap.put(dimensionStr, members);
					rowDataMap.put(dimensionStr,longNumbers);
					if (dimPermGroupSize > 0) {
						for (int j = 0; j < dimensionSplit.length; j++) {
							if (dimensionSplit[j].equals(dimensionStr)) {
								if (4 * j + 3 >= i) {
									dimPermImportUtil.connectLevelStr(groupLevelSet,levelTemSet,true);
									idStr.append(idStrTmp);
								}else{
									dimPermImportUtil.connectLevelStr(groupLevelSet,levelTemSet,false);
									// 把当前member放到前面
									idStr = idStrTmp.append(idStr);
								}
							}
						}
					} else {
						dimPermImportUtil.connectLevelStr(groupLevelSet,levelTemSet,true);
						idStr.append(idStrTmp);
					}
				}
			}


			// 校验当前操作人是否有授予该行数据的权限
			if (!currentUserIsModelManage && needValid && !currentUserGivePermChecker.check(memberItemMap)) {
				// An importer without root permission must hold give permission on every member of
				// the row; rows with a property skip this. hasRemoveBoolean prevents a second
				// iterator.remove on a row already removed above, which would throw
				// IllegalStateException.
				String errorMsg = ResManager.loadKDString("\u60a8\u6ca1\u6709\u6388\u6743\u8be5\u884c\u6570\u636e\u7684\u529f\u80fd\u6743\u9650", "DimMembPermImportPlugin_19", "epm-eb-formplugin");
				putErrorMsg(row, errorMsg);
				// 判断是否已经移除过，避免重复移除
				if(!hasRemoveBoolean){
					iterator.remove();
				}
			}
			// 拼接权限组合key
			if(StringUtils.isNotEmpty(idStr)){
				// The permission string joins read, write, give and include with _, using the
				// sheet value where given and the stored one otherwise; e.g. read Y, blank write
				// with stored write false, give N and include Y gives true_false_false_true.
				String dataKey = idStr.substring(0, idStr.length() - 1);
				// 判断 "read","write","give","include" 是否有值，有值则用excel中的值，否则取库里的值
				if(permMap.containsKey("read")){
					permKey.append(permMap.get("read")).append("_");
				}else{
					Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.READ);
					permKey.append(permFromDatabase).append("_");
				}
				if(permMap.containsKey("write")){
					permKey.append(permMap.get("write")).append("_");
				}else{
					Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.WRITE);
					permKey.append(permFromDatabase).append("_");
				}
				if(permMap.containsKey("give")){
					permKey.append(permMap.get("give")).append("_");
				}else{
					Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.GIVE);
					permKey.append(permFromDatabase).append("_");
				}
				if(permMap.containsKey("include")){
					permKey.append(permMap.get("include"));
				}else{
					Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
					permKey.append(permFromDatabase);
				}
			}


			// Rows rejected for a missing item had rowDataMap cleared, so they are not indexed.
			if (rowDataMap.size() > 0) {
				// Rows with a property are indexed under prop, pure member rows under member, each
				// by permission string and then level combination.
				if(containProp){
					Map<String, Map<String, Set<String>>> propMap = allFilePermLevelMap.computeIfAbsent("prop", v -> new HashMap<>(256));
					Map<String, Set<String>> levelNumberMap = propMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
					groupLevelSet.forEach(groupLevel->{
						String substring = groupLevel.substring(0, groupLevel.length() - 1);
						Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
						strings.add(key);
					});
				}else{
					Map<String, Map<String, Set<String>>> memberMap = allFilePermLevelMap.computeIfAbsent("member", v -> new HashMap<>(256));
					Map<String, Set<String>> levelNumberMap = memberMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
					groupLevelSet.forEach(groupLevel->{
						String substring = groupLevel.substring(0, groupLevel.length() - 1);
						Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
						strings.add(key);
					});
					// Pure member rows are also recorded with their members and under each level
					// combination, which getCurrentRefRowMap later uses to find parent and child
					// combinations.
					if (dimensionMap.size() > 0) {
						// 把当前行维度成员对象集合放到当前文件中
						allFileDataMemberMap.put(key,dimensionMap);
						// 按级次组合记录当前行key
						groupLevelSet.forEach(groupLevel->{
							String substring = groupLevel.substring(0, groupLevel.length() - 1);
							Set<String> levelKeys = fileLevelKeyMap.computeIfAbsent(substring, v -> new HashSet<>(256));
							levelKeys.add(key);
						});
					}
				}
				// Each indexed row is also stored by its view-id chain, so the repeat check
				// compares only rows in the same views.
				allFileRowDataMap.computeIfAbsent(viewIdStr.toString(), f->new HashMap<>(128)).put(key,rowDataMap);
			}
		}
		// 行记录非空校验结束后
		doValidMemberPerm(rowMap,permRecordMap,permList,allFileDataMemberMap,fileLevelKeyMap,allFileRowDataMap,allFilePermLevelMap,refDetailRecordMap,viewMap);
	}

	/**
	 * 开始校验
	 * @param rowMap
	 * @param permRecordMap
	 * @param permList
	 */
	private void doValidMemberPerm(Map<String, ExcelRow> rowMap,
	                               Map<Long, DimMembPermRecord> permRecordMap,
	                               List<DimMembPermRecord> permList,
	                               Map<String, Map<String, List<Member>>> allFileDataMemberMap,
	                               Map<String, Set<String>> fileLevelKeyMap,
	                               Map<String, Map<String, Map<String, Set<String>>>> allFileRowDataMap,
	                               Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
								   Map<String, DimMembPermDetailRecord[]> refDetailRecordMap, Map<String,List<Long>> viewMap){
		// Second pass for data permission: for each row still in rowMap it reads the permission
		// cells, resolves ids and views again, checks the read/write rule, give parent-child
		// consistency and repeats, and then creates or updates detail records on the user's
		// record.
		long userId = this.onDealUserId;
		DimMembPermRecord mainPermRecord = null;
		String[] dimSplit;
		// dimSplit is the group's dimensions, or currentDimension for one dimension; both come
		// from dimPermGroupNumber split on #.
		if (dimPermGroupSize > 0) {
			dimSplit = dimPermGroupNumber.split(SPLIT);
		} else {
			dimSplit = currentDimension.split(SPLIT);
		}
		// Dimensions are resolved from the model cache in dimSplit order, so detail index i
		// matches dimension i.
		List<Dimension> dimensionList = new ArrayList<>(dimSplit.length);
		for (String dim : dimSplit) {
			dimensionList.add(importContext.getModelCacheHelper().getDimension(dim));
		}
		// Position of the Account dimension, or null when it is not selected; the account member
		// at that position supplies the dataset for the dataset check.
		Integer accountIndexInteger = LambdaUtils.getTargetIndexInteger(dimensionList, item -> SysDimensionEnum.Account.getNumber().equals(item.getNumber()));
		if(permRecordMap != null) {
			mainPermRecord = permRecordMap.get(userId);
		}
		// 成员的上下级,同维度上下级
		Map<String, Map<String, Map<String, Set<String>>>> dataPermMap = dimPermImportUtil.getRefPermMap(mainPermRecord,dimensionList,importContext.getMemberPropCache(),viewMap,accountIdMemberMap);
		// < 维度编码, 已存在权限的成员集合 >
		Map<String, Map<String, Set<String>>> dataMemberOrPropMap = dimPermImportUtil.getDataMemberOrProp(mainPermRecord,dimensionList,importContext.getMemberPropCache(),viewMap,accountIdMemberMap);
		// <维度编码, < 维度成员级次, 维度成员 > >
		Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap = dimPermImportUtil.getDataLevelKeyMap(mainPermRecord,dimensionList,viewMap,accountIdMemberMap);

		// New details continue the seq after the stored ones.
		int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
		Long modifierId = UserUtils.getUserId();

		String[] dimensionSplit = dimPermGroupNumber.split(SPLIT);
		// Caches the dataset check result per dataset id within this call, so each dataset is
		// compared once.
		Map<Long,String> datasetDimCheckMap = new HashMap<>(16);

		for (Map.Entry<String, ExcelRow> entry : rowMap.entrySet()) {
			String rowKey = entry.getKey();
			ExcelRow row = entry.getValue();
			boolean childCheck = true;
			boolean parentCheck = true;

			boolean needInsertInclude = false;
			boolean needInsertRead = false;
			boolean needInsertWrite = false;
			boolean needInsertGive = false;
			Map<String,Boolean> permMap = new HashMap<>(4);
			StringBuilder membOrPropIdStr = new StringBuilder();
			// 视图拼接
			StringBuilder viewIdStr = new StringBuilder();
			// One pass per dimension: 1 for a single dimension, the group size otherwise.
			int limit = dimPermGroupSize == 0 ? 1 : dimPermGroupSize;
			boolean needValidGivePerm = true;
			boolean basePermValid = true;
			boolean isAllPropOrVir = true;
			boolean containProp = false;
			// 当前处理的维度成员集合
			Map<String, List<Member>> currentMemberMap = new HashMap<>(limit);
			// 当前维度组合的级次集合
			Set<StringBuilder> groupLevelSet = new HashSet<>(16);
			// 记录有视图的维度个数
			int viewControlCount = 0;
			// 维度
			for (int i = 0; i < limit; i++) {
				// The member column is 5 for the first dimension and 5 + 4i plus two per earlier
				// view-controlled dimension after that; e.g. with the first dimension view
				// controlled, the second member is column 11.
				String dimension = dimSplit[i];
				// 维度成员编码或属性
				String membOrPropNum = row.getValue(i == 0 ? 5 : 5 + i * 4 + viewControlCount * 2);
				// 维度授权只取一次即可
				if(permMap.isEmpty()){
					// Permission cells are read once per row, while permMap is still empty.
					String includeStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 7+ viewPermGroupSize*2 : 3+dimPermGroupSize*4+ viewPermGroupSize*2);
					String readStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 8+ viewPermGroupSize*2 : 4+dimPermGroupSize*4+ viewPermGroupSize*2);
					String writeStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 9+ viewPermGroupSize*2 : 5+dimPermGroupSize*4+ viewPermGroupSize*2);
					String giveStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 10+ viewPermGroupSize*2 : 6+dimPermGroupSize*4+ viewPermGroupSize*2);
					// 权限项都为空时，跳过
					if (StringUtils.isAllBlank(new CharSequence[]{readStr, writeStr, giveStr})) {
						// Blank read, write and give skips the row; include alone is not enough
						// here, although validMustInput accepts it.
						needValidGivePerm = false;
						basePermValid = false;
						String errorMsg = ResManager.loadKDString("\u5f53\u524d\u884c\u5bf9\u5e94\u6743\u9650\u5747\u4e3a\u7a7a\uff0c\u5df2\u8df3\u8fc7\u8be5\u6761\u6570\u636e\u5904\u7406", "DimMembPermImportPlugin_64", "epm-eb-formplugin");
						putErrorMsg(row, errorMsg);
						break;
					} else {
						Boolean include = null;
						Boolean read = null;
						Boolean write = null;
						Boolean give = null;
						StringBuilder errorPermItem = new StringBuilder();
						// An item is marked to be written only when its cell is Y or N; invalid
						// text puts the item's name into the error, which rejects the row.
						if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
							needInsertRead = true;
							read = Boolean.parseBoolean(readStr);
						} else if (StringUtils.equals(OTHER, readStr)) {
							errorPermItem.append(DimMembPermType.READ.getName()).append("\u3001");
						}
						if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
							needInsertWrite = true;
							write = Boolean.parseBoolean(writeStr);
						} else if (StringUtils.equals(OTHER, writeStr)) {
							errorPermItem.append(DimMembPermType.WRITE.getName()).append("\u3001");
						}
						if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
							needInsertInclude = true;
							include = Boolean.parseBoolean(includeStr);
						} else if (StringUtils.equals(OTHER, includeStr)) {
							errorPermItem.append(DimMembPermType.DATAPERMEXTENDS.getName()).append("\u3001");
						}
						if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
							needInsertGive = true;
							give = Boolean.parseBoolean(giveStr);
						} else if (StringUtils.equals(OTHER, giveStr)) {
							errorPermItem.append(DimMembPermType.GIVE.getName()).append("\u3001");
						}
						// 权限值边界校验
						if (StringUtils.isNotEmpty(errorPermItem)) {
							String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458%1\u7684%2\u6743\u9650\u8bbe\u7f6e\u6709\u8bef\uff0c\u5df2\u8df3\u8fc7\u5bf9\u5e94\u6743\u9650\u9879", "DimMembPermImportPlugin_15", "epm-eb-formplugin", membOrPropNum,errorPermItem.deleteCharAt(errorPermItem.length()-1));
							putErrorMsg(row, errorMsg);
							basePermValid = false;
							break;
						}
						// Blank items are stored as null, which the stored-value fill-in below
						// replaces.
						permMap.put("read", read);
						permMap.put("write", write);
						permMap.put("give", give);
						permMap.put("include", include);
					}
				}

				// 判断是否是属性
				boolean isProp = membOrPropNum.contains("!");
				long membOrPropId;
				// 默认视图id是0
				long viewId = 0L;
				Set<StringBuilder> tempLevelSet = new HashSet<>(16);
				if (isProp) {
					StringBuilder levelTmp = new StringBuilder();
					// Rows still in rowMap passed validMemberPerm, which removed rows whose
					// property was missing, so the property is found here.
					membOrPropId = importContext.getMemberPropCache().getPropertyValue(dimension, membOrPropNum).getId();
					levelTmp.append("0").append("!");
					tempLevelSet.add(levelTmp);
					containProp = true;
				} else {
					List<Member> members = null;
					// 通过视图找成员
					if (getContext().getMemberPermOpContext().getViewControlDims().contains(dimension)) {
						// View column of dimension i: 7 for the first, 7 + 4i plus two per earlier
						// view-controlled dimension after that.
						String viewNumber = row.getValue(i==0?7:7+i*4+viewControlCount*2);
						viewId = dimViewNumberIdMap.get(dimension).get(viewNumber);
						Member _member = importContext.getModelCacheHelper().getMember(dimension, viewId, membOrPropNum);
						members = Lists.newArrayList(_member);
					} else {
						members = dimPermImportUtil.getMember(dimension,membOrPropNum,false,viewMap,importContext.getModelCacheHelper(),accountMemberMap);
						// 通过默认视图找成员
						if(members!= null && members.size() >0 && (Object) members.get(0).getViewOrDim() instanceof AbstractView){
							viewId = ((AbstractView) (Object) members.get(0).getViewOrDim()).getId();
						}
					}

					// Without a member the id falls back to 0.
					membOrPropId = members != null && !members.isEmpty() ? members.get(0).getId() : 0L;
					isAllPropOrVir = false;
					// 维度组合中每个维度中的一个成员
					currentMemberMap.put(dimension, members);
					if(members != null){
						members.forEach(memb->{
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append(memb.getLevel()).append("!");
							tempLevelSet.add(stringBuilder);
						});
					}
				}

				// 有视图控制，需要加1
				if(getContext().getMemberPermOpContext().getViewControlDims().contains(dimension)){
					viewControlCount ++;
				}
				StringBuilder tmp = new StringBuilder();
				// Each dimension adds id!index# to the id chain and view id# to the view chain,
				// e.g. 101!<member index># and 0# for a member without a view.
				tmp.append(membOrPropId).append("!").append(isProp ? RangeF7PropertyCataEnum.Property.getIndex() : RangeF7PropertyCataEnum.Member.getIndex()).append(SPLIT);
				if (dimPermGroupSize > 0) {
					for (int j = 0; j < dimensionSplit.length; j++) {
						if (dimensionSplit[j].equals(dimension)) {
							// j is the dimension's position: j >= i appends to both chains,
							// otherwise both are prefixed so this dimension comes first.
							if ( j >= i) {
								dimPermImportUtil.connectLevelStr(groupLevelSet,tempLevelSet,true);
								membOrPropIdStr.append(tmp);
								viewIdStr.append(viewId).append(SPLIT);
							}else{
								dimPermImportUtil.connectLevelStr(groupLevelSet,tempLevelSet,false);
								membOrPropIdStr=tmp.append(membOrPropIdStr);
								viewIdStr.insert(0,SPLIT);
								viewIdStr.insert(0,viewId);
							}
						}
					}
				} else {
					dimPermImportUtil.connectLevelStr(groupLevelSet,tempLevelSet,true);
					membOrPropIdStr.append(tmp);
					viewIdStr.append(viewId).append(SPLIT);
				}
				if (isProp) {
					// Rows with a property skip the give parent-child check.
					needValidGivePerm = false;
				}
			}

			// 先校验读写逻辑：设置写入权限必须同时有读取权限
			if (basePermValid) {
				// The id chain without its trailing # plus the view chain form the key of a stored
				// detail, used for the stored fallback values.
				boolean readWriteLogic = validReadWriteLogic(row, refDetailRecordMap, membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1) , viewIdStr.toString());
				if (!readWriteLogic) {
					basePermValid = false;
				}
			}
			// isAllPropOrVir stays true only when every dimension held a property; then include is
			// not written.
			if (isAllPropOrVir) {
				// 全部为属性时不导入数据权限继承
				needInsertInclude = false;
			}
			// substring stays empty for an invalid row, so the stored-value lookups below use an
			// empty key.
			String substring = "";
			if(basePermValid) {
				substring = membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1);
			}
			// 判断 "read","write","give","include" 是否为null ，如果不为null，则用excel中的值，为null的话取库里的值
			if (permMap.get("read") == null) {
				Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.READ);
				permMap.put("read",permFromDatabase);
			}
			if (permMap.get("write") == null) {
				Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.WRITE);
				permMap.put("write",permFromDatabase);
			}
			// 判断是否有授权权限
			Boolean databaseGive = dimPermImportUtil.getPermFromDatabase(substring, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.GIVE);
			// HashMap.putIfAbsent also replaces a key mapped to null, so a blank give cell, stored
			// as null above, takes the stored value; databaseGive keeps that stored value for
			// later.
			permMap.putIfAbsent("give",databaseGive);
			// 判断是否有过滤权限
			Boolean databaseInclude = dimPermImportUtil.getPermFromDatabase(substring, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
			permMap.putIfAbsent("include",databaseInclude);
			// 授权权限的上下级校验（属性不需要）
			if(basePermValid){
				// Parent-child give checks run only for valid rows without properties.
				if (needValidGivePerm) {
					String[] strings = substring.split(SPLIT);
					// One id in the chain means a single-dimension row, whose ancestors and
					// descendants are checked by member number.
					if (strings.length == 1) {
						if(needInsertGive){
							// The view number in column 7 is used only when the dimension is view
							// controlled.
							String viewNumber = viewControlCount>0? row.getValue(7):null;
							String dimension = dimSplit[0];
							String memberNumber = getCellStringByRowAndIndex(row,5);
							// Members are fetched again by number; with a view number only members
							// of that view are kept.
							List<Member> members = dimPermImportUtil.getMember(dimension, memberNumber, false, viewMap, importContext.getModelCacheHelper(), accountMemberMap);
							if(members == null){
								members = new ArrayList<>(1);
							}
							if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewNumber)){
								members.removeIf(f->!viewNumber.equals(f.getViewOrDim() == null ? null : f.getViewOrDim().getNumber()));
							}
							List<Member> children = new ArrayList<>(10);
							Set<String> longNumberSet = new HashSet<>(16);
							for (Member member : members) {
								String longNumber = member.getLongNumber();
								Boolean give = permMap.get("give");
								// true
								if (BooleanUtils.isTrue(give)) {
									// Give Y: descendants must not have give N. With a view these
									// are all members under it except the member itself, without
									// one the children from the model cache; the long number is
									// cleared so no ancestor check runs.
									if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewNumber)){
										children.addAll(member.getAllMembers());
										children.remove(member);
									}else{
										children.addAll(importContext.getModelCacheHelper().getChildren(member,false));
									}
									longNumber = "";
								}
								if(StringUtils.isNotEmpty(longNumber)){
									longNumberSet.add(longNumber);
								}
							}
							Set<String> errorParentNumbers = new HashSet<>(16);
							// Give N: each segment of the long number split on !, other than the
							// member itself, is an ancestor that must not have give Y; e.g.
							// Total!East!E01 for E01 checks Total and East.
							for (String longNumber : longNumberSet) {
								String[] split = longNumber.split("!");
								for (String s : split) {
									if(!StringUtils.equals(s,memberNumber)){
										// 去单行查找上级的权限授权
										ExcelRow parentRow = rowMap.get(s + "!" + 1);
										// The ancestor's row is found by the member-key shape
										// built in validPermByDimension, with the view suffix when
										// a view is used.
										if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewNumber)){
											parentRow = rowMap.get(s + "!" + 1 + SPLIT + viewNumber + SPLIT);
										}
										Boolean parentPerm;
										if (parentRow != null) {
											// Give column for one dimension: 10, plus two with a
											// view.
											String parentPermStr = getPermStringCellValue(parentRow, 10 + viewControlCount * 2);
											if(StringUtils.isNotEmpty(parentPermStr) && !StringUtils.equals(OTHER,parentPermStr)){
												parentPerm = Boolean.parseBoolean(parentPermStr);
											}else{
												// Without an explicit Y or N the ancestor's stored
												// give value is used.
												parentPerm = dimPermImportUtil.getPermFromDatabase(dimPermImportUtil.getMember(dimension, s, false, viewMap, importContext.getModelCacheHelper(), accountMemberMap).get(0).getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex(), viewIdStr.toString(), refDetailRecordMap, DimMembPermType.GIVE);
											}
										} else {
											parentPerm = dimPermImportUtil.getPermFromDatabase(dimPermImportUtil.getMember(dimension, s, false, viewMap, importContext.getModelCacheHelper(), accountMemberMap).get(0).getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex(), viewIdStr.toString(), refDetailRecordMap, DimMembPermType.GIVE);
										}
										// Only an ancestor with give true is a conflict; a null
										// result counts as none.
										if (parentPerm != null && parentPerm.equals(true)) {
											parentCheck = false;
											errorParentNumbers.add(s);
										}
									}
								}
								if (!parentCheck && CollectionUtils.isNotEmpty(errorParentNumbers)) {
									String join = String.join("\u3001",errorParentNumbers);
									String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458%1\u4e0e\u4e0a\u7ea7\u7ef4\u5ea6\u6210\u5458%2\u7684%3\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4", "DimMembPermImportPlugin_17", "epm-eb-formplugin", memberNumber, join, DimMembPermType.GIVE.getName());
									putErrorMsg(row, errorMsg);
								}
							}
							Set<String> errorChildNumbers = new HashSet<>(16);
							// 去单行查询下级
							for (Member child : children) {
								// Descendants are found the same way, the sheet value taking
								// precedence over the stored one.
								String childNumber = child.getNumber();
								ExcelRow childRow = rowMap.get(childNumber + "!" + 1);
								// 有视图成员编码后拼接
								if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewNumber)){
									childRow = rowMap.get(childNumber + "!" + 1 + SPLIT + viewNumber + SPLIT);
								}
								String databaseKey = child.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
								// 下级在Excel中时优先取Excel中的授予权限
								if (childRow != null) {
									// Only an explicit or stored false is a conflict for a
									// descendant; null or true passes.
									String childPermStr = getPermStringCellValue(childRow, 10 + viewControlCount * 2);
									Boolean childPerm ;
									if(StringUtils.isNotEmpty(childPermStr) && !StringUtils.equals(OTHER,childPermStr)){
										childPerm = Boolean.parseBoolean(childPermStr);
									}else{
										childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.GIVE);
									}
									if (childPerm == null || !childPerm.equals(false)) {
										continue;
									}
									childCheck = false;
									errorChildNumbers.add(child.getNumber());
								}else{
									Boolean childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.GIVE);
									if(childPerm != null && childPerm.equals(false)){
										childCheck = false;
										errorChildNumbers.add(child.getNumber());
									}
								}
							}
							if (!childCheck && CollectionUtils.isNotEmpty(errorChildNumbers)) {
								String join = String.join("\u3001",errorChildNumbers);
								String errorMsg = ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458%1\u4e0e\u4e0b\u7ea7\u7ef4\u5ea6\u6210\u5458%2\u7684%3\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4", "DimMembPermImportPlugin_44", "epm-eb-formplugin", memberNumber, join, DimMembPermType.GIVE.getName());
								putErrorMsg(row, errorMsg);
							}
							// 不足以构成授权条件，不导入授予权限
							if (!childCheck || !parentCheck) {
								// A conflict drops only the give item; read, write and include of
								// the row are still written.
								needInsertGive = false;
							}
						}
					} else if (needInsertGive) {
						// excel当前维度组合中的成员与excel其它维度组合的成员有上下级关系
						Map<String, Set<String>> refRowMap = dimPermImportUtil.getCurrentRefRowMap(allFileDataMemberMap, fileLevelKeyMap, currentMemberMap, dataLevelKeyMap, membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1), groupLevelSet, dimensionSplit);
						// Group rows: getCurrentRefRowMap returns child and parent keys of this
						// combination from the sheet and from the user's stored records.
						Boolean give = permMap.get("give");
						if(BooleanUtils.isTrue(give)){
							// 去查询下级的权限
							Set<String> set = refRowMap.get("child");
							if(CollectionUtils.isNotEmpty(set)){
								for(String key : set){
									ExcelRow childRow = rowMap.get(key);
									if(childRow != null){
										// Group give column: 6 + 4 * size plus two per
										// view-controlled dimension, e.g. 14 for two dimensions
										// without views.
										String childGiveStr = getPermStringCellValue(childRow, 6+4*dimPermGroupSize+ viewPermGroupSize*2);
										if(StringUtils.isNotEmpty(childGiveStr) && !StringUtils.equals(OTHER,childGiveStr)){
											boolean childGive = Boolean.parseBoolean(childGiveStr);
											// A child combination with give N conflicts with this
											// give Y; the first conflict stops the scan.
											if(!childGive){
												String errorMsg = ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408\u4e0e\u4e0b\u7ea7\u7ef4\u5ea6\u7ec4\u5408%1\u7684%2\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4","DimMembPermImportPlugin_65","epm-eb-formplugin", key.replace("!1","").replace("!2",""), DimMembPermType.GIVE.getName());
												putErrorMsg(row, errorMsg);
												needInsertGive = false;
												break;
											}
										}else{
											Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, viewIdStr.toString(), refDetailRecordMap,DimMembPermType.GIVE);
											if(hasPerm == null || !hasPerm.equals(false)){
												continue;
											}
											// Keys found among the stored details are turned into
											// member numbers; others are shown with the !1 and !2
											// tags removed.
											String errorNumber = "";
											if (refDetailRecordMap.containsKey(key)) {
												errorNumber = transIdToNumber(key);
											} else {
												errorNumber = key.replace("!1", "").replace("!2", "");
											}
											String errorMsg = ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408\u4e0e\u4e0b\u7ea7\u7ef4\u5ea6\u7ec4\u5408%1\u7684%2\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4", "DimMembPermImportPlugin_65", "epm-eb-formplugin", errorNumber, DimMembPermType.GIVE.getName());
											putErrorMsg(row, errorMsg);
											needInsertGive = false;
											break;
										}
									}else{
										Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, viewIdStr.toString(), refDetailRecordMap,DimMembPermType.GIVE);
										if(hasPerm != null &&hasPerm.equals(false)){
											String errorNumber = transIdToNumber(key);
											String errorMsg = ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408\u4e0e\u4e0b\u7ea7\u7ef4\u5ea6\u7ec4\u5408%1\u7684%2\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4", "DimMembPermImportPlugin_65", "epm-eb-formplugin", errorNumber, DimMembPermType.GIVE.getName());
											putErrorMsg(row, errorMsg);
											needInsertGive = false;
											break;
										}
									}
								}
							}
						}else{
							// 去查询上级的权限
							Set<String> set = refRowMap.get("parent");
							// Give N: a parent combination with give Y, in the sheet or stored, is
							// a conflict; the first one stops the scan.
							if(CollectionUtils.isNotEmpty(set)){
								for(String key : set){
									ExcelRow parentRow = rowMap.get(key);
									if(parentRow != null){
										String parentGiveStr = getPermStringCellValue(parentRow, 6+4*dimPermGroupSize+ viewPermGroupSize*2);
										if(StringUtils.isNotEmpty(parentGiveStr) && !StringUtils.equals(OTHER,parentGiveStr)){
											boolean parentGive = Boolean.parseBoolean(parentGiveStr);
											// 上级为true
											if(parentGive){
												String errorMsg = ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408\u4e0e\u4e0a\u7ea7\u7ef4\u5ea6\u7ec4\u5408%1\u7684%2\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4","DimMembPermImportPlugin_66","epm-eb-formplugin", key.replace("!1","").replace("!2",""), DimMembPermType.GIVE.getName());
												putErrorMsg(row, errorMsg);
												needInsertGive = false;
												break;
											}
										}else{
											Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, viewIdStr.toString(), refDetailRecordMap,DimMembPermType.GIVE);
											if(hasPerm != null && hasPerm.equals(true)){
												String errorNumber = transIdToNumber(key);
												String errorMsg = ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408\u4e0e\u4e0a\u7ea7\u7ef4\u5ea6\u7ec4\u5408%1\u7684%2\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4", "DimMembPermImportPlugin_66", "epm-eb-formplugin", errorNumber, DimMembPermType.GIVE.getName());
												putErrorMsg(row, errorMsg);
												needInsertGive = false;
												break;
											}
										}
									}else{
										Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, viewIdStr.toString(), refDetailRecordMap,DimMembPermType.GIVE);
										if (hasPerm != null && hasPerm.equals(true)) {
											String errorNumber = transIdToNumber(key);
											String errorMsg = ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408\u4e0e\u4e0a\u7ea7\u7ef4\u5ea6\u7ec4\u5408%1\u7684%2\u6743\u9650\u903b\u8f91\u4e0d\u4e00\u81f4", "DimMembPermImportPlugin_66", "epm-eb-formplugin", errorNumber, DimMembPermType.GIVE.getName());
											putErrorMsg(row, errorMsg);
											needInsertGive = false;
											break;
										}
									}
								}
							}
						}
					}
				}

			}
			// 维度组合不同行中的维度成员，不要求有上下级关系，但要满足不重复录入校验
			if(basePermValid){
				// When give or include is not written, the stored value takes part in the repeat
				// check, with null counted as false.
				if(!needInsertGive){
					permMap.put("give",databaseGive != null && databaseGive);
				}
				if(!needInsertInclude){
					permMap.put("include",databaseInclude != null && databaseInclude);
				}

				// 维度成员不重复录入校验
				if(isDimensionGroup()) {
					// Groups only: validRepeatPerm compares the row with the indexed rows of the
					// same view chain and with the stored permissions; any returned key rejects
					// the row, and the keys are listed with their !1 and !2 tags removed.
					Set<String> repeatPermKeys = dimPermImportUtil.validRepeatPerm(rowKey, permMap, currentMemberMap, allFileRowDataMap.getOrDefault(viewIdStr.toString(), Collections.emptyMap()), dataPermMap, dataMemberOrPropMap, allFilePermLevelMap, groupLevelSet, containProp);
					if (CollectionUtils.isNotEmpty(repeatPermKeys)) {
						StringBuilder stringBuilder = new StringBuilder();
						for (String repeatPermKey : repeatPermKeys) {
							if (StringUtils.isNotEmpty(repeatPermKey)) {
								stringBuilder.append(repeatPermKey.replace("!1", "").replace("!2", "")).append("\u3001");
							}
						}
						if (StringUtils.isNotEmpty(stringBuilder)) {
							String msg = ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u6210\u5458\u4e0e\u7ef4\u5ea6\u6210\u5458%1\u6743\u9650\u8bbe\u7f6e\u4e00\u81f4\u4e14\u6210\u5458\u95f4\u5b58\u5728\u4e0a\u4e0b\u7ea7\u5173\u7cfb\uff0c\u8bf7\u68c0\u67e5", "DimMembPermImportPlugin_71", "epm-eb-formplugin", stringBuilder.substring(0, stringBuilder.length() - 1));
							putErrorMsg(row, msg);
							basePermValid = false;
						}
					}
				}
			}

			// A detail is written only when read, write or give is to be written; include alone
			// never creates one.
			if(basePermValid && (needInsertRead || needInsertWrite || needInsertGive)) {
				DimMembPermDetailRecord[] permDetailRecords = null;
				List<String> dimNums = new ArrayList<>(dimPermGroupSize==0?1:dimPermGroupSize);
				if(dimPermGroupSize>0){
					dimNums.addAll(Arrays.asList(dimensionSplit));
				}else{
					dimNums.add(currentDimension);
				}
				// Short numbers of the selected dimensions form the dimension string of a new
				// record.
				String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(importContext.getModelCacheHelper(),dimNums,false);
				// First data detail for this user: a new record is made under the business model
				// with the DATA group.
				if(mainPermRecord == null){
					long mainId = GlobalIdUtil.genGlobalLongId();
					mainPermRecord = new DimMembPermRecord(mainId,getModelId(),
							dimShortNumsStr, userId,getBizModel(), PermGroupEnum.DATA,modifierId,
							new Timestamp(TimeServiceHelper.now().getTime()));
					String[] membOrPropIds = substring.split(SPLIT);
					String[] viewIds = viewIdStr.toString().split(SPLIT);
					Long datasetIdLong = null;
					// 如果存在维度分组则是维度个数，否则是1
					permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize==0?1:dimPermGroupSize];
					// One detail per dimension, all sharing seq and told apart by the index i1;
					// each takes its id from the id chain and, for view-controlled dimensions, its
					// view from the view chain, otherwise the view of a ViewMember.
					for (int i1 = 0; i1 < permDetailRecords.length; i1++) {
						long entryId = GlobalIdUtil.genGlobalLongId();
						String membOrPropId = membOrPropIds[i1];
						String[] split = membOrPropId.split("!");
						// 判断是维度成员还是属性
						boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
						Long viewId = 0L;
						Member memberById = dimPermImportUtil.getSourceMemberById(dimSplit[i1],IDUtils.toLong(split[0]),importContext.getModelCacheHelper(),getBizModel(),accountIdMemberMap);
						// The member at the account position gives the dataset to check.
						if(accountIndexInteger != null && accountIndexInteger == i1){
							datasetIdLong = memberById.getDatasetId();
						}
						if (getContext().getMemberPermOpContext().getViewControlDims().contains(dimSplit[i1])) {
							viewId = IDUtils.toLong(viewIds[i1]);
						}else if(isMember  && (Object) memberById instanceof ViewMember) {
							viewId = ((ViewMember) (Object) memberById).getViewId();
						}
						// 构造子表
						permDetailRecords[i1] = new DimMembPermDetailRecord(mainId,entryId, IDUtils.toLong(split[0]),viewId,(byte)0,seq,isMember,i1);
					}
					// If the account member's dataset lacks a selected dimension, the row is
					// reported and skipped before any permission is set.
					String errorMsg = getDatasetDimCheckErrorMsgString(dimensionList, datasetDimCheckMap, datasetIdLong);
					if (StringUtils.isNotBlank(errorMsg)) {
						putErrorMsg(row,errorMsg);
						// continue skips only this row; the later rows of the current user are
						// still processed.
						continue;
					}
				}else{
					// 找到了主表，判断是否存在子表
					permDetailRecords = refDetailRecordMap.get(substring + viewIdStr);
					// A stored detail is found by the id chain followed by the view chain; if
					// there is none, new details are built as above.
					if(permDetailRecords == null){
						// 不存在就新建
						permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize==0?1:dimPermGroupSize];
						String[] membOrPropIds = substring.split(SPLIT);
						String[] viewIds = viewIdStr.toString().split(SPLIT);
						Long datasetIdLong = null;
						for (int i1 = 0; i1 < permDetailRecords.length; i1++) {
							long entryId = GlobalIdUtil.genGlobalLongId();
							String membOrPropId = membOrPropIds[i1];
							String[] split = membOrPropId.split("!");
							// 判断是维度成员还是属性
							boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
							Long viewId = 0L;
							Member memberById = dimPermImportUtil.getSourceMemberById(dimSplit[i1], IDUtils.toLong(split[0]),importContext.getModelCacheHelper(),getBizModel(),accountIdMemberMap);
							if(accountIndexInteger != null && accountIndexInteger == i1){
								datasetIdLong = memberById.getDatasetId();
							}
							if (getContext().getMemberPermOpContext().getViewControlDims().contains(dimSplit[i1])) {
								viewId = IDUtils.toLong(viewIds[i1]);
							}else if(isMember  && (Object) memberById instanceof ViewMember) {
								viewId = ((ViewMember) (Object) memberById).getViewId();
							}
							// 构造子表
							permDetailRecords[i1] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId, IDUtils.toLong(split[0]),viewId,(byte) 0, seq, isMember,i1);
						}
						String errorMsg = getDatasetDimCheckErrorMsgString(dimensionList, datasetDimCheckMap, datasetIdLong);
						if (StringUtils.isNotBlank(errorMsg)) {
							putErrorMsg(row,errorMsg);
							continue;
						}
					}
				}
				// Each item marked to be written is applied to the combination's details with its
				// value from permMap.
				if(needInsertInclude){
					this.insertFlag = true;
					dimPermImportUtil.setDetailRecord(permDetailRecords,DimMembPermType.DATAPERMEXTENDS,permMap.get("include"));
				}
				if(needInsertRead){
					this.insertFlag = true;
					dimPermImportUtil.setDetailRecord(permDetailRecords,DimMembPermType.READ,permMap.get("read"));
				}
				if(needInsertWrite){
					this.insertFlag = true;
					dimPermImportUtil.setDetailRecord(permDetailRecords,DimMembPermType.WRITE,permMap.get("write"));
				}
				if(needInsertGive){
					this.insertFlag = true;
					dimPermImportUtil.setDetailRecord(permDetailRecords,DimMembPermType.GIVE,permMap.get("give"));
				}
				Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
				if (allDetailRecords == null) {
					allDetailRecords = new HashMap<>(16);
					mainPermRecord.setAllDetailRecords(allDetailRecords);
				}
				// Stored under the first detail's seq; a stored combination replaces its own
				// entry.
				allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
				seq ++;
			}
		}
		// The record is added when the instance has written at least one detail.
		if (mainPermRecord != null && this.insertFlag) {
			permList.add(mainPermRecord);
		}
	}

	/**
	 * Returns the dataset error for an account member's dataset, or null. A null or zero id needs
	 * no check; otherwise the selected dimensions missing from the dataset are named once and
	 * cached, e.g. Entity, Account and Product with a dataset lacking Product gives a message
	 * naming Product.
	 */
	public String getDatasetDimCheckErrorMsgString(List<Dimension> dimensionList, Map<Long, String> datasetDimCheckMap, Long datasetIdLong) {
		if (ObjUtils.nullOrZero(datasetIdLong)) {
			return null;
		} else {
			if (!datasetDimCheckMap.containsKey(datasetIdLong)) {
				Set<String> dimensionNumberStringSet = importContext.getModelCacheHelper().getDimensionList(datasetIdLong).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
				List<Dimension> notInDatasetDimensionList = dimensionList.stream().filter(item -> !dimensionNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(notInDatasetDimensionList)) {
					String notInDatasetDimensionNameString = notInDatasetDimensionList.stream().map(item -> item.getName()).collect(Collectors.joining(","));
					String errorMsg = ResManager.loadResFormat("\u79d1\u76ee\u6210\u5458\u6240\u5728\u6570\u636e\u96c6\u4e0d\u5b58\u5728\u201c%1\u201d\u7ef4\u5ea6\u3002", "DimMembPermImportPlugin_81", "epm-eb-formplugin", notInDatasetDimensionNameString);
					datasetDimCheckMap.put(datasetIdLong, errorMsg);
				} else {
					datasetDimCheckMap.put(datasetIdLong, null);
				}
			}
			return datasetDimCheckMap.get(datasetIdLong);
		}
	}

	/**
	 * Turns an id chain into member numbers for messages: each #-part loses !1 and is looked up in
	 * the dimension at the same position, so 101!1#202!1 becomes the two numbers joined by #;
	 * parts with no member are left out.
	 */
	private String transIdToNumber(String key) {
		String[] dimensions = this.dimPermGroupNumber.split(SPLIT);
		String[] split = key.split(SPLIT);
		StringBuilder memberNumber = new StringBuilder();
		for (int i = 0; i < split.length; i++) {
			String replace = split[i].replace("!1","");
			Member memberById = dimPermImportUtil.getSourceMemberById(dimensions[i], Long.parseLong(replace), importContext.getModelCacheHelper(), getBizModel(),accountIdMemberMap);
			if(memberById != null){
				memberNumber.append(memberById.getNumber()).append(SPLIT);
			}
		}
		return memberNumber.substring(0, memberNumber.length() - 1);
	}

	/**
	 * Fills the account maps only when Account is selected. Data permission in EB or BG models and
	 * management import take all account members; other data imports take only members of the
	 * business model's datasets. A number shared by several members keeps only one of them.
	 */
	private void initAccountMemberMap() {
		MemberPermImportContext context = getContext();
		boolean hasAccount = context.getMemberPermOpContext().getDimObjs().stream().anyMatch(obj -> SysDimensionEnum.Account.getNumber().equals(obj.getNumber()));
		if(!hasAccount){
			return;
		}
		Set<Member> memberSet = new HashSet<>(16);
		Dimension dimension = context.getModelCacheHelper().getDimension(SysDimensionEnum.Account.getNumber());
		if (isDataPerm()) {
			if(ModelUtil.isEbOrBgModel(getModelId())){
				memberSet.addAll(dimension.getAllMembers());
			}else{
				List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModel());
				for (Long datasetId : datasetIds) {
					memberSet.addAll(dimension.getAllMembersByDataSetId(datasetId));
				}
			}
		} else {
			memberSet.addAll(dimension.getAllMembers());
		}
		for (Member member : memberSet) {
			this.accountMemberMap.put(member.getNumber(), member);
			this.accountIdMemberMap.put(member.getId(), member);
		}
	}

	/**
	 * Data-permission import when the op type is DATAPERMIMPORT; every other op type follows the
	 * management path.
	 */
	private boolean isDataPerm() {
		return importContext.getOpType() == PermOpType.DATAPERMIMPORT;
	}

	/**
	 * Write needs read: each value comes from the sheet when Y or N, otherwise from the stored
	 * detail; write true with read false or unknown reports the row and returns false, e.g. write
	 * Y, read blank and stored read false fails.
	 */
	private boolean validReadWriteLogic(ExcelRow row, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap, String memberStr, String viewIdStr) {
		String readStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 8+ viewPermGroupSize*2 : 4+dimPermGroupSize*4+ viewPermGroupSize*2);
		String writeStr = getPermStringCellValue(row, dimPermGroupSize == 0 ? 9+ viewPermGroupSize*2 : 5+dimPermGroupSize*4+ viewPermGroupSize*2);
		Boolean read;
		// read没有有效值时取库里的值
		if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
			read = Boolean.parseBoolean(readStr);
		} else {
			read = dimPermImportUtil.getPermFromDatabase(memberStr, viewIdStr, refDetailRecordMap,DimMembPermType.READ);
		}
		Boolean write;
		if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
			write = Boolean.parseBoolean(writeStr);
		} else {
			write = dimPermImportUtil.getPermFromDatabase(memberStr, viewIdStr, refDetailRecordMap,DimMembPermType.WRITE);
		}
		if (Boolean.TRUE.equals(write)) {
			if (!Boolean.TRUE.equals(read)) {
				String errorMsg = ResManager.loadResFormat("\u8bbe\u7f6e\u6570\u636e\u5199\u5165\u6743\u9650\u5fc5\u987b\u8bbe\u7f6e\u6570\u636e\u8bfb\u53d6\u6743\u9650\uff0c\u8be5\u884c\u6570\u636e\u5df2\u8df3\u8fc7\u5904\u7406", "DimMembPermImportPlugin_18", "epm-eb-formplugin");
				putErrorMsg(row, errorMsg);
				return false;
			}

		}
		return true;
	}



	/**
	 * Maps a permission cell to true for Y, false for N (either case), null for empty and other
	 * for any other text, which callers treat as invalid.
	 */
	private String getPermStringCellValue(ExcelRow row, int colIndex){
		String stringCellValue = row.getValue(colIndex);
		if("Y".equalsIgnoreCase(stringCellValue)){
			return Boolean.TRUE.toString();
		}else if("N".equalsIgnoreCase(stringCellValue)){
			return Boolean.FALSE.toString();
		}else if(StringUtils.isEmpty(stringCellValue)){
			return null;
		}else{
			return OTHER;
		}
	}
	/**
	 * True for EB models, which have no view column and no view checks.
	 */
	private boolean isEbModel(){
		return importContext.getModelCacheHelper().getModelobj().isModelByEB();
	}

	private boolean isBGMDModel(){
		return this.importContext.getModelCacheHelper().getModelobj().isModelByBGMD();
	}

	/**
	 * 是否是维度组合导入
	 * @return
	 */
	private boolean isDimensionGroup() {
		 // Zero selected dimensions also count as a group, since the test is size != 1.
		 return getContext().getMemberPermOpContext().getDimObjs().size() != 1;
	}

	/**
	 * 获取成员权限导入上下文
	 * @return
	 */
	private MemberPermImportContext getContext() {
		 return (MemberPermImportContext) super.importContext;
	}

	/**
	 * 判断当前维度是否需要判断视图
	 * @return
	 */
	private boolean needValidView(){
		// View numbers are required only for management import in non-EB models, on dimensions not
		// listed in View.NoViewDimNums.
		String currentDimension = getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
		// 当前维度是否有视图控制
		return !isDataPerm() && !isEbModel() && !View.NoViewDimNums.contains(currentDimension);
	}

}

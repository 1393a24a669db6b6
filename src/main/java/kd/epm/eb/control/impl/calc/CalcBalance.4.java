package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.limiting.LimitingUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.utils.DimensionDuplicateAnalyzer;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Loads balance figures for control checks. Each result becomes a BgData holding one member number
 * per dimension plus the money value.
 */
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>>{

	private static final Log log = LogFactory.getLog(CalcBalance.class);

	private Map<Long, List<Map<String,Map<String,Member>>>> members = null;


    /**
     * Builds one query over the cube. Every model dimension is selected and filtered by the union
     * of member numbers across all entries of members, so each entry must hold a map for every
     * model dimension. The result set is closed even when reading fails.
     */
    private void queryOlapByEb(BizModel bizModel, List<Map<String,Map<String,Member>>> members, List<BgData> bgDatas) {
        if(bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty() ||
                members == null || members.isEmpty() || bgDatas == null)
            return;
        List<Dimension> dimensions = bizModel.getDimensions();
        Set<String> memberSet = new LinkedHashSet<>();

        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());
        for(Dimension dimension : dimensions){
            builder.addSelectField(dimension.getNumber());

            // memberSet is reused for each dimension. The filter array is taken before the next
            // clear, so each filter keeps its own members.
            memberSet.clear();
            for(Map<String, Map<String, Member>> dimMembers : members){
                Map<String, Member> member = dimMembers.get(dimension.getNumber());
                memberSet.addAll(member.keySet());
            }
            builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
        }
        builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        MDResultSet rst = null;
        Long modelId = bizModel.getId();
        try{
            rst = OlapServiceHelper.queryData(builder);
            while(rst.next()){
                BgData bgData = new BgData(modelId);
                for(Dimension dimension : dimensions){
                    bgData.setMember(dimension.getNumber(), rst.getString(dimension.getNumber()));
                }
                bgData.setValue(rst.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                bgDatas.add(bgData);
            }
        }finally {
            if(rst != null){
                rst.close();
            }
        }
     }

    /**
     * Accounts are grouped by the dataset their member belongs to, and one Shrek query is run per
     * dataset. Each query can only select dimensions that dataset holds. Account numbers not found
     * in the account dimension are dropped. If none are found, nothing is queried and bgDatas is
     * left unchanged.
     */
    private void queryOlapByShrek(BizModel bizModel, List<Map<String,Map<String,Member>>> members, List<BgData> bgDatas,CalcMemberParameter calcMemberParameter) {
        if(bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty() ||
                members == null || members.isEmpty() || bgDatas == null)
            return;
        List<Dimension> dimensions = bizModel.getDimensions();
        Long modelId = bizModel.getId();
        kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        //account加入查询数据集
        Map<Long, Set<String>> accountMap = Maps.newHashMapWithExpectedSize(16);
        for(Map<String, Map<String, Member>> dimMembers : members){
            Map<String, Member> memberMap = dimMembers.get(SysDimensionEnum.Account.getNumber());
            for(String memberNumber : memberMap.keySet()){
                kd.epm.eb.common.cache.impl.Member member = accountDim.getMember(null, memberNumber);
                if(member != null){
                    // Example: accounts A1 and A2 in dataset 1 and A3 in dataset 2 give {1=[A1,
                    // A2], 2=[A3]}, so two queries are run.
                    Set<String> accounts = accountMap.computeIfAbsent(member.getDatasetId(), f -> Sets.newLinkedHashSet());
                    accounts.add(member.getNumber());
                }
            }
        }
        Map<String, String> rootMembers = getDefDimRootMember(bizModel);

        //根据member对应数据集拆分查询
        if(!accountMap.isEmpty()){
            BigDecimal value = null;
            Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap();

            DimMembers dimMembers = new DimMembers();
            try{
                for(Map.Entry<Long, Set<String>> entry : accountMap.entrySet()){
                    Long datasetId = entry.getKey();
                    Set<String> accounts = entry.getValue();
                    Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                    // control dimensions that the dataset does not contain
                    List<String> ctrlDims = dimensions.stream().map(d -> d.getNumber()).collect(Collectors.toList());
                    Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = bizModel.getModelCache().getDimensionMap(datasetId);
                    ctrlDims.removeAll(datasetDimMap.keySet());
                    // Control dimensions missing from this dataset cannot be read back. Each row
                    // read is later copied once for every value of dimMembers, which supplies one
                    // number per missing dimension in ctrlDims order. The candidates are the root
                    // member of that dimension (or the dimension number when no root is known) and
                    // its none member.
                    boolean hasEqualsDims = !ctrlDims.isEmpty();
                    if(hasEqualsDims){
                        // dimMembers is shared across datasets, so it is cleared before refilling.
                        // When no dimension is missing it keeps earlier content, but it is not
                        // read because hasEqualsDims is false.
                        dimMembers.clear();
                        for(String addDim : ctrlDims){
                            dimMembers.addMembers(Arrays.asList(rootMembers.containsKey(addDim) ? rootMembers.get(addDim) : addDim, dimensionMap.get(addDim).getNoneNumber()));
                        }
                    }
                    List<String> dimensionNums = Lists.newArrayListWithCapacity(dimensions.size());
                    Map<String, Set<String>> membersMap = Maps.newHashMapWithExpectedSize(dimensions.size());

                    // dimensionNums keeps model dimension order, and that order fixes the
                    // positions of the member numbers in each reader row.
                    for(Dimension dimension : dimensions){
                        if(datasetDimMap.containsKey(dimension.getNumber()) ){
                            dimensionNums.add(dimension.getNumber());

                            Set<String> memberSet = membersMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                            for(Map<String, Map<String, Member>> _dimMembers : members){
                                // For the account dimension only this dataset's accounts are used,
                                // not every account in members.
                                if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                                    memberSet.addAll(accounts);
                                    continue;
                                }
                                Map<String, Member> memberMap = _dimMembers.get(dimension.getNumber());
                                memberSet.addAll(memberMap.keySet());
                            }
                        }
                    }

                    // Dataset dimensions that are not control dimensions still get one filter
                    // member. That member is ICNone for the internal company dimension, the root
                    // of the dimension's view when one is set, and otherwise the dimension number
                    // itself.
                    for(String dimension : datasetDimMap.keySet()){
                        membersMap.computeIfAbsent(dimension, f -> {
                            Set<String> _members = new HashSet<>();
                            if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension)){
                                _members.add("ICNone");
                            }else{
                                Long viewId = bizModel.getModelCache().getViewByDataSetAndDimNumber(datasetId, dimension);
                                if (IDUtils.isNotNull(viewId)) {
                                    _members.add(bizModel.getModelCache().getRootMember(dimension, viewId).getNumber());
                                } else {
                                    _members.add(dimension);
                                }
                            }
                            return _members;
                        });
                    }

                    List<Map<String,String>> currentDatasetMembers = new ArrayList<>(16);
                    boolean isEnableOrFilter = LimitingUtils.isEnableOrFilter();
                    // Or-filters stay on only when the limiting switch allows them and the server
                    // for this model and dataset passes equalsVersion with these numbers.
                    // Otherwise only the plain per-dimension filters are used.
                    if (!ShrekServerHelper.get().equalsVersion(bizModel.getModelCache().getModelobj(), dataset, 10,4,12)) {
                        isEnableOrFilter = false;
                    }

                    // Or-filters also need page dimension numbers and concrete member combinations
                    // from calcMemberParameter.
                    isEnableOrFilter = isEnableOrFilter
                            && calcMemberParameter != null
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getPageDimNumbers())
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getMembers());

                    if(isEnableOrFilter
                            && calcMemberParameter != null
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getPageDimNumbers())
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getMembers())){
                        List<Map<String,String>> calcMembers = calcMemberParameter.getMembers();
                        for(Map<String,String> maps : calcMembers){
                            // Only combinations whose account belongs to this dataset are kept.
                            if(accounts.contains(maps.get(SysDimensionEnum.Account.getNumber())))
                                currentDatasetMembers.add(maps);
                        }

                        List<String> ctrlDimNumbers = dimensions.stream().map(d -> d.getNumber()).collect(Collectors.toList());
                        List<String> pageDimNumbers = new ArrayList<>(calcMemberParameter.getPageDimNumbers());
                        // Keys of the first combination that are not control dimensions are
                        // treated like page dimensions and left out of the or-groups. This relies
                        // on every combination having the same keys as the first.
                        for (Map.Entry<String, String> e : calcMembers.get(0).entrySet()) {
                            if (!ctrlDimNumbers.contains(e.getKey()))
                                pageDimNumbers.add(e.getKey());
                        }

                        currentDatasetMembers = getOrMemberMap(currentDatasetMembers,pageDimNumbers);
                    }

                    SelectCommandInfo queryInfo = new SelectCommandInfo();
                    queryInfo.addDims(dimensionNums.toArray(new String[0]));
                    queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

                    // A dimension covered by the or-groups gets no plain filter here. The keys of
                    // the first combination decide this for every dimension.
                    for(Map.Entry<String, Set<String>> dim : membersMap.entrySet()) {
                        if(CollectionUtils.isNotEmpty(currentDatasetMembers)
                                && currentDatasetMembers.get(0).containsKey(dim.getKey())){
                            continue;
                        }
                        queryInfo.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
                    }
                    if(isEnableOrFilter && CollectionUtils.isNotEmpty(currentDatasetMembers)) {
                        log.info(String.format("orFilterMemberSize:%1$s", currentDatasetMembers.size()));

                        // each member combination becomes one AND group, added as an OR branch via reflection
                        for(Map<String,String> orMember : currentDatasetMembers){
                            // The and-group collection and addOrFilter are reached by reflection,
                            // by class and method name. Any failure aborts the whole query with a
                            // RuntimeException. Groups that end up with no filters are not added.
                            try{
                                Class<?> clazz = Class.forName("kd.bos.olap.dataSources.AndDimensionFilterItemCollection");
                                Object _coll = MethodUtils.invokeStaticMethod(clazz,"create",null);
                                for(Map.Entry<String, String> memberMap : orMember.entrySet()){
                                    MethodUtils.invokeMethod(_coll,"addFilter",new Object[]{memberMap.getKey(),memberMap.getValue()});
                                }
                                if( _coll != null && CollectionUtils.isNotEmpty((ArrayList)MethodUtils.invokeMethod(_coll,"getAndFilters")))
                                    MethodUtils.invokeMethod(queryInfo,"addOrFilter",new Object[]{_coll});
                            }
                            catch (Exception ex){
                                log.error(CommonServiceHelper.getStackTraceStr(ex));
                                throw new RuntimeException(ex);
                            }
                        }
                    }

                    // Member numbers read from each row are passed through this cache before they
                    // are stored.
                    ObjectCache cache = ObjectCache.get();
                    try(ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(Model.of(bizModel), dataset, queryInfo, getControlData().getStats())){
                        while(reader.hasNext()){
                            Object[] values = reader.next();
                            // values[0] is the money measure, and dimension numbers follow from
                            // index 1 in dimensionNums order. Rows with no value or a non-numeric
                            // value are skipped.
                            if(values == null || values[0] == null)
                                continue;
                            if(values[0] instanceof BigDecimal){
                                value = (BigDecimal) values[0];
                            }else if(values[0] instanceof Number){
                                // Other Number types go through their string form, so a Double
                                // 12.5 becomes BigDecimal 12.5.
                                value = new BigDecimal(values[0].toString());
                            }else{
                                value = null;
                            }
                            if(value == null)
                                continue;
                            BgData bgData = new BgData(modelId);
                            bgData.setValue(value);
                            for(int i = 0, in = dimensionNums.size(); i< in; i++){
                                bgData.setMember(dimensionNums.get(i), (String) cache.valueOf((String)values[i+1]));
                            }

                            if(hasEqualsDims){
                                dimMembers.reset();
                                while(dimMembers.hasNext()){
                                    String[] tmpNumbers = dimMembers.next();
                                    // Each copy is cloned, so setting the missing dimensions on
                                    // one copy does not change another.
                                    BgData tmpData = bgData.clone();
                                    for(int i = 0, in = ctrlDims.size(); i < in; i++){
                                        tmpData.setMember(ctrlDims.get(i), tmpNumbers[i]);
                                    }
                                    bgDatas.add(tmpData);
                                }
                            }else{
                                bgDatas.add(bgData);
                            }
                        }
                    }
                    // A metrics failure is only logged, so it cannot fail the balance query.
                    try{
                        EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGC.getAppnum(), BizMetricsTypeEnum.CONTROL_OLAP_EXECUTE_TIME, null,getControlData().getStats().cost());
                    }catch (Exception e){
                        log.error("bizMetrics-error", e);
                    }
                }
            }catch(Exception ex){
                throw ex;
            }
        }
    }

    /**
     * Reduces member combinations to the dimensions the or-groups filter on. Keys listed in
     * pageDimNumbers and the billNumber key are dropped. Dimensions that
     * DimensionDuplicateAnalyzer reports as highly duplicated are appended to pageDimNumbers,
     * which changes the caller's list. Combinations that end up with the same content are kept
     * once. Example, with no dimension reported: {Account=A1, Entity=E1, billNumber=B1} and
     * {Account=A1, Entity=E1, billNumber=B2} give the single group {Account=A1, Entity=E1}.
     */
    private List<Map<String,String>> getOrMemberMap( List<Map<String,String>> calMembers,List<String> pageDimNumbers){
        List<Map<String,String>> orMemberMaps  = new ArrayList<>(calMembers.size());
        Set<String> highDuplicateDimensions = DimensionDuplicateAnalyzer.findHighDuplicateDimensions(calMembers);
        // Empty input or null page dimensions give an empty list, and the caller then adds no
        // or-filters.
        if(CollectionUtils.isEmpty(calMembers) || pageDimNumbers == null){
            return orMemberMaps;
        }else{
            highDuplicateDimensions.forEach(k -> { if (!pageDimNumbers.contains(k)) pageDimNumbers.add(k); });
        }
        Set<String> seenSignNatures = new HashSet<>(pageDimNumbers.size());
        for (Map<String, String> memberMap : calMembers) {
            if (memberMap == null) continue;
            Map<String, String> newMap = new HashMap<>(memberMap.size()-1);
            StringBuilder signature = new StringBuilder();

            for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                if ("billNumber".equals(entry.getKey()) || pageDimNumbers.contains(entry.getKey())) continue;
                newMap.put(entry.getKey(), entry.getValue());
                signature.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            String mapSignature = signature.toString();
            if (seenSignNatures.add(mapSignature)) {
                orMemberMaps.add(newMap);
            }
        }

        return orMemberMaps;
    }

	/**
	 * Builds the same selection and filters as the SQLBuilder path, but sends them as an OLAP
	 * request and reads cells instead of rows.
	 */
	private void queryOlapByDB(BizModel bizModel, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
		if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
				|| members == null || members.isEmpty() || bgDatas == null)
			return;
		List<Dimension> dimensions = bizModel.getDimensions();
		BgData bgData = null;
		Set<String> memberSet = new HashSet<>();

		SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());
		for (Dimension dimension : dimensions) {
			builder.addSelectField(dimension.getNumber());

			memberSet.clear();
			for (Map<String, Map<String, Member>> dimMembers : members) {
				Map<String, Member> member = dimMembers.get(dimension.getNumber());
				memberSet.addAll(member.keySet());
			}
			builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
		}
		builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

		Long modelId = bizModel.getId();

		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(builder.getSelectField());
		queryInfo.addMeasures(builder.getMeasures());
		builder.getFilters().forEach(p -> {
			queryInfo.addFilter(p.p1, p.p2);
		});

		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);

		IKDOlapRequest request = KDOlapRequestUtils.of(cacheHelper, modelId, bizModel.getControlBusModelId(), null, queryInfo, null);

		request.getOlapQuery().setUseDimension(bizModel.getDimensionArrays());
		request.getOlapQuery().setDimensionMap(bizModel.getDimensionMap(cacheHelper));

		// Dataset, calculation, save and read-permission handling are switched off for this
		// request by setting these properties to true.
		request.getProperties().setPropertyValue("IGNORE_DATASET",
				KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_CALC",
				KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_SAVE",
				KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_PERM_READ",
				KDValue.valueOf(BgConstant.TRUE_STR));
		IOlapServiceCaller caller = new OlapServiceCaller();
		List<IKDCell> cells = caller.query(request);
		if (cells != null && !cells.isEmpty()) {
			IKDCell cell = null;
			Iterator<IKDCell> iterator = cells.iterator();
			while (iterator.hasNext()) {
				cell = iterator.next();
				bgData = new BgData(modelId);
				for (int i = 0, in = dimensions.size(); i < in; i++) {
					// Position i of the cell's member numbers is mapped to dimensions.get(i).
					bgData.setMember(dimensions.get(i).getNumber(), cell.getMeta().getNumber()[i]);
				}
				bgData.setValue(cell.getValue().getDecimal());
				bgDatas.add(bgData);
			}
		}
	}

    /**
     * Returns a new set of the member numbers in members. dimension is only checked for null. Null
     * or empty input gives an empty set.
     */
    protected Set<String> getChildren(Dimension dimension, Map<String, Member> members) {
        Set<String> children = new HashSet<>();
        if(dimension == null || members == null || members.isEmpty())
            return children;
        children.addAll(members.keySet());
        return children;
    }

    /**
     * Returns at once when the RemoveInternalCompanyDefault sign says it is not needed. Otherwise,
     * when no business model has an internal company dimension, both the submit and the adjust
     * value maps are passed to zeroNonAggregateICEntries.
     */
    private void zeroNonAggregateICIfNeeded() {
        if(LogSignHelper.needLog("RemoveInternalCompanyDefault", "NoNeed")) return;
        boolean hasICDimension = false;
        for (BizModel bizModel : this.getControlData().getBizModels().values()) {
            if (bizModel.getDimensions() != null) {
                for (Dimension dim : bizModel.getDimensions()) {
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dim.getNumber())) {
                        hasICDimension = true;
                        break;
                    }
                }
            }
            // One model with the dimension is enough, so the search stops there.
            if (hasICDimension) break;
        }
        if (!hasICDimension) {
            zeroNonAggregateICEntries(this.getParameter().getSubmitValueMap());
            zeroNonAggregateICEntries(this.getParameter().getAdjustValueMap());
        }
    }

}

/*
 * Works out which property names of a bill entity the budget control must load, and caches that
 * set per bill and per open-API flag. queryFieldByDefault wraps the builder and, on any error,
 * falls back to every field of the entity. The builder reads these sources in order: the
 * default-attribute record, the dimension match rules and their value fields, the control process
 * entries, and the write-off schemes those entries point to. Each source adds names to one shared
 * set. For internal (non open-API) calls it then adds key fields, drops names the entity cannot
 * resolve and adds parent fields before caching.
 */
package kd.epm.eb.control.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.face.IWriteOff;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.WriteOff;

public class QueryFieldByBill {

	private static final Log log = LogFactory.getLog(QueryFieldByBill.class);
	
	/**
	 * Columns read from the dimension match rules. The loop in innerQueryFieldByDefault walks them
	 * by position, so every column except serqfilter, qfilter and id is taken as a field name of
	 * the bill.
	 */
	private static final String FIELDS = "cardentity.entityfield.number, cardentity.accountfield.number, cardentity.yearfield.number,"
			+" cardentity.currencyfield.number, cardentity.entityfieldext.number, cardentity.accountfieldext.number,"
			+" cardentity.currencyfieldext.number, cardentity.userdefined1field.number, cardentity.userdefined2field.number,"
			+" cardentity.userdefined3field.number, cardentity.userdefined4field.number, cardentity.userdefined5field.number,"
			+" cardentity.userdefined6field.number, cardentity.userdefined1fieldext.number, cardentity.userdefined2fieldext.number,"
			+" cardentity.userdefined3fieldext.number, cardentity.userdefined4fieldext.number,"
			+" cardentity.userdefined5fieldext.number, cardentity.serqfilter, cardentity.qfilter,cardentity.id";
	          
	/**
	 * Control process columns read per entry: the run and take value fields, the serialized
	 * condition and the write-off scheme id.
	 */
	private static final String PROCESSFIELD = "controlprocess.entryentity.runoperation, controlprocess.entryentity.runvalue,"
			+" controlprocess.entryentity.takeoperation, controlprocess.entryentity.takevalue,"
		 +" controlprocess.entryentity.serqfilter, controlprocess.entryentity.writeoffscheme.id";
	//根据标准单据查询字段 simpleField 为true 只要维度字段,为false 要查询所有字段
	public static Set<String> queryFieldByDefault(String billtype,boolean isCheckParam,boolean isopenapi){
		// Any Throwable from the build ends here, including the KDBizException raised for open API
		// when a setting is missing. The caller then gets all fields of the entity, or an empty
		// set when the entity has no metadata.
		try{
			return innerQueryFieldByDefault(billtype,isCheckParam,isopenapi);
		}catch (Throwable ex) {
			log.info("queryFieldByDefault-error{}",ex);
			MainEntityType billEntityType =  EntityMetadataCache.getDataEntityType(billtype);
			if(billEntityType!=null) {
				return billEntityType.getAllFields().keySet();
			}
			log.info("no-bill-entity = " + billtype);
			return new HashSet<>(1);
		}
	}
	
	/**
	 * Returns early with an empty set when billtype is empty or has no eb_bgcontroldefault record.
	 * Those early results, and the all-fields result for a non-simple bill under isCheckParam, are
	 * not cached; only the fully built set is.
	 */
	private static Set<String> innerQueryFieldByDefault(String billtype,boolean isCheckParam,boolean isopenapi){
		if(StringUtils.isEmpty(billtype)) { return new HashSet<>(1);}
		QFilter qFilterBill = new QFilter("fieldtable", "=", billtype);
        DynamicObject defalut = QueryServiceHelper.queryOne("eb_bgcontroldefault", "id,simplefield", qFilterBill.toArray());
        if(defalut == null) {
        	log.info("no-default-set = " + billtype);
        	return new HashSet<>(1); 
        } 
        // Loaded lazily and reused by the key-field step and the existence check further down.
        MainEntityType billEntityType = null;
        //不是标准单据要用所有字段
        if(isCheckParam && !defalut.getBoolean("simplefield")) {
        	billEntityType =  EntityMetadataCache.getDataEntityType(billtype);
			if(billEntityType!=null) {
				return billEntityType.getAllFields().keySet();
			}
			log.info("no-bill-entity = " + billtype);
			return new HashSet<>(1);
        }
        // The cache is keyed by billtype and isopenapi because the two sets differ: open-API sets
        // hold no ".id" paths and skip the existence check. A hit returns the stored set without
        // any queries.
        Set<String> fieldList = CacheServiceHelper.getFieldsCache(billtype,isopenapi);
		if(fieldList!=null) {
			log.info("queryFieldByDefault-from-cache:"+JSONUtils.toString(fieldList));
			return fieldList;
		}
		//所属组织 期间
		fieldList = new HashSet<>(16);
		if(StringUtils.isEmpty(billtype)) { return fieldList;}
		String field = null;
		Row row = null;
		QFilter qFilter = new QFilter("fieldtable", "in", billtype);
		// Only the first default row is read. The org field is expanded through addField, while
		// the period alias is added unchanged. For open API a missing row (or a null DataSet) is
		// an error; internal calls just go on without these two fields.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault", "eb_bgcontroldefault","orgfield.fieldalias, periodfield.fieldalias", new QFilter[]{qFilter}, null)) {
			if(ds!=null && ds.hasNext()) {
				row = ds.next();
				field = row.getString("orgfield.fieldalias");
				addField(isopenapi, fieldList, field);
				fieldList.add(row.getString("periodfield.fieldalias"));
			} else if (isopenapi) {
				throw new KDBizException(ResManager.loadKDString("请配置“默认属性值”。", "QueryFieldByBill_0", "epm-eb-formplugin", new Object[0]));
			}
		} 
		Set<Long> detailids = new HashSet<>();
		//维度匹配规则：字段值 单据规则
		QFilter qFilterrule = new QFilter("bill.fieldtable", "=", billtype);
		//通用(控制字段可不录入字段) 维度字段 条件字段
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault", "eb_adddimmaterule", FIELDS, new QFilter[]{qFilterrule}, null)) {
			if(ds!=null){
				Map<String,Object> schema = new HashMap<String,Object>(2);
				// Column positions are looked up once so the per-row loop can skip the three
				// non-field columns and treat the year column specially.
				int periodIndex = ds.getRowMeta().getFieldIndex("cardentity.yearfield.number"); 
				int serqfilterindex = ds.getRowMeta().getFieldIndex("cardentity.serqfilter"); 
				int cardentityindex = ds.getRowMeta().getFieldIndex("cardentity.id"); 
				int qfilterindex = ds.getRowMeta().getFieldIndex("cardentity.qfilter"); 
				int size = ds.getRowMeta().getFieldCount();
				int index = 0;
				while(ds.hasNext()){
					row = ds.next();
					//维度字段
					for(index = 0; index < size; index++) {
						if(index == serqfilterindex || index == qfilterindex || index == cardentityindex) { continue;}
						field = row.getString(index);
						// A Long column holding 0 reads as "0"; it is blanked so that no "0" field
						// name is added.
						if("0".equals(field) && row.get(index) instanceof Long) { field = "";}
						if(StringUtils.isNotEmpty(field)) {
							// The period field goes in unchanged. Names ending in "id" in any
							// case, such as "org.id", are added as they are. Any other name, such
							// as "org", is expanded by addField to its alias and number paths;
							// internal calls also get "org.id" and the raw "org".
							if(index == periodIndex) {
								fieldList.add(field);
							}else if(field.toLowerCase(Locale.getDefault()).endsWith("id")) {
								fieldList.add(field);
							}else {
								if(!isopenapi) {
									fieldList.add(field);
								}
								addField(isopenapi, fieldList, field);
							}
						}
					}
					// schema is reused for every row and carries this rule's two condition strings
					// to getConditionFields. A parse failure is only logged, so one bad rule does
					// not stop the build.
					schema.clear();
					schema.put("fserqfilter", row.getString("cardentity.serqfilter") );
					schema.put("fqfilter", row.getString("cardentity.qfilter") );
					//规则明细
					detailids.add( row.getLong("cardentity.id" ) );
					try {
						//解析公式
						fieldList.addAll(BgControlScheme.getConditionFields(billtype, schema));
					}catch (Throwable ex) {
						log.info("parseCondition-error{}",ex);
					}
				}
			} else if (isopenapi) {
				throw new KDBizException(ResManager.loadKDString("请配置“维度匹配规则”。", "QueryFieldByBill_1", "epm-eb-formplugin", new Object[0]));
			}
		} 
		//维度匹配规则的值字段
		SqlBuilder ruleValueSql = new SqlBuilder();
		// Value fields of the collected rule details are read straight from the rule value table;
		// blank fvaluefield entries are skipped.
		ruleValueSql.append("select fdetailid,ftype,foperation,fvaluefield from t_eb_dimmaterulevalue where ", new Object[0]);
		ruleValueSql.appendIn("fdetailid", detailids.toArray());
		try(DataSet ds = DB.queryDataSet("querydimmaterulevalue", BgBaseConstant.epm, ruleValueSql)){
			while (ds != null && ds.hasNext()) {
				Row next = ds.next();
				if(StringUtils.isNotEmpty(next.getString("fvaluefield"))) {
					fieldList.add(next.getString("fvaluefield"));
				}
			}
		}
		//执行和占用匹配字段
		QFilter qFilterprocess = new QFilter("controlprocess.entryentity.bill.fieldtable", "=", billtype);
		 // 执行值 、占用数 字段
		Set<Long> writeIds = new HashSet<>(16);
		// Each process entry adds its run and take value fields, and any non-null write-off scheme
		// id it names for the next step. For internal calls the serialized condition is rebuilt
		// into a QFilter for this bill, and the properties it tests are added as well. A null
		// DataSet is an error only for open API.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault", "eb_bgcontrolprocessorg", PROCESSFIELD, new QFilter[]{qFilterprocess}, null)){
			if(ds!=null) { 
                while(ds.hasNext()){
                	row = ds.next();	
                	if(IDUtils.isNotNull(row.getLong("controlprocess.entryentity.writeoffscheme.id"))) {
                		writeIds.add( row.getLong("controlprocess.entryentity.writeoffscheme.id") );
                	}
					field = row.getString("controlprocess.entryentity.runvalue");
					 if(StringUtils.isNotEmpty(field)) {
						 fieldList.add(field);
					 }
					field = row.getString("controlprocess.entryentity.takevalue");
					if(StringUtils.isNotEmpty(field)) {
						 fieldList.add(field);
					 }
					 String serqfilter = row.getString("controlprocess.entryentity.serqfilter");
			         if(!isopenapi && StringUtils.isNotEmpty( serqfilter )) {
			        	 FlexBDValueCondition flexBDValueCondition = (FlexBDValueCondition) SerializationUtils.fromJsonString(serqfilter, FlexBDValueCondition.class);
			        	 FilterBuilder filterBuilder =ConditionUtils.get().getFilterBuilder(billtype, flexBDValueCondition.getFilterCondition());
			        	 QFilter filter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
			        	 if(filter != null) { 
			        		Set<String> fields = BgControlProcessUtils.getCondProperty(filter);
			        		 if(fields != null) {
			        			 fieldList.addAll(fields);
			        		 }
			        	 }
			         }
                }
            }else if (isopenapi) {
				throw new KDBizException(ResManager.loadKDString("请配置“执行值”或“占用值”。", "QueryFieldByBill_2", "epm-eb-formplugin", new Object[0]));
			}
		} 
		//核销方案配置的单据字段
		if(!writeIds.isEmpty()) {
			// Each scheme's bill arrays give the source id, entry id and value properties at
			// positions 1, 2 and 4; blank ones are skipped.
			QFilter wffilter = new QFilter("id", "in", writeIds);
			Map<Object, DynamicObject> wfMap = BusinessDataServiceHelper.loadFromCache("eb_writeoffscheme_pro",
					"id, number, name, writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number",wffilter.toArray());
			if(wfMap != null) {
				for (DynamicObject wfobj : wfMap.values()) {
					IWriteOff writeoff = WriteOff.of(wfobj);
					for (String[] writebill : writeoff.getBills()) {
						String sourceIdProp = writebill[1];
						String entryIdProp = writebill[2];
						String valueProp = writebill[4];
						if (StringUtils.isNotEmpty(sourceIdProp)) {
							fieldList.add(sourceIdProp);
						}
						if (StringUtils.isNotEmpty(entryIdProp)) {
							fieldList.add(entryIdProp);
						}
						if (StringUtils.isNotEmpty(valueProp)) {
							fieldList.add(valueProp);
						}
					}
				}
			}
		}
		
		//id
		if(isopenapi) {
			fieldList.add("bostype");
			//openapi时特殊
			fieldList.add("id");
			fieldList.add("number");
		}else {
			// Internal calls get id, plus billno when the entity has that property, otherwise
			// number.
			if(billEntityType==null) {
				billEntityType =  EntityMetadataCache.getDataEntityType(billtype);
			 }
			fieldList.add("id");
			if(billEntityType.getProperties().containsKey("billno")) {
				fieldList.add("billno");
			}else {
				fieldList.add("number");
			}
		}
		//非openapi需要检查字段是否存在
		if(!isopenapi) {
			if(billEntityType==null) {
				billEntityType =  EntityMetadataCache.getDataEntityType(billtype);
			}
			StringBuilder names = new StringBuilder();
	    	// Vouchers also need debit and credit amounts and the direction fields. They are added
	    	// before the check, so any the entity cannot resolve are dropped.
	    	if("gl_voucher".equals(billtype)) {
				fieldList.add("entries.debitlocal");  
				fieldList.add("entries.creditlocal");  
				fieldList.add("entries.debitori");
				fieldList.add("entries.creditori");
				fieldList.add("entries.account.dc");
				fieldList.add("entries.entrydc");
			}
	    	//如果字段不存在 则排除
			Iterator<String> itF = fieldList.iterator();
			// Each name is resolved against the entity through BgRegisterUtils.getField, and names
			// it cannot resolve are removed through the iterator. Removing from the set directly
			// inside this loop would throw ConcurrentModificationException. Voucher assgrp paths
			// are kept without the check.
			while(itF.hasNext()) {
				names.setLength(0);
				field = itF.next();
				if("gl_voucher".equals(billtype) && (field.startsWith("entries.assgrp")||field.startsWith("assgrp"))) {
					//核算维度
				}else {
					if(BgRegisterUtils.getField(billEntityType, field,names) == null){
				    	log.info("queryFieldByDefault-no-property:"+ field);
				    	itF.remove();
				    }
				}
			}
			// Parent fields are added after the loop, so they are not filtered by it.
			OQLBuilder.addParentField(fieldList);
		}
		// Only this fully built set is stored, under the same billtype and isopenapi key that the
		// lookup above reads.
		CacheServiceHelper.setFieldsCache(billtype,isopenapi, fieldList);
		log.info("queryFieldByDefault-from-db:"+JSONUtils.toString(fieldList));
		return fieldList;
	}
	/**
	 * Adds the alias path and number path of a reference field; internal calls also get field +
	 * ".id" so they can query by id.
	 */
	private static void addField(boolean isopenapi, Set<String> fieldList, String field) {
		fieldList.add( OQLBuilder.getAliasProp(field) );
		fieldList.add( OQLBuilder.getNumberProp(field) );
		if(!isopenapi) {
			//内部用ID查询
			fieldList.add(field+".id");
		}
	}
	
	//是否简单字段
	public static boolean isSimpleField(String entityNumber) {
		// True only when a default record exists for the entity and its simplefield flag is set; a
		// missing record counts as not simple.
		QFilter qFilterBill = new QFilter("fieldtable", "=", entityNumber);
        DynamicObject defalut = QueryServiceHelper.queryOne("eb_bgcontroldefault", "id,simplefield", qFilterBill.toArray());
        boolean value = defalut != null && defalut.getBoolean("simplefield");
        log.info("queryFieldByDefault-isSimpleField:"+ value);
        return value;
	}
}

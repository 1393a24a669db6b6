/*
 * Each constant names a business entity to load, with a comma-separated list of property keys to
 * select and a flag that asks for every property instead. Five constants, TEMPLATE,
 * TEMPLATE_DIM_PROPERTY, EB_EXAMINE, EB_EXAMINE_CATALOG and RULE_VARIABLE, set the flag and carry
 * an empty key list. All others give an explicit list. Dotted keys such as parent.id or
 * entryentity.seq name a property reached through another property. indexByEntityNumber maps an
 * entity number back to its constant.
 */
package kd.epm.eb.business.erp.enums;

import kd.epm.eb.common.enums.SysDimensionEnum;

public enum BizEntityLoadProperty {

	EB_DIMENSION("epm_dimension", "id,number,name,shortnumber,description,dseq,issysdimension,membermodel,membertable,fieldmapped,version", false),
	EB_VIEWGROUP("eb_dimensionview_group","id,number,name,defaultview.id,type,parent.id,dimension.id,source", false),
    EB_DIMENSION_VIEW("eb_dimensionview","id,number,name,level,dseq,longnumber,version,description,viewgroup.id,dimension.id", false),
    EB_DATASET_CATEGORY("eb_datasetcatalog", "id,number,name,parent.id,description", false),
     EB_DATASET("eb_dataset","id,number,name,catalog.id,description,entryentity.datasetdim,entryentity.datasetdim.id,entryentity.seq", false),
    MEMBER_VIEWMEMBER("eb_viewmember","id,number,name,dseq,isleaf,membersource,parent.id,parent.memberid,aggoprt,mergernode,isinnerorg,isouterorg,isoffsetentry,status,enable,memberid,simplename,disable,shownumber,refview.id,currency,showchildren,showself", false),
    /**
     * The entity number comes from SysDimensionEnum when this enum is initialized, so it follows
     * whatever that enum reports for the Entity dimension.
     */
    MEMBER_ENTITY(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,shownumber,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,orgcode,owner,executor,mergernode,membersource,disable,isinnerorg,isouterorg,isoffsetentry,currency,offsetsource,convertscheme,copyfrom,showchildren,isexchangerate,storagetype", false),
    MEMBER_ACCOUNT(SysDimensionEnum.Account.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,accounttype,drcrdirect,entryentity.metric,entryentity.metricdescription,entryentity.skip,entryentity.databytime,entryentity.istopoly,entryentity.change,isrelated,relatedaccount.id,entryentity3.dimnumber,entryentity3.membernumber,entryentity3.source,entryentity3.dimid,entryentity3.memberid,partindex,ctformula,ctview,ctmember,datatype,entryentity1.defindimsension.id,dataset.id", false),
    MEMBER_BUDGERPERIOD(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,effmonth,effday,expmonth,expday,effdate,expdate,startdate,enddate", false),
    MEMBER_VERSION(SysDimensionEnum.Version.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,vtype,isactual", false),
    MEMBER_CURRENCY(SysDimensionEnum.Currency.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber", false),
    MEMBER_DATATYPE(SysDimensionEnum.DataType.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,edittype,dataversion,datestart,bizmodel.id,bizmodel.number", false),
    MEMBER_CHANGETYPE(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,entryentity_formul.formulview,entryentity_formul.formula,entryentity_formul.formulaname,datatype,isperioddistribution,showchildren", false),
    MEMBER_AUDITTRAIL(SysDimensionEnum.AuditTrail.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,isdatacollect,use", false),
    MEMBER_METRIC(SysDimensionEnum.Metric.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,versiontype,datatype,isagg,use,comparemetric,calcrule,enumentryentity.enumnumber,enumentryentity.enumname,enumentryentity.enummodel,enumentryentity.dimid,decimalnum,storagenodetail,showbyf7,selmulti", false),
    MEMBER_INTERNALCOMPANY(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,showchildren", false),
    /**
     * Despite the constant name, the entity number is taken from the Project dimension.
     */
    MEMBER_USERDEFINED(SysDimensionEnum.Project.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,showchildren", false),
    TEMPLATE_CATALOG("eb_templatecatalog", "id,number,name,parent.id,isleaf,sequence,modelorg,masterid,level,model.id,longnumber,enable,status", false),
    TEMPLATE("eb_templateentity", "", true),
    TEMPLATE_STYLE("eb_templatestyle", "id,number,name,rowjson,coljson,celjson,titjson,attrjson,model", false),
    TEMPLATE_MOB("eb_mobreportconfig", "id,number,mobconfig,template.id", false),
    TEMPLATE_EXPORT("eb_exportinfo","id,template.id,spreadserial,createtime", false),
    TEMPLATE_PART("eb_templatepart","id,number,name,status,enable,parttype,dseq,model,template", false),
    TEMPLATE_DIM_PROPERTY("eb_dimproperty", "", true),
    TEMPLATE_WEAVE_DESC("eb_weavedescentity","id,template,desc", false),
    TEMPLATE_EXCLUSIVE("eb_setexclusive","id,model,template,dimension", false),
    TEMPLATE_READONLY("eb_dyntempl_readonlymems","id,template,model,isrow,partition,readonlymems,settingtype,dseq", false),

    EB_EXAMINE("eb_examine", "", true),
    EB_EXAMINE_CATALOG("eb_examinecategory", "", true),
    DIM_RELATION_SCHEME("epm_dimensionrelation","id,number,name,update,enable,model.id,affectrange,dseq,version,entryentity.dimension,entryentity.dimview,entryentity.dimviews,entryentity.dimproperty,entryentity.seq", false),
    /**
     * Reads six numbered dimension slots, each with its own range and view key, plus start and end
     * period.
     */
    DIM_RELATION_RECORD("epm_dimmemberrelation","id,relationid.id,model.id,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,dimension1range,dimension2range,dimension3range,dimension4range,dimension5range,dimension6range,dimension1view,dimension2view,dimension3view,dimension4view,dimension5view,dimension6view,startperiod,endperiod,status,modifier,modifytime,dseq", false),
    
    /**
     * String.join yields "id,number,name,formulashow", the same comma-separated format as the
     * literal lists.
     */
    RULE_RECORD("eb_bizruleset", String.join(",","id", "number", "name", "formulashow"), false),
    RULE_VARIABLE("eb_rule_varible", "", true),

    CUSTOM_PROPERTY("eb_customproperty","id,source,model,dimension,dseq,version,number,name", false),
    CUSTOM_PROPERTY_VALUE("eb_custompropertyvalue","id,number,name,source,property,dseq", false),
    VARIABLE("eb_dimensionvariable","id,number,name,dimension,model,dseq,billstatus", false),
    VARIABLE_VALUE("eb_periodvariable", "id,number,name,dimension,grouptype,basevariable,periodtype,offsettype,offset,defineperiod,description,parentid,model", false);

	/**
	 * Only stores its arguments. Callers should check isLoadAll before using loadProperties,
	 * because load-all entries carry an empty string.
	 */
	BizEntityLoadProperty(String entityNumber, String propertyKeys, boolean isLoadAll) {
		this.entityNumber = entityNumber;
		this.loadProperties = propertyKeys;
		this.isLoadAll = isLoadAll;
	}

    private final String entityNumber;

	private final String loadProperties;

	private final boolean isLoadAll;

	public String getEntityNumber() {
		return this.entityNumber;
	}

	public String getLoadProperties() {
		return this.loadProperties;
	}

	public boolean isLoadAll() {
		return isLoadAll;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose entity number equals
	 * the argument, or null when none match, including for a null argument. If two constants ever
	 * share an entity number, for example through the SysDimensionEnum-derived ones, the one
	 * declared earlier always wins.
	 */
	public static BizEntityLoadProperty indexByEntityNumber(String entityNumber){
		for (BizEntityLoadProperty loadProperty : BizEntityLoadProperty.values()) {
			if (loadProperty.getEntityNumber().equals(entityNumber)) {
                return loadProperty;
            }
		}
		return null;
	}


}

-- The data store of the jobs: one table per entity (entity eb_x is table t_eb_x, property p is column fp,
-- a reference p is column fpid), multilingual text in t_..._l.

create table t_eb_model (fid bigint primary key, fnumber varchar(100), freporttype varchar(10));
create table t_eb_model_l (fid bigint, flocaleid varchar(10), fname varchar(255), primary key (fid, flocaleid));

create table t_eb_rptscheme_group (fid bigint primary key, fnumber varchar(100), fmodelid bigint default 0,
    flongnumber varchar(500), fparentid bigint default 0, fstatus char(1), fenable char(1), fcreatorid bigint default 0,
    fsequence int default 0);
create table t_eb_rptscheme_group_l (fid bigint, flocaleid varchar(10), fname varchar(255), primary key (fid, flocaleid));

create table t_eb_rptscheme (fid bigint primary key, fnumber varchar(100), fmodelid bigint default 0,
    fgroupid bigint default 0, fstatus varchar(10));
create table t_eb_rptscheme_l (fid bigint, flocaleid varchar(10), fname varchar(255), primary key (fid, flocaleid));

create table t_eb_schemeassign (fid bigint primary key, fschemeid bigint default 0, fmodelid bigint default 0,
    fdefaultassign char(1) default '0', fapplyscope varchar(10), fyearid bigint default 0, fdatatypeid bigint default 0,
    fversionid bigint default 0, fassigntime timestamp);

create table t_eb_api_execrecord (fid bigint primary key, fserialno varchar(100), fbizdataid bigint,
    fbizentity varchar(100), fapimethod varchar(100), fcreatorid bigint default 0, fcreatedate timestamp);

create table t_eb_predict_param (fid bigint primary key, fmodelid bigint default 0, fdatatypeid bigint default 0,
    fversionid bigint default 0, fsamplelen int, fusemodel varchar(100), freqtype varchar(100), fshow boolean,
    fmodifierid bigint default 0, fmodifydate timestamp);

create table t_eb_updaterecord (fid bigint primary key, fnumber varchar(100), fmodelid bigint default 0,
    fdescription varchar(500), fsuccess char(1), fcreatorid bigint default 0, fcreatedate timestamp);

-- the model: dimensions, member trees, views, datasets, business models
alter table t_eb_model add column fshownumber varchar(100);
create table t_eb_dimension (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100), fname varchar(255),
    fdseq int default 0, fmembermodel varchar(100), fissysdimension char(1) default '0');
create table t_eb_structofaccount (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofent (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structoficentity (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofdatetype (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofbudgetperiod (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10), fstartdate timestamp, fenddate timestamp);
create table t_eb_structofversion (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofcurrency (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofchangetype (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofaudittrial (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofmetric (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofdefined (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_dimensionview (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255));
create table t_eb_viewmember (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fviewid bigint default 0, fmemberid bigint default 0, fnumber varchar(100), fname varchar(255), fparentid bigint default 0,
    fisleaf boolean default true, fdseq int default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_dataset (fid bigint primary key, fmodel bigint default 0, fnumber varchar(100), fname varchar(255),
    fbizmodelid bigint default 0);
create table t_eb_datasetdim (fentryid bigint primary key, fid bigint, fseq int default 0, fdatasetdimid bigint default 0);
create table t_eb_businessmodel (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100), fname varchar(255));
create table t_eb_bizmodelview (fentryid bigint primary key, fid bigint, fdimensionid bigint default 0, fviewid bigint default 0);

-- permissions and parameters
create table t_eb_modelperm (fid bigint primary key, fmodelid bigint default 0);
create table t_eb_modelpermentry (fentryid bigint primary key, fid bigint, fusers bigint default 0);
create table t_eb_dimmembperm (fid bigint primary key, fmodelid bigint default 0, fbizmodelid bigint default 0,
    fdimensionid bigint default 0, fuserid bigint default 0, fmemberid bigint default 0, fpermtype varchar(10));
create table t_eb_bgparam (fid bigint primary key, fnumber varchar(100), fvalue varchar(255));

-- forecast settings
create table t_eb_predict_param_target (fid bigint primary key, fmodelid bigint default 0, fdatasetid bigint default 0,
    fdimconf varchar(100000), fdimview varchar(10000), fname varchar(255), fmodifierid bigint default 0, fmodifydate timestamp);
create table t_eb_predict_param_factor (fid bigint primary key, fname varchar(255), ftargetid bigint default 0,
    fdimhash bigint default 0, fmodelid bigint default 0, fdatasetid bigint default 0, fdimconf varchar(100000),
    fdimview varchar(10000), fmodifierid bigint default 0, fmodifydate timestamp);

-- tasks and their progress
alter table t_eb_rptscheme add column forgviewid bigint default 0;
alter table t_eb_rptscheme add column fbizrangeid bigint default 0;
alter table t_eb_rptscheme add column fapplyscope varchar(10);
create table t_eb_tasklist (fid bigint primary key, fname varchar(255), fmodelid bigint default 0, fyearid bigint default 0,
    forgviewid bigint default 0, fdatatypeid bigint default 0, fversionid bigint default 0, fbizmodelid bigint default 0,
    ftpseq int default 0, ftaskprocessshow char(1) default '1');
create table t_eb_task (fid bigint primary key, fmodelid bigint default 0, ftasklistid bigint default 0,
    fisclosed char(1) default '0');
create table t_eb_taskprocess (fid bigint primary key, ftaskid bigint default 0, forgid bigint default 0, fmodifydate timestamp);
alter table t_eb_taskprocess add column ftemplateid bigint default 0;
create table t_eb_taskprosupervisor (fentryid bigint primary key, fid bigint default 0, fsupervisorid bigint default 0);
create table t_eb_taskproces_executors (fpkid bigint primary key, fid bigint default 0, fbasedataid bigint default 0);
create table t_eb_reportprocess (fid bigint primary key, fmodel bigint default 0);
create table t_eb_bgmtaskflow (fid bigint primary key, fnumber varchar(100));
create table t_sec_user (fid bigint primary key, fnumber varchar(100), fname varchar(255));

-- custom properties of dimension members
create table t_eb_customproperty (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255));
create table t_eb_custompropertyvalue (fid bigint primary key, fmodelid bigint default 0, fpropertyid bigint default 0,
    fnumber varchar(100), fname varchar(255));
create table t_eb_memberpropertyvalue (fid bigint primary key, fmodelid bigint default 0, fmemberid bigint default 0,
    fpropertyid bigint default 0, fpropertyvalueid bigint default 0);

-- forecast runs and their results
create table t_eb_predict_record (fid bigint primary key, fmodel bigint default 0, fbizmodel bigint default 0,
    fdataset bigint default 0, fcanvas bigint default 0, fsandbox bigint default 0, fscheme bigint default 0,
    fprocess bigint default 0, fattach varchar(255), fpredmodel varchar(100), ftarget varchar(255), ffactor varchar(255),
    fpredstart varchar(100), fpredend varchar(100), fsamplelen int default 0, fstatus varchar(10), freason varchar(255),
    fcreaterid bigint default 0, fcreatedate timestamp, fmodifierid bigint default 0, fmodifydate timestamp);
create table t_eb_predict_result (fid bigint primary key, fname varchar(255), fdimhash bigint default 0,
    frecordid bigint default 0, fentity varchar(100), faccount varchar(100), fmembers varchar(4000), fdimview varchar(4000),
    fdataunit varchar(50), fperiodtype bigint default 0, fmetric varchar(255), fpredindex varchar(100000),
    fpreddata varchar(100000), ffitdata varchar(100000), fsampleindex varchar(100000), fsampledata varchar(100000),
    fconfidencemin varchar(100000), fconfidencemax varchar(100000), fcorr varchar(100000), fstatus varchar(10),
    freason varchar(255), frequestid varchar(100), fautowrite varchar(10), ffactorname varchar(255), fresulttag varchar(100),
    fmodifierid bigint default 0, fmodifydate timestamp);

-- model transfer: import records, control strategies and ERP mapping relations
create table t_eb_bizimport (fid bigint primary key, fbiztype varchar(50), fcreatedate timestamp, fstatus varchar(10),
    fcreaterid bigint default 0, fmodelid bigint default 0, fbizmodel bigint default 0, fimporttype varchar(10),
    fmetadata clob, fbackup boolean default false);
create table t_eb_bizimport_record (fid bigint primary key, fnumber varchar(100), fname varchar(300), fcategory varchar(10),
    ftardatastatustxt varchar(255), fchangetype varchar(10), ffailtype varchar(10), fbizimport bigint default 0,
    frawdata clob, fimportstatus varchar(10), ferror_mask varchar(2000), fbackupdata clob);
create table t_eb_bizimport_msg (fid bigint primary key, fimportrecordid bigint default 0, fmessage varchar(800));
create table t_epbs_mcstrategy (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(50), fmodify char(1) default '0');
create table t_eb_erp_mappingrelation (fid bigint primary key, fmodel bigint default 0, fbizmodel bigint default 0,
    fentity varchar(100), ftargetbizid bigint default 0, ftargetnumber varchar(100), fcontrol char(1) default '0');

-- report templates and their child tables (TableRelationEnum.TEMPLATE), catalogs, styles, dimension relations
create table t_eb_template (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100), fdata clob,
    ftemplatetype varchar(10), ftemplatecatalogid bigint default 0, fdatasetid bigint default 0, fbizmodelid bigint default 0,
    fisreadonly char(1) default '0', ftemplatestatus char(1) default 'A', fcreatorid bigint default 0, fcreatetime timestamp,
    fmodifierid bigint default 0, fmodifytime timestamp, ftemplatestylenumber varchar(100), fdseq int default 0);
create table t_eb_template_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fname varchar(255), fdescription varchar(500));
create table t_eb_templatecatalog (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100), fparentid bigint default 0,
    flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fsequence int default 0);
create table t_eb_templatecatalog_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fname varchar(255), ffullname varchar(1000));
create table t_eb_weavedescentity (fid bigint primary key, ftemplateid bigint default 0, fdesc varchar(1000));
create table t_eb_weavedescentity_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fdesc varchar(1000));
create table t_eb_templatepart (fid bigint primary key, ftemplate bigint default 0, fnumber varchar(100), fparttype varchar(10), fdseq int default 0);
create table t_eb_templatepart_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fname varchar(255));
create table t_eb_dimpropertysetting (fid bigint primary key, ftemplateid bigint default 0, fmodelid bigint default 0, fsettingtype varchar(10));
create table t_eb_dimpropertysetting_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fname varchar(255));
create table t_eb_dimpropertyentry (fentryid bigint primary key, fid bigint, fdimensionid bigint default 0, fseq int default 0);
create table t_eb_dimpropertysubentry (fdetailid bigint primary key, fentryid bigint, fcustompropertyid bigint default 0, fseq int default 0);
create table t_eb_exportinfo (fid bigint primary key, ftemplate bigint default 0, fspreadserial clob, fcreatetime timestamp);
create table t_eb_templatestyle (fid bigint primary key, fmodel bigint default 0, fnumber varchar(100), fisdefault char(1) default '0',
    frowjson clob, fcoljson clob, fceljson clob, ftitjson clob, fattrjson clob);
create table t_eb_templatestyle_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fname varchar(255));
create table t_eb_floatrowtitle (fid bigint primary key, ftemplateid bigint default 0, ftitle varchar(1000));
create table t_eb_floatrowseq (fid bigint primary key, ftemplateid bigint default 0, fseqinfo varchar(1000));
create table t_eb_template_multilan (fid bigint primary key, ftemplateid bigint default 0, flocaleid varchar(10), fcontent clob);
create table t_eb_templateformula_lang (fid bigint primary key, ftemplateid bigint default 0, fcell varchar(50));
create table t_eb_templateformula_lang_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), fformula varchar(2000));
create table t_eb_templatetitle_lang (fid bigint primary key, ftemplateid bigint default 0, fcell varchar(50));
create table t_eb_templatetitle_lang_l (fpkid bigint primary key, fid bigint, flocaleid varchar(10), ftitle varchar(2000));
create table t_eb_dyntempl_readonly (fid bigint primary key, ftemplateid bigint default 0, fmodelid bigint default 0,
    fisrow char(1) default '0', fpartition varchar(50), freadonlymems clob, fsettingtype varchar(10), fdseq int default 0);
create table t_eb_templaterelation (fpkid bigint primary key, fid bigint, fbasedataid bigint default 0);
create table t_eb_dimensionrelation (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100));
create table t_eb_dimensionrelation_e (fentryid bigint primary key, fid bigint, fdimension bigint default 0,
    fdimproperty bigint default 0, fseq int default 0);
create table t_eb_dimensionrelation_v (fpkid bigint primary key, fentryid bigint, fbasedataid bigint default 0);
alter table t_eb_reportprocess add column ftemplate bigint default 0;
alter table t_eb_reportprocess add column fstatus varchar(10);
-- budget control
create table t_eb_billfield (fid bigint primary key, fnumber varchar(100), fname varchar(255), ffieldalias varchar(255));
create table t_eb_bgcontroldefault (fid bigint primary key, ffieldtable varchar(100), fsimplefield boolean default false,
    forgfieldid bigint default 0, fperiodfieldid bigint default 0, fmulticontrol boolean default false);
create table t_eb_adddimmaterule (fid bigint primary key, fnumber varchar(100), fbillid bigint default 0);
create table t_eb_adddimmaterule_card (fentryid bigint primary key, fid bigint, fentityfieldid bigint default 0,
    faccountfieldid bigint default 0, fyearfieldid bigint default 0, fcurrencyfieldid bigint default 0,
    fentityfieldextid bigint default 0, faccountfieldextid bigint default 0, fcurrencyfieldextid bigint default 0,
    fuserdefined1fieldid bigint default 0, fuserdefined2fieldid bigint default 0, fuserdefined3fieldid bigint default 0,
    fuserdefined4fieldid bigint default 0, fuserdefined5fieldid bigint default 0, fuserdefined6fieldid bigint default 0,
    fuserdefined1fieldextid bigint default 0, fuserdefined2fieldextid bigint default 0, fuserdefined3fieldextid bigint default 0,
    fuserdefined4fieldextid bigint default 0, fuserdefined5fieldextid bigint default 0, fserqfilter varchar(10000),
    fqfilter varchar(10000));
create table t_eb_dimmaterulevalue (fid bigint primary key, fdetailid bigint default 0, ftype varchar(50),
    foperation varchar(50), fvaluefield varchar(255));
create table t_eb_bgcontrolprocess (fid bigint primary key, fnumber varchar(100), fname varchar(255));
create table t_eb_bgcontrolprocessentry (fentryid bigint primary key, fid bigint, fbillid bigint default 0,
    frunoperation varchar(100), frunvalue varchar(255), ftakeoperation varchar(100), ftakevalue varchar(255),
    fserqfilter varchar(10000), fwriteoffschemeid bigint default 0);
create table t_eb_bgcontrolprocessorg (fid bigint primary key, forgid bigint default 0, fcontrolprocessid bigint default 0);
create table t_eb_writeoffscheme_pro (fid bigint primary key, fnumber varchar(100), fname varchar(255));
create table t_eb_writeoffinfo (fentryid bigint primary key, fid bigint, fwriteoffbillid bigint default 0,
    fwriteofftype varchar(50), fwriteoffsourcebillid bigint default 0, fwriteoffentryid bigint default 0,
    fwriteoffvalueid bigint default 0, fwriteoffsourcebillentryid bigint default 0);
create table t_eb_structofyear (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_structofperiod (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1,
    fisleaf boolean default true, fseq int default 0, fdataset bigint default 0, faggoprt varchar(10), fstoragetype varchar(10));
create table t_eb_controlversion (fid bigint primary key, fmodelid bigint default 0, fbussmodelid bigint default 0,
    fversionid bigint default 0, facversionid bigint default 0, faudittrailid bigint default 0, fdatatypeid bigint default 0,
    fstartdate timestamp, fenddate timestamp);
create table t_eb_bgcontrolrecord (fid bigint primary key, fentitynumber varchar(100), fbizid varchar(100),
    fbiznumber varchar(100), famount decimal(23,10), fcreator bigint default 0, fcreatetime timestamp, foperation varchar(50),
    fsettingid bigint default 0, foccperiod bigint default 0, fmodelid bigint default 0, freqorgunit bigint default 0,
    freqaccount bigint default 0, fentitymember bigint default 0, faccountmember bigint default 0,
    fbudgetperiodmember bigint default 0, fyearmember bigint default 0, fperiodmember bigint default 0,
    fscenariomember bigint default 0, fprocessmember bigint default 0, fcurrencymember bigint default 0,
    fversionmember bigint default 0, fdatatypemember bigint default 0, fchangetypemember bigint default 0,
    faudittrailmember bigint default 0, finternalcompanymember bigint default 0, fmetricmember bigint default 0,
    fuserdefined1 bigint default 0, fuserdefined2 bigint default 0, fuserdefined3 bigint default 0,
    fuserdefined4 bigint default 0, fuserdefined5 bigint default 0, fuserdefined6 bigint default 0, focctype varchar(50),
    fbgmemberjson varchar(4000), frefbizid varchar(100), fentryid varchar(100), frequestid varchar(100), fstatus varchar(10),
    fwriteofftype varchar(50), frefentryid varchar(100), fserialtextjson varchar(4000), freqdate timestamp);
create table t_eb_bgcontrolsetting (fid bigint primary key, fmodelid bigint default 0, fbussmodelid bigint default 0,
    faccountid bigint default 0, fcontroltype varchar(20) default 'MONTH', fisaddup boolean default false,
    fisbeyond boolean default false, fgroupno int default 0, fgroupid bigint default 0, fgroupname varchar(255),
    frulenumber varchar(100));
alter table t_eb_adddimmaterule_card add column fonlycontrolsuit boolean default false;
alter table t_eb_bgcontrolsetting add column fgroupaccountid bigint default 0;
create table t_eb_bgcontroldim (fid bigint primary key, fmodelid bigint default 0, fbussmodelid bigint default 0,
    fdimensionid bigint default 0);

-- rules and examine
create table t_eb_bizruleset (fid bigint primary key, fmodel bigint default 0, fnumber varchar(100), fname varchar(255),
    fbizctrlrangeid bigint default 0, fdescription varchar(2000), fstatus varchar(10) default '0', fexecuterange varchar(20),
    fmaindimensionid bigint default 0, fbizmodels varchar(2000), frulebatch bigint default 0, fusescope varchar(100000),
    fruleview varchar(4000), fnotleafstoredim varchar(4000), fdefinedconfig varchar(4000), fifhasnotparam varchar(10),
    fformulastring varchar(100000), fformulastringforparse varchar(100000), fformulashow varchar(100000),
    fperiodoffset int default 0, findex int default 0, fcreater bigint default 0, fcreatedate timestamp,
    fmodifier bigint default 0, fmodifydate timestamp);
create table t_eb_bizruleformulaacc (fpkid bigint primary key, fruleid bigint default 0, fmemberkey varchar(100),
    faccountid bigint default 0, fdimenstionjsonfix varchar(100000), fdimenstionjsonvar varchar(100000),
    fisleft varchar(10) default '0', fmemberid bigint default 0, faggtype varchar(20), fperiodshift int default 0);
create table t_eb_rulefunction (fid bigint primary key, fruleid bigint default 0, ffunctiontype varchar(50),
    ffunctionkey varchar(100), ffunctionshowstr varchar(4000), ffunctioninfostr varchar(100000));
create table t_eb_rulebatch (fid bigint primary key, fmodel bigint default 0, fnumber varchar(100), fdataset bigint default 0,
    fbizctrlrange bigint default 0, fruletemplate varchar(100000), fruleview varchar(4000), fcreater bigint default 0,
    fcreatedate timestamp, fmodifier bigint default 0, fmodifydate timestamp);
create table t_eb_rulebatch_l (fpkid varchar(50) primary key, fid bigint, flocaleid varchar(20), fname varchar(255));
create table t_eb_rulebatchrelation (fid bigint primary key, frulebatch bigint default 0, frule bigint default 0,
    fscope varchar(100000));
create table t_eb_examine (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100), fname varchar(255),
    fexplain varchar(2000), fremarkcolor varchar(50), fformula varchar(100000), fformulaextend varchar(100000),
    frangediminfo varchar(100000), fdimsetinfo varchar(4000), fstatus varchar(10) default '0', ffailoverway varchar(20),
    ffailoverval varchar(100), fcheckinfluence varchar(20), fmaindimension varchar(255), fgroup bigint default 0,
    fcreater bigint default 0, fcreatedate timestamp, fmodifier bigint default 0, fmodifydate timestamp);
create table t_eb_examine_relation (fpkid bigint primary key, fid bigint, fbasedataid bigint default 0);
create table t_eb_examine_temp (fpkid bigint primary key, fid bigint, fbasedataid bigint default 0);
create table t_eb_examinecategory (fid bigint primary key, fmodelid bigint default 0, fname varchar(255), fcode varchar(100),
    fparentid bigint default 0, fseq int default 0, flevel int default 0, fisleaf varchar(10), fbusinessmodel bigint default 0,
    fsyncstatus varchar(10), frangediminfo varchar(100000), fcreatorid bigint default 0, fcreatetime timestamp,
    fmodifierid bigint default 0, fmodifytime timestamp);
create table t_eb_examine_memberscope (fentryid bigint primary key, fid bigint, fseq int default 0,
    fmemberscope varchar(100000), fdimname varchar(255), fdimnumber varchar(100), fscopemodifier bigint default 0,
    fscopemodifytime timestamp);
create table t_eb_periodvariable (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255));

-- ERP exchange
alter table t_eb_dimension add column fshortnumber varchar(50);
alter table t_eb_dimension add column ffieldmapped varchar(50);
alter table t_eb_structofmetric add column fdatatype varchar(10);
alter table t_eb_structofmetric add column fstoragenodetail boolean default false;
create table t_eb_dimensionview_group (fid bigint primary key, fmodelid bigint default 0, fdimensionid bigint default 0,
    fnumber varchar(100), fname varchar(255), fparentid bigint default 0);
alter table t_eb_dimensionview add column fviewgroupid bigint default 0;
alter table t_eb_dimensionview add column fdseq int default 0;
alter table t_eb_erp_mappingrelation add column foriginbizid bigint default 0;
alter table t_eb_erp_mappingrelation add column foriginbiznumber varchar(100);
alter table t_epbs_mcstrategy add column faddsub char(1) default '1';

-- adjustment, central approval, version copy
create table t_eb_versioncopyrecord (fid bigint primary key, fmodelid bigint default 0, fexecutorid bigint default 0,
    fexecutetime timestamp, fiscancel boolean default false, fexecuteparam varchar(2000), fdimmemberjson varchar(100000),
    fentitytext varchar(255), fentitynum varchar(100));
create table t_eb_versioncopyrecord_ent (fentryid bigint primary key, fid bigint, fseq int default 0, fentityid bigint default 0);
create table t_eb_bgmddatalock (fid bigint primary key, fmodelid bigint default 0, fbizmodelid bigint default 0,
    flockscope varchar(100000));
alter table t_eb_reportprocess add column fentity bigint default 0;
alter table t_eb_reportprocess add column fperiod bigint default 0;
alter table t_eb_reportprocess add column fversion bigint default 0;
alter table t_eb_reportprocess add column fdatatype bigint default 0;
create table t_eb_reportprocessquote (fid bigint primary key, fmodelid bigint default 0, freportprocess bigint default 0,
    fprocesstype varchar(10), freportortask bigint default 0, fsource bigint default 0, fsource2 bigint default 0,
    fsource3 bigint default 0, fassigntime timestamp, finvalid boolean default false);

-- member quotes: a quoted member (or variable, property, property value, view) of a dimension, and the resources
-- (templates, views) that quote it with a range, a view and extra data
create table t_eb_memberquote (fid bigint primary key, fmodelid bigint default 0, fdatasetid bigint default 0,
    fdimensionid bigint default 0, fmemberid bigint default 0, ftype varchar(10), fstatus char(1) default '0');
create table t_eb_memberquoteentry (fentryid bigint primary key, fquoteid bigint default 0, fsourceid bigint default 0,
    fsourcetype int default 0, frange varchar(20), fviewid bigint default 0, fext varchar(2000));

-- permissions
create table t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(100));
create table t_perm_permitem (fid varchar(36) primary key, fnumber varchar(100));
create table t_perm_userperm (fid varchar(36) primary key, fuserid bigint default 0, forgid bigint default 0);
create table t_perm_userpermdetail (fentryid varchar(36) primary key, fid varchar(36), fseq int default 0,
    fcontrolmode varchar(10), fpermitemid varchar(36), fentitytypeid varchar(100), fbizappid varchar(36), fsource varchar(10),
    fbizroleid bigint default 0, fuserid bigint default 0, fdimtype varchar(100), fdimid bigint default 0,
    fisincludesub char(1) default '0', fcreatorid bigint default 0, fcreatetime timestamp, fmodifierid bigint default 0,
    fmodifytime timestamp);
alter table t_eb_modelpermentry add column fetype varchar(20) default 'user';
create table t_sec_usergroup (fid bigint primary key, fnumber varchar(100), fname varchar(255));
alter table t_eb_dimensionview_group add column fdefaultview bigint default 0;
create table t_eb_applytemplate (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100), fname varchar(255));
create table t_eb_membpermrecord (fid bigint primary key, fmodelid bigint default 0, fbizmodelid bigint default 0,
    fdimension varchar(500), fuserid bigint default 0, fpermgroup varchar(20), fmodifierid bigint default 0, fmodifytime timestamp);
create table t_eb_membpermdetail (fentryid bigint primary key, fid bigint, fmemberid bigint default 0, fviewid bigint default 0,
    fpermval int default 0, fseq int default 0, fismember char(1) default '1', fdimindex int default 0);
create table t_eb_membpermlog (fid bigint primary key, fmodelid bigint default 0, fuserid bigint default 0,
    fdimension varchar(500), foptype varchar(20), frowcount int default 0, fcreatorid bigint default 0, fcreatetime timestamp);
create table t_eb_templateperm (fid bigint primary key, fmodelid bigint default 0, fusertype varchar(20), fuserid bigint default 0,
    ftemplatetype varchar(10), ftemplateid bigint default 0, fapplytemplateid bigint default 0, fviewgroupid bigint default 0,
    fviewid bigint default 0, fentitytype varchar(100), fentityid bigint default 0, fentity_range int default 10,
    fisexclude char(1) default '0', fsign_key varchar(200), fversion varchar(10), fcreator bigint default 0,
    fcreatetime timestamp, fmodifier bigint default 0, fmodifydate timestamp);

-- rules, examine checks, integration, canvas
create table t_eb_analysiscanvas_box (fid bigint primary key, fcanvasid bigint default 0, fname varchar(255),
    fstatus varchar(10) default '0', ftype varchar(10), fbseq int default 0);
create table t_eb_analysiscanvas_boxdata (fid bigint primary key, fboxid bigint default 0, fdata varchar(100000));
create table t_eb_analysiscanvas_comment (fid bigint primary key, fboxid bigint default 0, fcontent varchar(4000));
create table t_eb_analysiscanvas_dataset (fid bigint primary key, fcanvasid bigint default 0, fdatasetid bigint default 0,
    fcubenumber varchar(100), fseq int default 0);
alter table t_eb_periodvariable add column fgrouptype varchar(10) default '1';
alter table t_eb_periodvariable add column fparentid bigint default 0;

-- ERP distribution
create table t_epbs_mcsnapshot (fid bigint primary key, fbatchid bigint default 0, fschemeid bigint default 0,
    fstrategynum varchar(50), fentitynumber varchar(100), fbizid bigint default 0, fdata clob, fbigtext clob);
alter table t_eb_viewmember add column fmembersource varchar(10);
alter table t_eb_viewmember add column frefview bigint default 0;
alter table t_eb_viewmember add column flongnumber varchar(1000);
alter table t_eb_viewmember add column flevel int default 1;
alter table t_eb_viewmember add column fstatus char(1) default 'C';
alter table t_eb_viewmember add column fenable char(1) default '1';
alter table t_eb_viewmember add column fmergernode char(1) default '0';
alter table t_eb_viewmember add column fisinnerorg char(1) default '0';
alter table t_eb_viewmember add column fisouterorg char(1) default '0';
alter table t_eb_viewmember add column fisoffsetentry char(1) default '0';
alter table t_eb_viewmember add column fsimplename varchar(255);
alter table t_eb_viewmember add column fdisable char(1) default '0';
alter table t_eb_viewmember add column fshownumber varchar(100);
alter table t_eb_viewmember add column fcurrency bigint default 0;
alter table t_eb_viewmember add column fshowchildren char(1) default '1';
alter table t_eb_viewmember add column fshowself char(1) default '1';
alter table t_eb_viewmember add column fmodifier bigint default 0;
alter table t_eb_viewmember add column fmodifydate timestamp;
alter table t_eb_structofaccount add column fmembersource varchar(10);
alter table t_eb_structofaccount add column fshownumber varchar(100);
alter table t_eb_structofaccount add column fstatus char(1) default 'C';
alter table t_eb_structofaccount add column fenable char(1) default '1';
alter table t_eb_structofaccount add column fdescription varchar(500);
alter table t_eb_structofaccount add column fdseq int default 0;
alter table t_eb_structofaccount add column fsimplename varchar(255);
alter table t_eb_structofaccount add column fdisable char(1) default '0';
alter table t_eb_structofaccount add column faccounttype varchar(10);
alter table t_eb_structofaccount add column fdrcrdirect varchar(10);
alter table t_eb_structofaccount add column fisrelated char(1) default '0';
alter table t_eb_structofaccount add column frelatedaccountid bigint default 0;
alter table t_eb_structofaccount add column fpartindex varchar(50);
alter table t_eb_structofaccount add column fctformula varchar(1000);
alter table t_eb_structofaccount add column fctview bigint default 0;
alter table t_eb_structofaccount add column fctmember bigint default 0;
alter table t_eb_structofaccount add column fdatatype varchar(10);
create table t_eb_accountmetric (fentryid bigint primary key, fid bigint, fmetric bigint default 0,
    fmetricdescription varchar(500), fskip char(1) default '0', fdatabytime char(1) default '0',
    fistopoly char(1) default '0', fchange char(1) default '0');
create table t_eb_accountdimmember (fentryid bigint primary key, fid bigint, fdimnumber varchar(100),
    fmembernumber varchar(100), fsource varchar(10), fdimid bigint default 0, fmemberid bigint default 0);
create table t_eb_accountdefdim (fentryid bigint primary key, fid bigint, fdefindimsensionid bigint default 0);
alter table t_eb_structofdatetype add column fmembersource varchar(10);
alter table t_eb_structofdatetype add column fshownumber varchar(100);
alter table t_eb_structofdatetype add column fstatus char(1) default 'C';
alter table t_eb_structofdatetype add column fenable char(1) default '1';
alter table t_eb_structofdatetype add column fdescription varchar(500);
alter table t_eb_structofdatetype add column fdseq int default 0;
alter table t_eb_structofdatetype add column fsimplename varchar(255);
alter table t_eb_structofdatetype add column fdisable char(1) default '0';
alter table t_eb_structofdatetype add column fedittype varchar(10);
alter table t_eb_structofdatetype add column fdataversion bigint default 0;
alter table t_eb_structofdatetype add column fdatestart timestamp;
alter table t_eb_structofdatetype add column fbizmodelid bigint default 0;
alter table t_eb_structoficentity add column fmembersource varchar(10);
alter table t_eb_structoficentity add column fshownumber varchar(100);
alter table t_eb_structoficentity add column fstatus char(1) default 'C';
alter table t_eb_structoficentity add column fenable char(1) default '1';
alter table t_eb_structoficentity add column fdescription varchar(500);
alter table t_eb_structoficentity add column fdseq int default 0;
alter table t_eb_structoficentity add column fsimplename varchar(255);
alter table t_eb_structoficentity add column fdisable char(1) default '0';
alter table t_eb_structoficentity add column fshowchildren char(1) default '1';
alter table t_eb_structofbudgetperiod add column fmembersource varchar(10);
alter table t_eb_structofbudgetperiod add column fshownumber varchar(100);
alter table t_eb_structofbudgetperiod add column fstatus char(1) default 'C';
alter table t_eb_structofbudgetperiod add column fenable char(1) default '1';
alter table t_eb_structofbudgetperiod add column fdescription varchar(500);
alter table t_eb_structofbudgetperiod add column fdseq int default 0;
alter table t_eb_structofbudgetperiod add column fsimplename varchar(255);
alter table t_eb_structofbudgetperiod add column fdisable char(1) default '0';
alter table t_eb_structofbudgetperiod add column feffmonth int default 0;
alter table t_eb_structofbudgetperiod add column feffday int default 0;
alter table t_eb_structofbudgetperiod add column fexpmonth int default 0;
alter table t_eb_structofbudgetperiod add column fexpday int default 0;
alter table t_eb_structofbudgetperiod add column feffdate timestamp;
alter table t_eb_structofbudgetperiod add column fexpdate timestamp;
alter table t_eb_structofent add column fmembersource varchar(10);
alter table t_eb_structofent add column fcurrencyid bigint default 0;
alter table t_eb_structofversion add column fmembersource varchar(10);
alter table t_eb_structofversion add column fshownumber varchar(100);
alter table t_eb_structofversion add column fstatus char(1) default 'C';
alter table t_eb_structofversion add column fenable char(1) default '1';
alter table t_eb_structofversion add column fdescription varchar(500);
alter table t_eb_structofversion add column fdseq int default 0;
alter table t_eb_structofversion add column fsimplename varchar(255);
alter table t_eb_structofversion add column fdisable char(1) default '0';
alter table t_eb_structofversion add column fvtype varchar(10);
alter table t_eb_structofversion add column fisactual char(1) default '0';
alter table t_eb_structofcurrency add column fmembersource varchar(10);
alter table t_eb_structofchangetype add column fmembersource varchar(10);
alter table t_eb_structofaudittrial add column fmembersource varchar(10);
alter table t_eb_structofmetric add column fmembersource varchar(10);
alter table t_eb_structofdefined add column fmembersource varchar(10);
alter table t_eb_structofyear add column fmembersource varchar(10);
alter table t_eb_structofperiod add column fmembersource varchar(10);
alter table t_eb_memberpropertyvalue add column fseq int invisible default 0;
alter table t_eb_templatecatalog add column fmodelorg bigint default 0;
alter table t_eb_templatecatalog add column fmasterid bigint default 0;
alter table t_eb_templatecatalog add column fenable char(1) default '1';
alter table t_eb_templatecatalog add column fstatus char(1) default 'C';
create table t_eb_mobreportconfig (fid bigint primary key, ftemplate bigint default 0, fnumber varchar(100), fmobconfig clob);
alter table t_eb_templatepart add column fmodelid bigint default 0;
alter table t_eb_templatepart add column fstatus char(1) default 'C';
alter table t_eb_templatepart add column fenable char(1) default '1';
alter table t_eb_dimpropertysetting add column fnumber varchar(100);
alter table t_eb_dimpropertysetting add column fstatus char(1) default 'C';
alter table t_eb_dimpropertysetting add column fenable char(1) default '1';
alter table t_eb_dimpropertysetting add column farearange varchar(100);
create table t_eb_setexclusive (fid bigint primary key, fmodel bigint default 0, ftemplate bigint default 0, fdimension bigint default 0);

-- data integration
create table t_eb_integration (fid bigint primary key, fnumber varchar(100), fname varchar(255), fstatus char(1) default '1',
    fintegrationtype varchar(10), fscheme varchar(10), fmodelid bigint default 0, fdatasetid bigint default 0,
    fbizmodelid bigint default 0, ftriggerid bigint default 0, fsrcmetrictype varchar(10), fsrcsinglemetric varchar(255),
    fexeruletype varchar(10), fsrcmodelid bigint default 0, fsrcdatasetid bigint default 0);
create table t_eb_integration_dimmap (fentryid bigint primary key, fid bigint, fsource varchar(100), ftarget varchar(100),
    fmembermapid bigint default 0);
create table t_eb_integration_metmap (fentryid bigint primary key, fid bigint, fmetricsource varchar(255), fmetrictarget varchar(100));
create table t_eb_integration_range (fentryid bigint primary key, fid bigint, fdimnumber varchar(100));
create table t_eb_integration_rulecase (fentryid bigint primary key, fid bigint, frulecaseid bigint default 0,
    fcaserangeid bigint default 0, frangeconditionjson varchar(4000));
create table t_eb_integration_membmap (fid bigint primary key, fmapid bigint default 0, fsource varchar(100), ftarget varchar(100));
create table t_eb_integrationlog (fid bigint primary key, factionid bigint default 0, fintegrationid bigint default 0,
    fstatus varchar(10), fscope varchar(4000), fexeruletype varchar(10), fsuccesscount int default 0, ffailcount int default 0,
    fisynccount int default 0, fmessage varchar(4000), fcreaterfield bigint default 0, fcreatedatefield timestamp,
    fmodifydatefield timestamp);
create table t_eb_integration_logdet (fid bigint primary key, fintegrationid bigint default 0, flogid bigint default 0,
    ffailmsg varchar(255), fdatajson varchar(4000), fcreatedatefield timestamp);

-- examine checks and report bills
create table t_eb_reportvarvalue (fid bigint primary key, fmodelid bigint default 0, fprocesstype varchar(10),
    fsourceid bigint default 0, fdimnumber varchar(100), fvarnumber varchar(100), fvarname varchar(255), fvalue varchar(100));
alter table t_sec_user add column fdepartmentid bigint default 0;
alter table t_sec_user add column fposition varchar(100);
alter table t_sec_user add column fcompany bigint default 0;
create table t_org_org (fid bigint primary key, fnumber varchar(100), fname varchar(255));
create table t_eb_approvaltypeentity (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100),
    fname varchar(255), fisdefault char(1) default '0', fcentralsplit char(1) default '0');
create table t_eb_approvetypeallot (fid bigint primary key, fmodelid bigint default 0, fbizmodelid bigint default 0);
create table t_eb_approvetypeallotentry (fentryid bigint primary key, fid bigint, fapprovetypeid bigint default 0,
    fentityid bigint default 0, fentityrange int default 10, ftemplateid bigint default 0);
create table t_eb_bailorg (fid bigint primary key, fmodelid bigint default 0, forgnumber varchar(100),
    fdefaultbailid bigint default 0);
create table t_eb_approvebill (fid bigint primary key, fbillno varchar(100), fmodelidid bigint default 0,
    fbizmodelidid bigint default 0, feborgidid bigint default 0, forgviewidid bigint default 0, fdim_periodid bigint default 0,
    fdim_datatypeid bigint default 0, fdim_versionid bigint default 0, fsource bigint default 0, frptprocesstype varchar(10),
    fapprovetype bigint default 0, fcommittype varchar(10), fselectorg bigint default 0, feborgmasterid bigint default 0,
    fcreaterid bigint default 0, fcreatedate timestamp, fmodifier bigint default 0, fmodifydate timestamp,
    fhandler bigint default 0, fdealdate timestamp, fapproveinfo varchar(2000), fbillstatus char(1),
    fcreateorgid bigint default 0, fdepartment bigint default 0, fposition varchar(100), fbilltype varchar(10),
    fsplitbilltype varchar(10), fcentralbilltype varchar(10), fsortval varchar(1000));
create table t_eb_approvebillentry (fentryid bigint primary key, fid bigint, fseq int default 0, ftempid bigint default 0);
create table t_eb_approvebill_bailorg (fentryid bigint primary key, fid bigint, fseq int default 0, fbail_org bigint default 0);
create table t_eb_rptsubmitrecord (fid bigint primary key, fbatchno varchar(100), fsubmitresult char(1),
    fsubmitmsg varchar(1000), freportid bigint default 0, fbillnumber varchar(100), ftemplatenumber varchar(100),
    forgnumber varchar(100), fperiodnumber varchar(100), fversionnumber varchar(100), fdatatypenumber varchar(100),
    fschemenumber varchar(100), freportstate varchar(10), fsubmituser bigint default 0, fsubmitdate timestamp);
create table t_eb_receive_data (fid bigint primary key, fbatchid bigint default 0, ftenantinfo varchar(100), fentitynumber varchar(100),
    foriginbizid bigint default 0, forigindatanumber varchar(100), forigindataname varchar(255), ftargetbiznumber varchar(100),
    ftargetbizname varchar(255), ftips varchar(10), fstatus varchar(10), fmodifier bigint default 0, fmodifytime timestamp, fseq int default 0);
create table t_epbs_mcschemenotice (fid bigint primary key, fschemeid bigint default 0, fbatchid bigint default 0, ftarmodelid bigint default 0,
    ftarbizmodelid bigint default 0, ftenantinfo varchar(100), fstatus varchar(10));
alter table t_eb_erp_mappingrelation add column fcreatetime timestamp;
alter table t_eb_accountmetric add column fseq int default 0;
alter table t_eb_dimpropertysetting add column fname varchar(255);
alter table t_eb_dimpropertysetting add column fcreatorid bigint default 0;
alter table t_eb_dimpropertysetting add column fmodifierid bigint default 0;
alter table t_eb_dimpropertysetting add column fcreatetime timestamp;
alter table t_eb_dimpropertysetting add column fmodifytime timestamp;
alter table t_eb_dimpropertysubentry add column fdseq int default 0;
alter table t_eb_dimpropertysubentry add column faddmustinput char(1) default '0';
alter table t_eb_structofaccount add column fcreatorid bigint default 0;
alter table t_eb_structofaccount add column fcreatetime timestamp;
alter table t_eb_structofaccount add column fmodifierid bigint default 0;
alter table t_eb_structofaccount add column fmodifytime timestamp;
alter table t_eb_structofaccount add column fctmemberid varchar(50);
alter table t_eb_structofaccount add column frelatedaccount bigint default 0;
create table t_eb_structofaccount_l (fpkid varchar(50) primary key, fid bigint, flocaleid varchar(10), fname varchar(255), fdescription varchar(500), fsimplename varchar(255));
alter table t_eb_structofdatetype add column fcreatorid bigint default 0;
alter table t_eb_structofdatetype add column fcreatetime timestamp;
alter table t_eb_structofdatetype add column fmodifierid bigint default 0;
alter table t_eb_structofdatetype add column fmodifytime timestamp;
alter table t_eb_structofdatetype add column fdateofstart timestamp;
alter table t_eb_structofdatetype add column fbizmodel bigint default 0;
create table t_eb_structofdatetype_l (fpkid varchar(50) primary key, fid bigint, flocaleid varchar(10), fname varchar(255), fdescription varchar(500), fsimplename varchar(255));
alter table t_eb_structoficentity add column fcreatorid bigint default 0;
alter table t_eb_structoficentity add column fcreatetime timestamp;
alter table t_eb_structoficentity add column fmodifierid bigint default 0;
alter table t_eb_structoficentity add column fmodifytime timestamp;
create table t_eb_structoficentity_l (fpkid varchar(50) primary key, fid bigint, flocaleid varchar(10), fname varchar(255), fdescription varchar(500), fsimplename varchar(255));
create table t_eb_viewmember_l (fpkid varchar(50) primary key, fid bigint, flocaleid varchar(10), fname varchar(255), fsimplename varchar(255));
alter table t_eb_template add column fname varchar(255);
alter table t_eb_template add column fusage varchar(50);
alter table t_eb_template add column fcreateorgid bigint default 0;
alter table t_eb_template add column fgroup bigint default 0;
alter table t_eb_template add column fsequence int default 0;
alter table t_eb_template add column feffectivedate timestamp;
alter table t_eb_template add column fdataunit varchar(10);
alter table t_eb_template add column fvarbaseforeb varchar(10);
alter table t_eb_template add column frptgroup bigint default 0;
alter table t_eb_template add column fspreadserial clob;
alter table t_eb_template add column frulegroup bigint default 0;
alter table t_eb_template add column ftempversion varchar(50);
alter table t_eb_template add column fisrelation char(1) default '0';
alter table t_eb_template add column fdimrelationid bigint default 0;
alter table t_eb_template add column fdimmemdefaultdisplaytype varchar(10);
alter table t_eb_template add column ffloatcalculate char(1) default '0';
alter table t_eb_template add column fsyncstatus varchar(10);
alter table t_eb_template add column fsyncdate timestamp;
alter table t_eb_template add column fsyncmainnumber varchar(100);
alter table t_eb_template add column frunrulewhenopen char(1) default '0';
alter table t_eb_template add column frunexaminewhenopen char(1) default '0';
alter table t_eb_template add column frptreadonly char(1) default '0';
alter table t_eb_template add column fsynccalcrule char(1) default '0';
alter table t_eb_template add column fversion int default 0;
alter table t_eb_template add column fvirtualmodeswitch char(1) default '0';
alter table t_eb_templatecatalog add column fname varchar(255);
alter table t_eb_templatecatalog add column ffullname varchar(1000);
alter table t_eb_templatecatalog add column fcreatorid bigint default 0;
alter table t_eb_templatecatalog add column fcreatetime timestamp;
alter table t_eb_templatecatalog add column fmodifierid bigint default 0;
alter table t_eb_templatecatalog add column fmodifytime timestamp;
alter table t_eb_templatecatalog add column fsyncstatus varchar(10);
alter table t_eb_templatecatalog add column fsyncdate timestamp;
alter table t_eb_templatepart add column fname varchar(255);
alter table t_eb_templatepart add column fcreatorid bigint default 0;
alter table t_eb_templatepart add column fcreatetime timestamp;
alter table t_eb_templatepart add column fmodifierid bigint default 0;
alter table t_eb_templatepart add column fmodifytime timestamp;
alter table t_eb_templatestyle add column fname varchar(255);
alter table t_eb_templatestyle add column fcreaterfield bigint default 0;
alter table t_eb_templatestyle add column fmodifierfield bigint default 0;
alter table t_eb_templatestyle add column fcreatedatefield timestamp;
alter table t_eb_templatestyle add column fmodifydatefield timestamp;
alter table t_eb_weavedescentity add column fcreater bigint default 0;
alter table t_eb_weavedescentity add column fmodifier bigint default 0;
alter table t_eb_weavedescentity add column fcreatedate timestamp;
alter table t_eb_weavedescentity add column fmodifydate timestamp;
create table t_eb_applicationscenario (fid bigint primary key, fnumber varchar(100), fname varchar(255));
create table t_eb_scenarioentry (fentryid bigint primary key, fid bigint, fseq int default 0, fappscenarioid bigint default 0);

-- central approval split, fixed-template members
alter table t_eb_approvebill add column fauditnode varchar(100);
alter table t_eb_approvebill add column faudittype varchar(10);
alter table t_eb_approvebill add column fparentbillid bigint default 0;
alter table t_eb_approvebill add column fcentralorg bigint default 0;
alter table t_eb_approvebill add column fcentralbailorg bigint default 0;
alter table t_eb_approvebill add column fsplitversion int default 0;
alter table t_eb_approvebill add column fapprovaltype bigint default 0;
alter table t_eb_approvebill add column fapprovetypeversion bigint default 0;
create table t_eb_approvebill_central (fentryid bigint primary key, fid bigint, fseq int default 0, fcentralschema bigint default 0);
create table t_eb_approvaltype_central (fentryid bigint primary key, fid bigint, fseq int default 0, fcentralschema bigint default 0);
create table t_eb_centralschema (fid bigint primary key, fmodelid bigint default 0, fnumber varchar(100), fname varchar(255),
    fbudgetorg bigint default 0, fbudgetorgview bigint default 0);
create table t_eb_centralrelation (fid bigint primary key, fschema bigint default 0, fcentralorg bigint default 0);
create table t_eb_centralrelation_dim (fentryid bigint primary key, fid bigint, fseq int default 0, fdimnumber varchar(100),
    fnumber varchar(100), fmemberid bigint default 0, fviewid bigint default 0, fisprop char(1) default '0');
create table t_eb_centralrelationshot (fid bigint primary key, fbill bigint default 0, fschema bigint default 0,
    fcentralorg bigint default 0, fdiminfo varchar(4000));

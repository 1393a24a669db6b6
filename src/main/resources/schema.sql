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

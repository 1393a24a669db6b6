/*
 * Reads and writes the per-model forecast parameter row of "eb_predict_param", holding data type,
 * version, sample length, model to use, request type and a show flag. Reads use
 * BusinessDataServiceHelper's cached single load on the shared field list. save finds the model's
 * row and either creates or updates it inside a transaction. The service is one lazily created
 * instance behind a holder class.
 */
package kd.epm.eb.business.forecast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 *	预测参数配置服务类
 */
public class PredictParamService {
	private static final Log log = LogFactory.getLog(PredictParamService.class);
	private static final String ENTITY_NAME = "eb_predict_param";
	
	private static class InnerClass{
        private static final PredictParamService instance = new PredictParamService();
    }
    
    public static PredictParamService getInstance(){
        return InnerClass.instance;
    }
	
    private PredictParamService(){}
    
    private final String selectFields = "model, datatype, version, samplelen, usemodel, reqtype, show";
    /**
     * 查询指定模型ID的预测参数配置
     * @param modelId 模型ID
     * @return 预测参数配置数据
     */
	public DynamicObject query(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId);
		// query and loadSingle run the identical cached lookup by model, so either can be used by
		// callers.
		return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, selectFields, qFilter.toArray());
	}
	
	/**
     * 查询指定模型ID的预测参数配置
     * @param modelId 模型ID
     * @return 预测参数配置数据
     */
	public DynamicObject loadSingle(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId);
		return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, selectFields, qFilter.toArray());
	}
	
	public boolean isShow(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObject dyObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, selectFields, qFilter.toArray());
		// A model with no configuration row counts as not shown.
		if(dyObj==null){
			return false;
		}
		return dyObj.getBoolean("show");
	}
	
	/**
     * 保存预测参数配置, 如果数据库没有数据, 则新增一条, 否则更新对应的数据
     * @param modelId 模型ID
     * @param dataTypeId 数据类型ID
     * @param versionId 版本ID
     * @param sampleLen 预测样本长度
     * @param useModel 使用模型
     * @param reqType 请求类型
     * @param showFlag 是否显示
     * @return 修改后的配置ID
     */
	public Long save(Long modelId, Long dataTypeId, Long versionId, Integer sampleLen, String useModel, String reqType, Boolean showFlag){
	    QFilter qFilter = new QFilter("model", "=", modelId);
        // Only the id is fetched to choose between insert and update. A missing row or an empty id
        // creates a new row with a freshly generated id; otherwise the full row is loaded and
        // every field below is overwritten.
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY_NAME, "id", qFilter.toArray());
	    DynamicObject dynamicObject;
	    if(param == null || IDUtils.isNull(param.getLong("id"))){
            // 新增
            Long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("id", id);
        }else{
            // 编辑
            dynamicObject = BusinessDataServiceHelper.loadSingle(param.getLong("id"), ENTITY_NAME);
        }
		dynamicObject.set("model", modelId);
		dynamicObject.set("datatype", dataTypeId);
		dynamicObject.set("version", versionId);
		dynamicObject.set("samplelen", sampleLen);
		dynamicObject.set("usemodel", useModel);
		dynamicObject.set("reqtype", reqType);
		dynamicObject.set("show", showFlag);
		dynamicObject.set("modifier", UserUtils.getUserId());
		dynamicObject.set("modifydate", TimeServiceHelper.now());


        // A failure marks the transaction for rollback and is rethrown as KDBizException with the
        // original message. On success, the id set above, new or existing, is returned.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(),e);
                throw new KDBizException(e.getMessage());
            }
        }
        return dynamicObject.getLong("id");
	}

}

/*
 * Builds the user-facing messages for this module by loading localized text through ResManager,
 * each message identified by a resource key and a resource project. Methods returning String give
 * text already resolved to one language. The two returning ILocaleString give a locale-aware value
 * instead. Methods with parameters fill numbered placeholders in the loaded pattern. The void
 * check methods build a message and throw it as a KDBizException, leaving the decision to fail to
 * the caller.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class BusinessTipUtils {

    /**
     * Returns an ILocaleString rather than a resolved String, so the result can fill a
     * multilingual name field instead of one language's text.
     */
    public static ILocaleString defaultExamineGroupName(){
        return ResManager.getLocaleString("集团勾稽关系分组","BusinessErpExamine_0","epm-eb-business");
    }
    public static String examineGroupName(){
        return ResManager.loadKDString("勾稽关系分组","BusinessErpExamine_1","epm-eb-business");
    }
    public static String examineName() {return ResManager.loadKDString("勾稽关系","BusinessErpExamine_2","epm-eb-business");}


    public static ILocaleString defaultTemplateGroupName(){
        return ResManager.getLocaleString("集团管控","BusinessErpTemplate_0","epm-eb-business");
    }

    /**
     * These four messages cover a member issued by the group, one for each blocked action: edit,
     * delete, add a child, adjust. Their keys live in the epm-eb-formplugin project, not in
     * epm-eb-business.
     */
    public static String erpControlMemberEdit() {
        return ResManager.loadKDString("集团下发维度成员，禁止修改。","FormPluginErpMember_1","epm-eb-formplugin");
    }

    public static String erpControlMemberDelete() {
        return ResManager.loadKDString("集团下发维度成员，禁止删除。","FormPluginErpMember_2","epm-eb-formplugin");
    }

    public static String erpControlMemberAddSub() {
        return ResManager.loadKDString("集团下发维度成员，禁止新增下级。","FormPluginErpMember_3","epm-eb-formplugin");
    }

    public static String erpControlMemberAdjust() {
        return ResManager.loadKDString("集团下发维度成员，禁止调整。","FormPluginErpMember_4","epm-eb-formplugin");
    }


    /**
     * Uses Java positional specifiers %1$s and %2$s, so a translated pattern can reorder the two
     * names. For example, "A" and "B" give "A.B（移除）".
     */
    public static String rangeRemoveMemberShowFormat(String memName,String rangeName){
        return String.format(ResManager.loadKDString("%1$s.%2$s（移除）", "BusinessTipUtils_4", "epm-eb-business"),memName,rangeName);
    }

    /**
     * loadResFormat takes %1 and %2 style placeholders, not java.util.Formatter syntax, and fills
     * them from the trailing arguments in order. Here dimName fills %1 and memberName fills %2.
     */
    public static String erpReceiveHasData(String dimName,String memberName){
       return ResManager.loadResFormat("维度“%1”，维度成员“%2”，源体系非明细成员不允许映射已存在数据的目标维度成员。",
                "ErpMemberReceiveServiceImpl_1", "epm-eb-business",dimName,memberName);
    }

    public static String erpReceiveCannotAddSub(String dimName,String memberName){
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，集团下发维度成员，禁止新增下级。",
                "ErpMemberReceiveServiceImpl_2", "epm-eb-business",dimName,memberName);
    }

    public static String erpReceiveRepeat(String dimName,String memberName){
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，已经存在相同的映射关系。",
                "ErpMemberReceiveServiceImpl_3", "epm-eb-business",dimName,memberName);
    }

    public static String erpReceiveViewCross(String dimName,String memberName){
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，接收成员所属视图与上级不一致。",
                "ErpMemberReceiveServiceImpl_4", "epm-eb-business",dimName,memberName);
    }


    /**
     * Despite its name, the single argument fills the member slot of the message.
     */
    public static String erpExamineCheckErrInfo(String dimName){
        return ResManager.loadResFormat("公式项的维度成员“%1“不在已选范围中，请检查。",
                "BusinessErpExamine_3", "epm-eb-business",dimName);
    }



    /**
     * Throws a KDBizException every time it is called and tests nothing itself. Any null-or-zero
     * check on the batch ID has to run before the call. The same holds for the other five check
     * methods below.
     */
    public static void checkBatchIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString("批次ID不可为空，请检查。",
                "EbReceiveDataService_1",  "epm-eb-business"));
    }

    public static void checkSelectFieldStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString("查询字段不可为空，请检查。",
                "EbReceiveDataService_2",  "epm-eb-business"));
    }

    public static void checkEntitynumberStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString("实体类型不可为空，请检查。",
                "EbReceiveDataService_3",  "epm-eb-business"));
    }

    public static void checkOriginBizIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString("源数据ID不可为空，请检查。",
                "EbReceiveDataService_4",  "epm-eb-business"));
    }

    public static void checkTenantStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString("租户信息不可为空，请检查。",
                "EbReceiveDataService_5",  "epm-eb-business"));
    }

    public static void checkReceiveDataIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString("接收数据ID不可为空，请检查。",
                "EbReceiveDataService_6",  "epm-eb-business"));
    }

    /**
     * The same message body as adjustICEntry, but worded for an adjustment rule instead of a bill.
     * Each one inserts the name of the parameter that is not enabled.
     */
    public static String adjustICParam(String paramString){
        return ResManager.loadResFormat("调整规则选择了“往来组织”的非“不区分往来组织”成员，参数“%1”未开启，请检查相关配置。",
                "AdjustRuleEditPlugin_18", "epm-eb-formplugin",paramString);
    }

    public static String adjustICEntry(String paramString){
        return ResManager.loadResFormat("单据选择了“往来组织”的非“不区分往来组织”成员，参数“%1”未开启，请检查相关配置。",
                "AdjustRuleEditPlugin_19", "epm-eb-formplugin",paramString);
    }

    /**
     * The row number is inserted as given, so whether it counts from 0 or 1 is up to the caller.
     * For example, 3 and "Amount" give "第3行Amount未填。".
     */
    public static String entryMustInput(int row,String fieldName){
        return ResManager.loadResFormat("第%1行%2未填。","AdjustBillApi_62", "epm-eb-formplugin",row,fieldName);
    }


    public static String checkSelect(String fieldName) {
        return ResManager.loadResFormat("请按要求填写“%1”。",
                "BusinessTipUtils_5", "epm-eb-business",fieldName);
    }

    public static String noControlDataSet(){
        return ResManager.loadKDString("无管控的数据集。",
                "BusinessTipUtils_6", "epm-eb-business");
    }

    public static String notSnapTable() {
        return ResManager.loadKDString("日志已被清理。",
                "BusinessTipUtils_7", "epm-eb-business");
    }

    /**
     * Argument order matters: the dataset name fills %1 and the dimension name fills %2.
     */
    public static String checkDatasetDimension(String datasetname,String dimensionname) {
        return ResManager.loadResFormat("数据集“%1”的维度“%2”不在分发维度里，请重新配置分发方案",
                "BusinessTipUtils_8", "epm-eb-business",datasetname,dimensionname);
    }
}

/*
 * Builds and throws the business exceptions of budget control, plus a few helpers that format
 * member lists for error text. Most throwers call error, which loads a localized message by
 * resource key from epm-eb-business and wraps it with a fixed code in a KDBizException. Methods
 * that receive a ready message skip localization. Every thrower ends in a throw and never returns
 * normally. Some codes, such as error-not-mapping and error-null-prop, are shared by several
 * methods, so only the message tells those cases apart.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 预算控制的业务异常
 */
public class ControlException {

    /**
     * With no args the text is loaded as is; otherwise the args fill %1, %2 and so on in order,
     * for example entityNumber into %1 for ControlException_2.
     */
    private static void error(String code, String text, String key, Object... args) {
        String message = args.length == 0 ? ResManager.loadKDString(text, key, "epm-eb-business")
                : ResManager.loadResFormat(text, key, "epm-eb-business", args);
        throw new KDBizException(new ErrorCode(code, message));
    }

    public static void errorBizModel() {
        // Throws with a localized message only, without passing an explicit ErrorCode.
        throw new KDBizException(ResManager.loadKDString("控制记录没有业务模型或维度。", "ControlException_1", "epm-eb-business"));
    }

    public static void notDefaultBizProp(String entityNumber) {
        error("error-not-default-prop", "单据%1没有设置控制的默认属性。", "ControlException_2", entityNumber);
    }

    public static void existMoreModel(java.util.Collection<kd.epm.eb.common.model.BizModel> models) {
        // Model names are joined with commas, in the collection's iteration order, to fill %1.
        error("error-more-model", "单据匹配到多个业务模型：%1。", "ControlException_3",
                models.stream().map(m -> m.getName()).collect(java.util.stream.Collectors.joining(",")));
    }

    public static void notControlProcess() {
        error("dont-control-process-scheme", "单据没有适用的控制流程。", "ControlException_4");
    }

    public static void notModelOrVersion() {
        error("error-not-model", "业务时间没有生效的控制版本或业务模型。", "ControlException_5");
    }

    public static void notDimensionMappings(String entityNumber) {
        error("error-not-mapping", "单据%1没有维度匹配规则。", "ControlException_6", entityNumber);
    }

    public static void notDimensionMappings(java.util.Map<String, java.util.Collection<kd.epm.eb.common.model.BizModel>> bizModels,
                                            String entityNumber, java.util.Set<String> onlyCheck) {
        // Only the map's key set fills %2, not the models themselves.
        error("error-not-mapping", "单据%1在业务模型%2上没有维度匹配规则。", "ControlException_7", entityNumber, bizModels.keySet());
    }

    public static void notDimensionMapping(kd.epm.eb.common.model.BizModel bizModel, String entityNumber) {
        error("error-not-mapping", "单据%1在业务模型%2上没有维度匹配规则。", "ControlException_7", entityNumber, bizModel.getName());
    }

    public static void errorOrgNoDynamicObject() {
        error("error-org-field", "组织字段不是基础资料。", "ControlException_8");
    }

    public static void notExistMember(String message) {
        // The caller's message is used as given, without localization.
        throw new KDBizException(new ErrorCode("error-not-exist-member", message));
    }

    public static void nullEntityErr(String message) {
        // Uses the ready message as is, like notExistMember.
        throw new KDBizException(new ErrorCode("error-null-entry", message));
    }

    public static void nullEntryId() {
        error("error-null-entryid", "分录id为空。", "ControlException_9");
    }

    public static void repeatEntryId() {
        error("error-repeat-entryid", "分录id重复。", "ControlException_10");
    }

    public static void propValueIsNull() {
        error("error-null-prop", "控制字段没有值。", "ControlException_11");
    }

    public static void propValueIsNull(String props) {
        error("error-null-prop", "控制字段%1没有值。", "ControlException_12", props);
    }

    public static void errorNoControlDimension() {
        error("error-no-control-dimension", "业务模型没有设置控制维度。", "ControlException_13");
    }

    public static void sameActualMember(String[] args) {
        // Fills %1 through %9 from args in order, so all nine placeholders need nine entries. The
        // (Object[]) cast passes the array as the varargs array rather than as one element.
        error("error-same-actual-member", "控制组%1与%2在业务模型%3上的实际数成员相同：组织%4(%5)，科目%6(%7)，币种%8，期间%9。",
                "ControlException_14", (Object[]) args);
    }

    public static void connectOlapFail() {
        error("error-connect-olap", "连接多维数据库失败。", "ControlException_15");
    }

    /** 成员名称(编码) */
    public static String memberNameAndNumberFormat(kd.epm.eb.common.model.Member member) {
        // For example, a member named Cash with number 1001 gives Cash(1001).
        return member.getName() + "(" + member.getNumber() + ")";
    }

    public static String notLeafByMemberFirst(java.util.List<String> dimNames, kd.epm.eb.common.model.BizModel bizModel) {
        // Returns the localized heading instead of throwing; the dimension names are joined with
        // commas to fill %2.
        return ResManager.loadResFormat("业务模型%1的维度%2的成员不是明细成员：", "ControlException_16", "epm-eb-business",
                bizModel.getName(), String.join(",", dimNames));
    }

    public static String notLeafMemberByDim(int index, String dimName, java.util.List<String> members) {
        // For example, index 2, dimension Account and members A and B give 2.Account:A,B; this
        // text is not localized.
        return index + "." + dimName + ":" + String.join(",", members);
    }
}

/*
 * Checks a version-copy scheme form's data model and copy conditions, and returns every failure as
 * localized text joined by ";". The result is an empty string when nothing fails. An instance must
 * come from the nested Builder, because only the Builder creates the error joiner; dataModel and
 * the condition list must also be set before validate runs. validate runs four checks in a fixed
 * order, so messages appear in that order: org view, audit-trail member count, copy-range members,
 * copy dimensions. The joiner is shared instance state, so a second validate call on the same
 * instance appends the messages again.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

public class VersionCopyParamsValidate {

    private IDataModel dataModel;
    private List<VersionCopyConditionDto> versionCopyConditionDtoList;
    private StringJoiner errorMsg;

    public VersionCopyParamsValidate(){

    }


    public String validate(){
        // The cast throws ClassCastException if schemetype holds anything other than a String; a
        // null value simply never matches DATA_VALIDATION.
        Object schemeType = dataModel.getValue("schemetype");
        String schemeTypeValue = (String) schemeType;

        DynamicObject orgViewDyn = (DynamicObject)dataModel.getValue("orgview");
        if(orgViewDyn == null && SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeTypeValue)){
            errorMsg.add(ResManager.loadKDString("方案类型为数据生效时，组织视图不能为空","VersionCopySchemePlugin_16","epm-eb-formplugin"));
        }

        boolean trialRuleValid = checkTrialRule();
        if(!trialRuleValid){
            errorMsg.add(ResManager.loadKDString("维度成员数量不匹配。","VersionCopySchemePlugin_9","epm-eb-formplugin"));
        }

        // Both remaining checks add their own messages, so their boolean results are not needed
        // here.
        checkEntryEntityMemberEmpty();

        checkDiffEntryEntityMemberEmpty();

        // With no added elements the joiner yields ""; two failures give "msgA;msgB".
        return errorMsg.toString();
    }



    /**
     * An absent or empty entryentity passes. For each row whose member is null or "", its dim's
     * name is collected. Rows are skipped when dim is not a DynamicObject, when the name is empty,
     * or when the name is neither a String nor an OrmLocaleValue.
     */
    private Boolean checkEntryEntityMemberEmpty() {

        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        if(entryEntity == null || entryEntity.isEmpty()){
            return true;
        }
        boolean noEmpty=true;
        List<String> emptyName = new ArrayList<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            Object member = dynamicObject.get("member");
            if(member == null || "".equals(member)){
                Object dimObj = dynamicObject.get("dim");
                if(dimObj instanceof DynamicObject){
                    Object name = ((DynamicObject)dimObj).get("name");
                    if(name == null || "".equals(name)) {
                        continue;
                    }
                    if(name instanceof String){
                        emptyName.add((String)name);
                        noEmpty = false;
                    }else if(name instanceof OrmLocaleValue){
                        // Localized names contribute the text for the current locale.
                        emptyName.add(((OrmLocaleValue)name).getLocaleValue());
                        noEmpty = false;
                    }
                }
            }
        }
        if(!noEmpty){
            // Names fill %1$s joined by commas, so empty members on dims A and B give "A,B"; a
            // repeated name is listed twice.
            errorMsg.add(ResManager.loadKDString("复制范围维度：%1$s 成员不能为空", "VersionCopyParamsValidate_2", "epm-eb-business", String.join(",", emptyName)));
        }
        return noEmpty;
    }

    /**
     * Unlike entryentity, diffentity must have at least one row. A row missing either its source
     * or its target member fails the check, and one message covers every such row.
     */
    private boolean checkDiffEntryEntityMemberEmpty() {
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("diffentity");
        if(entryEntity == null || entryEntity.isEmpty()){
            errorMsg.add(ResManager.loadKDString("方案复制维度不能为空", "VersionCopyParamsValidate_1", "epm-eb-business"));
            return false;
        }

        boolean noEmpty = true;
        for (DynamicObject dynamicObject : entryEntity) {
            Object srcMember = dynamicObject.get("src_member");
            Object tarMember = dynamicObject.get("tar_member");
            if (srcMember == null || "".equals(srcMember) || tarMember == null || "".equals(tarMember)) {
                noEmpty = false;
            }
        }
        if (!noEmpty) {
            errorMsg.add(ResManager.loadKDString("复制维度源/目标成员不能为空", "VersionCopyParamsValidate_4", "epm-eb-business"));
        }
        return noEmpty ;
    }

    /**
     * Takes the first SRC and the first TAR condition on the AuditTrail dimension. Neither present
     * passes; only one present fails. When both are present, the check fails only if the target
     * has conditions and the two counts differ: target 2 and source 3 fails, while an empty target
     * passes whatever the source holds. versionCopyConditionDtoList must be non-null.
     */
    private boolean checkTrialRule(){
        Optional<VersionCopyConditionDto> tar = versionCopyConditionDtoList.stream()
                .filter(x -> CopyConditionTypeEnum.TAR.getCode().equals(x.getType()) && SysDimensionEnum.AuditTrail.getNumber().equals(x.getDimNumber())).findFirst();
        Optional<VersionCopyConditionDto> src = versionCopyConditionDtoList.stream()
                .filter(x -> CopyConditionTypeEnum.SRC.getCode().equals(x.getType()) && SysDimensionEnum.AuditTrail.getNumber().equals(x.getDimNumber())).findFirst();
        if(!tar.isPresent() && !src.isPresent()){
            return true;
        }
        if(tar.isPresent() && src.isPresent()){
            VersionCopyConditionDto tarDto = tar.get();
            VersionCopyConditionDto srcDto = src.get();
            if(CollectionUtils.isNotEmpty(tarDto.getConditions()) && (tarDto.getConditions().size() != srcDto.getConditions().size())){
                return false;
            }
        }else{
            return false;
        }
        return true;
    }


    /**
     * Every build call returns the same single instance, so instances built from one Builder share
     * their error joiner and fields.
     */
    public static class Builder {
        private final VersionCopyParamsValidate validate = new VersionCopyParamsValidate();

        public Builder() {
            validate.errorMsg = new StringJoiner(";");
        }

        public Builder dataModel(IDataModel dataModel){
            validate.dataModel = dataModel;
            return this;
        }
        public Builder versionCopyConditionDtoList(List<VersionCopyConditionDto> versionCopyConditionDtoList){
            validate.versionCopyConditionDtoList = versionCopyConditionDtoList;
            return this;
        }

        public VersionCopyParamsValidate build() {
            return validate;
        }
    }

}

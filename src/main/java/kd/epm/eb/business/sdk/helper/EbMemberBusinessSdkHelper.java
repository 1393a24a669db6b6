/*
 * Adds plugin-declared extension fields to member export. It builds extra header columns from the
 * extension plugins, loads each member's extension values from the entity, has the plugins turn
 * them into cell strings, and writes them into Excel rows. Header building and data filling are
 * independent of each other. However, setCellValue writes only for rows that addExtFieldData
 * tagged with EXT_FIELD_KEY_LIST, and it places cells using a header map keyed by field number.
 * Where a plugin call returns several values, the code keeps the last non-empty list element.
 */
package kd.epm.eb.business.sdk.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.sdk.helper.EbSdkHelper;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.olap.sdk.helper.EbMemberOlapSdkHelper;
import kd.sdk.epm.eb.ext.IEbMemberExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;
import kd.sdk.epm.eb.pojo.EbSdkHeader;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;

public class EbMemberBusinessSdkHelper {

    /**
     * Rows carry the member id under this key when a dimension view is used; otherwise rows are
     * matched on "id".
     */
    public static final String MEMBERID = "memberid";

    /**
     * 导出成员 扩展字段key列表
     */
    public static final String EXT_FIELD_KEY_LIST = "EXT_FIELD_KEY_LIST";

    /**
     * 获取扩展字段内容
     *
     * @param memberExtPluginProxyHelper 扩展字段反射
     * @param modelIdLong                模型id
     * @param modelNumberString          模型编码
     * @param dimNumberString            维度编码
     * @param viewIdLong                 维度视图viewId
     * @param exportDataMapList          成员列表(引用中一定要有：id、number、memberid)
     * @param hasViewBoolean             是否有视图
     * @param entityNumberString
     */
    public static void addExtFieldData(PluginProxyHelper<IEbMemberExtService> memberExtPluginProxyHelper,
                                       Long modelIdLong, String modelNumberString,
                                       String dimNumberString, Long viewIdLong,
                                       List<Map<String, Object>> exportDataMapList,
                                       boolean hasViewBoolean, String entityNumberString) {
        // Empty or null input returns before the plugin is asked for extension field names.
        if (CollectionUtils.isEmpty(exportDataMapList)) {
            return;
        }

        // The field list is resolved once here and handed to the overload that does the loading.
        List<String> extFieldStringList = EbMemberOlapSdkHelper.getExtFieldStringList(
                memberExtPluginProxyHelper, modelIdLong, modelNumberString, dimNumberString);
        addExtFieldData(memberExtPluginProxyHelper, modelIdLong, modelNumberString, dimNumberString,
                viewIdLong, exportDataMapList, extFieldStringList, hasViewBoolean, entityNumberString);
    }


    /**
     * 获取扩展字段内容
     *
     * @param memberExtPluginProxyHelper 扩展字段反射
     * @param modelIdLong                模型id
     * @param modelNumberString          模型编码
     * @param dimNumberString            维度编码
     * @param viewIdLong                 维度视图viewId
     * @param exportDataMapList          成员列表(引用中一定要有：id、number、memberid)
     * @param extFieldStringList         扩展字段列表
     * @param hasViewBoolean             是否有视图
     * @param entityNumberString
     */
    public static void addExtFieldData(PluginProxyHelper<IEbMemberExtService> memberExtPluginProxyHelper,
                                       Long modelIdLong, String modelNumberString,
                                       String dimNumberString, Long viewIdLong,
                                       List<Map<String, Object>> exportDataMapList,
                                       List<String> extFieldStringList, boolean hasViewBoolean,
                                       String entityNumberString) {
        // With no rows or no extension fields, nothing happens and rows get no EXT_FIELD_KEY_LIST
        // entry, so setCellValue later skips them.
        if (CollectionUtils.isEmpty(exportDataMapList)
                || CollectionUtils.isEmpty(extFieldStringList)) {
            return;
        }

        // 是否有视图，有视图取memberid，没有视图去id
        String idFiledKeyString = hasViewBoolean ? MEMBERID : "id";

        // Each batch passed to the consumer makes its own load, filtered by the ids of that batch
        // only.
        BatchUtils.batchConsume(exportDataMapList, 100000, splitExportDataMapList -> {
            List<Object> memberIdList = splitExportDataMapList.stream().map(
                            e -> e.get(idFiledKeyString))
                    .collect(Collectors.toList());

            // Only id plus the extension fields are selected, so the loaded objects carry no other
            // properties.
            DynamicObject[] memberDynamicObjectArray = BusinessDataServiceHelper.load(
                    entityNumberString,
                    "id," + StringUtils.join(extFieldStringList, ","),
                    new QFilter("id", "in", memberIdList).toArray());

            // If no id in the batch matches, every row of that batch is left unchanged and
            // untagged.
            if (memberDynamicObjectArray == null || memberDynamicObjectArray.length == 0) {
                return;
            }

            // Members are keyed by their loaded id; a row finds its member only if its own id
            // value is equal to that id by equals, so a row id of a different type does not match.
            Map<Object, DynamicObject> memberDynamicObjectMap = Arrays.stream(
                    memberDynamicObjectArray).collect(Collectors.toMap(e -> e.get("id"), e -> e));

            for (Map<String, Object> objectMap : splitExportDataMapList) {
                DynamicObject memberDynamicObject = memberDynamicObjectMap.get(
                        objectMap.get(idFiledKeyString));
                // Rows whose member was not loaded get no values and no tag.
                if (memberDynamicObject == null) {
                    continue;
                }

                for (String filedKeyString : extFieldStringList) {
                    Object valueObject = memberDynamicObject.get(filedKeyString);
                    // The raw stored value is passed to the plugins together with the row's number
                    // and field key, to be converted into a cell string.
                    List<String> stringList = memberExtPluginProxyHelper.callReplace(
                            item -> item.dbToCellValue(modelIdLong, modelNumberString,
                                    dimNumberString, viewIdLong,
                                    ObjUtils.getString(objectMap.get("number")), filedKeyString,
                                    valueObject));
                    // If the plugins return nothing, the row keeps whatever it already held under
                    // that key.
                    if (CollectionUtils.isNotEmpty(stringList)) {
                        // 取最后一个结果
                        objectMap.put(filedKeyString, stringList.get(stringList.size() - 1));
                    }
                }

                // This tag tells setCellValue which keys of the row to write.
                objectMap.put(EXT_FIELD_KEY_LIST, extFieldStringList);
            }

        });
    }

    /**
     * 成员导出excel生成单行excel
     *
     * @param object
     * @param headRowMap
     * @param row
     */
    public static void setCellValue(Map<String, Object> object, Map<String, Integer> headRowMap,
                                    Row row) {
        // Rows without a List under the tag are skipped, so only rows processed by addExtFieldData
        // get extension cells.
        Object extFieldKeyListObject = object.get(EXT_FIELD_KEY_LIST);
        if (!(extFieldKeyListObject instanceof List)) {
            return;
        }

        List<String> extFieldKeyList = (List<String>) extFieldKeyListObject;
        for (String extFieldKeyString : extFieldKeyList) {
            Integer indexInteger = headRowMap.get(extFieldKeyString);
            // Fields without a column in the header map are not written.
            if (indexInteger == null) {
                continue;
            }
            // Values are written as strings through ObjUtils.getString, whatever their loaded
            // type.
            row.createCell(indexInteger)
                    .setCellValue(ObjUtils.getString(object.get(extFieldKeyString)));
        }
    }

    /**
     * 在原始headRowMap上添加扩展字段列
     *
     * @param memberExtPluginProxyHelper
     * @param modelIdLong
     * @param modelNumberString
     * @param dimNumberString
     * @param entityNumberString
     * @param headRowMap
     */
    public static void addExtHeaderList(PluginProxyHelper<IEbMemberExtService> memberExtPluginProxyHelper,
                                        Long modelIdLong, String modelNumberString, String dimNumberString,
                                        String entityNumberString, Map<String, Header> headRowMap) {
        // An empty header map has no last index to continue from, so no columns are added.
        if (MapUtils.isEmpty(headRowMap)) {
            return;
        }

        List<Header> extHeaderList = createExtHeaderList(memberExtPluginProxyHelper, modelIdLong,
                modelNumberString, dimNumberString, entityNumberString);
        if (CollectionUtils.isEmpty(extHeaderList)) {
            return;
        }

        // New columns continue after the last key of headRowMap read as an integer: if the last
        // key is "7", two extension headers go in under "8" and "9". A last key that gives null
        // stops the export with a KDBizException.
        Integer indexInteger = ObjUtils.getInteger(
                kd.epm.eb.common.utils.MapUtils.getLastObject(headRowMap.keySet()));
        if (indexInteger==null) {
            throw new KDBizException("Fail to get last header index.");
        }

        for (Header header : extHeaderList) {
            // Pre-increment makes the first new key one past the last existing key.
            headRowMap.put(String.valueOf(++indexInteger), header);
        }
    }

    /**
     * 创建成员导出模型的表头
     *
     * @param modelIdLong
     * @param modelNumberString
     * @param dimNumberString
     * @param entityNumberString
     * @return
     */
    public static List<Header> createExtHeaderList(PluginProxyHelper<IEbMemberExtService> memberExtPluginProxyHelper,
                                                   Long modelIdLong, String modelNumberString,
                                                   String dimNumberString,
                                                   String entityNumberString) {
        // The plugin call yields a list of header lists, which is flattened below.
        List<List<EbSdkHeader>> extFieldPairListList =
                memberExtPluginProxyHelper.callReplace(
                item -> item.getExtFieldPairList(modelIdLong,
                        modelNumberString, dimNumberString));
        if (CollectionUtils.isEmpty(extFieldPairListList)) {
            return Collections.emptyList();
        }

        // Empty inner lists, null headers and headers with a blank number are dropped while
        // flattening.
        List<EbSdkHeader> extFieldEbSdkHeaderList = extFieldPairListList.stream()
                .filter(CollectionUtils::isNotEmpty).flatMap(Collection::stream)
                .filter(item -> item != null && StringUtils.isNotBlank(item.getNumberString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(extFieldEbSdkHeaderList)) {
            return Collections.emptyList();
        }

        Set<String> extFieldStringSet = extFieldEbSdkHeaderList.stream()
                .map(EbSdkHeader::getNumberString).collect(Collectors.toSet());
        // The distinct field numbers are passed, with the entity number, to
        // EbSdkHelper.checkExtField before any header is built.
        EbSdkHelper.checkExtField(extFieldStringSet, entityNumberString);

        List<Header> headerList = new ArrayList<>(extFieldEbSdkHeaderList.size());
        for (EbSdkHeader extFieldEbSdkHeader : extFieldEbSdkHeaderList) {
            // Removing from the set keeps only the first header for each number, in plugin order;
            // two headers numbered f1 give one column, named from the first.
            if (extFieldStringSet.remove(extFieldEbSdkHeader.getNumberString())) {
                headerList.add(new Header(extFieldEbSdkHeader.getNumberString(),
                        extFieldEbSdkHeader.getNameString(), extFieldEbSdkHeader.getTipString(),
                        true));
            }
        }

        return headerList;
    }

}

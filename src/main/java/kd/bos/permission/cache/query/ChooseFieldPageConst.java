/*
 * String keys shared by the field-chooser page: parameter names, return-data keys, and the map
 * keys under which ChoiceFieldPageCustomQuery stores each field's id, dotted display name and
 * referenced entity number.
 */
package kd.bos.permission.cache.query;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface ChooseFieldPageConst {

    String PARAM_ENTITY_NAME = "paramEntityName";
    String PARAM_ALLREADY_SELECTED_PROPERTY_NAME_SET = "paramAllReadySelectedPropertyNameSet";
    String RETURN_DATA_RESULT = "returnDataResult";
    String RETURN_DATA_SAVE = "returnDataSave";
    String RETURN_DATA_CANCEL = "returnDataCancel";
    String RETURN_DATA_SELECTED_FIELD_ID_ARRAY = "returnDataSelectedFieldIdArray";
    String RETURN_DATA_SELECTED_FIELD_INFO = "returnDataSelectedFieldInfo";
    String RETURN_DATA_SELECTED_FIELDENT_INFO = "returnData_SelectedFieldEntInfo";

    String LIST_FILED_LIST = "filed_list";
    String ENTRY_FIELD_ID = "field_id";
    /**
     * The value stored under this key is the dotted display-name path, not a field key.
     */
    String ENTRY_FIELD_NAME = "field_name";
    //判断该字段是否是基础资料属性，如果是则需要给出该属性的实体标识
    String ENTRY_FIELD_ENTNUM = "field_entityNum";

    /**
     * 自定义参数-是否显示基数资料属性（主数据实体）
     */
    String PARAM_IFSHOWBASEDATAPROP = "param_ifShowBaseDataProp";
}

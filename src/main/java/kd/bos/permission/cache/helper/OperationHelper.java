/*
 * Collects the operations defined on a form's entity and re-keys them for permission screens.
 * getOpInfoList resolves the form to its entity type, reads the operation definitions from the
 * entity metadata cache, and keeps the entity operations plus view, modify and push, each as a map
 * of operation_code, operation_name and operation_type. getOperationTypeInfoMap indexes that list
 * by type and getOperationInfoMap indexes it by code, both falling back to bos_billtpl when no id
 * is given.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * 描述：操作信息相关操作
 * <p>
 *
 */
@SdkInternal
public class OperationHelper {

    /**
     * <p>
     * 功能描述：获取配置操作类型
     * @return
     */
    public static Map<String,String> getOperationTypeInfoMap(String bizObjectId){

        if(StringUtils.isEmpty(bizObjectId)){

            // A blank id falls back to the bos_billtpl template form, so the map then describes
            // template operations.
            bizObjectId = "bos_billtpl";
        }

        List<Map<String,String>> operationInfoList = getOpInfoList(bizObjectId);

        Map<String,String> operationTypeInfoMap = new HashMap<>(operationInfoList.size());

        for(Map<String,String> operationInfo : operationInfoList){

            String operationType = operationInfo.get("operation_type");

            String oneOperationName = operationInfo.get("operation_name");

            // When several operations share a type, each later one overwrites the earlier, so the
            // name kept is that of the last such operation in list order.
            operationTypeInfoMap.put(operationType, oneOperationName);

        }

        return operationTypeInfoMap;
    }

    public static List<Map<String,String>> getOpInfoList(String entityNum){

        // The argument is looked up as a form number, and the entity type id of that form selects
        // the operation definitions.
        String entityTypeId = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

        List<Map<String,Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityTypeId);

        List<Map<String,String>> result = new ArrayList<>(operationList.size());

        for(Map<String,Object> operationInfo : operationList){

            Map operationNameMap = (Map) operationInfo.get("name");

            // The raw name map is serialized to JSON and read back as a LocaleString, whose
            // toString result becomes the stored name.
            LocaleString operationLocaleName = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(
                    operationNameMap), LocaleString.class);

            String operationName = operationLocaleName.toString();

            String operationKey = (String) operationInfo.get("key");

            String operationType = (String) operationInfo.get("type");

            boolean entityOperation = OperationTypeCache.isEntityOperation(operationType);

            // View, modify and push are kept even when OperationTypeCache does not report them as
            // entity operations.
            boolean includeOperationType = ("view".equalsIgnoreCase(operationType) || "modify".equalsIgnoreCase(operationType) || "push".equalsIgnoreCase(operationType));
            if(entityOperation || includeOperationType){
                Map<String,String> oneOfResult = new HashMap<>();

                result.add(oneOfResult);

                oneOfResult.put("operation_code", operationKey);

                oneOfResult.put("operation_name", operationName);

                oneOfResult.put("operation_type", operationType);
            }
        }

        return result;

    }

    /**
     * <p>
     * 功能描述：获取配置操作信息
     * @return
     */
    public static Map<String,String> getOperationInfoMap(String bizObjectId){

        if(StringUtils.isEmpty(bizObjectId)){

            bizObjectId = "bos_billtpl";
        }

        List<Map<String,String>> operationInfoList = getOpInfoList(bizObjectId);

        Map<String,String> operationInfoMap = new HashMap<>(operationInfoList.size());

        for(Map<String,String> operationInfo : operationInfoList){

            String operationCode = operationInfo.get("operation_code");

            String oneOperationName = operationInfo.get("operation_name");

            // Operation keys that repeat keep only the name of the last one read.
            operationInfoMap.put(operationCode, oneOperationName);
        }

        return operationInfoMap;
    }


}

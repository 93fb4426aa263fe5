package kd.bos.permission.enums;

import kd.sdk.annotation.SdkInternal;

/**
 * The platform's multi-language text of an enum constant, under the permission package.
 */
@SdkInternal
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}

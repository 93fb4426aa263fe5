/*
 * Snapshot of one operation rule. Every field is set once by the constructor and exposed only
 * through getters, and there is no no-arg constructor or setter, so an instance never changes
 * after it is built.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 操作规则。objId, appId and entity are null for public rules read without an app.
 */
@SdkInternal
public class OperationRule implements Serializable {

    private static final long serialVersionUID = 8827402465265740315L;

    private String id;
    private String objId;
    private String name;
    private String appId;
    private String entity;
    private String operationType;
    private String operationKey;
    private String operationName;
    /**
     * These booleans are primitives, so they default to false and cannot express an unknown state,
     * unlike the String flags on FieldPermScheme.
     */
    private boolean publicRule;
    private boolean preset;
    private boolean enable;
    /**
     * The rule body is kept as an opaque string; this class never parses it.
     */
    private String rule;

    /**
     * All twelve values are passed by position, several Strings in a row, so swapping
     * operationType, operationKey and operationName at a call site still compiles.
     */
    public OperationRule(String id, String objId, String name, String appId, String entity,
            String operationType, String operationKey, String operationName, boolean publicRule,
            boolean preset, boolean enable, String rule) {
        this.id = id;
        this.objId = objId;
        this.name = name;
        this.appId = appId;
        this.entity = entity;
        this.operationType = operationType;
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.publicRule = publicRule;
        this.preset = preset;
        this.enable = enable;
        this.rule = rule;
    }

    public String getId() { return id; }
    public String getObjId() { return objId; }
    public String getName() { return name; }
    public String getAppId() { return appId; }
    public String getEntity() { return entity; }
    public String getOperationType() { return operationType; }
    public String getOperationKey() { return operationKey; }
    public String getOperationName() { return operationName; }
    public boolean isPublicRule() { return publicRule; }
    public boolean isPreset() { return preset; }
    public boolean isEnable() { return enable; }
    public String getRule() { return rule; }
}

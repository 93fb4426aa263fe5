/*
 * Serializable holder that pairs a FieldControlRules object with three strings and a
 * DynamicObjectCollection, all null until their setters run and all kept by reference.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.FieldControlRules;
import kd.sdk.annotation.SdkInternal;

/**
 * 把字段控制规则转换为单条数据的规则的请求
 */
@SdkInternal
public class FieldControlRules2RuleReq implements Serializable {

    private static final long serialVersionUID = 4727282581876744519L;

    private FieldControlRules fieldControlRules;
    private String mainOrg;
    private String dimension;
    private String dataDimensionField;
    /**
     * The caller's collection itself is stored, so rows added to or removed from it after setDoc
     * are visible to whoever later reads getDoc.
     */
    private DynamicObjectCollection doc;

    public FieldControlRules getFieldControlRules() { return fieldControlRules; }
    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }
    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public String getDataDimensionField() { return dataDimensionField; }
    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }
    public DynamicObjectCollection getDoc() { return doc; }
    public void setDoc(DynamicObjectCollection doc) { this.doc = doc; }
}

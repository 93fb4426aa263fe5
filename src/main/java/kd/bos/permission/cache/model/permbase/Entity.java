package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 〈业务对象(BOS)〉: the permission model's entity with its app and cloud, plus their display seqs.
 */
@SdkInternal
public class Entity extends kd.bos.permission.model.perm.Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    private int cloudSeq;
    private int appSeq;

    public int getCloudSeq() { return cloudSeq; }
    public void setCloudSeq(int cloudSeq) { this.cloudSeq = cloudSeq; }
    public int getAppSeq() { return appSeq; }
    public void setAppSeq(int appSeq) { this.appSeq = appSeq; }
}

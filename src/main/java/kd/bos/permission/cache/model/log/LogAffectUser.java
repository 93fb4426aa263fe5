/*
 * Holds the users a log entry affects, as a serializable list. The list starts empty, with room
 * for eight, and the setter replaces the whole list with the caller's reference.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.User;
import kd.sdk.annotation.SdkInternal;

/**
 * 〈日志元数据〉
 *
 */
@SdkInternal
public class LogAffectUser implements Serializable {
    private static final long serialVersionUID = 258223410138828847L;
    private List<User> affectUserList;

    public LogAffectUser(){
        // Starting empty rather than null lets callers add users through the getter straight away.
        affectUserList = new ArrayList<>(8);
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}

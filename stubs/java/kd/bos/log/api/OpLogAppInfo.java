// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

// An operation-log entry with the operation key, time, status and keyword.
public class OpLogAppInfo extends AppLogInfo {
    private String opKey;
    private Date opTime;
    private String status;
    private String keyWord;

    public String getOpKey() {
        return opKey;
    }

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        setOpName(opName);
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opKey, opName.loadKDString());
    }

    // The description text formatted with its parameters; replaces any plain description.
    public void setOpDesc(MultiLangEnumBridge opDesc, String[] params) {
        setOpDescription(String.format(opDesc.loadKDString(), (Object[]) params));
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}

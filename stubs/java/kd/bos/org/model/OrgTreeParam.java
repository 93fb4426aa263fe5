// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.org.model;

public class OrgTreeParam {
    private String orgViewNumber;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }
}

// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {
    private final String number;

    public OrgViewSchemeProp(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

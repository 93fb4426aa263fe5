// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service.upgrade;

/** What an upgrade step reports back to the upgrade runner. */
public class UpgradeResult {
    private String log;

    public void setLog(String log) {
        this.log = log;
    }
}

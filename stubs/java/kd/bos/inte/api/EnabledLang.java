// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.inte.api;

// A language enabled in the system, by its code (e.g. "zh_CN").
public class EnabledLang {
    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

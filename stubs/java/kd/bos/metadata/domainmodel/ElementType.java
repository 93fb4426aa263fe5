// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

// A kind of design element: its class and caption.
public class ElementType {
    private final String className;
    private final LocaleString name;

    public ElementType(String className, LocaleString name) {
        this.className = className;
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public LocaleString getName() {
        return name;
    }
}

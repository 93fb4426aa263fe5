// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

public class Category {
    private final List<ElementType> elementTypes = new ArrayList<>();

    public List<ElementType> getElementTypes() {
        return elementTypes;
    }
}

// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.org.model;

import kd.bos.orm.query.QFilter;

public class BizViewQueryParam {
    private QFilter customFilter;

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }
}

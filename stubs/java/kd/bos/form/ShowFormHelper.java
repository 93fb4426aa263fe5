// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    // The parameter to show the list of this form, for picking (lookUp) or browsing.
    public static ListShowParameter createShowListForm(String formId, boolean lookUp) {
        return new ListShowParameter();
    }
}

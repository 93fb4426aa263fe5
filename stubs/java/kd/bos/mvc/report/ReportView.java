// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.mvc.report;

import kd.bos.form.IFormView;

// A report page.
public interface ReportView extends IFormView {
}

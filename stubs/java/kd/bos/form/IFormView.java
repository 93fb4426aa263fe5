// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form;

// An open page; the UI is not rebuilt, the host implements it.
public interface IFormView {
    void activate();

    IPageCache getPageCache();

    // The open page with this id, null when there is none.
    IFormView getViewNoPlugin(String pageId);

    void sendFormAction(IFormView view);
}

// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form.events;

// What a plug-in answers before a form opens: whether to cancel, and the message shown.
public class PreOpenFormEventArgs {
    private boolean cancel;
    private String cancelMessage;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}

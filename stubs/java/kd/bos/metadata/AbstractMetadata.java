// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata;

// Design metadata of a form or entity, by id and number.
public abstract class AbstractMetadata {
    private final String id;
    private final String number;

    protected AbstractMetadata(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}

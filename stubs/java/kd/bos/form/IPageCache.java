// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form;

// Values a page keeps between requests.
public interface IPageCache {
    String get(String key);
}

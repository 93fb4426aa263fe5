// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(Object msg);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}

// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.cache;

/** Fail-over flags of a shared cache; the in-process stand-in has no second node, so they change nothing. */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean failover, boolean retry) {
    }
}

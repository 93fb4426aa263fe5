// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service;

/** The clock handed to filter building; the stand-in's filters read no time from it. */
public class TimeService {
}

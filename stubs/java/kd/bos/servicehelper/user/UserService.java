// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.user;

// The user service a filter builder is given; the code here only creates it.
public class UserService {
}

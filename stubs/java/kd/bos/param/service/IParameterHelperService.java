// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}

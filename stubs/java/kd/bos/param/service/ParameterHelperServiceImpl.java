// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.param.service;

import kd.bos.param.ParameterOrgUtils;

// Registered for ServiceFactory in META-INF/services/kd.bos.param.service.IParameterHelperService.
public class ParameterHelperServiceImpl implements IParameterHelperService {
    public long getParamRootOrgId() {
        return ParameterOrgUtils.getParamRootOrgId();
    }
}

/*
 * Wraps one UserGroupHelper.getUserIdsByGroupIds call for a set of user group ids as a Callable so
 * it can be submitted to an executor; any failure is logged with its cause and rethrown as a
 * KDBizException with error code "0".
 */
package kd.bos.permission.cache.helper.callable;

import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserGroupHelper;

/**
 * 
 * @desc 根据用户组id获取用户集
 */

public class GetUserIdsByGroupIds implements Callable{
    private static Log logger = LogFactory.getLog(GetUserIdsByGroupIds.class);
    private Set<Long> userGroupdIdSet;
    public GetUserIdsByGroupIds(Set<Long> userGroupdIdSet){
        this.userGroupdIdSet=userGroupdIdSet;
    }

    @Override
    public Object call() throws Exception {
        try{
            return UserGroupHelper.getUserIdsByGroupIds(userGroupdIdSet);
        }catch (Exception e){
            logger.warn("GetUserIdsByGroupIds.call error.",e);
            // The thrown exception carries only a fixed message, so the original cause is visible
            // only in the log.
            throw new KDBizException(new ErrorCode("0","GetUserIdsByGroupIds.call error."));
        }
    }
}

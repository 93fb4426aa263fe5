/*
 * Wraps one UserHelper.getUserInfoByIds call for a set of user ids and a language string as a
 * Callable so it can run on another thread, and counts down an optional shared latch when it ends
 * so a waiting caller knows this task has finished.
 */
package kd.bos.permission.cache.helper.callable;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserHelper;

/**
 * 
 * @desc 根据用户id集 获取用户详情
 */

public class GetUserByIds implements Callable{
    private static Log logger = LogFactory.getLog(GetUserByIds.class);
    private Set<Long> userIds;
    private CountDownLatch countDownLatch;
    private String langStr;
    public GetUserByIds(Set<Long> userIds, CountDownLatch countDownLatch, String langStr){
        this.userIds=userIds;
        this.countDownLatch=countDownLatch;
        this.langStr=langStr;
    }

    @Override
    public Object call() throws Exception {
        try{
           return UserHelper.getUserInfoByIds(userIds, langStr);
        }catch (Exception e){
            logger.warn("GetUserByIds.call error.",e);
            throw new KDBizException(new ErrorCode("0","GetUserByIds.call error."));
        }finally {
            if(null!=countDownLatch){
                countDownLatch.countDown();
            }
        }
    }
}

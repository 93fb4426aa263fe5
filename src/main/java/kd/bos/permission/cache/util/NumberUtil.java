/*
 * Returns random ints from a new SecureRandom on each call: from 0 to bound-1, or from min to max
 * inclusive.
 */
package kd.bos.permission.cache.util;

import java.security.SecureRandom;

import kd.sdk.annotation.SdkInternal;

/**
 * 数字生成工具类
 *
 */
@SdkInternal
public class NumberUtil {

    /**
     * 随机工具
     */
    public static int getRandomNum(int bound) {
        SecureRandom secureRandom = new SecureRandom();
        return secureRandom.nextInt(bound);
    }

    /**
     * 随机工具
     */
    public static int getRandomNum(int min, int max) {
        SecureRandom secureRandom = new SecureRandom();
        return min + secureRandom.nextInt((max-min)+1);
    }

}

/*
 * Parses text into a Date using a pattern given on each call. A parse failure becomes a
 * KDBizException that carries only the parser's message.
 */
package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkInternal;

/**
 * 日期工具
 */
@SdkInternal
public class DateUtil {

    /**
     * 按格式把文本转为日期
     */
    public static Date toDate(String text, String pattern) {
        try {
            // A new SimpleDateFormat is built on every call, since that class keeps parse state
            // and is not thread-safe.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}

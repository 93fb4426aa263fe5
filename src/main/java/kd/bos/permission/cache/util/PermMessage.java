/*
 * Measures how large an object becomes under standard Java serialization and uses that size to
 * keep message-queue bodies under a size limit. calculateSize is the base for the others.
 * checkMoreThan compares a size against a caller's limit. getListEleOccupyBytes turns one sample
 * element's size into a per-element estimate. splitDiffMap uses that estimate, read back from the
 * ELEMENTBYTES and ELEMENTCOUNT entries of a diff map, to cut the del/add/update lists into
 * several smaller maps whose element counts stay within
 * PermHelperConst.PERM_MQ_BODY_MAXSIZE_BEFOREZIP divided by the per-element estimate.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.util.StringUtils;

/**
 * 消息队列的消息体大小检查
 */
public class PermMessage {

    private static Log log = LogFactory.getLog(PermMessage.class);

    /**
     * Divides by 1024.0 rather than 1024 so the fraction is kept; for example, 1536 bytes gives
     * 1.5, not 1.
     */
    public static double bytesToKB(long bytes) {
        return bytes / 1024.0;
    }

    /**
     * 消息体大小计算
     * @param messageBody
     * @return 序列化后的字节数，出现异常时返回 -1
     */
    public static long calculateSize(Object messageBody) {
        try {
            // The count is the full ObjectOutputStream output, stream header and class descriptors
            // included, so even a tiny object or null reports a few bytes more than its field
            // data.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                    oos.writeObject(messageBody);
                    oos.flush();
                    // Wrapping does not copy, so capacity() is simply the length of the serialized
                    // byte array.
                    return ByteBuffer.wrap(bos.toByteArray()).capacity();
                }
            }
        } catch (IOException e) {
            // An object graph holding a non-Serializable member fails with
            // NotSerializableException, which is an IOException, so the caller receives -1 instead
            // of an exception.
            log.warn("PermMessage.calculateSize error.", e);
            return -1;
        }
    }

    /**
     * 校验 messageBody 大小是否超过 maxsize
     * @param messageBody
     * @param maxsize
     * @return
     */
    public static boolean checkMoreThan(Object messageBody, long maxsize) {
        
        try {
            // A failed measurement comes back as -1, which is never greater than a non-negative
            // maxsize, so an unmeasurable body counts as not too large.
            long messageSize = calculateSize(messageBody);
            return messageSize > maxsize;
        } catch (Exception e) {
            // 计算发生异常
            log.warn("PermMessage.checkMoreThan error.", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 获取列表元素的占比，单位：字节/序列化过程中8字节为单位
     * @param delOne del 其中一个元素
     * @param addOne add 其中一个元素
     * @param updateOne update 其中一个元素
     * @return
     */
    public static Long getListEleOccupyBytes(Object delOne, Object addOne, Object updateOne) {
        if (null != delOne) {
            // Only the first non-null argument is measured, in the order del, add, update. Integer
            // division truncates, so 20 bytes gives 2 and a -1 failure gives 0.
            return calculateSize(delOne) / 8;
        }
        if (null != addOne) {
            return calculateSize(addOne) / 8;
        }
        if (null != updateOne) {
            return calculateSize(updateOne) / 8;
        }
        return 0L;
    }

    /**
     * diffMap 进行拆分，拆分后的 发送不超过消息体大小；拆分后的每个map，最多有 del、add、update 3个key，存放diff的值；
     * 注意，如果diffMap 里面没有 元素，或，元素平均大小等于0，则直接返回原始Map
     * @param diffMap diffMap中列表形式的数据，以序列化后的成员类大小为依据，来保证不超过消息体大小
     */
    public static List<Map<String, Object>> splitDiffMap(Map<String, Object> diffMap) {

        // Without both size hints the map is returned unsplit as a one-element list, and a null
        // diffMap yields a list holding null.
        if (null == diffMap || null == diffMap.get("ELEMENTBYTES") || null == diffMap.get("ELEMENTCOUNT")) {
            return Lists.newArrayList(diffMap);
        }
        // The casts require ELEMENTBYTES to be stored as a Long and ELEMENTCOUNT as an Integer;
        // other numeric types throw ClassCastException here.
        Long elementBytes = ((Long) diffMap.get("ELEMENTBYTES"));
        Integer elementCount = ((Integer) diffMap.get("ELEMENTCOUNT"));
        if (Objects.equals(0L, elementBytes) || Objects.equals(0, elementCount)) {
            return Lists.newArrayList(diffMap);
        }

        // 一组可以允许放进map内元素数量 = 最大消息体 / 单个类大小，得到参与diff元素最大值
        int elementMaxNum = (int) (PermHelperConst.PERM_MQ_BODY_MAXSIZE_BEFOREZIP / elementBytes);

        // 把原始 diffmap 里面的数据（包括 del add update）的所有元素总数量，如果小于 elementMaxNum，则认为
        // diffmap里面的数据整体小于消息体大小，不用拆分，直接返回原始diffmap
        if (elementCount <= elementMaxNum) {
            return Lists.newArrayList(diffMap);
        }

        // From this point elementCount exceeds elementMaxNum. For example, a limit of 1000 with
        // elementBytes 10 gives elementMaxNum 100, and 250 elements then need three maps.
        List<Map<String, Object>> permLogMapList = new ArrayList<>(10);
        Map<String, Object> oneMap = new HashMap<>(3);
        int oneMapTotalElementSize = 0;
        // Only the del, add and update entries are copied, so the size-hint keys and any other
        // keys do not appear in the chunks. Chunk contents follow the iteration order of diffMap.
        for (Map.Entry<String, Object> diff : diffMap.entrySet()) {
            String key = diff.getKey();
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            if (!Objects.equals("del", key) && !Objects.equals("add", key) && !Objects.equals("update", key)) {
                continue;
            }
            List<Object> value = (List<Object>) diff.getValue();
            if (StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
                continue;
            }
            for (Object obj : value) {
                // One map can mix keys. With elementMaxNum 2, del [a,b,c] and add [d], the result
                // is {del:[a,b]} and then {del:[c], add:[d]}.
                if (oneMapTotalElementSize < elementMaxNum) {
                    List<Object> existList = null == oneMap.get(key) ? new ArrayList<>(10) : (List<Object>) oneMap.get(key);
                    existList.add(obj);
                    oneMap.put(key, existList);
                    oneMapTotalElementSize++;
                } else {
                    permLogMapList.add(oneMap);
                    oneMap = new HashMap<>(3);
                    oneMapTotalElementSize = 0;
                    List<Object> existList = null == oneMap.get(key) ? new ArrayList<>(10) : (List<Object>) oneMap.get(key);
                    existList.add(obj);
                    oneMap.put(key, existList);
                    oneMapTotalElementSize++;
                }
            }
        }

        // Adds the last partly filled map. If every list was null or empty, nothing is added and
        // the result is an empty list.
        if (oneMapTotalElementSize > 0) {
            permLogMapList.add(oneMap);
        }

        return permLogMapList;
    }

}

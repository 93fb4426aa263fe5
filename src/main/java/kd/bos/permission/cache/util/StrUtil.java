/*
 * Offers string helpers for permission code: gzip compression wrapped in Base64 text and the
 * matching decompression, a check of a field value against an operator and operand, and a joined,
 * shortened listing of a set. compress and uncompress are inverses of each other, both using UTF-8
 * for the text. matchV copies simple ORM filter operators in memory by trying them in a fixed
 * order. The remaining helpers are independent of each other.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.codec.binary.Base64;

@SdkInternal
public class StrUtil {
    private static final Log log = LogFactory.getLog(StrUtil.class);

    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    public static String nullAbleStr(String value) {
        return Optional.ofNullable(value).orElse("");
    }

    /**
     * 使用gzip对文本进行压缩，结果为Base64编码
     *
     * @param text 输入文本
     */
    public static String compress(String text) {
        // Null and empty input are returned unchanged, not compressed.
        if (text == null || text.length() == 0) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.warn("StrUtil.compress error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        } finally {
            // Closing the gzip stream writes its final block and trailer into out, so out must be
            // read only after this finally block; reading it earlier would give truncated data.
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception e) {
                    log.warn("StrUtil.compress gzip close error", e);
                }
            }
        }
        // The Base64 alphabet is ASCII, so decoding its bytes as UTF-8 gives the same characters.
        return new String(Base64.encodeBase64(out.toByteArray()),
                StandardCharsets.UTF_8);
    }

    /**
     * 使用gzip解压缩
     *
     * @param compressedStr :压缩后的文本
     */
    public static String uncompress(String compressedStr) {
        // Null passes through as null. Any other input must be Base64 text of gzip data, or the
        // catch below turns the failure into a KDBizException.
        if (compressedStr == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        GZIPInputStream ginzip = null;
        byte[] compressed = null;
        String decompressed = null;
        try {
            compressed = Base64.decodeBase64(compressedStr);
            in = new ByteArrayInputStream(compressed);
            ginzip = new GZIPInputStream(in);

            // Inflates in reads of up to 1024 bytes and appends each read to out, until read
            // returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = ginzip.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            // The bytes are decoded as UTF-8, the same charset compress used to encode them.
            decompressed = out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            log.warn("StrUtil.uncompress error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        } finally {
            if (ginzip != null) {
                try {
                    ginzip.close();
                } catch (Exception e) {
                    log.warn("StrUtil.uncompress ginzip close error", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    log.warn("StrUtil.uncompress in close error", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    log.warn("StrUtil.uncompress out close error", e);
                }
            }
        }
        return decompressed;
    }

    /**
     * 判断fieldV是否符合compare,value
     */
    public static boolean matchV(String fieldV, String compare, Object value) {

        // A null field value is treated as empty, so the "=" QEmptyValue case below matches it.
        if (null == fieldV) {
            fieldV = "";
        }

        // 模糊匹配全字段
        if (StringUtils.isNotEmpty(compare)
                && "ftlike".equals(compare)
                && null != value) {
            // Plain substring test. value must be a CharSequence, otherwise the cast throws
            // ClassCastException.
            return fieldV.contains((CharSequence) value);
        }

        // 模糊匹配指定字段
        if (StringUtils.isNotEmpty(compare)
                && "like".equals(compare)
                && null != value) {

            // Only operands wrapped in % on both sides take this path: "%ab%" loses every % and
            // becomes a contains test for "ab". Other like operands fall through to the prefix and
            // suffix block below.
            String vv = String.valueOf(value);
            if (vv.startsWith("%") && vv.endsWith("%")) {
                //截取
                value = vv.replace("%", "");
                return fieldV.contains((CharSequence) value);
            }
            // 继续往下走 不为 %a%
        }

        // 不包含指定字段
        if (StringUtils.isNotEmpty(compare)
                && "not like".equals(compare)
                && null != value) {
            // Drops the first and last characters, so "%ab%" tests that "ab" is absent. value must
            // be a String of at least two characters, or substring throws.
            return !fieldV.contains(((String) value)
                    .substring(1, ((String) value).length() - 1));
        }

        // 匹配指定字段 e.g, a% OR %a
        if (StringUtils.isNotEmpty(compare)
                && "like".equals(compare)
                && null != value) {
            String valueStr = String.valueOf(value);

            // Reached only by like operands that are not wrapped in % on both sides. Only the
            // first % position is looked at to choose a suffix, exact or prefix match.
            int likeIndex = valueStr.indexOf("%");
            // %在开头
            if (0 == likeIndex) {
                // "%ab" keeps "ab" and checks the end of the field: "xab" matches, "abx" does not.
                String endStr = valueStr.substring(1, valueStr.length());

                int fieldVLen = fieldV.length();
                int endStrLen = endStr.length();

                // A field shorter than the suffix cannot end with it, and this check also keeps
                // substring from getting a negative start index.
                if (fieldVLen < endStrLen) {
                    return false;
                }

                String fieldVEndStr = fieldV.substring(fieldVLen - endStrLen, fieldVLen);
                return fieldVEndStr.equals(endStr);
            }
            // With no % at all, like is an exact string comparison.
            if (likeIndex < 0) {
                return fieldV.equals(valueStr);
            }
            // %在结尾
            String startStr = ((String) value).substring(0, valueStr.length() - 1);

            int fieldVLen = fieldV.length();
            int startStrLen = startStr.length();
            if (fieldVLen < startStrLen) {
                return false;
            }
            String fieldVStartStr = fieldV.substring(0, startStrLen);
            return fieldVStartStr.equals(startStr);
        }

        // 含专属的Empty
        if (StringUtils.isNotEmpty(compare)
                && "=".equals(compare)
                && null != value
                && (value instanceof QEmptyValue)) {
            // Tested before the plain "=" case below, so a QEmptyValue operand means "field is
            // null or empty" and is not compared with equals.
            return StringUtils.isEmpty(fieldV);
        }

        // 不为空
        if (StringUtils.isNotEmpty(compare)
                && "is not null".equals(compare)) {
            // Needs no operand; a field that is null or empty does not match.
            return StringUtils.isNotEmpty(fieldV);
        }

        // 等于
        if (StringUtils.isNotEmpty(compare)
                && "=".equals(compare)
                && null != value) {

            // String.equals is false for any operand that is not a String, so a numeric operand
            // never matches.
            return fieldV.equals(value);
        }

        // 不等于
        if (StringUtils.isNotEmpty(compare)
                && "!=".equals(compare)
                && null != value) {
            return !fieldV.equals(value);
        }

        // Unknown operators, a null or empty compare, and a null operand for operators that need
        // one all give false.
        return false;
    }

    /**
     * 根据数量进行裁减
     */
    public static StringBuilder wrapNumericTips(Set<String> set, int num) {
        // Joins the set with "、". If it has more than num elements, only the first num in
        // iteration order are kept and "......" is appended, so {a, b, c} with num 2 gives
        // "a、b......".
        int size = set.size();
        StringBuilder numberSetStr = new StringBuilder();
        if (num >= size) {
            numberSetStr.append(String.join("、", set));
        } else {
            // A LinkedHashSet keeps the order in which the limited stream produced the elements. A
            // negative num makes Stream.limit throw IllegalArgumentException.
            set = set.stream().limit(num).collect(Collectors.toCollection(LinkedHashSet::new));
            numberSetStr.append(String.join("、", set));
            numberSetStr.append("......");
        }

        return numberSetStr;
    }

}

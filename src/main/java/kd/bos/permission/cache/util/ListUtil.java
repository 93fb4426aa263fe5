/*
 * Static list helpers. averageAssign splits a list into near-equal consecutive chunks. removeAll
 * computes a set difference. getSqlList builds a quoted, comma-separated value list for SQL text.
 * listListObj2ListObjArr converts nested parameter lists into the Object[] rows that batch
 * execution takes, turning inner lists into typed arrays through convertListToArray.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;

public class ListUtil {


    /**
     * Each of the first size % n chunks gets one extra element, and offset shifts later start
     * positions by the extras already handed out. Example: size 10, n 3 gives a quotient of 3 and
     * a remainder of 1, so the chunks are [0,4), [4,7) and [7,10). The chunks are subList views
     * backed by source. n must be positive, since 0 divides by zero. When n exceeds the size, the
     * trailing chunks are empty.
     */
    public static <T>  List<List<T>> averageAssign(List<T> source,int n){
        List<List<T>> result=new ArrayList<List<T>>(n);
        int remaider=source.size()%n;  //(先计算出余数)
        int number=source.size()/n;  //然后是商
        int offset = 0;//偏移量
        for(int i=0;i<n;i++){
            List<T> value=null;
            if(remaider>0){
                value=source.subList(i*number+offset, (i+1)*number+offset+1);
                remaider--;
                offset++;
            }else{
                value=source.subList(i*number+offset, (i+1)*number+offset);
            }
            result.add(value);
        }
        return result;
    }

    @SdkInternal
    public static <T> List<T> removeAll(List<T> source, List<T> destination){

        if(null == source || source.isEmpty()){
            source = new ArrayList<>();
        }
        if(null == destination || destination.isEmpty()){
            destination = new ArrayList<>();
        }
        // Duplicates are dropped, and the result order follows HashSet iteration, not source
        // order. Example: source [a,a,b] and destination [b] give [a].
        Set<T> diffSet = Sets.difference(new HashSet<>(source),new HashSet<>(destination));
        List<T> result = new LinkedList<>();
        for(T t : diffSet){
            result.add(t);
        }

        return result;
    }
    @SdkInternal
    public static String getSqlList(Collection<?> array){
        if(CollectionUtils.isEmpty(array)) return  "";
        boolean first = true;
        StringBuilder sqlList=new StringBuilder();
        for (Object one : array){
            // 单引号转义，避免拼接的值破坏SQL语句
            String value = String.valueOf(one).replace("'", "''");
            if(first){
                first = false;
                sqlList.append('\'');
                sqlList.append(value);
                sqlList.append('\'');
            }else{
                sqlList.append(',');
                sqlList.append('\'');
                sqlList.append(value);
                sqlList.append('\'');
            }
        }
        return sqlList.toString();
    }

    // 将List<List<Object>>类型参数转换为List<Object[]>类型
    @SdkInternal
    public static List<Object[]> listListObj2ListObjArr(List<List<Object>> paramList)
    {
        List<Object[]> list = new ArrayList(10);
        Object[] obj=null;
        for(int i=0;i<paramList.size();i++)
        {
            List<Object> one = paramList.get(i);
            // Null or empty inner lists are skipped entirely, so the output can have fewer rows
            // than the input.
            if(null==one || one.isEmpty()) continue;

            int size = one.size();
            obj = new Object[size];
            for(int j=0;j<size;j++)
            {
                Object innerOne = one.get(j);
                if(!(innerOne instanceof List))
                {
                    obj[j] = innerOne;
                }else{
                    if(null==innerOne)
                    {
                        obj[j]=null;
                        continue;
                    }
                    List<Object> objects = (List<Object>)innerOne;
                    // The type is chosen by the first element only. An empty list, or one whose
                    // first element is not an Integer, Long or String, leaves this slot null.
                    Object kk = objects.isEmpty() ? null : objects.get(0);
                    // 根据具体的类型进行修改对应的类型
                    if(kk instanceof Integer){
                        obj[j]=convertListToArray(objects,Integer.class);
                    }else if(kk instanceof Long)
                    {
                        obj[j]=convertListToArray(objects,Long.class);
                    }else if(kk instanceof String)
                    {
                        obj[j]=convertListToArray(objects,String.class);
                    }
                }
            }
            list.add(obj);
        }

        return list;
    }

    /**
     * Elements that are not of componentType are dropped silently. For example, [1, "x", 2] with
     * Integer gives [1, 2].
     */
    private static <T> T[] convertListToArray(List<Object> list, Class<T> componentType) {
        List<T> typedList = new ArrayList<>();

        for (Object obj : list) {
            if (componentType.isInstance(obj)) {
                typedList.add(componentType.cast(obj));
            }
        }

        T[] arr = (T[]) Array.newInstance(componentType, 0);
        return typedList.toArray(arr);
    }
}

package com.nhncorp.lucy.net.converter;

import com.nhncorp.lucy.net.invoker.InvocationFuture;
import org.apache.commons.beanutils.PropertyUtils;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * object를 치환하여 순수한 object (복사본)를 리턴한다.
 */
public class DefaultObjectNormalizer implements ObjectNormalizer{
    
    /*
     * (non-Javadoc)
     * @see com.nhncorp.lucy.net.converter.ObjectNormalizer#normalize(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    public Object normalize(Object object){
        if(object == null){
            return null;
        }
        
        // 단순 값 객체는 변환하지 않고 그대로 리턴한다.
        if (object instanceof String || object instanceof Number || object instanceof Boolean 
                || object instanceof Character || object instanceof Date || object instanceof Calendar 
                || object instanceof byte[] || object instanceof InputStream || object instanceof ByteBuffer
                || object instanceof InvocationFuture) {
            // These values come back as the same instance, not copies. Mutable ones such as
            // byte[], Date or streams stay shared with the caller.
            return object;
        }
        
        // 이들 Object(Map, List 등)은 그 자신을 Simple Class로 변환하면서 하위 필드의 정상화를 위해 해당 메소드를 다시 호출한다. 
        if (object instanceof Map) {
            return normalizeMap((Map<Object, Object>) object);
        }

        // map같은 경우는 key|value 특성을 가지고 있다. 하지만 collection 같은 경우는 그렇지 않다.
        // 따라서 collection일 경우와 array일 경우에는 1차원 list에 object를 넣어준다.
        if (object instanceof Collection) {
            // Any collection, a Set included, becomes an ArrayList in iteration order. Elements
            // are normalized recursively and null elements stay null.
            List<Object> answer = new ArrayList<Object>();

            for (Object entry : (Collection<Object>) object) {
                answer.add(this.normalize(entry));
            }
            return answer;
        }
        
        // Arrays of any component type, primitives included, become lists through reflection. For
        // example, int[]{1, 2} gives [1, 2] as Integers.
        if (object.getClass().isArray()) {
            List<Object> answer = new ArrayList<Object>();
            int len = Array.getLength(object);
            for (int i = 0; i < len; i++) {
                answer.add(this.normalize(Array.get(object, i)));
            }
            return answer;
        }//end of if (object.getClass().isArray()) {...}
        
        // 그 밖의 객체는 bean으로 보고 그 속성들을 새 Map에 복사한다.
        try {
            return normalizeMap((Map) PropertyUtils.describe(object));
        } catch (Exception e) {
            throw new ObjectNormalizerException(e);
        }

    }

    /**
     * Map의 값들을 결국 simple object로 변환하여 순수한 value값만을 남기도록하는 작업을 위한 메소드
     * 
     * @param map
     * @return
     */
    private Map<Object, Object> normalizeMap(Map<Object, Object> map){

        // LinkedHashMap keeps the source iteration order. Null values and the key "class" are
        // dropped, so {class=X, a=1, b=null} becomes {a=1}.
        Map<Object, Object> answer = new LinkedHashMap<Object, Object>();

        for(Map.Entry<Object, Object> entry : map.entrySet()){
            Object value = entry.getValue();
            if (value != null && !"class".equals(entry.getKey())) {
                answer.put(entry.getKey(), normalize(value));
            }
        }

        return answer;
    }
}

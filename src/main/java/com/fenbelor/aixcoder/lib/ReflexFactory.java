/*
 * A singleton caches reflective field lookups, already made accessible, keyed by class name and
 * field name. The instance and the cache live in a holder class that is created on first use.
 * readResolve returns that instance on deserialization, so a copy read back is the same object.
 */
package com.fenbelor.aixcoder.lib;

import com.fenbelor.aixcoder.completionContributor.FieldMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ReflexFactory implements Serializable {

    static final long serialVersionUID = 1L;

    private ReflexFactory() {
    }


    public static ReflexFactory getInstance() {
        return ReflexFactoryInside.INSTANCE;
    }

    /**
     * Times 100000 cached lookups, then reads an object from the file sss and prints whether it is
     * the singleton, which readResolve makes true.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        long time = System.currentTimeMillis();
        ReflexFactory reflexFactory = ReflexFactory.getInstance();
        for (int i = 0; i < 100000; i++) {
            reflexFactory.getDeclaredField(FieldMap.class, "map");
        }

        ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream("sss"));
        ReflexFactory o = (ReflexFactory) objectInputStream.readObject();
        System.out.println(reflexFactory == o);
        System.out.println(reflexFactory.getConcur().size());
        System.out.println(o.getConcur().size());


        System.out.println(System.currentTimeMillis() - time);
    }

    public ConcurrentHashMap<String, Optional<Field>> getConcur() {
        return ReflexFactoryInside.cacheField;
    }

    private static class ReflexFactoryInside implements Serializable {

        static final long serialVersionUID = 1L;

        private static final ReflexFactory INSTANCE = new ReflexFactory();
        private static final ConcurrentHashMap<String, Optional<Field>> cacheField = new ConcurrentHashMap<>();

    }

    private Object readResolve() throws ObjectStreamException {
        return ReflexFactoryInside.INSTANCE;
    }

    /**
     * The key is the class name, a dot and the field name. Misses are cached too, so a missing
     * field is looked up and printed only once. Only fields declared on clazz itself are found. If
     * any other exception escapes getDeclaredField or setAccessible, finally still caches an empty
     * Optional before the exception propagates.
     */
    public Optional<Field> getDeclaredField(Class<?> clazz, String fieldName) {
        String key = String.join(".", clazz.getName(), fieldName);
        if (ReflexFactoryInside.cacheField.containsKey(key)) {
            return ReflexFactoryInside.cacheField.get(key);
        }
        Optional<Field> optionalDeclaredField = Optional.empty();
        try {
            Field declaredField = clazz.getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            optionalDeclaredField = Optional.of(declaredField);
        } catch (NoSuchFieldException e) {
            optionalDeclaredField = Optional.empty();
            e.printStackTrace();
        } finally {
            ReflexFactoryInside.cacheField.put(key, optionalDeclaredField);
        }
        return optionalDeclaredField;

    }
}

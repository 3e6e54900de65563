/*
 * Caches reflective Field handles for private members of the platform's lookup, its arranger and
 * StatisticsWeigher, finding each by type or by Key name instead of by field name. restartField
 * fills the static map once from the first non-null lookup, and getKey returns fields by fixed
 * names such as "myArranger" or "mySorterKey". Every field is made accessible as it is inspected,
 * so callers can read or write the returned handles.
 */
package com.fenbelor.aixcoder.completionContributor;

import com.intellij.codeInsight.completion.CompletionFinalSorter;
import com.intellij.codeInsight.completion.StatisticsWeigher;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.util.Key;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldMap {

    private static final Map<String, Field> map = new HashMap<>();

    public static int size() {
        return map.size();
    }

    /**
     * Returns null for any name that was not found.
     */
    public static Field getKey(String key) {
        return map.get(key);
    }

    public static void restartField(LookupImpl lookup) throws IllegalAccessException, NoSuchFieldException {
        // The search runs only while the map is empty; once any entry exists, later calls do
        // nothing, even if some searches found no field.
        if (lookup != null && map.isEmpty()) {
            Field[] fields = LookupImpl.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                // The first field whose type is LookupArranger is taken as the arranger.
                if (field.getType().getName().equals(LookupArranger.class.getTypeName())) {
                    map.put("myArranger", field);
                    break;
                }
            }
            // The arranger instance is read from the given lookup, and the next searches use its
            // runtime class.
            LookupArranger myArranger = (LookupArranger) map.get("myArranger").get(lookup);

            Field[] fields1 = myArranger.getClass().getDeclaredFields();
            for (Field field : fields1) {
                field.setAccessible(true);
                if (field.getType().getName().equals(Key.class.getTypeName())) {
                    Key k = (Key) field.get(myArranger);
                    // Each Key's name is read from its private myName field, so SORTER_KEY is
                    // found by name rather than by position.
                    Field field1 = k.getClass().getDeclaredField("myName");
                    field1.setAccessible(true);
                    String n = (String) field1.get(k);
                    if ("SORTER_KEY".equals(n)) {
                        map.put("mySorterKey", field);
                        break;
                    }
                }

            }

            // In the arranger's superclass, the first Key-typed field is taken as the matcher key.
            Field[] fields2 = myArranger.getClass().getSuperclass().getDeclaredFields();
            for (Field field : fields2) {
                field.setAccessible(true);
                if (field.getType().getName().equals(Key.class.getTypeName())) {
                    map.put("myMatcherKey", field);
                    break;
                }
            }

            Field[] fields3 = myArranger.getClass().getDeclaredFields();
            for (Field field : fields3) {
                field.setAccessible(true);
                if (field.getType().getName().equals(CompletionFinalSorter.class.getTypeName())) {
                    map.put("myFinalSorter", field);
                    break;
                }
            }

            // StatisticsWeigher is searched as a class; only a field handle is stored, no instance
            // value is read.
            Field[] fields4 = StatisticsWeigher.class.getDeclaredFields();
            for (Field field : fields4) {
                field.setAccessible(true);
                if (field.getType().getName().equals(Key.class.getTypeName())) {
                    map.put("BASE_STATISTICS_INFO", field);
                    break;
                }
            }

            // The first Map-typed field of the arranger is taken as the classifier map.
            Field[] fields5 = myArranger.getClass().getDeclaredFields();
            for (Field field : fields5) {
                field.setAccessible(true);
                if (field.getType().getName().equals(Map.class.getTypeName())) {
                    map.put("myClassifiers", field);
                    break;
                }
            }

            Field[] fields6 = myArranger.getClass().getDeclaredFields();
            for (Field field : fields6) {
                field.setAccessible(true);
                if (field.getType().getName().equals(Key.class.getTypeName())) {
                    Key k = (Key) field.get(myArranger);
                    Field field1 = k.getClass().getDeclaredField("myName");
                    field1.setAccessible(true);
                    String n = (String) field1.get(k);
                    if ("PRESENTATION_INVARIANT".equals(n)) {
                        map.put("PRESENTATION_INVARIANT", field);
                        break;
                    }
                }

            }

            // Unlike the loops above, this one has no break, so when several List-typed fields
            // exist the last one is kept.
            Class aClass = AnyCompletionContributor.getCompletionLookupArranger();
            Field[] fields7 = aClass.getDeclaredFields();
            for (Field field : fields7) {
                field.setAccessible(true);
                if (field.getType().getTypeName().equals(List.class.getTypeName())) {
                    map.put("myFrozenItems", field);
                }
            }

        }
    }
}

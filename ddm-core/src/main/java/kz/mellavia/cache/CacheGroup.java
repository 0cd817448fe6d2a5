/*
 * Lets a class expose cache names by implementing interfaces that declare String constants.
 * getCacheNames collects them by reflection from every interface of the runtime class,
 * superinterfaces included.
 */
package kz.mellavia.cache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.util.ClassUtils;

/**
 * A group of caches, named by the String constants of the group interfaces an instance implements.
 */
public interface CacheGroup {

    default Collection<String> getCacheNames() {
        List<String> names = new ArrayList<>();
        for (Class<?> group : ClassUtils.getAllInterfacesForClassAsSet(getClass())) {
            for (Field field : group.getDeclaredFields()) {
                // Interface fields are always static, so this keeps every String constant. A name
                // declared in two interfaces is listed twice.
                if (field.getType() == String.class && Modifier.isStatic(field.getModifiers())) {
                    try {
                        names.add((String) field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return names;
    }
}

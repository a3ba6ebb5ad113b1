/*
 * Adds dex or apk files to the front of a class loader's search order by reflection. install gets
 * the loader's pathList object and lets that object's own element-building method turn the files
 * into elements. It then stores an array with the new elements first and the old ones after, so a
 * class present in both is found in the new files. findField and findMethod search the object's
 * class and then each superclass, and make the member they find accessible.
 */
package com.selbezo.dex.loader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds dex or apk files to an app's class loader (a BaseDexClassLoader): their dex elements are
 * made by the loader's own path list and put in front of the ones it has.
 */
public class DexInstaller {

    public static void install(ClassLoader loader, File optimizedDirectory, List<File> files)
            throws IllegalAccessException, NoSuchFieldException, InvocationTargetException, NoSuchMethodException, IOException {
        Object pathList = findField(loader, "pathList").get(loader);
        ArrayList<IOException> suppressed = new ArrayList<IOException>();
        Method make = findMethod(pathList, "makePathElements", List.class, File.class, List.class);
        // Invoked with a null receiver, so the method must be static; build failures are collected
        // in suppressed rather than thrown.
        Object[] added = (Object[]) make.invoke(null, new ArrayList<File>(files), optimizedDirectory, suppressed);
        if (!suppressed.isEmpty()) {
            // Thrown before dexElements is touched, so on failure the loader keeps its old
            // elements.
            throw suppressed.get(0);
        }
        Field elementsField = findField(pathList, "dexElements");
        Object[] original = (Object[]) elementsField.get(pathList);
        // The component type comes from the existing array so the field accepts the new one; e.g.
        // 3 old plus 2 new gives length 5, new at 0 and 1, old at 2 to 4.
        Object[] combined = (Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + added.length);
        System.arraycopy(added, 0, combined, 0, added.length);
        System.arraycopy(original, 0, combined, added.length, original.length);
        elementsField.set(pathList, combined);
    }

    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        // getDeclaredField sees one class only, so the loop climbs until getSuperclass returns
        // null.
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + instance.getClass());
    }

    private static Method findMethod(Object instance, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name + " in " + instance.getClass());
    }
}

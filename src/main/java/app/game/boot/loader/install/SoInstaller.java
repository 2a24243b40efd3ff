/*
 * Reaches into the app class loader's private pathList object by reflection to move a folder to
 * the front of its native library directories. Before Android M that list is all that needs
 * changing. From M on, the searched path elements are rebuilt from the app and system folders with
 * makePathElements, whose signature differs before O and from O on. Any missing field or method
 * throws out of installSo.
 */
package app.game.boot.loader.install;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.BaseDexClassLoader;

/**
 * Puts a patched lib folder before the app's own in the class loader's native search path.
 */
public class SoInstaller {

    @SuppressWarnings("unchecked")
    public static void installSo(Context context, String libDir) throws Exception {
        File dir = new File(libDir);
        // The context's class loader must be a BaseDexClassLoader, or reading pathList fails.
        Object pathList = field(BaseDexClassLoader.class, "pathList").get(context.getClassLoader());
        Class<?> pathListClass = pathList.getClass();
        List<File> dirs = (List<File>) field(pathListClass, "nativeLibraryDirectories").get(pathList);
        // Removing the folder first keeps it from appearing twice when installSo runs again with
        // the same path.
        dirs.remove(dir);
        dirs.add(0, dir);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<File> all = new ArrayList<>(dirs);
        // The element list is replaced whole, so the system folders are appended after the app's
        // to keep them searchable.
        all.addAll((List<File>) field(pathListClass, "systemNativeLibraryDirectories").get(pathList));
        Object elements;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Method make = pathListClass.getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all);
        } else {
            Method make = pathListClass.getDeclaredMethod("makePathElements", List.class, File.class, List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all, null, new ArrayList<java.io.IOException>());
        }
        field(pathListClass, "nativeLibraryPathElements").set(pathList, elements);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

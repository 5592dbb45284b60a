package valvadex;

import java.lang.reflect.Field;

/** Sets a target field that a woven class declares, as the target's own constructor would. */
public class TargetFields {
    public static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        // Stops at the nearest class that declares the name, so a subclass field hides a
        // same-named one above it. A name that no class declares ends in NullPointerException once
        // the walk passes Object.
        while (!hasField(type, name)) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        // Needed because the woven fields may be private.
        field.setAccessible(true);
        field.set(target, value);
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Stand-in for the platform's form and conversion metadata: reads plugins.properties, which
 * names the plug-ins and validators of each entity's operation ("entity.operation") and the
 * conversion plug-ins of each push ("botp.source.target", entry "botp.source.target.entry").
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Bindings {

    private static Properties props;

    private Bindings() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            try (InputStream in = Bindings.class.getClassLoader().getResourceAsStream("plugins.properties")) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("plugins.properties", e);
            }
        }
        return props;
    }

    public static String value(String key) {
        return props().getProperty(key);
    }

    /** New instances of the classes bound to a key, in their order. */
    public static <T> List<T> create(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        String classes = value(key);
        if (classes == null) {
            return list;
        }
        for (String name : classes.split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    list.add(type.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + name.trim(), e);
                }
            }
        }
        return list;
    }
}

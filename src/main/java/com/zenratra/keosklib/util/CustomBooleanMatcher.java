/*
 * Lets Simple XML read booleans that arrive as "1" as well as "true". match returns a
 * BooleanTransform for both the boxed and the primitive boolean type, and null for every other
 * type, which leaves those types to the framework's own transforms.
 */
package com.zenratra.keosklib.util;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Reads the server's booleans, which come as "1"/"0" as well as "true"/"false".
 */
public class CustomBooleanMatcher implements Matcher {

    @SuppressWarnings("rawtypes")
    @Override
    public Transform match(Class type) throws Exception {
        if (type == Boolean.class || type == boolean.class) {
            return new BooleanTransform();
        }
        return null;
    }

    private static class BooleanTransform implements Transform<Boolean> {

        @Override
        public Boolean read(String value) throws Exception {
            // The value is trimmed first, so " 1 " reads as true. Any text other than "1" or a
            // case-insensitive "true" reads as false.
            return "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
        }

        @Override
        public String write(Boolean value) throws Exception {
            // Writes in the server's "1"/"0" form, not "true"/"false".
            return value ? "1" : "0";
        }
    }
}

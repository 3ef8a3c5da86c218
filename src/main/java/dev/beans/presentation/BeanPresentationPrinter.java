/*
 * Renders a bean as text by replacing each {name} in a pattern with that property's value. The
 * constructor gathers one class's getters once through Introspector, and print walks the pattern
 * set by applyPattern. print returns "" until a pattern is set.
 */
package dev.beans.presentation;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Prints a bean by a pattern in which each {property} stands for the value of that property.
 */
public class BeanPresentationPrinter {

    /**
     * Keyed by property name; Introspector also reports the "class" property from Object.getClass,
     * so {class} prints the bean's class.
     */
    protected Map fReadMethods = new HashMap();
    protected String fPattern;

    public BeanPresentationPrinter(Class aBeanClass) {

        try {

            PropertyDescriptor[] descriptors = Introspector.getBeanInfo(aBeanClass).getPropertyDescriptors();

            for (int i = 0; i < descriptors.length; i++) {

                if (descriptors[i].getReadMethod() != null) {

                    fReadMethods.put(descriptors[i].getName(), descriptors[i].getReadMethod());

                }

            }

        } catch (IntrospectionException e) {

            throw new IllegalArgumentException(e);

        }

    }

    public void applyPattern(String aPattern) {

        fPattern = aPattern;

    }

    public String print(Object aBean) {

        StringBuffer sb = new StringBuffer();
        int pos = 0;

        // Example: for "{a}-{zz}", where getA returns 1 and zz has no getter, the output is
        // "1-{zz}".
        while (fPattern != null && pos < fPattern.length()) {

            int start = fPattern.indexOf('{', pos);
            int end = (start < 0) ? -1 : fPattern.indexOf('}', start);

            // An unmatched '{' and all text after the last placeholder are copied through
            // unchanged.
            if (end < 0) {

                sb.append(fPattern.substring(pos));
                break;

            }

            sb.append(fPattern, pos, start);
            Method method = (Method) fReadMethods.get(fPattern.substring(start + 1, end));

            if (method != null) {

                sb.append(getValue(method, aBean));

            } else {

                sb.append(fPattern, start, end + 1);

            }

            pos = end + 1;

        }

        return sb.toString();

    }

    protected Object getValue(Method aMethod, Object aBean) {

        try {

            return aMethod.invoke(aBean);

        } catch (Exception e) {

            // Any invocation failure becomes an IllegalStateException, including an exception
            // thrown by the getter or a bean of the wrong class.
            throw new IllegalStateException(e);

        }

    }

}

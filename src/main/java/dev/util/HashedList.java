/*
 * A List whose elements can also be fetched by key through get(Object).
 */
package dev.util;

import java.util.List;

public interface HashedList extends List {

    public Object get(Object aKey);

}

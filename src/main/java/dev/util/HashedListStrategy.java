/*
 * Serializable rule that derives the lookup key of each list element.
 */
package dev.util;

import java.io.Serializable;

public interface HashedListStrategy extends Serializable {

    public Object getKeyForObject(Object anObject);

}

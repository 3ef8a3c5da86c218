/*
 * Empty callbacks for elements added to or removed from a container; a subclass overrides only the
 * ones it needs.
 */
package dev.util.collections;

import java.io.Serializable;

public class ContainerAdapter implements Serializable {

    private static final long serialVersionUID = 1L;

    public ContainerAdapter() {
    }

    public void elementAdded(Object anElement, Object aContainer) {
    }

    public void elementRemoved(Object anElement, Object aContainer) {
    }

}

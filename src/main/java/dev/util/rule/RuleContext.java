/*
 * Looks up a value by key, with a default supplied by the caller.
 */
package dev.util.rule;

public interface RuleContext {

    Object getValue(Object aKey, Object aDefaultValue);

}

/*
 * Evaluates a list of child conditions in order and stops early: in AND mode at the first false
 * result, in OR mode at the first true one. Every constructor leaves the list non-null, and
 * getConditions returns it live, so callers can fill it after construction. Subclasses see each
 * child result through the conditionEvaluated hook.
 */
package dev.util.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ComplexCondition implements Condition {

    public static final long serialVersionUID = 1;
    protected List fConditions;
    protected boolean fANDOperation = true;

    // Strings are stored masked with a repeating five-character XOR key.
    private static final String[] STRINGS = { decode(""), decode("") };

    /**
     * Each character is XORed with one of five fixed values picked by its index modulo 5, so
     * indexes 0, 5 and 10 share a value.
     */
    private static String decode(String masked) {

        char[] chars = masked.toCharArray();

        for (int i = 0; i < chars.length; i++) {

            int key;

            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 75;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);

        }

        return new String(chars).intern();

    }

    public ComplexCondition(boolean anANDOperation) {

        this();
        this.fANDOperation = anANDOperation;

    }

    public ComplexCondition() {

        fConditions = new ArrayList();

    }

    public ComplexCondition(Condition[] conditions) {

        this(conditions, true);

    }

    public ComplexCondition(Condition[] conditions, boolean anANDOperation) {

        this();

        if (conditions != null) {

            fConditions.addAll(Arrays.asList(conditions));

        }

        this.fANDOperation = anANDOperation;

    }

    public ComplexCondition(Collection collection) {

        this(collection, true);

    }

    /**
     * Does not chain to this(), so the list is a copy of the collection, or a fresh empty list
     * when it is null; later changes to the collection do not reach this condition.
     */
    public ComplexCondition(Collection collection, boolean anANDOperation) {

        if (collection != null) {

            fConditions = new ArrayList(collection);

        }

        if (fConditions == null) {

            fConditions = new ArrayList();

        }

        this.fANDOperation = anANDOperation;

    }

    public List getConditions() {

        return fConditions;

    }

    /**
     * Runs once for each evaluated child, before the stop check; it does nothing here.
     */
    protected void conditionEvaluated(RuleContext context, Condition condition, ConditionResult result) {
    }

    /**
     * The result is that of the last child evaluated, and error results never stop the loop.
     * Example: AND over [true, false, true] evaluates two children and returns the false one; OR
     * over [false, error] evaluates both and returns the error. A child returning null makes the
     * stop check throw NullPointerException.
     */
    public ConditionResult evaluate(RuleContext context) {

        ConditionResult result = null;

        for (Iterator it = fConditions.iterator(); it.hasNext();) {

            Condition condition = (Condition) it.next();

            result = condition.evaluate(context);

            conditionEvaluated(context, condition, result);

            if ((isANDOperation() && result.isFalse()) || (!isANDOperation() && result.isTrue())) {

                break;

            }

        }

        // An empty list yields a new false result carrying STRINGS[1] as its message.
        return (result != null) ? (result) : new ConditionResult(Rule.RESULT_CODE_FALSE, STRINGS[1]);

    }

    public boolean isANDOperation() {

        return fANDOperation;

    }

    public void setANDOperation(boolean anANDOperation) {

        this.fANDOperation = anANDOperation;

    }

    public String toString() {
        return STRINGS[0];
    }

    /**
     * The list is copied, so adding children to the clone leaves this one unchanged, but the child
     * conditions are shared; any exception yields null.
     */
    public Object clone() {
        try {
            ComplexCondition clone = (ComplexCondition) super.clone();
            clone.fConditions = new ArrayList(fConditions);
            return clone;
        } catch (Exception e) {
            return null;
        }
    }

}

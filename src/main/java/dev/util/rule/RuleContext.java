package dev.util.rule;

public interface RuleContext {

    Object getValue(Object arg0, Object arg1);

}

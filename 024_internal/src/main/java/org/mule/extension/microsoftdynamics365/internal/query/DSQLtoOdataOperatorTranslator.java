/*
 * Maps each DSQL comparison operator to an OData filter keyword. The query translator can then
 * splice the returned string straight between a field name and a value.
 */
package org.mule.extension.microsoftdynamics365.internal.query;

import org.mule.runtime.extension.api.dsql.OperatorTranslator;

public class DSQLtoOdataOperatorTranslator implements OperatorTranslator {
    /**
     * Every token carries a leading and trailing space, so callers add no separators.
     * DynamicsQueryTranslator compares against the like token by value to emit a contains() call
     * instead.
     */
    private static final String LIKE = " like ";
    private static final String GREATER_OR_EQUALS = " ge ";
    private static final String NOT_EQUALS = " ne ";
    private static final String EQ = " eq ";
    private static final String LESS_OR_EQUALS = " le ";
    private static final String GREATER = " gt ";
    private static final String LESS = " lt ";

    @Override
    public String lessOperator() {
        return LESS;
    }

    @Override
    public String greaterOperator() {
        return GREATER;
    }

    @Override
    public String lessOrEqualsOperator() {
        return LESS_OR_EQUALS;
    }

    @Override
    public String equalsOperator() {
        return EQ;
    }

    @Override
    public String notEqualsOperator() {
        return NOT_EQUALS;
    }

    @Override
    public String greaterOrEqualsOperator() {
        return GREATER_OR_EQUALS;
    }

    @Override
    public String likeOperator() {
        return LIKE;
    }
}

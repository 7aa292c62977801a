/*
 * Holds the two optional inputs of a conditional item write: a logical operator that joins legacy
 * conditions, and a condition expression string. ItemServiceImpl.update reads both through the
 * getters, copying the expression as is and the operator as its string form.
 */
package org.mule.extension.dynamodb.internal.operation.param;

import org.mule.extension.dynamodb.api.model.ConditionalOperator;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class Condition {

    @Parameter
    @Optional
    @Summary("A logical operator to apply to the conditions.")
    private ConditionalOperator conditionalOperator;

    /**
     * May be null; the update request then carries no condition expression.
     */
    @Parameter
    @Optional
    private String conditionExpression;

    public ConditionalOperator getConditionalOperator() {
        return conditionalOperator;
    }

    public void setConditionalOperator(ConditionalOperator conditionalOperator) {
        this.conditionalOperator = conditionalOperator;
    }

    public String getConditionExpression() {
        return conditionExpression;
    }

    public void setConditionExpression(String conditionExpression) {
        this.conditionExpression = conditionExpression;
    }
}

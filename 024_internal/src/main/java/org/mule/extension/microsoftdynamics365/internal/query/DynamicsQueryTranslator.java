/*
 * Builds an OData query string from a DSQL query as the runtime visits its parts, appending each
 * clause to one shared StringBuilder. translateFields writes $select, translateTypes prepends the
 * entity set name and a question mark, and the order-by, filter and limit methods append their
 * options. The useAnd flag records that an option has already been written, so later options start
 * with an ampersand; the output therefore depends on the order of calls. Nothing is ever reset, so
 * an instance accumulates text across calls.
 */
package org.mule.extension.microsoftdynamics365.internal.query;

import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.dsql.Direction;
import org.mule.runtime.extension.api.dsql.EntityType;
import org.mule.runtime.extension.api.dsql.Field;
import org.mule.runtime.extension.api.dsql.OperatorTranslator;
import org.mule.runtime.extension.api.dsql.QueryTranslator;
import org.mule.runtime.extension.api.dsql.Value;

public class DynamicsQueryTranslator implements QueryTranslator {

    StringBuilder translation;

    private static final String SELECT_ALL = "*";
    private static final String QUESTION_MARK = "?";
    private static final String COMMA = ",";
    private static final String EMPTY_SPACE = " ";
    private static final String LIKE = " like ";
    private static final String CONTAINS = "contains";

    /**
     * True when the single requested field is *; no $select is written then.
     */
    private boolean isSelectAll;

    /**
     * Set once any query option has been appended, so the next option needs an & separator.
     */
    private boolean useAnd;

    public DynamicsQueryTranslator() {
        this.isSelectAll = false;
        this.useAnd = false;
        this.translation = new StringBuilder("");
    }

    public void translateFields(List<Field> fields) {
        // Fields name and revenue give $select=name,revenue, while a lone * gives nothing. An
        // empty list is not select-all, so it appends a bare $select=.
        isSelectAll = fields.size() == 1 && fields.get(0).getName().equals(SELECT_ALL);
        StringBuilder selectFields = null;
        if (!isSelectAll) {
            selectFields = new StringBuilder("$select=");
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                selectFields.append(field.getName());
                if (i != fields.size() - 1) {
                    selectFields.append(COMMA);
                }
            }
            useAnd = true;
            this.translation.append(selectFields);
        }
    }

    @Override
    public void translateTypes(EntityType type) {
        try {
            // Inserting the question mark first and then the name puts both at the front in the
            // right order: account with $select=name becomes account?$select=name.
            translation.insert(0, QUESTION_MARK);
            translation.insert(0, type.getName());

        } catch (Exception e) {
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(e.getMessage()), e);
        }
    }

    @Override
    public void translateOrderByFields(List<Field> list, Direction direction) {
        // The prefix is built before the empty check but only appended when there is at least one
        // field. The lowercased enum name of the direction follows every field, as in name
        // asc,revenue asc.
        StringBuilder orderBy = new StringBuilder(useAnd ? "&$orderby=" : "$orderby=");
        if (!list.isEmpty()) {
            String directionString = EMPTY_SPACE + direction.name().toLowerCase();
            String separator = "";
            for (Field orderByField : list) {
                orderBy.append(separator).append(orderByField.getName()).append(directionString);
                separator = COMMA;
            }
            this.translation.append(orderBy);
            useAnd = true;
        }
    }

    @Override
    public void translateAnd() {
        this.translation.append(" and ");
    }

    @Override
    public void translateOR() {
        this.translation.append(" or ");
    }

    @Override
    public void translateComparison(String operator, Field field, Value<?> value) {
        // Names containing a space are wrapped in single quotes.
        String name = addQuotesIfNeeded(field.getName());
        // Matches the like string handed out by DSQLtoOdataOperatorTranslator by value. name like
        // 'x' becomes contains(name,'x'); any other operator is placed between name and value.
        if (operator.equals(LIKE)) {
            translation.append(CONTAINS).append("(").append(name).append(",").append(value.toString()).append(")");
        } else {
            translation.append(name).append(operator).append(value.toString());
        }
    }

    @Override
    public void translateBeginExpression() {
        // The filter opens with & after $select or $orderby. Its conditions arrive afterwards
        // through translateComparison, translateAnd, translateOR and the precedence methods.
        String filterBy = useAnd ? "&$filter=" : "$filter=";
        this.translation.append(filterBy);
        useAnd = true;
    }

    @Override
    public void translateInitPrecedence() {
        this.translation.append("(");
    }

    @Override
    public void translateEndPrecedence() {
        this.translation.append(")");
    }

    @Override
    public void translateLimit(int rowCount) {
        String top = useAnd ? "&$top=" : "$top=";
        // A zero or negative row count writes no $top option.
        if (rowCount > 0) {
            translation.append(top).append(rowCount);
        }
    }

    @Override
    public void translateOffset(int offset) {
      //  TODO: Revise how to do skip in odata
    }

    @Override
    public String getTranslation() {
        return this.translation.toString();
    }


    @Override
    public OperatorTranslator operatorTranslator() {
        // Returns a new operator translator on each call; it holds no state.
        return new DSQLtoOdataOperatorTranslator();
    }

    private String addQuotesIfNeeded(String name) {
        return name.contains(EMPTY_SPACE) ? "'" + name + "'" : name;
    }
}

/*
 * Default SoslVisitor whose every visit method descends into the node's children through
 * visitChildren, so a subclass overrides only the rules it wants a value for. With
 * AbstractParseTreeVisitor's defaults, visitChildren visits children in order and returns the last
 * child's result. A node without children yields null.
 */
package org.mule.extension.salesforce.internal.service.antlr.soslquery.generated;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

@SuppressWarnings("CheckReturnValue")
public class SoslBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements SoslVisitor<T> {
    /**
     * Overriding visitQuery without calling visitChildren stops the descent into the whole tree.
     */
    @Override
    public T visitQuery(SoslParser.QueryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFindClause(SoslParser.FindClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSearchQuery(SoslParser.SearchQueryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInClause(SoslParser.InClauseContext ctx) {
        return visitChildren(ctx);
    }


    @Override
    public T visitReturningClause(SoslParser.ReturningClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEntities(SoslParser.EntitiesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEntity(SoslParser.EntityContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEntityFields(SoslParser.EntityFieldsContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Name nodes keep descending to their tokens, whose visitTerminal result is null by default.
     */
    @Override
    public T visitName(SoslParser.NameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleFilter(SoslParser.SimpleFilterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEverythingElse(SoslParser.EverythingElseContext ctx) {
        return visitChildren(ctx);
    }
}

package org.mule.extension.salesforce.internal.service.antlr.soslquery.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * A grammar to permit parsing of SOSL queries to find the objects and fields involved
 */
public interface SoslVisitor<T> extends ParseTreeVisitor<T> {
    /**
     * Visit a parse tree produced by {@link SoslParser#query}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitQuery(SoslParser.QueryContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#findClause}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFindClause(SoslParser.FindClauseContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#searchQuery}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSearchQuery(SoslParser.SearchQueryContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#inClause}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitInClause(SoslParser.InClauseContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#returningClause}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitReturningClause(SoslParser.ReturningClauseContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#entities}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitEntities(SoslParser.EntitiesContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#entity}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitEntity(SoslParser.EntityContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#entityFields}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitEntityFields(SoslParser.EntityFieldsContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#name}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitName(SoslParser.NameContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#simpleFilter}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSimpleFilter(SoslParser.SimpleFilterContext ctx);

    /**
     * Visit a parse tree produced by {@link SoslParser#everythingElse}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitEverythingElse(SoslParser.EverythingElseContext ctx);
}

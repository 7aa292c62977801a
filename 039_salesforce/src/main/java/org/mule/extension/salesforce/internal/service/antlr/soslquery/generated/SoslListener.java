package org.mule.extension.salesforce.internal.service.antlr.soslquery.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * A grammar to permit parsing of SOSL queries to find the objects and fields involved
 */
public interface SoslListener extends ParseTreeListener {
    /**
     * Enter a parse tree produced by {@link SoslParser#query}.
     *
     * @param ctx the parse tree
     */
    void enterQuery(SoslParser.QueryContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#query}.
     *
     * @param ctx the parse tree
     */
    void exitQuery(SoslParser.QueryContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#findClause}.
     *
     * @param ctx the parse tree
     */
    void enterFindClause(SoslParser.FindClauseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#findClause}.
     *
     * @param ctx the parse tree
     */
    void exitFindClause(SoslParser.FindClauseContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#searchQuery}.
     *
     * @param ctx the parse tree
     */
    void enterSearchQuery(SoslParser.SearchQueryContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#searchQuery}.
     *
     * @param ctx the parse tree
     */
    void exitSearchQuery(SoslParser.SearchQueryContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#inClause}.
     *
     * @param ctx the parse tree
     */
    void enterInClause(SoslParser.InClauseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#inClause}.
     *
     * @param ctx the parse tree
     */
    void exitInClause(SoslParser.InClauseContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#returningClause}.
     *
     * @param ctx the parse tree
     */
    void enterReturningClause(SoslParser.ReturningClauseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#returningClause}.
     *
     * @param ctx the parse tree
     */
    void exitReturningClause(SoslParser.ReturningClauseContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#entities}.
     *
     * @param ctx the parse tree
     */
    void enterEntities(SoslParser.EntitiesContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#entities}.
     *
     * @param ctx the parse tree
     */
    void exitEntities(SoslParser.EntitiesContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#entity}.
     *
     * @param ctx the parse tree
     */
    void enterEntity(SoslParser.EntityContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#entity}.
     *
     * @param ctx the parse tree
     */
    void exitEntity(SoslParser.EntityContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#entityFields}.
     *
     * @param ctx the parse tree
     */
    void enterEntityFields(SoslParser.EntityFieldsContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#entityFields}.
     *
     * @param ctx the parse tree
     */
    void exitEntityFields(SoslParser.EntityFieldsContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#name}.
     *
     * @param ctx the parse tree
     */
    void enterName(SoslParser.NameContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#name}.
     *
     * @param ctx the parse tree
     */
    void exitName(SoslParser.NameContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#simpleFilter}.
     *
     * @param ctx the parse tree
     */
    void enterSimpleFilter(SoslParser.SimpleFilterContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#simpleFilter}.
     *
     * @param ctx the parse tree
     */
    void exitSimpleFilter(SoslParser.SimpleFilterContext ctx);

    /**
     * Enter a parse tree produced by {@link SoslParser#everythingElse}.
     *
     * @param ctx the parse tree
     */
    void enterEverythingElse(SoslParser.EverythingElseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoslParser#everythingElse}.
     *
     * @param ctx the parse tree
     */
    void exitEverythingElse(SoslParser.EverythingElseContext ctx);
}

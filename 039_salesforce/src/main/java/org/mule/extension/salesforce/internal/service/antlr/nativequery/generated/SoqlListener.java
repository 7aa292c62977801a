package org.mule.extension.salesforce.internal.service.antlr.nativequery.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Declares one enter/exit pair for each SoqlParser rule. A new grammar rule adds a pair here, and
 * every implementing class must then provide it; SoqlBaseListener supplies empty defaults. Because
 * this extends ParseTreeListener, implementors also need enterEveryRule, exitEveryRule,
 * visitTerminal and visitErrorNode. The interface works with both ParseTreeWalker and
 * Parser.addParseListener. In the second case, enter callbacks run before any child of the rule
 * has been parsed.
 */
public interface SoqlListener extends ParseTreeListener {
    /**
     * Enter a parse tree produced by {@link SoqlParser#query}.
     *
     * @param ctx the parse tree
     */
    void enterQuery(SoqlParser.QueryContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#query}.
     *
     * @param ctx the parse tree
     */
    void exitQuery(SoqlParser.QueryContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#selectClause}.
     *
     * @param ctx the parse tree
     */
    void enterSelectClause(SoqlParser.SelectClauseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#selectClause}.
     *
     * @param ctx the parse tree
     */
    void exitSelectClause(SoqlParser.SelectClauseContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#field}.
     *
     * @param ctx the parse tree
     */
    void enterField(SoqlParser.FieldContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#field}.
     *
     * @param ctx the parse tree
     */
    void exitField(SoqlParser.FieldContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#typeof}.
     *
     * @param ctx the parse tree
     */
    void enterTypeof(SoqlParser.TypeofContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#typeof}.
     *
     * @param ctx the parse tree
     */
    void exitTypeof(SoqlParser.TypeofContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#fromClause}.
     *
     * @param ctx the parse tree
     */
    void enterFromClause(SoqlParser.FromClauseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#fromClause}.
     *
     * @param ctx the parse tree
     */
    void exitFromClause(SoqlParser.FromClauseContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#tableName}.
     *
     * @param ctx the parse tree
     */
    void enterTableName(SoqlParser.TableNameContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#tableName}.
     *
     * @param ctx the parse tree
     */
    void exitTableName(SoqlParser.TableNameContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#asClause}.
     *
     * @param ctx the parse tree
     */
    void enterAsClause(SoqlParser.AsClauseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#asClause}.
     *
     * @param ctx the parse tree
     */
    void exitAsClause(SoqlParser.AsClauseContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#everythingElse}.
     *
     * @param ctx the parse tree
     */
    void enterEverythingElse(SoqlParser.EverythingElseContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#everythingElse}.
     *
     * @param ctx the parse tree
     */
    void exitEverythingElse(SoqlParser.EverythingElseContext ctx);

    /**
     * Enter a parse tree produced by {@link SoqlParser#ignoreStuff}.
     *
     * @param ctx the parse tree
     */
    void enterIgnoreStuff(SoqlParser.IgnoreStuffContext ctx);

    /**
     * Exit a parse tree produced by {@link SoqlParser#ignoreStuff}.
     *
     * @param ctx the parse tree
     */
    void exitIgnoreStuff(SoqlParser.IgnoreStuffContext ctx);
}

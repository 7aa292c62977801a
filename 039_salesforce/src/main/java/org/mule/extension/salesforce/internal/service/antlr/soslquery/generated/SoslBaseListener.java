/*
 * Gives every SoslListener callback an empty body so subclasses override only what they need;
 * SoslCustomListener uses just exitQuery. When attached through addParseListener, as
 * SoslQueryParser does, enter hooks fire as the parser starts a rule. Exit hooks fire once that
 * rule's children are matched, so an exit method is the first point where a node's subtree is
 * complete.
 */
package org.mule.extension.salesforce.internal.service.antlr.soslquery.generated;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

@SuppressWarnings("CheckReturnValue")
public class SoslBaseListener implements SoslListener {
    /**
     * The query pair brackets the whole parse, so exitQuery runs after all nested rule-specific
     * hooks.
     */
    @Override
    public void enterQuery(SoslParser.QueryContext ctx) {}
    @Override
    public void exitQuery(SoslParser.QueryContext ctx) {}

    @Override
    public void enterFindClause(SoslParser.FindClauseContext ctx) {}
    @Override
    public void exitFindClause(SoslParser.FindClauseContext ctx) {}

    @Override
    public void enterSearchQuery(SoslParser.SearchQueryContext ctx) {}
    @Override
    public void exitSearchQuery(SoslParser.SearchQueryContext ctx) {}

    @Override
    public void enterInClause(SoslParser.InClauseContext ctx) {}
    @Override
    public void exitInClause(SoslParser.InClauseContext ctx) {}

    /**
     * The returning, entities, entity, entityFields and name rules nest in the shape
     * SoslANTLRHelper walks, so overriding these hooks is another place to collect the same data.
     */
    @Override
    public void enterReturningClause(SoslParser.ReturningClauseContext ctx) {}
    @Override
    public void exitReturningClause(SoslParser.ReturningClauseContext ctx) {}

    @Override
    public void enterEntities(SoslParser.EntitiesContext ctx) {}
    @Override
    public void exitEntities(SoslParser.EntitiesContext ctx) {}

    @Override
    public void enterEntity(SoslParser.EntityContext ctx) {}
    @Override
    public void exitEntity(SoslParser.EntityContext ctx) {}

    @Override
    public void enterEntityFields(SoslParser.EntityFieldsContext ctx) {}
    @Override
    public void exitEntityFields(SoslParser.EntityFieldsContext ctx) {}

    @Override
    public void enterName(SoslParser.NameContext ctx) {}
    @Override
    public void exitName(SoslParser.NameContext ctx) {}

    @Override
    public void enterSimpleFilter(SoslParser.SimpleFilterContext ctx) {}
    @Override
    public void exitSimpleFilter(SoslParser.SimpleFilterContext ctx) {}

    /**
     * visitErrorNode below also stays empty, so syntax errors leave no trace in this listener.
     */
    @Override
    public void enterEverythingElse(SoslParser.EverythingElseContext ctx) {}
    @Override
    public void exitEverythingElse(SoslParser.EverythingElseContext ctx) {}

    /**
     * The default implementation does nothing.
     *
     * @param ctx
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
    }

    /**
     * The default implementation does nothing.
     *
     * @param ctx
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
    }

    /**
     * The default implementation does nothing.
     *
     * @param node
     */
    @Override
    public void visitTerminal(TerminalNode node) {
    }

    /**
     * The default implementation does nothing.
     *
     * @param node
     */
    @Override
    public void visitErrorNode(ErrorNode node) {
    }
}

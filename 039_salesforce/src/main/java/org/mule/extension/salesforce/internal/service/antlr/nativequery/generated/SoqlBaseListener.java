/*
 * Supplies empty bodies for every callback of SoqlListener, so a subclass can override only the
 * rule hooks it needs and inherit no-ops for the rest. A tree walker or a parse listener
 * registration calls each enter method when a rule's node is started and the matching exit method
 * once its children are done. It also calls enterEveryRule and exitEveryRule around each rule, and
 * visitTerminal or visitErrorNode for leaf tokens.
 */
package org.mule.extension.salesforce.internal.service.antlr.nativequery.generated;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * The suppression targets static checks on ignored return values and has no effect at runtime.
 */
@SuppressWarnings("CheckReturnValue")
public class SoqlBaseListener implements SoqlListener {
    /**
     * The query hooks bracket the whole tree, so an exit override here sees every child already
     * attached.
     */
    @Override
    public void enterQuery(SoqlParser.QueryContext ctx) {}
    @Override
    public void exitQuery(SoqlParser.QueryContext ctx) {}

    @Override
    public void enterSelectClause(SoqlParser.SelectClauseContext ctx) {}
    @Override
    public void exitSelectClause(SoqlParser.SelectClauseContext ctx) {}

    @Override
    public void enterField(SoqlParser.FieldContext ctx) {}
    @Override
    public void exitField(SoqlParser.FieldContext ctx) {}

    @Override
    public void enterTypeof(SoqlParser.TypeofContext ctx) {}
    @Override
    public void exitTypeof(SoqlParser.TypeofContext ctx) {}

    @Override
    public void enterFromClause(SoqlParser.FromClauseContext ctx) {}
    @Override
    public void exitFromClause(SoqlParser.FromClauseContext ctx) {}

    @Override
    public void enterTableName(SoqlParser.TableNameContext ctx) {}
    @Override
    public void exitTableName(SoqlParser.TableNameContext ctx) {}

    @Override
    public void enterAsClause(SoqlParser.AsClauseContext ctx) {}
    @Override
    public void exitAsClause(SoqlParser.AsClauseContext ctx) {}

    /**
     * Like the other pairs, these stay empty, and overriding one does not require touching its
     * partner.
     */
    @Override
    public void enterEverythingElse(SoqlParser.EverythingElseContext ctx) {}
    @Override
    public void exitEverythingElse(SoqlParser.EverythingElseContext ctx) {}

    @Override
    public void enterIgnoreStuff(SoqlParser.IgnoreStuffContext ctx) {}
    @Override
    public void exitIgnoreStuff(SoqlParser.IgnoreStuffContext ctx) {}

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

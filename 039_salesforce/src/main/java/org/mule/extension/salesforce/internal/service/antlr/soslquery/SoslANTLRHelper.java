/*
 * Turns the parse tree of a SOSL query into a SoslQuery that lists each returned entity with its
 * field names. The descent runs from parseQuery through parseReturningContext,
 * parseEntitiesContext and parseEntity to parseEntityFields. Each step scans only the direct
 * children of its node and keeps those of one context type, so tokens such as punctuation are
 * skipped. The class holds no state, so one instance can serve repeated calls.
 */
package org.mule.extension.salesforce.internal.service.antlr.soslquery;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.generated.SoslParser;
import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslEntity;
import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslQuery;

public class SoslANTLRHelper {

    public SoslQuery parseQuery(ParseTree typeDeclaration) {
        int childCount = typeDeclaration.getChildCount();
        return parseQuery(childCount, typeDeclaration);
    }

    /**
     * If no child is a returning clause, the query comes back without its entities ever being set.
     */
    private SoslQuery parseQuery(int nrOfChildren, ParseTree node) {
        SoslQuery soslQuery = new SoslQuery();

        for (int i = 0; i < nrOfChildren; i++) {
            ParseTree child = node.getChild(i);
            if (child instanceof SoslParser.ReturningClauseContext) {
                soslQuery.setEntities(parseReturningContext(child));
                // Only the first returning clause is read, and any later one is ignored.
                break;
            }
        }
        return soslQuery;
    }

    /**
     * Entities from several entities lists are flattened into one list in tree order, and a node
     * with no children yields an empty list.
     */
    public List<SoslEntity> parseReturningContext(ParseTree returningContext) {

        List<SoslEntity> entities = new ArrayList<>();
        if (returningContext.getChildCount() > 0) {
            for (int i = 0; i < returningContext.getChildCount(); i++) {

                ParseTree entitiesContext = returningContext.getChild(i);
                if (entitiesContext instanceof SoslParser.EntitiesContext && entitiesContext.getChildCount() > 0) {
                    entities.addAll(parseEntitiesContext(entitiesContext));
                }
            }
        }
        return entities;
    }

    private List<SoslEntity> parseEntitiesContext(ParseTree entitiesContext) {
        List<SoslEntity> entities = new ArrayList<>();
        for (int j = 0; j < entitiesContext.getChildCount(); j++) {

            ParseTree entityContext = entitiesContext.getChild(j);
            if (entityContext instanceof SoslParser.EntityContext) {
                entities.add(parseEntity(entityContext));
            }
        }
        return entities;
    }

    /**
     * Suppose an entity's children are a name with text Account and a field list holding the names
     * Id and Name; the result is Account with fields [Id, Name]. If two names sit at this level,
     * the later one wins.
     */
    private SoslEntity parseEntity(ParseTree entity) {
        SoslEntity SoslEntity = new SoslEntity();
        List<String> fieldNames = new ArrayList<>();
        for (int k = 0; k < entity.getChildCount(); k++) {
            ParseTree entityElement = entity.getChild(k);
            if (entityElement instanceof SoslParser.NameContext) {
                //top level entity name
                SoslEntity.setName(entityElement.getText());
            }
            if (entityElement instanceof SoslParser.EntityFieldsContext) {
                fieldNames.addAll(parseEntityFields(entityElement));
            }
        }
        SoslEntity.setFields(fieldNames);
        return SoslEntity;
    }

    private List<String> parseEntityFields(ParseTree fieldsContext) {
        List<String> fieldNames = new ArrayList<>();
        for (int l = 0; l < fieldsContext.getChildCount(); l++) {
            ParseTree entityFieldElement = fieldsContext.getChild(l);
            if (entityFieldElement instanceof SoslParser.NameContext) {
                //entity fields
                fieldNames.add(entityFieldElement.getText());
            }
        }
        return fieldNames;
    }
}

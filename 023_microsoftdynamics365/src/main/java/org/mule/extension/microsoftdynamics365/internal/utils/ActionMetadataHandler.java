/*
 * SAX handler that reads an OData metadata document and collects its actions, complex types, enum
 * type names and abstract entity type names. startElement opens a pending action or complex type
 * and sends Parameter and Property elements into whichever is open. endElement files the finished
 * object into its result map. The working fields are shared between these callbacks, so the
 * handler depends on SAX delivering events in document order. The result maps only grow, so a new
 * handler is needed for each document, and the getters are read after parsing ends.
 */
package org.mule.extension.microsoftdynamics365.internal.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365Action;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ActionParameter;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ActionReturnType;
import org.mule.extension.microsoftdynamics365.internal.utils.rest.Dynamics365ComplexType;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ActionMetadataHandler extends DefaultHandler {

    private static final String ENTITY_TYPE = "EntityType";
    private static final String ACTION = "Action";
    private static final String PARAMETER = "Parameter";
    private static final String RETURN_TYPE = "ReturnType";
    private static final String NAME = "Name";
    private static final String TYPE = "Type";
    private static final String COMPLEX_TYPE = "ComplexType";
    private static final String NULLABLE = "Nullable";
    private static final String IS_BOUND = "IsBound";
    private static final String IS_ABTRACT = "Abstract";
    private static final String ENTITY_PARAM = "entity";
    private static final String PROPERTY = "Property";
    private static final String ENUM_TYPE = "EnumType";

    /**
     * Keyed by action name, or by name plus bound entity type; LinkedHashMap keeps document order.
     */
    private Map<String, Dynamics365Action> actions = new LinkedHashMap<String, Dynamics365Action>();

    /**
     * Used as a set: each enum name maps to itself.
     */
    private Map<String, String> enums = new LinkedHashMap<String, String>();

    private Map<String, Dynamics365ComplexType> complexTypes = new LinkedHashMap<String, Dynamics365ComplexType>();

    /**
     * Same name-to-itself form as enums, but in a HashMap, so no order is kept.
     */
    private Map<String, String> abstractEntityTypes = new HashMap<String, String>();

    /**
     * Objects for the Action or ComplexType currently open; actionParameters is null outside an
     * Action, so Parameter elements elsewhere are not collected.
     */
    private Dynamics365Action dynamicsAction = null;
    private Dynamics365ComplexType complexType = null;
    private Map<String, Dynamics365ActionParameter> actionParameters = null;
    private Map<String, Dynamics365ActionParameter> complexTypeProperties = null;
    private Dynamics365ActionReturnType returnType = null;

    /**
     * True from a ComplexType's start to its end, so Property elements of entity types are
     * skipped.
     */
    private boolean complexTypesPropertiesBegin = false;

    public Map<String, Dynamics365Action> getActions() {
        return actions;
    }

    public Map<String, Dynamics365ComplexType> getComplexTypes() {
        return complexTypes;
    }

    public Map<String, String> getEnums() {
        return enums;
    }

    public Map<String, String> getAbstractEntityTypes() {
        return abstractEntityTypes;
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {

        if (elementName.equals(ACTION)) {
            resetActionObjects();
            dynamicsAction.setName(attributes.getValue(NAME));
            // parseBoolean treats a missing IsBound attribute as false.
            dynamicsAction.setBound(Boolean.parseBoolean(attributes.getValue(IS_BOUND)));
        } else if (elementName.equals(ENTITY_TYPE)) {
            updateAbstractEntityTypes(attributes);
        } else if (elementName.equals(ENUM_TYPE)) {
            String enumName = attributes.getValue(NAME);
            enums.put(enumName, enumName);
        } else if (elementName.equals(COMPLEX_TYPE)) {
            resetComplexTypesObjects();
            complexType.setName(attributes.getValue(NAME));
        } else if (actionParameters != null && elementName.equals(PARAMETER)) {
            addParameter(actionParameters, attributes);
        } else if (complexTypesPropertiesBegin && elementName.equals(PROPERTY)) {
            addParameter(complexTypeProperties, attributes);
        } else if (elementName.equals(RETURN_TYPE)) {
            // A ReturnType replaces any earlier one; resetActionObjects clears it when the next
            // Action opens, so a ReturnType from outside an action never reaches one.
            returnType = new Dynamics365ActionReturnType();
            returnType.setType(attributes.getValue(TYPE));
            returnType.setNullable(Boolean.parseBoolean(attributes.getValue(NULLABLE)));
        }
    }

    private void updateAbstractEntityTypes(Attributes attributes) {
        // parseBoolean is true only for "true" in any letter case, so a missing Abstract attribute
        // records nothing.
        Boolean isAbstract = Boolean.parseBoolean(attributes.getValue(IS_ABTRACT));

        if (isAbstract != null && isAbstract) {
            String entityTypeName = attributes.getValue(NAME);
            abstractEntityTypes.put(entityTypeName, entityTypeName);
        }
    }

    @Override
    public void endElement(String uri, String localName, String elementName) throws SAXException {
        if (!elementName.equals(ACTION)) {
            if (elementName.equals(COMPLEX_TYPE)) {
                // A closed ComplexType is filed under its name; a later one with the same name
                // replaces it.
                complexType.setProperties(complexTypeProperties);
                complexTypesPropertiesBegin = false;
                complexTypes.put(complexType.getName(), complexType);
            }
        } else {
            dynamicsAction.setParameters(actionParameters);
            dynamicsAction.setReturnType(returnType);

            // A bound action carries a parameter named entity, and its type goes into the key so
            // one action bound to several entities keeps separate entries: action Act with entity
            // type account is stored as "Act for account".
            Dynamics365ActionParameter entityParam = actionParameters.get(ENTITY_PARAM);
            String actionName = (entityParam == null) ? dynamicsAction.getName() : dynamicsAction.getName() + " for "
                                                                                                 + entityParam.getType();
            actions.put(actionName, dynamicsAction);
            // Setting the map to null stops parameter collection until the next Action opens.
            actionParameters = null;
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {

    }

    private void addParameter(Map<String, Dynamics365ActionParameter> paramMap, Attributes attributes) {
        Dynamics365ActionParameter param = new Dynamics365ActionParameter();
        param.setName(attributes.getValue(NAME));
        // Removes the mscrm. prefix wherever it occurs: Collection(mscrm.account) becomes
        // Collection(account), then account with the collection flag set.
        String type = attributes.getValue(TYPE).replace("mscrm.", "");

        boolean isCollecton = type.contains("Collection(");
        if (isCollecton) {
            type = type.replace("Collection(", "");
            type = type.replace(")", "");
            param.setCollection(true);
        }

        param.setType(type);
        // A missing Nullable attribute gives false.
        param.setNullable(Boolean.parseBoolean(attributes.getValue(NULLABLE)));
        // A repeated parameter name replaces the earlier entry.
        paramMap.put(param.getName(), param);
    }

    private void resetActionObjects() {
        // Fresh objects for each Action, so the previous action keeps its own parameter map.
        dynamicsAction = new Dynamics365Action();
        actionParameters = new LinkedHashMap<String, Dynamics365ActionParameter>();
        returnType = null;
    }

    private void resetComplexTypesObjects() {
        // Fresh objects for each ComplexType, and the flag opens Property collection.
        complexTypesPropertiesBegin = true;
        complexType = new Dynamics365ComplexType();
        complexTypeProperties = new LinkedHashMap<String, Dynamics365ActionParameter>();
    }
}

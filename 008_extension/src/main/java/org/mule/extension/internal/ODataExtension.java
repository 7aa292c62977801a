package org.mule.extension.internal;

import org.mule.extension.api.serialization.CollectionSuccessResponse;
import org.mule.extension.api.serialization.EntityCollectionSuccessResponse;
import org.mule.extension.api.serialization.EntitySuccessResponse;
import org.mule.extension.api.serialization.RawEntityCollectionSuccessResponse;
import org.mule.extension.api.serialization.RawEntitySuccessResponse;
import org.mule.extension.api.serialization.SuccessResponse;
import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * OData 4 module.
 *
 */
@Xml(prefix = "apikit-odata")
@Extension(name = "APIKit for OData", category = Category.SELECT)
@Configurations(ODataConfig.class)
@ErrorTypes(ODataError.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
@SubTypesMapping({@SubTypeMapping(baseType = SuccessResponse.class,
    subTypes = {RawEntitySuccessResponse.class, EntitySuccessResponse.class}),
    @SubTypeMapping(baseType = CollectionSuccessResponse.class,
        subTypes = {RawEntityCollectionSuccessResponse.class, EntityCollectionSuccessResponse.class})})
public class ODataExtension {

}

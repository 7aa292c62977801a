package org.mule.extension.pdfBox.internal.extension;

import org.mule.extension.pdfBox.internal.config.PdfBoxConfiguration;
import org.mule.extension.pdfBox.internal.error.PdfBoxErrors;
import org.mule.extension.pdfBox.internal.operation.PdfBoxOperations;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.Configurations;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.annotation.MinMuleVersion;
import org.mule.sdk.api.annotation.Operations;
import org.mule.sdk.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * This is the main class of an extension, is the entry point from which configurations, operations
 * and error types are going to be declared.
 */
@Xml(prefix = "pdfbox")
@Extension(name = "MuleSoftForge Apache PDFBox", category = Category.COMMUNITY)
@Configurations(PdfBoxConfiguration.class)
@JavaVersionSupport({ JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
@MinMuleVersion("4.6.0")
@Operations(PdfBoxOperations.class)
@ErrorTypes(PdfBoxErrors.class)
public class PdfBoxExtension {
}

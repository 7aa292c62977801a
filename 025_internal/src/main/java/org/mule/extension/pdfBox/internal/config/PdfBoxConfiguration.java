package org.mule.extension.pdfBox.internal.config;

/**
 * This class represents an extension configuration.
 */
public class PdfBoxConfiguration {

}

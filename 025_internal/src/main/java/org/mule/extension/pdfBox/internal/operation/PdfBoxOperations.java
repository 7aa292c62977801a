package org.mule.extension.pdfBox.internal.operation;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class PdfBoxOperations {

}

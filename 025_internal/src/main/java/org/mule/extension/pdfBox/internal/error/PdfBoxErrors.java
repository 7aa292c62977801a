package org.mule.extension.pdfBox.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The extension's error types.
 */
public enum PdfBoxErrors implements ErrorTypeDefinition<PdfBoxErrors> {
}

/*
 * Converts exceptions raised by the OData operations into module exceptions whose error type and
 * message payload describe the failure as an OData server error. enrichException first unwraps a
 * CompletionException, then sends Olingo exceptions to handleException, whether they are direct,
 * carried by an ODataDispatcherException or one level down as a cause. handleException picks an
 * error type by exception class and builds the payload with Olingo's ODataExceptionHelper.
 * SubFlowFailureException passes through unchanged, and any other throwable becomes a 500 error
 * payload that keeps a ModuleException's own type or falls back to INTERNAL_SERVER_ERROR. Every
 * translation asks for English localized messages.
 */
package org.mule.extension.internal.exception;

import java.util.Locale;
import java.util.concurrent.CompletionException;

import org.apache.olingo.commons.api.ex.ODataException;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.deserializer.batch.BatchDeserializerException;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.core.ContentNegotiatorException;
import org.apache.olingo.server.core.ODataExceptionHelper;
import org.apache.olingo.server.core.ODataHandlerException;
import org.apache.olingo.server.core.uri.parser.UriParserException;
import org.apache.olingo.server.core.uri.parser.UriParserSemanticException;
import org.apache.olingo.server.core.uri.parser.UriParserSyntaxException;
import org.apache.olingo.server.core.uri.parser.search.SearchParserException;
import org.apache.olingo.server.core.uri.parser.search.SearchTokenizerException;
import org.apache.olingo.server.core.uri.validator.UriValidationException;
import org.mule.extension.api.error.ODataServerError;
import org.mule.extension.internal.exception.error.ODataError;
import org.mule.extension.internal.model.builders.ODataServerErrorBuilder;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class ODataExceptionHandler extends ExceptionHandler {
  /**
   * Translates an odata exception into a platform {@link Exception}, leaving sub-flow failures
   * untouched
   *
   * @param exception the exception to enrich
   * @return a translated {@link Exception}
   */
  @Override
  public Exception enrichException(Exception exception) {
    // Only one level of CompletionException is peeled off; the unwrapped cause drives every check
    // below, while the pass-through branch returns the original exception.
    Throwable resultingThrowable = exception;
    if (exception instanceof CompletionException) {
      resultingThrowable = exception.getCause();
    }
    if (resultingThrowable instanceof ODataDispatcherException) {
      return handleException(((ODataDispatcherException) resultingThrowable).getODataException(), Locale.ENGLISH);
    } else if (resultingThrowable instanceof ODataException) {
      return handleException((ODataException) resultingThrowable, Locale.ENGLISH);
    } else if (resultingThrowable.getCause() instanceof ODataException) {
      return handleException((ODataException) (resultingThrowable.getCause()), Locale.ENGLISH);
    } else if (resultingThrowable instanceof SubFlowFailureException) {
      // Returned as given, even when it arrived inside a CompletionException, so the sub-flow's
      // failure is not re-typed here.
      return exception;
    } else {

      // The generic payload carries the throwable's message with status 500, whatever error type
      // is chosen below.
      final ODataServerError errorResponse = ODataServerErrorBuilder.builder()
          .withMessage(resultingThrowable.getMessage())
          .withStatusCode(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode()).build();

      // A ModuleException such as ExpansionException keeps its declared error type; everything
      // else is reported as INTERNAL_SERVER_ERROR.
      ErrorTypeDefinition errorType =
          resultingThrowable instanceof ModuleException ? ((ModuleException) resultingThrowable).getType()
              : ODataError.INTERNAL_SERVER_ERROR;

      return new ODataModuleException(errorType, resultingThrowable, Message.builder()
          .value(errorResponse).build());
    }
  }

  private ODataModuleException handleException(final ODataException e, final Locale requestedLocale) {

    org.apache.olingo.server.api.ODataServerError serverError;
    ODataError errorType;

    // Assemble server error response
    if (e instanceof UriValidationException) {
      serverError = ODataExceptionHelper.createServerErrorObject((UriValidationException) e, requestedLocale);
      errorType = ODataError.MALFORMED_URI;
    } else if (e instanceof UriParserSemanticException) {
      serverError = ODataExceptionHelper.createServerErrorObject((UriParserSemanticException) e, requestedLocale);
      errorType = ODataError.MALFORMED_URI;
    } else if (e instanceof SearchParserException || e instanceof SearchTokenizerException) {
      serverError = ODataExceptionHelper.createServerErrorObject((UriParserException) e, requestedLocale);
      errorType = ODataError.MALFORMED_SEARCH;
    } else if (e instanceof UriParserSyntaxException) {
      serverError = ODataExceptionHelper.createServerErrorObject((UriParserSyntaxException) e, requestedLocale);
      errorType = ODataError.MALFORMED_URI;
    } else if (e instanceof UriParserException) {
      serverError = ODataExceptionHelper.createServerErrorObject((UriParserException) e, requestedLocale);
      errorType = ODataError.MALFORMED_URI;
    } else if (e instanceof ContentNegotiatorException) {
      serverError = ODataExceptionHelper.createServerErrorObject((ContentNegotiatorException) e, requestedLocale);
      errorType = ODataError.NOT_IMPLEMENTED;
    } else if (e instanceof SerializerException) {
      serverError = ODataExceptionHelper.createServerErrorObject((SerializerException) e, requestedLocale);
      errorType = ODataError.SERIALIZATION;
    } else if (e instanceof BatchDeserializerException) {
      serverError = ODataExceptionHelper.createServerErrorObject((BatchDeserializerException) e, requestedLocale);
      errorType = ODataError.DESERIALIZATION;
    } else if (e instanceof DeserializerException) {
      serverError = ODataExceptionHelper.createServerErrorObject((DeserializerException) e, requestedLocale);
      errorType = ODataError.DESERIALIZATION;
    } else if (e instanceof ODataHandlerException) {
      serverError = ODataExceptionHelper.createServerErrorObject((ODataHandlerException) e, requestedLocale);
      errorType = ODataError.INTERNAL_SERVER_ERROR;
    } else if (e instanceof ODataApplicationException) {
      // Application exceptions carry their own HTTP status, which decides the error type through
      // mapStatusCodeToErrorType.
      ODataApplicationException applicationException = ((ODataApplicationException) e);
      serverError = ODataExceptionHelper.createServerErrorObject(applicationException);
      errorType = mapStatusCodeToErrorType(applicationException.getStatusCode());
    } else {
      serverError = ODataExceptionHelper.createServerErrorObject(e);
      errorType = ODataError.INTERNAL_SERVER_ERROR;
    }

    // The Olingo error object is converted with ODataServerErrorBuilder.from and becomes the
    // message payload, while the original OData exception stays the cause.
    return new ODataModuleException(e.getMessage(), errorType, e,
                                    Message.builder()
                                        .value(ODataServerErrorBuilder.from(serverError)).build());
  }

  /**
   * Only two statuses get specific types: 404 gives NOT_FOUND and 501 gives NOT_IMPLEMENTED; any
   * other code, such as 400 or 409, falls back to INTERNAL_SERVER_ERROR.
   */
  private ODataError mapStatusCodeToErrorType(int statusCode) {
    if (HttpStatusCode.NOT_FOUND.getStatusCode() == statusCode) {
      return ODataError.NOT_FOUND;
    }
    if (HttpStatusCode.NOT_IMPLEMENTED.getStatusCode() == statusCode) {
      return ODataError.NOT_IMPLEMENTED;
    }
    return ODataError.INTERNAL_SERVER_ERROR;
  }

}

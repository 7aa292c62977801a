package org.mule.runtime.api.i18n;

/** Stand-in: builds message texts. */
public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message, Object... args) {
    return new I18nMessage(args.length == 0 ? message : String.format(message, args));
  }
}

/*
 * Picks a format-specific injector from the file's extension, compared without regard to case:
 * json, yaml or properties. Each one is built from the same parameters and given the same bytes.
 * Any other extension yields null, which the shared update loop treats as no change.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import java.util.Map;

// this class is designed to properly guess the format of the
// configuration files.

public class ConfigurationPropertiesInjector extends KeyValueInjector {

  public ConfigurationPropertiesInjector(Map<String, Object> parameters) {
    this.parameters = parameters;
    getProperties();
  }

  @Override
  protected byte[] makeForFile(byte[] fileContents, FileMetadata fileMetadata) throws Exception {
    byte[] result = null;

    //guessing the format

    String extension = fileMetadata.getExtension();
    if (extension.equalsIgnoreCase("json")) {
      result = new JsonInjector(parameters).makeForFile(fileContents, fileMetadata);
    }
    else if (extension.equalsIgnoreCase("yaml")) {
      result = new YamlInjector(parameters).makeForFile(fileContents, fileMetadata);
    }
    else if (extension.equalsIgnoreCase("properties")) {
      result = new JavaPropertiesInjector(parameters).makeForFile(fileContents, fileMetadata);
    }

    return result;
  }

}

package org.mule.extension.powershell.internal.service;

import java.io.InputStream;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;

/**
 * Service interface for powershell operations
 */
public interface PowershellService extends ConnectorService {

  /**
   * Generate a windows power shell script with given script text and parameters as well as execution exception handling option.
   *
   * @param script          content of the script file
   * @param parameters      Map containing script parameter name and values to be passed
   * @param executionOption Execution exception handling option.
   * @return String
   */
  String executeScriptFile(InputStream script, Map<String, String> parameters, ExceptionHandling executionOption);

  /**
   * Generate a windows power shell command with given command text as well as execution exception handling option.
   *
   * @param command         Powershell command to be executed.
   * @param executionOption Execution exception handling option.
   * @return String
   */
  String executeCommand(String command, ExceptionHandling executionOption);

}

/*
 * Wraps a PowerShell command or script in a function named myfunc, calls that function, and runs
 * the text through an SSH exec channel opened on the connection's session. Both public methods
 * build the text and hand it to execute. execute starts the connection's PowerShell command
 * remotely, writes the text to its standard input, and returns the output between the first and
 * second "EOF" markers. Script parameters become mandatory Param entries plus quoted named
 * arguments. Channel and stream failures surface as PowershellException, and with
 * EXECUTION_EXCEPTION_HANDLING any standard error text does too.
 */
package org.mule.extension.powershell.internal.service;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.powershell.internal.config.PowershellConfiguration;
import org.mule.extension.powershell.internal.connection.PowershellConnection;
import org.mule.extension.powershell.internal.error.PowershellErrorType;
import org.mule.extension.powershell.internal.error.PowershellException;
import org.mule.extension.powershell.internal.operation.PowershellOperations;
import org.mule.runtime.core.api.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link PowershellService}
 */
public class PowershellServiceImpl extends DefaultConnectorService<PowershellConfiguration, PowershellConnection>
    implements PowershellService {

  /**
   * Spaces on both sides let the "-name 'value'" arguments in executeScriptFile follow the call
   * directly.
   */
  private static final String MYFUNC = " myfunc ";

  private static final String MID_LOGGING = " =========MIDDLEWARE LOG=========";

  public PowershellServiceImpl(PowershellConfiguration config, PowershellConnection connection) {
    super(config, connection);
  }

  private final static Logger logger = LoggerFactory.getLogger(PowershellServiceImpl.class);

  /**
   * Generate a windows power shell script with given script text and parameters as well as execution exception handling option.
   *
   * @param script          content of the script file
   * @param parameters      Map containing script parameter name and values to be passed
   * @param executionOption Execution exception handling option.
   * @return String
   */
  @Override
  public String executeScriptFile(InputStream script, Map<String, String> parameters, ExceptionHandling executionOption) {
    StringBuilder finalCommand = new StringBuilder("function myfunc" + System.lineSeparator() + "{" + System.lineSeparator());
    // The script is read fully here, so a failed read throws before any channel is opened.
    String command = readStream(script);
    if (parameters == null) {
      finalCommand.append(command)
          .append(System.lineSeparator()).append("}")
          .append(System.lineSeparator()).append(MYFUNC)
          .append(System.lineSeparator()).append("EOF").append(System.lineSeparator());
    } else {
      // Each key becomes a mandatory parameter; for keys a and b the text is
      // "Param([Parameter(Mandatory=$true)]$a," newline "[Parameter(Mandatory=$true)]$b)". Keys
      // and entries are iterated in the map's own order.
      finalCommand.append("Param(")
          .append(parameters.keySet().stream()
              .map(key -> "[Parameter(Mandatory=$true)]$" + key)
              .collect(Collectors.joining("," + System.lineSeparator())))
          .append(")").append(System.lineSeparator()).append(command)
          .append(System.lineSeparator())
          .append("}").append(System.lineSeparator()).append(MYFUNC);
      // Each value is passed by name, so argument order does not have to match the Param list;
      // {a=x} appends "-a 'x' ".
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        finalCommand.append("-").append(entry.getKey()).append(" ").append(quoteArgument(entry.getValue())).append(" ");
      }
    }

    // The fallback text is returned only when execute yields null; errors arrive as
    // PowershellException instead.
    return Optional.ofNullable(execute(finalCommand.toString(), executionOption))
        .orElse("Exception occurred while processing script");
  }

  /**
   * Generate a windows power shell command with given command text as well as execution exception handling option.
   *
   * @param command         Powershell command to be executed.
   * @param executionOption Execution exception handling option.
   * @return String
   */
  @Override
  public String executeCommand(String command, ExceptionHandling executionOption) {
    return Optional
        .ofNullable(execute("function myfunc{"
            + System.lineSeparator()
            + command
            + System.lineSeparator()
            + "}"
            + System.lineSeparator()
            + MYFUNC
            + System.lineSeparator()
            + "EOF"
            + System.lineSeparator(), executionOption))
        .orElse("Exception occurred while processing command");

  }


  private String execute(String command, ExceptionHandling executionOption) {
    InputStream stream = null;
    InputStream errorStream = null;
    Channel channel = null;
    OutputStream out = null;
    try {
      // The output and input streams are taken before connect() so that no early output from the
      // remote command is missed.
      channel = getConnection().getSession().openChannel("exec");
      ((ChannelExec) channel).setCommand(getConnection().getPowershellCommand());
      out = channel.getOutputStream();
      stream = channel.getInputStream();
      channel.connect();
      // One more "EOF" line is always appended, so the output holds at least one marker when the
      // remote side echoes it back.
      final String final_command = command + System.lineSeparator() + "EOF" + System.lineSeparator();
      if (logger.isDebugEnabled()) {
        String debugMessage = String.format("%s%s%sExecuting powershell command:%n  %s%s%s",
                                            PowershellOperations.LINE_SEPARATOR, MID_LOGGING,
                                            PowershellOperations.LINE_SEPARATOR, final_command,
                                            PowershellOperations.LINE_SEPARATOR, "=========END LOG=========");
        logger.debug(debugMessage);
      }
      // getBytes() encodes with the platform default charset.
      out.write(final_command.getBytes());
      out.flush();
      // The error stream is read to its end while standard output is read alongside it. With this
      // option, any error text at all raises EXECUTION_EXCEPTION.
      String output;
      if (executionOption.equals(ExceptionHandling.EXECUTION_EXCEPTION_HANDLING)) {
        errorStream = ((ChannelExec) channel).getErrStream();
        final InputStream outputStream = stream;
        final String[] outputHolder = new String[1];
        final Exception[] outputFailure = new Exception[1];
        // Standard output is drained on a separate daemon thread while standard error is read
        // here. Otherwise a full buffer on either stream could block the remote process and the
        // other read.
        Thread outputReader = new Thread(() -> {
          try {
            outputHolder[0] = IOUtils.toString(outputStream);
          } catch (Exception e) {
            outputFailure[0] = e;
          }
        });
        outputReader.setDaemon(true);
        outputReader.start();
        String exceptionMessage = IOUtils.toString(errorStream);
        // join ensures outputHolder and outputFailure are set before they are checked.
        outputReader.join();
        // Error text takes priority: it is reported even when reading standard output also failed.
        if (!exceptionMessage.isEmpty()) {
          throw new PowershellException(exceptionMessage, PowershellErrorType.EXECUTION_EXCEPTION);
        }
        if (outputFailure[0] != null) {
          throw new PowershellException(outputFailure[0]);
        }
        output = outputHolder[0];
      } else {
        // Without exception handling the error stream is never read, so error text is neither
        // returned nor raised.
        output = IOUtils.toString(stream);
      }
      // Takes the text between the first and second "EOF"; for "a EOF result EOF" this is " result
      // ". Output with no "EOF" throws ArrayIndexOutOfBoundsException, which the catch below
      // wraps.
      return output.split("EOF")[1];
    } catch (PowershellException ex) {
      // Rethrown unchanged so its EXECUTION_EXCEPTION type is not lost by the generic wrapping
      // below.
      throw ex;
    } catch (Exception ex) {
      throw new PowershellException(ex);
    } finally {
      if (channel != null) {
        channel.disconnect();
      }
      try {
        if (stream != null) {
          stream.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        //Do nothing
      }
    }
  }

  private static String quoteArgument(String value) {
    // Wraps the value in single quotes and doubles the ASCII apostrophe and the typographic single
    // quotes U+2018 to U+201B, because PowerShell treats each of them as a quote. "O'Brien"
    // becomes 'O''Brien', and a null value becomes 'null'.
    return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
  }

  private static String readStream(InputStream stream) {
    try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
        sb.append(System.getProperty("line.separator"));
      }
      // Each Unicode dash punctuation character becomes an ASCII hyphen, so a pasted "–Verbose"
      // with an en dash runs as "-Verbose". Trimming removes the final line separator.
      return sb.toString().replaceAll("\\p{Pd}", "-").trim();
    } catch (IOException e) {
      throw new PowershellException(e);
    }
  }

}

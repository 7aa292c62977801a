/*
 * Opens password-authenticated SSH sessions to the configured host and wraps each one in a
 * connection that also carries the PowerShell launch command for the chosen operating system. The
 * runtime fills the four parameters from the connector configuration and then calls connect. Each
 * call builds a fresh JSch client and session, so connections share no state. JSch failures during
 * connect surface as ConnectionException.
 */
package org.mule.extension.powershell.internal.connection.provider;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Properties;

import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
import org.mule.extension.powershell.api.OperativeSystem;
import org.mule.extension.powershell.internal.connection.PowershellConnection;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.sdk.api.annotation.semantics.connectivity.ExcludeFromConnectivitySchema;
import org.mule.sdk.api.annotation.semantics.connectivity.Host;
import org.mule.sdk.api.annotation.semantics.security.Username;

@Alias("powershell")
public class PowershellConnectionProvider extends ConnectorConnectionProvider<PowershellConnection>
        implements ConnectionProvider<PowershellConnection> {

    @Parameter
    @Placement(order = 1)
    @DisplayName("IPAddress")
    @Host
    private String host;

    @Parameter
    @Placement(order = 2)
    @DisplayName("UserName")
    @Username
    private String username;

    @Parameter
    @Placement(order = 3)
    @Password
    @DisplayName("Password")
    @org.mule.sdk.api.annotation.semantics.security.Password
    private String password;

    /**
     * When this is left out of the configuration it becomes WINDOWS, so the Windows launch command
     * is chosen by default.
     */
    @Placement(order = 4)
    @Parameter
    @Optional(defaultValue = "WINDOWS")
    @ExcludeFromConnectivitySchema
    private OperativeSystem operativeSystem;

    @Override
    public PowershellConnection connect() throws ConnectionException {
        try {
            Properties configProperties = new Properties();
            // With strict checking set to yes, the server's host key must already be listed in the
            // known_hosts file loaded below. An unknown or changed key makes session.connect
            // throw, which ends up as a ConnectionException.
            configProperties.put("StrictHostKeyChecking", "yes");
            JSch jsch = new JSch();
            jsch.setKnownHosts("~/.ssh/known_hosts");
            // The SSH port is fixed at 22; there is no parameter for it.
            Session session = jsch.getSession(this.username, this.host, 22);
            session.setPassword(this.password);
            session.setConfig(configProperties);
            session.connect();
            PowershellConnection powershellSession = new PowershellConnection(session);
            if (this.operativeSystem.equals(OperativeSystem.LINUX)) {
                // The launched shell reads stdin lines with read-host until it gets a line equal
                // to EOF, joins them into one string and runs it with Invoke-Expression. On Linux
                // each dollar sign is backslash-escaped so the remote POSIX shell passes it to
                // pwsh unexpanded inside the double quotes.
                powershellSession.setPowershellCommand(
                        "pwsh -command \"\\$lines=while((\\$x=read-host) -ne 'EOF'){\\$x};\\$lines | Out-String | Invoke-Expression\"");
            } else {
                // Windows runs the same read loop through powershell, with the dollar signs left
                // unescaped.
                powershellSession.setPowershellCommand(
                        "powershell -command \"$lines=while(($x=read-host) -ne 'EOF'){$x};$lines | Out-String | Invoke-Expression\"");
            }
            return powershellSession;
        } catch (JSchException e) {
            throw new ConnectionException(e);
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public OperativeSystem getOperativeSystem() {
        return operativeSystem;
    }

    public void setOperativeSystem(OperativeSystem operativeSystem) {
        this.operativeSystem = operativeSystem;
    }
}

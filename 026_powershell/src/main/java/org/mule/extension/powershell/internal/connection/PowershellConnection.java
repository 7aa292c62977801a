/*
 * Wraps an open SSH session together with the shell command line that the provider picks for the
 * remote operating system. The provider creates it and sets the command once after connecting. The
 * runtime later calls validate to check that the session is still live and disconnect to close it.
 */
package org.mule.extension.powershell.internal.connection;

import com.jcraft.jsch.Session;

import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.powershell.internal.error.PowershellErrorType;
import org.mule.extension.powershell.internal.error.PowershellException;

public class PowershellConnection implements ConnectorConnection {
	private Session session;
	private String powershellCommand;

	/**
	 * Constructor that takes SSH session parameters.
	 * 
	 * @param session SSH Session
	 */
	public PowershellConnection(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public String getPowershellCommand() {
		return powershellCommand;
	}

	public void setPowershellCommand(String powershellCommand) {
		this.powershellCommand = powershellCommand;
	}

	@Override
	public void disconnect() {
		session.disconnect();
	}

	@Override
	public void validate() {
		// Reports a dropped session as INVALID_CONNECTION instead of reconnecting here.
		if (!session.isConnected()) {
			throw new PowershellException("Connection is no longer valid", PowershellErrorType.INVALID_CONNECTION);
		}
	}
}

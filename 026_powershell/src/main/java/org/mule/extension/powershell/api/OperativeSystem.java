package org.mule.extension.powershell.api;

public enum OperativeSystem {
    /**
     * Operative systems available for connection.
     */
    WINDOWS, LINUX
}

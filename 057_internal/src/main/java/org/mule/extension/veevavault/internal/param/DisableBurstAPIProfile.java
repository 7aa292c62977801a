package org.mule.extension.veevavault.internal.param;

/**
 * Profile class that defines the Disable Burst API policy strategy. To be used as a marker for the corresponding disable policy
 */
public class DisableBurstAPIProfile implements BurstAPILimitProfile {

}

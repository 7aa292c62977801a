package org.mule.extension.veevavault.internal.param;

/**
 * Interface that defines the different policies for a Burst API limit strategy. The actual policies implement this interface
 */
public interface BurstAPILimitProfile {

}

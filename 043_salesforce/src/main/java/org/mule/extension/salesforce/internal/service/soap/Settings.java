package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.metadata.Metadata;

/**
 * The Metadata API's "Settings" type, base of the organization settings (AccountSettings, ...); the metadata library has no
 * class of its own for it, so its records read as plain metadata.
 */
public class Settings extends Metadata {
}

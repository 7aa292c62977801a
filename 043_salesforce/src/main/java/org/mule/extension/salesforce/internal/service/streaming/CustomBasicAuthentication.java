package org.mule.extension.salesforce.internal.service.streaming;

import java.net.URI;

import org.eclipse.jetty.client.util.BasicAuthentication;

/**
 * The purpose of this class is to override the matches() method in the BasicAuthentication Class.
 * By default in the original class, if the realm of the Authentication does not match the realm of the challenge
 * the Http Client, doesn't apply the corresponding authentication.
 * Here an authentication created with ANY_REALM matches a challenge of any realm.
 */
public class CustomBasicAuthentication extends BasicAuthentication {

  public static final String ANY_REALM = "<<ANY_REALM>>";

  public CustomBasicAuthentication(URI uri, String realm, String user, String password) {
    super(uri, realm, user, password);
  }

  @Override
  public boolean matches(String type, URI uri, String realm) {
    // The scheme type is compared ignoring case, but the realm below is compared exactly.
    if (!getType().equalsIgnoreCase(type)) {
      return false;
    } else {
      // An entry created with ANY_REALM skips the realm check; any other realm must equal the
      // challenge realm exactly.
      if (!getRealm().equals(ANY_REALM) && !getRealm().equals(realm)) {
        return false;
      }
    }

    // The URI must still match even when the realm is ignored.
    return matchesURI(getURI(), uri);
  }
}

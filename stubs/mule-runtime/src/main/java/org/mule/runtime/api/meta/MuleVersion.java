package org.mule.runtime.api.meta;

/** Stand-in for the host's version value: "major.minor[.revision][-suffix]". */
public class MuleVersion {

  private final int major;
  private final int minor;
  private final int revision;

  public MuleVersion(String version) {
    String[] numbers = version.split("-", 2)[0].split("\\.");
    try {
      major = Integer.parseInt(numbers[0]);
      minor = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 0;
      revision = numbers.length > 2 ? Integer.parseInt(numbers[2]) : 0;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid version: " + version, e);
    }
  }

  /** The three numbers without any suffix, e.g. "4.6" gives "4.6.0" and "1.2.3-SNAPSHOT" gives "1.2.3". */
  public String toCompleteNumericVersion() {
    return major + "." + minor + "." + revision;
  }
}

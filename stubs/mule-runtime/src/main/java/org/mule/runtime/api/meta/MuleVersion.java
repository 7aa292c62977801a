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

  /** Whether this version's numbers, suffix ignored, are at least those of the given one, e.g. 4.11.1 for "4.11". */
  public boolean atLeastBase(String baseVersion) {
    MuleVersion base = new MuleVersion(baseVersion);
    if (major != base.major) {
      return major > base.major;
    }
    if (minor != base.minor) {
      return minor > base.minor;
    }
    return revision >= base.revision;
  }

  /** Whether this version is at least the given one (suffixes ignored). */
  public boolean atLeast(String version) {
    return atLeastBase(version);
  }

  /** The three numbers without any suffix, e.g. "4.6" gives "4.6.0" and "1.2.3-SNAPSHOT" gives "1.2.3". */
  public String toCompleteNumericVersion() {
    return major + "." + minor + "." + revision;
  }
}

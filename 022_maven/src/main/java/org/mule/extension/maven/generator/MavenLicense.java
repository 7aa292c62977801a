package org.mule.extension.maven.generator;

/**
 * A license text and URL, either of which may be null.
 */
class MavenLicense
{
    private final String body;
    private final String url;

    MavenLicense(String body, String url)
    {
        this.body = body;
        this.url = url;
    }

}

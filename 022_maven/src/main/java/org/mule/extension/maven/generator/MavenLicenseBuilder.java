/*
 * Works out the license text and license URL for the Studio plugin. The text comes from the first
 * license file found in the project base directory, checked under three fixed names in order, or
 * else is downloaded from the URL of the first license declared in the pom. The URL in the result
 * always comes from that first pom license, whichever source gave the text. I/O failures are
 * logged as warnings and leave the matching value null rather than failing the build.
 */
package org.mule.extension.maven.generator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.model.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the license contents and URL from local and/or remote files if possible
 */
class MavenLicenseBuilder
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MavenLicenseBuilder.class);
    /**
     * Checked in this order and the first existing file wins; on a case-sensitive file system only
     * these exact spellings match.
     */
    private static final List<String> POSSIBLE_LICENSE_FILE_NAMES = Arrays.asList(
            "LICENSE.md",
            "license.txt",
            "License.md"
    );

    /**
     * Filled once in the constructor with the candidate names resolved against the base directory.
     */
    private final List<File> possibleLicenseFiles = new ArrayList<>();
    private final List<License> pomFoundLicenses;

    MavenLicenseBuilder(File basedir, List<License> licenses)
    {
        this.pomFoundLicenses = licenses;
        possibleLicenseFiles.addAll(POSSIBLE_LICENSE_FILE_NAMES.stream()
                                                               .map(licenseFileName -> new File(basedir, licenseFileName))
                                                               .collect(Collectors.toList()));
    }

    /**
     * The project file comes first; the pom URL is fetched only when no readable license file
     * exists.
     */
    MavenLicense build()
    {

        Optional<String> licenseBody = getLicenseFromProject();
        if (!licenseBody.isPresent())
        {
            licenseBody = getLicenseFromPom();
        }
        // If no license body was found it something went wrong, verify error
        // in logs
        return new MavenLicense(licenseBody.orElse(null), getLicenseURLFromPom().orElse(null));
    }

    private Optional<String> getLicenseFromProject()
    {
        // Verifying first if a project license file exists
        Optional<File> optionalLicenseFile = possibleLicenseFiles.stream()
                                                                 .filter(File::exists)
                                                                 .findFirst();
        // If no action is taken the final Optional will be empty
        Optional<String> optionalLicenseBody = Optional.empty();
        if (optionalLicenseFile.isPresent())
        {
            File licenseFile = optionalLicenseFile.get();
            try
            {
                optionalLicenseBody = Optional.of(readContentFromFile(licenseFile));
            }
            catch (IOException e)
            {
                LOGGER.warn(String.format("License could not be read from %s: ", licenseFile)
                            + e.getLocalizedMessage());
            }
        }
        else
        {
            LOGGER.warn(String.format("No license could be found in the project with the following names: [%s]",
                                      String.join(",", POSSIBLE_LICENSE_FILE_NAMES)));
        }
        return optionalLicenseBody;
    }

    private Optional<String> getLicenseFromPom()
    {
        Optional<String> licenseBody = Optional.empty();
        // An empty license list yields an empty result without any network access.
        if (pomFoundLicenses.isEmpty())
        {
            LOGGER.warn("No license will be used in the Studio plugin: No license section was found at pom.xml.");
        }
        else
        {
            // Get license from `pom.xml` download it from the URL and read its contents
            // to add in Studio plugin
            License mavenLicenseObject = pomFoundLicenses.get(0);
            Optional<String> optionalUrl = getLicenseUrl(mavenLicenseObject);
            if (optionalUrl.isPresent())
            {
                // Downloads at build time, so an unreachable URL leaves the body empty instead of
                // failing.
                licenseBody = downloadContentFromUrl(optionalUrl.get());
            }
            else
            {
                LOGGER.warn("No license will be used in the Studio plugin: No license URL was specified.");
            }
        }
        return licenseBody;
    }

    private Optional<String> downloadContentFromUrl(String url)
    {
        // Starts as null so the finally block also runs when the URL is malformed or cannot be
        // opened; closeQuietly ignores a null reader.
        Reader reader = null;
        try
        {
            URL licenseURL = new URL(url);
            // InputStreamReader without a charset decodes with the platform default encoding.
            reader = new BufferedReader(new InputStreamReader(licenseURL.openStream()));
            return Optional.of(IOUtils.toString(reader));
        }
        catch (IOException e)
        {
            // A malformed URL string is a MalformedURLException, a subclass of IOException, so it
            // is also handled here.
            LOGGER.warn("No license will be used in the Studio plugin: Error reading from the remote URL:  " + e.getMessage());
            return Optional.empty();
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Takes the first declared license and warns when several exist, matching the choice made in
     * getLicenseFromPom.
     */
    private Optional<String> getLicenseURLFromPom()
    {
        if (!pomFoundLicenses.isEmpty())
        {
            License firstLicense = pomFoundLicenses.get(0);
            if (pomFoundLicenses.size() > 1)
            {
                LOGGER.warn(String.format("More than one license has been found for this project, using [%s] license", firstLicense.getName()));
            }
            return getLicenseUrl(firstLicense);
        }
        else
        {
            return Optional.empty();
        }
    }

    private Optional<String> getLicenseUrl(License mavenLicenseObject)
    {
        // A null license, or a URL that is null, empty or whitespace only, counts as no URL.
        if ((mavenLicenseObject != null) && (!StringUtils.isBlank(mavenLicenseObject.getUrl())))
        {
            return Optional.of(mavenLicenseObject.getUrl());
        }
        return Optional.empty();
    }

    /**
     * FileReader uses the platform default charset; try-with-resources closes it even when the
     * read fails.
     */
    private String readContentFromFile(File filePath) throws IOException
    {
        try (FileReader licenseReader = new FileReader(filePath))
        {
            return IOUtils.toString(licenseReader);
        }
    }
}

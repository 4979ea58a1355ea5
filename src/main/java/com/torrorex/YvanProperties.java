/*
 * Spring Boot properties under the yvan prefix. relativeDirectory binds from
 * yvan.relative-directory, and unknown yvan keys are ignored.
 */
package com.torrorex;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "yvan", ignoreUnknownFields = true)
public class YvanProperties
{
    private String relativeDirectory;

    public String getRelativeDirectory()
    {
        return relativeDirectory;
    }

    public void setRelativeDirectory(String relativeDirectory)
    {
        this.relativeDirectory = relativeDirectory;
    }
}

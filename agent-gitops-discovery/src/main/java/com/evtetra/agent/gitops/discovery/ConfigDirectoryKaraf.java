/*
 * Resolves the container's configuration directory from the karaf.etc system property once, at
 * construction, and reports whether it holds a Git repository by checking that its .git/config
 * file is readable. The remote URI, branch and log count come from environment variables, which
 * are read again on each call.
 */
package com.evtetra.agent.gitops.discovery;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of utility <code>ConfigDirectory</code> for Apache Karaf.
 *
 */
@Component
public class ConfigDirectoryKaraf implements ConfigDirectory {
    /** Name of system property that holds the directory of the container's <code>etc</code> directory.**/
    public static final String KARAF_ETC_PROPERTY_NAME = "karaf.etc";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(GitOpsDiscovery.class);
    
    /**
     * Commit count that logCount returns when EVTETRA_GIT_LOG_COUNT is unset.
     */
    private static final int LOG_COMMIT_COUNT_DEFAULT = 3;

    private final Path configDirectoryPath;
    
    private final Path configDirectoryMarkerPath;

    public ConfigDirectoryKaraf() {
        String karafEtcProperty = System.getProperty(KARAF_ETC_PROPERTY_NAME);
        // Paths.get throws NullPointerException if karaf.etc is unset, so the component cannot be
        // constructed without it.
        configDirectoryPath = Paths.get(karafEtcProperty);
        LOGGER.debug("Using configuration directory {}", configDirectoryPath.toString());
        
        configDirectoryMarkerPath = configDirectoryPath.resolve(".git").resolve("config");
        LOGGER.debug("Using marker file {}", configDirectoryMarkerPath.toString());
    }
    
    @Override
    public boolean isVCDirectory() {
        return Files.isReadable(configDirectoryMarkerPath);
    }

    @Override
    public File getDirectory() {
        return configDirectoryPath.toFile();
    }

    @Override
    public String remoteUri() {
        return System.getenv(ConfigDirectory.GITOPS_REMOTE_REPOSITORY_ENV_VAR_NAME);
    }

    @Override
    public String remoteBranch() {
        return System.getenv(ConfigDirectory.GITOPS_REMOTE_BRANCH_ENV_VAR_NAME);
    }
    
    @Override
    public int logCount() {
        // An unset variable yields 3. A set value must parse as an int: "10" gives 10, while "ten"
        // throws NumberFormatException to the caller.
        return Optional.ofNullable(System.getenv(ConfigDirectory.GITOPS_LOG_COUNT_ENV_VAR_NAME)).map(Integer::parseInt).orElse(LOG_COMMIT_COUNT_DEFAULT);
    }
}

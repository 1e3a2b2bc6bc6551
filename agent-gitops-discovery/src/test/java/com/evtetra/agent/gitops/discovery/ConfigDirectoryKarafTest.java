/*
 * Checks that ConfigDirectoryKaraf treats the Karaf etc directory, taken from a system property
 * set to a temporary directory, as a Git repository only once .git/config exists, and that
 * logCount gives 3 without configuration.
 */
package com.evtetra.agent.gitops.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigDirectoryKarafTest {

    @Test
    void onlyAGitConfigFileMarksARepositoryAndTheLogCountDefaultsToThree(@TempDir Path etc) throws Exception {
        System.setProperty(ConfigDirectoryKaraf.KARAF_ETC_PROPERTY_NAME, etc.toString());
        ConfigDirectoryKaraf configDirectory = new ConfigDirectoryKaraf();

        // A bare .git directory is not enough.
        Files.createDirectories(etc.resolve(".git"));
        assertFalse(configDirectory.isVCDirectory());
        Files.createFile(etc.resolve(".git/config"));
        assertTrue(configDirectory.isVCDirectory());
        assertEquals(3, configDirectory.logCount());
    }
}

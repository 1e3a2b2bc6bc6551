/*
 * Runs GitOpsDiscovery with a real ConfigDirectoryKaraf over a temporary etc directory and a real
 * StartLevelSettingSingleHalt, while the framework start level and the features service are mocks.
 * When etc holds .git/config, discovery is expected to lower the framework to the discovery
 * feature's start level, install the GitOps feature and raise the level back, even if the install
 * throws.
 */
package com.evtetra.agent.gitops.discovery;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.InOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.FrameworkStartLevel;

class GitOpsDiscoveryTest {

    @TempDir
    Path etc;

    private final BundleContext context = mock(BundleContext.class);
    private final FrameworkStartLevel frameworkStartLevel = mock(FrameworkStartLevel.class);
    private final FeaturesService featuresService = mock(FeaturesService.class);
    private final GitOpsDiscovery discovery = new GitOpsDiscovery();

    @BeforeEach
    void joinComponents() throws Exception {
        Bundle systemBundle = mock(Bundle.class);
        // Bundle 0 is the system bundle; adapting it gives the FrameworkStartLevel, whose level
        // reads 100 throughout.
        when(context.getBundle(0)).thenReturn(systemBundle);
        when(systemBundle.adapt(FrameworkStartLevel.class)).thenReturn(frameworkStartLevel);
        when(frameworkStartLevel.getStartLevel()).thenReturn(100);
        Feature discoveryFeature = mock(Feature.class);
        // The halt target is 85, taken from the discovery feature, which is below the running
        // level of 100.
        when(discoveryFeature.getStartLevel()).thenReturn(85);
        when(featuresService.getFeature(GitOpsDiscovery.GITOPS_DISCOVERY_FEATURE_NAME)).thenReturn(discoveryFeature);

        System.setProperty(ConfigDirectoryKaraf.KARAF_ETC_PROPERTY_NAME, etc.toString());
        discovery.setConfigDirectory(new ConfigDirectoryKaraf());
        discovery.setStartLevelSetting(new StartLevelSettingSingleHalt());
        discovery.setFeaturesService(featuresService);
    }

    @Test
    void aGitRepositoryHaltsInstallsGitOpsAndResumes() throws Exception {
        Files.createDirectories(etc.resolve(".git"));
        Files.createFile(etc.resolve(".git/config"));

        discovery.activate(context);

        // Waits for the final restore to 100, since it may come after activate returns; the
        // InOrder checks then prove that halt, install and resume happen in that sequence.
        verify(frameworkStartLevel, timeout(5000)).setStartLevel(100);
        InOrder order = inOrder(frameworkStartLevel, featuresService);
        order.verify(frameworkStartLevel).setStartLevel(85);
        order.verify(featuresService).installFeature(GitOpsDiscovery.GITOPS_FEATURE_NAME);
        order.verify(frameworkStartLevel).setStartLevel(100);
    }

    @Test
    void aFailedInstallAlsoResumes() throws Exception {
        Files.createDirectories(etc.resolve(".git"));
        Files.createFile(etc.resolve(".git/config"));
        // The install failure must not leave the framework held at 85.
        doThrow(new Exception("no such feature")).when(featuresService).installFeature(GitOpsDiscovery.GITOPS_FEATURE_NAME);

        discovery.activate(context);

        verify(frameworkStartLevel, timeout(5000)).setStartLevel(100);
    }

    @Test
    void withoutRepositoryOrBothVariablesTheStartLevelIsLeftAlone() {
        discovery.activate(context);

        // With no .git/config in etc, no level is set and the features service is not even asked
        // for the feature's start level.
        verify(frameworkStartLevel, never()).setStartLevel(anyInt());
        verifyNoInteractions(featuresService);
    }
}

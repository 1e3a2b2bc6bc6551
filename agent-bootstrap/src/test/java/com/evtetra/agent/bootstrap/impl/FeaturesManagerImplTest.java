/*
 * Tests FeaturesManagerImpl over the features double: which features of a repository it requests,
 * that installAllFeatures returns only after the double lists them as installed, and how
 * addRepository reports a failing service.
 */
package com.evtetra.agent.bootstrap.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;

import com.evtetra.agent.bootstrap.FeaturesServiceDouble;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;

import org.apache.karaf.features.internal.service.FeaturesServiceImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FeaturesManagerImplTest {

    private static final URI REPO = URI.create("mvn:com.evtetra/agent-feature/1.0.0-SNAPSHOT/xml/features");

    private FeaturesServiceImpl featuresService;
    private final FeaturesManagerImpl featuresManager = new FeaturesManagerImpl();

    @BeforeEach
    void joinComponents() throws Exception {
        featuresService = FeaturesServiceDouble.create();
        featuresManager.setFeaturesService(featuresService);
        featuresManager.activate();
    }

    @Test
    void installAllFeaturesLeavesOutExcludedFeaturesAndReturnsOnceTheRestAreInstalled() throws Exception {
        // Of the three features, only evtetra-agent is expected in the requirement below, so
        // evtetra-jackson and evtetra-netty must be left out.
        FeaturesServiceDouble.repository(featuresService, REPO, "evtetra-jackson", "evtetra-agent", "evtetra-netty");

        // assertTimeoutPreemptively runs the call on another thread and aborts it after five
        // seconds, so a wait that never ends fails instead of hanging.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> featuresManager.installAllFeatures(REPO)));

        verify(featuresService).addRequirements(
            eq(Collections.singletonMap("root", Collections.singleton("feature:evtetra-agent"))), any());
    }

    @Test
    void addRepositoryReturnsFalseWhenTheServiceThrows() throws Exception {
        // The service's exception must be caught and turned into a false result.
        doThrow(new Exception("Not authorized")).when(featuresService).addRepository(REPO);

        assertFalse(featuresManager.addRepository(REPO));
    }
}

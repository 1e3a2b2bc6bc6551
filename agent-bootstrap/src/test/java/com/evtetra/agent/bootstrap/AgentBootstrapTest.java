/*
 * Exercises AgentBootstrap against a real FeaturesManagerImpl that wraps the Karaf features
 * double. The tests check which feature repositories activation adds and which version goes into
 * their URIs, that a property stops everything, and that an Agent starts only after the GitOps
 * discovery feature has been requested. Checks use Mockito's timeout or after, so a call that
 * happens some time after activate returns, up to five seconds later, still counts.
 */
package com.evtetra.agent.bootstrap;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.evtetra.agent.bootstrap.impl.FeaturesManagerImpl;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.features.internal.service.FeaturesServiceImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.osgi.framework.BundleContext;

class AgentBootstrapTest {

   private static final URI AGENT_REPO = repo("agent", "1.0.0-SNAPSHOT");
   private static final URI DISCOVERY_REPO = repo("discovery", "1.0.0-SNAPSHOT");

   private FeaturesServiceImpl featuresService;
   private final AgentBootstrap bootstrap = new AgentBootstrap();

   @BeforeEach
   void joinComponents() throws Exception {
      // The agent repository lists only evtetra-agent and the discovery repository only
      // evtetra-agent-gitops-discovery, so installing all features of either requests exactly that
      // one feature, which the double then reports as installed.
      featuresService = FeaturesServiceDouble.create();
      FeaturesServiceDouble.repository(featuresService, AGENT_REPO, "evtetra-agent");
      FeaturesServiceDouble.repository(featuresService, DISCOVERY_REPO, "evtetra-agent-gitops-discovery");
      FeaturesManagerImpl featuresManager = new FeaturesManagerImpl();
      featuresManager.setFeaturesService(featuresService);
      featuresManager.activate();
      bootstrap.setFeaturesManager(featuresManager);
   }

   @Test
   void activateAddsTheFourRepositoriesAndInstallsTheAgent() throws Exception {
      bootstrap.activate(Collections.emptyMap(), mock(BundleContext.class));

      // Waits up to five seconds for the agent feature to be requested in the root region before
      // checking the four repository additions.
      verify(featuresService, timeout(5000)).addRequirements(eq(requirement("evtetra-agent")), any());
      verifyRepositoriesAdded("1.0.0-SNAPSHOT");
   }

   @Test
   void aPinnedVersionIsTrimmedIntoTheRepositoryUris() throws Exception {
      // The surrounding spaces must be trimmed: the check expects URIs such as
      // mvn:com.evtetra/agent-feature/1.2.3/xml/features, with no blanks in the version.
      bootstrap.activate(Map.of("version", " 1.2.3 "), mock(BundleContext.class));

      verifyRepositoriesAdded("1.2.3");
   }

   @Test
   void aStaticBuildIgnoresThePinnedVersion() throws Exception {
      // Needs the karaf.home system property; this directory marks a build whose agent feature is
      // already in the local system repository under 1.0.0-SNAPSHOT, and that version must win
      // over the configured 1.2.3.
      Path staticFeature = Paths.get(System.getProperty("karaf.home"), "system/com/evtetra/agent-feature/1.0.0-SNAPSHOT");
      Files.createDirectories(staticFeature);
      try {
         bootstrap.activate(Map.of("version", "1.2.3"), mock(BundleContext.class));

         verify(featuresService, timeout(5000)).addRequirements(eq(requirement("evtetra-agent")), any());
         verifyRepositoriesAdded("1.0.0-SNAPSHOT");
      } finally {
         // Only the leaf directory is removed; the parent directories created above stay.
         Files.delete(staticFeature);
      }
   }

   @Test
   void doNotBootstrapPropertyDoesNothing() throws Exception {
      // Set only for this test and cleared in finally, since system properties are shared by every
      // test in the JVM.
      System.setProperty("EVTETRA_DO_NOT_BOOTSTRAP_AGENT", "");
      try {
         bootstrap.activate(Collections.emptyMap(), mock(BundleContext.class));

         // after(1000).never() waits the full second and then checks that no repository was added,
         // so a late background add would still fail the test.
         verify(featuresService, after(1000).never()).addRepository(any());
      } finally {
         System.clearProperty("EVTETRA_DO_NOT_BOOTSTRAP_AGENT");
      }
   }

   @Test
   void setAgentInstallsTheDiscoveriesThenStartsTheAgent() throws Exception {
      Agent agent = mock(Agent.class);
      bootstrap.activate(Collections.emptyMap(), mock(BundleContext.class));

      bootstrap.setAgent(agent);

      verify(agent, timeout(5000)).start();
      // InOrder over both mocks proves that the discovery feature request came before start, not
      // just that both happened.
      InOrder order = inOrder(featuresService, agent);
      order.verify(featuresService).addRequirements(eq(requirement("evtetra-agent-gitops-discovery")), any());
      order.verify(agent).start();
   }

   @Test
   void anAgentBoundBeforeActivationWaitsForTheDiscoveryRepository() throws Exception {
      Agent agent = mock(Agent.class);
      // The agent is bound before activate, so the bootstrap must hold it until the discovery
      // repository has been added and its feature requested.
      bootstrap.setAgent(agent);

      bootstrap.activate(Collections.emptyMap(), mock(BundleContext.class));

      verify(agent, timeout(5000)).start();
      InOrder order = inOrder(featuresService, agent);
      order.verify(featuresService).addRepository(DISCOVERY_REPO);
      order.verify(featuresService).addRequirements(eq(requirement("evtetra-agent-gitops-discovery")), any());
      order.verify(agent).start();
   }

   private void verifyRepositoriesAdded(String version) throws Exception {
      // All four repositories use the same version; for example, verifyRepositoriesAdded("1.2.3")
      // checks agent, discovery, sensor and optional at 1.2.3, each with its own five-second wait.
      for (String name : new String[] {"agent", "discovery", "sensor", "optional"}) {
         verify(featuresService, timeout(5000)).addRepository(repo(name, version));
      }
   }

   /**
    * Builds the argument addRequirements is expected to get: region root mapped to a single
    * feature:name entry, for example {root=[feature:evtetra-agent]}.
    */
   private static Map<String, Set<String>> requirement(String feature) {
      return Collections.singletonMap("root", Collections.singleton("feature:" + feature));
   }

   /**
    * For example, repo("sensor", "1.2.3") gives mvn:com.evtetra/sensor-feature/1.2.3/xml/features.
    */
   private static URI repo(String name, String version) {
      return URI.create("mvn:com.evtetra/" + name + "-feature/" + version + "/xml/features");
   }
}

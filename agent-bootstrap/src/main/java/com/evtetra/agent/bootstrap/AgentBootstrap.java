package com.evtetra.agent.bootstrap;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap component that installs the agent feature repository when started and then
 * expects an agent to be injected, whose discoveries are installed before it is started.
 */
@Component
public class AgentBootstrap {

   /**
    * This version means "latest". Any other version pins every feature repository URI to that
    * version.
    */
   private static final String AUTO_UPDATING_VERSION = "1.0.0-SNAPSHOT";

   /**
    * These are assigned only by initRepositoryUrls during activation and stay null until then.
    * UpdateManagerImpl reads them when refreshing.
    */
   public static URI DISCOVERY_FEATURE_REPO;
   public static URI SENSOR_FEATURE_REPO;
   public static URI AGENT_FEATURE_REPO;
   public static URI OPTIONAL_FEATURE_REPO;

   private static final Logger LOGGER = LoggerFactory.getLogger(AgentBootstrap.class);

   private FeaturesManager featuresManager;
   /**
    * Completed once activation has added the repositories and installed the agent, or has
    * returned early. setAgent waits for it, as the Agent may be bound before activation.
    */
   private final CompletableFuture<Void> bootstrapped = new CompletableFuture<>();

   @Activate
   public void activate(Map<String, String> properties, BundleContext context) {
      // If this system property is present, activation does nothing, and the framework is left
      // running rather than stopped.
      if (System.getProperty("EVTETRA_DO_NOT_BOOTSTRAP_AGENT") != null) {
         bootstrapped.complete(null);
         return;
      }
      String javaHome = System.getenv("JAVA_HOME");
      if (javaHome == null) {
         LOGGER.error("JAVA_HOME not set.");
         // A missing or unreadable JAVA_HOME shuts down the whole framework, not just this
         // component.
         stopAgent(context);
         bootstrapped.complete(null);
         return;
      }
      if (!Files.isReadable(Paths.get(javaHome))) {
         LOGGER.error("Cannot access JAVA_HOME dir {}.", javaHome);
         stopAgent(context);
         bootstrapped.complete(null);
         return;
      }
      LOGGER.info("Bootstrapping agent");
      LOGGER.info("Running on {}, {} {} {}", getHostname(), System.getProperty("os.name"),
            System.getProperty("os.version"), System.getProperty("os.arch"));
      LOGGER.info("Using PATH set to {}", System.getenv("PATH"));
      LOGGER.info("Using Java {} {} {} ({}) from {}", System.getProperty("java.version"),
            System.getProperty("java.vm.name"), System.getProperty("java.vm.version"),
            System.getProperty("java.vm.vendor"), javaHome);
      LOGGER.info("Using JAVA_OPTS {}", getJavaOpts());

      String karafHomeProperty = System.getProperty("karaf.home");
      LOGGER.info("Agent installed to {} and started by {}", karafHomeProperty, System.getProperty("user.name"));

      Path agentStaticFeaturePath =
         Paths.get(karafHomeProperty, "system/com/evtetra/agent-feature", AUTO_UPDATING_VERSION);
      // The agent counts as a static build when the latest-version agent-feature directory exists
      // under karaf.home.
      boolean staticAgent = Files.exists(agentStaticFeaturePath);

      String origin = properties.getOrDefault("origin", "download");

      // If the URIs cannot be built from the version, nothing is installed and the framework keeps
      // running.
      if (!initRepositoryUrls(properties.getOrDefault("version", AUTO_UPDATING_VERSION), origin, staticAgent)) {
         bootstrapped.complete(null);
         return;
      }

      // do heavy lifting work in a separate thread
      new Thread(() -> {
         // The lock is held across all four repository additions and the install. The
         // features-manager calls that setAgent and updates make take the same lock, so they wait
         // here.
         featuresManager.lock();
         try {
            GarbageCollectionUtil.cleanUp();
            LOGGER.info("Installing agent");
            // add repositories so they can be refreshed by the update implementation
            featuresManager.addRepository(AGENT_FEATURE_REPO);
            featuresManager.addRepository(DISCOVERY_FEATURE_REPO);
            featuresManager.addRepository(SENSOR_FEATURE_REPO);
            featuresManager.addRepository(OPTIONAL_FEATURE_REPO);
            // Only the agent repository's features are installed here. Discovery features are
            // installed later, once an Agent is bound.
            featuresManager.installAllFeatures(AGENT_FEATURE_REPO);

         } catch (Exception e) {
            LOGGER.error("Bootstrapping agent failed", e);
         } finally {
            featuresManager.unlock();
            GarbageCollectionUtil.cleanUp();
            bootstrapped.complete(null);
         }
      }, "agent-bootstrap").start();
   }

   /**
    * Returns the JVM input arguments joined by spaces, or an empty string if they cannot be read.
    */
   private String getJavaOpts() {
      try {
         final RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
         return String.join(" ", bean.getInputArguments());
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * The shutdown runs on a separate thread, so activate returns before the framework is torn
    * down.
    */
   private void stopAgent(BundleContext context) {
      // use separate thread to shut down the framework
      new Thread("evtetra-stop-thread") {
         @Override
         public void run() {
            LOGGER.info("Aborting agent startup.");

            // Stopping the OSGi system bundle stops the entire framework.
            Bundle bundle = context.getBundle(Constants.SYSTEM_BUNDLE_ID);
            FrameworkStartLevel startLevel = bundle.adapt(FrameworkStartLevel.class);

            try {
               // lower the framework start level step by step, pausing in between,
               // then stop the system bundle
               startLevel.setStartLevel(50);
               Thread.sleep(250);
               startLevel.setStartLevel(10);
               Thread.sleep(250);
               bundle.stop();
            } catch (Exception e) {
               // ignore
            }
         }
      }.start();
   }

   /**
    * The order is COMPUTERNAME, then HOSTNAME, then a local host lookup, and finally "Unknown".
    */
   private String getHostname() {
      Map<String, String> env = System.getenv();
      if (env.containsKey("COMPUTERNAME")) {
         return env.get("COMPUTERNAME");
      }
      if (env.containsKey("HOSTNAME")) {
         return env.get("HOSTNAME");
      }
      try {
         return InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
         return "Unknown";
      }
   }

   /**
    * Returns false only when a URI cannot be built. The version is trimmed, so " 1.2.3 " yields
    * "mvn:com.evtetra/agent-feature/1.2.3/xml/features".
    */
   private boolean initRepositoryUrls(String version, String origin, boolean staticAgent) {
      try {
         String featureVersion = version.trim();

         if (AUTO_UPDATING_VERSION.equals(featureVersion)) {
            LOGGER.info("Dynamic agent running latest version and installed from {}", origin);
         } else if (staticAgent) {
            // configuration is dynamic but the packaged agent build statically so use the static version
            LOGGER.info("Static agent built from version {} and installed from {}", featureVersion, origin);
            // A static build always uses the latest-version repositories and ignores the
            // configured version.
            featureVersion = AUTO_UPDATING_VERSION;
         } else {
            LOGGER.info("Dynamic agent running pinned version {} and installed from {}", featureVersion, origin);
         }

         DISCOVERY_FEATURE_REPO = new URI("mvn:com.evtetra/discovery-feature/" + featureVersion + "/xml/features");
         SENSOR_FEATURE_REPO = new URI("mvn:com.evtetra/sensor-feature/" + featureVersion + "/xml/features");
         AGENT_FEATURE_REPO = new URI("mvn:com.evtetra/agent-feature/" + featureVersion + "/xml/features");
         OPTIONAL_FEATURE_REPO = new URI("mvn:com.evtetra/optional-feature/" + featureVersion + "/xml/features");
         return true;
      } catch (URISyntaxException e) {
         LOGGER.error("Could not init agent with version " + version);
         return false;
      }
   }

   /**
    * This is an optional, greedy, dynamic reference. The Agent may be bound after activation, and
    * the callback may fire again if the binding changes.
    */
   @Reference(
      cardinality = ReferenceCardinality.OPTIONAL,
      policyOption = ReferencePolicyOption.GREEDY,
      policy = ReferencePolicy.DYNAMIC,
      unbind = "unsetAgent")
   public void setAgent(Agent agent) {
      // don't start agent from the OSGi framework thread ...
      new Thread(() -> {
         // The discovery repository is only added, and featuresManager only set, once
         // activation has run.
         bootstrapped.join();
         LOGGER.info("Installing discoveries");
         featuresManager.installAllFeatures(
            DISCOVERY_FEATURE_REPO); // install all discoveries
         LOGGER.info("Starting agent now");
         agent.start(); // and finally start the agent
      }, "agent-starter").start();
   }

   public void unsetAgent(Agent agent) {
      // nothing to do, the agent is not re-bound dynamically
   }

   /**
    * This is a mandatory static reference, so featuresManager is already set when activate runs.
    */
   @Reference
   public void setFeaturesManager(FeaturesManager featuresManager) {
      this.featuresManager = featuresManager;
   }
}

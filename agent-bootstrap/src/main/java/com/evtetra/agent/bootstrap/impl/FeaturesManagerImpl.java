/*
 * Wraps the Karaf FeaturesService so that repository and install operations run one at a time
 * under a ReentrantLock, which callers may also hold across several calls through lock and unlock.
 * Installing requests "feature:name" requirements on the "root" region, retrying when the service
 * throws, then polls the service's internal state until each requested name appears; names seen
 * installed are cached so later requests skip them. activate must run first, since it creates the
 * lock and that cache.
 */
package com.evtetra.agent.bootstrap.impl;

import com.evtetra.agent.bootstrap.FeaturesManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.apache.karaf.features.Repository;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The actual implementation of the features manager.
 */
@Component
public class FeaturesManagerImpl implements FeaturesManager {

    /**
     * Names that installAllFeatures never requests even when a repository lists them;
     * installFeature does not consult this set.
     */
    private static final Set<String> EXCLUDED_FEATURES = new HashSet<>(Arrays.asList(
        "evtetra-apache-commons", "evtetra-jackson", "evtetra-netty"));
    private static final Logger LOGGER = LoggerFactory.getLogger(FeaturesManagerImpl.class);
    private static final EnumSet<FeaturesService.Option> NO_OPTIONS = EnumSet.noneOf(FeaturesService.Option.class);
    /**
     * Region "root" with no new requirements, so reevaluate asks the features service to provision
     * again without adding anything.
     */
    private static final Map<String, Set<String>> NO_CHANGES =
      Collections.singletonMap("root", Collections.<String>emptySet());

    private FeaturesService featuresService;
    /**
     * Feature names without version that were seen installed in "root"; entries are only ever
     * added, never removed.
     */
    private Set<String> installedFeatures;
    /**
     * Reentrant, so a thread already holding it through lock, as AgentBootstrap's install thread
     * does, can call the locking methods here.
     */
    private ReentrantLock reentrantLock;

    @Activate
    public void activate() {
        this.installedFeatures = Collections.synchronizedSet(new HashSet<>());
        reentrantLock = new ReentrantLock();

    }

    @Reference
    public void setFeaturesService(FeaturesService featuresService) {
        this.featuresService = featuresService;
    }

    @Override
    public boolean addRepository(URI featureRepo) {
        lock();
        try {
            featuresService.addRepository(featureRepo);
            return true;
        } catch (Exception e) {
            // An authorization failure gets a short hint about the license key instead of a stack
            // trace; the null check covers exceptions without a message.
            if (e.getMessage() != null && e.getMessage().contains("Not authorized")) {
                LOGGER.error("Error when adding repository " + featureRepo + " (not authorized): "
                    + "Invalid repository configuration. Please check the license key in mvn-settings.xml");
            } else {
                LOGGER.error("Error when adding repository " + featureRepo, e);
            }
            return false;
        } finally {
            unlock();
        }
    }

    @Override
    public void refreshRepository(URI featureRepo) {
        lock();
        try {
            featuresService.refreshRepository(featureRepo);
        } catch (Exception e) {
            LOGGER.error("Error when refreshing repository " + featureRepo, e);
        } finally {
            unlock();
        }
    }

    @Override
    public void reevaluate() {
        lock();
        try {
            featuresService.addRequirements(NO_CHANGES, NO_OPTIONS);
        } catch (Exception e) {
            LOGGER.error("Error when reevaluating dependencies", e);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean installAllFeatures(URI featureRepo) {
        lock();
        // Timing starts after the lock is held, so the logged duration excludes time spent waiting
        // for other callers.
        long start = System.currentTimeMillis();
        try {
            Repository repository = featuresService.getRepository(featureRepo);
            Feature[] allFeatures = repository.getFeatures();

            // For a repository listing a, evtetra-jackson and b this set becomes {a, b}.
            HashSet<String> features = new HashSet<>();
            for (Feature feature : allFeatures) {
                String name = feature.getName();
                if (!EXCLUDED_FEATURES.contains(name)) {
                    features.add(name);
                }
            }

            boolean anyInstallation = installAndWaitForFeatures(features);
            if (anyInstallation) {
                for (Feature feature : allFeatures) {
                    if (!EXCLUDED_FEATURES.contains(feature.getName())) {
                        LOGGER.info("Installed {}", feature);
                    }
                }
                LOGGER.debug("Installation succeeded after {} ms", System.currentTimeMillis() - start);
            } else {
                LOGGER.debug("Installation failed after {} ms", System.currentTimeMillis() - start);
            }
            // True is returned whether the wait succeeded, timed out or had nothing to do; only an
            // exception yields false.
            return true;
        } catch (Exception e) {
            LOGGER.debug("Installation failed after {} ms", System.currentTimeMillis() - start);
            LOGGER.error("Error when adding features of repository " + featureRepo, e);
            return false;
        } finally {
            unlock();
        }
    }

    @Override
    public boolean installFeature(String feature) {
        lock();
        try {
            boolean anyInstalled = installAndWaitForFeatures(Collections.singleton(feature));
            if (anyInstalled) {
                LOGGER.info("Installed {}", feature);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Error when adding feature " + feature, e);
            return false;
        } finally {
            unlock();
        }
    }

    /**
     * Returns false at once when every name is already cached, otherwise true only if all names,
     * cached ones included, are seen within the polling window; for {a, b} with a cached, only
     * "feature:b" is requested but both must be seen.
     */
    private boolean installAndWaitForFeatures(Set<String> features) throws Exception {
        HashSet<String> featureRequirements = new HashSet<>();
        for (String feature : features) {
            if (!installedFeatures.contains(feature)) {
                featureRequirements.add("feature:" + feature);
            }
        }
        if (featureRequirements.isEmpty()) {
            // all features are installed already, nothing to do
            return false;
        }
        tryInstall(featureRequirements);

        // wait for all features to be installed.
        int retry = 0;
        // Sixty checks with a one-second sleep after each failed one, so giving up takes roughly a
        // minute plus the time spent syncing.
        do {
            syncInstalledFeatures();
            if (installedFeatures.containsAll(features)) {
                return true;
            }
            Thread.sleep(1000);
        } while (++retry < 60);

        // give up
        return false;
    }

    /**
     * Makes up to six attempts; each failure first sleeps 9000 to 10999 ms, so the sixth failure
     * is rethrown after about a minute of waiting and reaches the caller's catch.
     */
    private void tryInstall(HashSet<String> featureRequirements) throws Exception {
        int retry = 0;
        while (true) {
            try {
                featuresService.addRequirements(Collections.singletonMap("root", featureRequirements), NO_OPTIONS);
                break;
            } catch (Exception ex) {
                Thread.sleep(10_000 + ThreadLocalRandom.current().nextInt(-1000, 1000)); // wait about 10 seconds
                                                                                         // before retry
                if (++retry < 6) {
                    continue;
                }
                // give up after 6 attempts
                throw ex;
            }
        }
    }

    /**
     * Reads the private copyState method of the service's concrete class and the installedFeatures
     * field of the returned state, keeping only region "root". Any failure, a missing "root" entry
     * included, is rethrown as a RuntimeException, which installAllFeatures and installFeature
     * turn into false.
     */
    private void syncInstalledFeatures() {
        // reads the installed features from the internal state of the features service via reflection
        try {
            Method copyState = featuresService.getClass().getDeclaredMethod("copyState");
            copyState.setAccessible(true);
            Object state = copyState.invoke(featuresService);

            Field installedFeatures = state.getClass().getDeclaredField("installedFeatures");
            @SuppressWarnings("unchecked")
            Map<String, Set<String>> installedFeaturesRaw =
              (Map) installedFeatures.get(state);

            Set<String> set = installedFeaturesRaw.get("root");
            for (String featureAndVersion : set) {
                // Entries look like name/version, so "foo/1.2.3" is cached as "foo"; an entry
                // without a slash is kept whole.
                String featureName = featureAndVersion.split("/")[0];
                this.installedFeatures.add(featureName);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void lock() {
        this.reentrantLock.lock();

    }

    @Override
    public void unlock() {
        // Must be called by the thread holding the lock; ReentrantLock throws
        // IllegalMonitorStateException otherwise.
        this.reentrantLock.unlock();
    }
}

package com.evtetra.agent.gitops.discovery;

import java.util.Objects;

import org.apache.karaf.features.FeaturesService;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class GitOpsDiscovery {
    public static final String GITOPS_FEATURE_NAME = "evtetra-agent-gitops";
    public static final String GITOPS_DISCOVERY_FEATURE_NAME = "evtetra-agent-gitops-discovery";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(GitOpsDiscovery.class);

    private ConfigDirectory configDirectory;
    
    private StartLevelSetting startLevelSetting;

    private FeaturesService featuresService;

    @Activate
    public void activate(BundleContext bundleContext) {
        LOGGER.debug("Activating GitOpsDiscovery");
        
        // Startup is halted only when GitOps will be installed. Otherwise activation returns
        // without touching the start level.
        if (shouldInitializeGitOps()) {

            // ownStartLevel() is evaluated before haltStartup runs. If the lookup fails,
            // activation throws and the start level is never changed.
            LOGGER.info("Halt startup process and load {} feature", GITOPS_FEATURE_NAME);

            /**
             * CAREFUL: We don't know how slow or fast installing the feature will be. So we have to stall the container-startup first to make sure that we are not left in an undefined state.
             * The way this start-level system works is that if eg. a bundle is registered in sequence at level 80, that bundle's activator will be called BEFORE the start-level for the framework is set to 80.
             * Therefore, we first set the start-level of the framework to our own level, intercept later bundles and delegate installing the feature to a separate thread.
             * So, at the point when the feature will be installed, setting the container-wide start-level to our own level will be a no-op. It is therefore vital that the GitOps feature has
             * a greater start-level than this one. (if this was not the case, nothing would happen at all).
             */
            startLevelSetting.haltStartup(bundleContext, ownStartLevel());

            /**
             * Install the GitOps feature in a separate thread so that this activation can return.
             */
            try {
                // The catch only covers failure to create or start the thread. Errors during
                // installation are handled inside loadGitOpsFeature on that thread.
                new Thread(() -> loadGitOpsFeature(bundleContext)).start();
            } catch (Exception e) {
                LOGGER.error(
                        "Error during {} feature installation: the startup behaviour in this failure mode is undefined.",
                        GITOPS_DISCOVERY_FEATURE_NAME);
                // Startup is resumed here because no installation thread is running that could
                // resume it.
                startLevelSetting.resumeStartup(bundleContext);
            }
        }

        LOGGER.debug("Completed GitOpsDiscovery");
    }

    /**
     * Check whether the feature named by {@link #GITOPS_FEATURE_NAME} should be loaded into the system.
     * @return whether any GitOps bundle should be loaded.
     */
    private boolean shouldInitializeGitOps() {
        // An existing repository takes precedence. The environment variables are only checked when
        // .git/config is missing or unreadable.
        if (configDirectory.isVCDirectory()) {
            LOGGER.info("Git config directory found in {}", configDirectory.getDirectory());
            return true;
        } else if (Objects.nonNull(configDirectory.remoteUri()) && Objects.nonNull(configDirectory.remoteBranch())) {
            // Both variables must be non-null. Either one alone falls through and returns false.
            LOGGER.info(
                    "Environment variables '{}' and '{}' found, but there is no Git repository in '{}': we will create one",
                    ConfigDirectory.GITOPS_REMOTE_REPOSITORY_ENV_VAR_NAME, ConfigDirectory.GITOPS_REMOTE_BRANCH_ENV_VAR_NAME, configDirectory.getDirectory());
            return true;
        }
        
        return false;
    }
    

    /**
     * Detect our own start level so the start-level-setting system will know what to set it to while the GitOps feature is in installation.
     * @return own start level as given in the feature dependency.
     */
    private int ownStartLevel() {
        try {
            // Any exception from the lookup is rethrown unchecked, so activation aborts instead of
            // halting at an unknown level.
            return featuresService.getFeature(GITOPS_DISCOVERY_FEATURE_NAME).getStartLevel();
        } catch (Exception e) {
            LOGGER.error("Could not determine own feature start level", e);
            throw new RuntimeException("Could not determine own feature start level", e);
        }
    }

    /**
     * Runs on its own thread. Startup is resumed once installation ends, whether it succeeded or
     * threw, since the GitOps bundles only start above the halted level.
     */
    private void loadGitOpsFeature(BundleContext bundleContext) {
        try {
            LOGGER.debug("Installing {} feature", GITOPS_FEATURE_NAME);
            featuresService.installFeature(GITOPS_FEATURE_NAME);
        } catch (Exception e) {
            LOGGER.error("Could not install feature \"{}\"", GITOPS_FEATURE_NAME, e);
        } finally {
            // Restores the level saved by haltStartup so the container finishes starting, without
            // GitOps if the installation failed.
            startLevelSetting.resumeStartup(bundleContext);
        }
    }

    @Deactivate
    public void deactivate() {
        LOGGER.debug("Deactivated GitOpsDiscovery");
    }

// --- Services -------------------------------------------------------------

    @Reference
    public void setFeaturesService(FeaturesService featuresService) {
        this.featuresService = featuresService;
    }

    @Reference
    public void setConfigDirectory(ConfigDirectory configDirectory) {
        this.configDirectory = configDirectory;
    }

    @Reference
    public void setStartLevelSetting(StartLevelSetting startLevelSetting) {
        this.startLevelSetting = startLevelSetting;
    }
}

/*
 * Halts and resumes OSGi framework startup by setting the framework start level to a given level
 * and later restoring the level it replaced. The saved level is the only state: non-null means
 * halted, so a second halt is ignored and keeps the first saved level, and a resume without a halt
 * does nothing. Both entry points are synchronized because they may be called from different
 * threads.
 */
package com.evtetra.agent.gitops.discovery;

import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StartLevelSetting} that only allows one halt at a time: further halts are ignored until the startup has been resumed.
 *
 */
@Component
public class StartLevelSettingSingleHalt implements StartLevelSetting {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(StartLevelSettingSingleHalt.class);

    private Integer interceptedStartLevel;
    
    @Override
    public synchronized void haltStartup(BundleContext bundleContext, int newStartLevel) {
        if (Objects.nonNull(interceptedStartLevel)) {
            LOGGER.info("Startup already halted on level {}", interceptedStartLevel);
            return;
        }
        
        LOGGER.debug("Halt startup");
        interceptedStartLevel = setStartLevel(bundleContext, newStartLevel);
    }

    @Override
    public synchronized void resumeStartup(BundleContext bundleContext) {
        if (Objects.isNull(interceptedStartLevel)) {
            LOGGER.info("Startup not halted, no resume possible");
            return;
        }
        
        LOGGER.debug("Resume startup");
        setStartLevel(bundleContext, interceptedStartLevel);
        // Clearing the saved level after restoring it lets a later haltStartup save a fresh one.
        interceptedStartLevel = null;
    }


    /**
     * Adapts the system bundle to FrameworkStartLevel, sets the new level and returns the old one.
     * For example, at 100 asking for 80 returns 100, which resumeStartup later sets back.
     */
    private int setStartLevel(BundleContext bundleContext, int newStartLevel) {
        FrameworkStartLevel frameworkStartLevel = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID)
                .adapt(FrameworkStartLevel.class);
        int startLevel = frameworkStartLevel.getStartLevel();
        LOGGER.debug("Set start-level from {} to {}", startLevel, newStartLevel);
        frameworkStartLevel.setStartLevel(newStartLevel);
        return startLevel;
    }

}

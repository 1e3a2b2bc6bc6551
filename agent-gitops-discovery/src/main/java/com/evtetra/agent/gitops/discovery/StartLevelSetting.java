package com.evtetra.agent.gitops.discovery;

import org.osgi.framework.BundleContext;

/**
 * resumeStartup must restore the level that was in place before haltStartup, not a fixed value.
 */
public interface StartLevelSetting {
    /**
     * Halt the startup of the agent framework that is currently ongoing by setting the start-level to the provided number.
     * @param context to the Bundle.
     * @param newStartLevel the new start-level to wait on.
     */
    void haltStartup(BundleContext context, int newStartLevel);

    /**
     * Resume the startup that was halted using {@link #haltStartup}.
     * @param context to the Bundle.
     */
    void resumeStartup(BundleContext context);
}

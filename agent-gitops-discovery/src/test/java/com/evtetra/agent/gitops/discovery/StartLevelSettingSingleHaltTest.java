/*
 * Checks that StartLevelSettingSingleHalt keeps a single halt: a second halt while one is active
 * is ignored, and only the first resume restores the level saved at the first halt.
 */
package com.evtetra.agent.gitops.discovery;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.FrameworkStartLevel;

class StartLevelSettingSingleHaltTest {

    @Test
    void aSecondHaltIsIgnoredAndResumeRestoresTheFirstSavedLevel() {
        BundleContext context = mock(BundleContext.class);
        Bundle systemBundle = mock(Bundle.class);
        FrameworkStartLevel frameworkStartLevel = mock(FrameworkStartLevel.class);
        when(context.getBundle(0)).thenReturn(systemBundle);
        when(systemBundle.adapt(FrameworkStartLevel.class)).thenReturn(frameworkStartLevel);
        // getStartLevel gives 100 on the first call and 85 on every later call, so the saved level
        // must be the 100 read before halting.
        when(frameworkStartLevel.getStartLevel()).thenReturn(100, 85);
        StartLevelSettingSingleHalt setting = new StartLevelSettingSingleHalt();

        setting.haltStartup(context, 85);
        setting.haltStartup(context, 70);
        setting.resumeStartup(context);
        setting.resumeStartup(context);

        verify(frameworkStartLevel).setStartLevel(85);
        verify(frameworkStartLevel, never()).setStartLevel(70);
        // times(1) shows that the second resume did nothing.
        verify(frameworkStartLevel, times(1)).setStartLevel(100);
    }
}

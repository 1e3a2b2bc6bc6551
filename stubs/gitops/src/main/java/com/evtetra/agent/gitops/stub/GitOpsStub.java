package com.evtetra.agent.gitops.stub;

import com.evtetra.agent.gitops.discovery.ConfigDirectory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the GitOps feature, which is not part of this code: it only logs what it would
 * sync, and does no Git work.
 */
@Component
public class GitOpsStub {

    private static final Logger LOGGER = LoggerFactory.getLogger(GitOpsStub.class);

    private ConfigDirectory configDirectory;

    @Activate
    public void activate() {
        LOGGER.info("GitOps stand-in would sync {} from {} branch {} with {} log entries",
                configDirectory.getDirectory(), configDirectory.remoteUri(), configDirectory.remoteBranch(),
                configDirectory.logCount());
    }

    @Reference
    public void setConfigDirectory(ConfigDirectory configDirectory) {
        this.configDirectory = configDirectory;
    }
}

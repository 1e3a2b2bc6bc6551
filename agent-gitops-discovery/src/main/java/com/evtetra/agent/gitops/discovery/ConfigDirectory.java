package com.evtetra.agent.gitops.discovery;

import java.io.File;

/**
 * Point of contact to the OSGi configuration directory and the settings used for its Git repository.
 *
 */
public interface ConfigDirectory {
    /*
     * Names of the environment variables read by the implementations.
     */
    public static String GITOPS_REMOTE_REPOSITORY_ENV_VAR_NAME = "EVTETRA_GIT_REMOTE_REPOSITORY";
    /**
     * Discovery creates a repository only when both the remote repository and branch variables are
     * set and no .git/config exists.
     */
    public static String GITOPS_REMOTE_BRANCH_ENV_VAR_NAME = "EVTETRA_GIT_REMOTE_BRANCH";
    /**
     * Must hold a decimal integer. A non-numeric value makes logCount() throw
     * NumberFormatException instead of using a default.
     */
    public static String GITOPS_LOG_COUNT_ENV_VAR_NAME = "EVTETRA_GIT_LOG_COUNT";

    /**
     * @return whether file <code>.git/config</code> exists and is readable.
     */
    boolean isVCDirectory();
    
    /**
     * @return directory pointing to the container's configuration directory (<code>${karaf.etc}</code>).
     */
    File getDirectory();

    /**
     * @return the remote repository URL pointed to in environment variable {@value #GITOPS_REMOTE_REPOSITORY_ENV_VAR_NAME} or <code>null</code>.
     * @see #GITOPS_REMOTE_REPOSITORY_ENV_VAR_NAME
     */
    String remoteUri();

    /**
     * @return the remote repository branch's name pointed to in environment variable {@value #GITOPS_REMOTE_BRANCH_ENV_VAR_NAME} or <code>null</code>.
     * @see #GITOPS_REMOTE_BRANCH_ENV_VAR_NAME
     */
    String remoteBranch();

    /**
     * @return the number of git log entries (commits) to use. The count is set to the value pointed to in environment variable {@value #GITOPS_LOG_COUNT_ENV_VAR_NAME}.
     * @see #GITOPS_LOG_COUNT_ENV_VAR_NAME
     */
    int logCount();

}

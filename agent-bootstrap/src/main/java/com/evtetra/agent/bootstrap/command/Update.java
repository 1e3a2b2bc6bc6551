/*
 * Karaf shell command agent:update that runs an update on demand by calling updateAll on the
 * injected UpdateManager; with UpdateManagerImpl this refreshes the agent feature repositories,
 * reevaluates features and restarts the scheduled countdown.
 */
package com.evtetra.agent.bootstrap.command;

import com.evtetra.agent.bootstrap.UpdateManager;

import org.apache.karaf.features.FeaturesService;
import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

/**
 * Command that enables updating the agent.
 */
@Command(scope = "agent", name = "update", description = "Checks for agent updates "
    + "and performs them when available.")
@Service
public class Update implements Action {

  @Reference
  private UpdateManager updateManager;

  @Reference
  private FeaturesService featuresService;


  @Override
  public Object execute() throws Exception {
    updateManager.updateAll();
    // Returning null leaves the shell nothing to print.
    return null;
  }

}

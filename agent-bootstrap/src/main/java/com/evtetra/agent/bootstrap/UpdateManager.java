package com.evtetra.agent.bootstrap;

/**
 * An manager implementation that allows for automatically updating the agent.
 */
public interface UpdateManager {

   /**
    * Convenience method to update all repositories and reevaluate features.
    */
   void updateAll();
}

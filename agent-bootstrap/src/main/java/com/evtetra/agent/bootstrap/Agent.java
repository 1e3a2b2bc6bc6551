package com.evtetra.agent.bootstrap;

/**
 * Represents the actual agent implementation that will be set for this bootstrap to start it.
 */
public interface Agent {
   /**
    * Invoked once, on its own thread, after the discovery features have been installed.
    */
   void start();
}

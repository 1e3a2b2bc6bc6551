package com.evtetra.agent.stub;

import com.evtetra.agent.bootstrap.Agent;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the agent, which is not part of this code: it registers the Agent service that
 * AgentBootstrap starts, and only logs when it is started.
 */
@Component
public class AgentStub implements Agent {

   private static final Logger LOGGER = LoggerFactory.getLogger(AgentStub.class);

   @Override
   public void start() {
      LOGGER.info("Agent stand-in started");
   }
}

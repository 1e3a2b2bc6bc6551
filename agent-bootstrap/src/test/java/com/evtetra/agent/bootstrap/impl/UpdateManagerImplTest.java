/*
 * Tests UpdateManagerImpl with a mocked FeaturesManager: the order of an update, manual mode and
 * the fallback schedule time. The schedule is read from the private field by reflection, and
 * deactivate runs after every test to stop whatever activate scheduled.
 */
package com.evtetra.agent.bootstrap.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;

import com.evtetra.agent.bootstrap.AgentBootstrap;
import com.evtetra.agent.bootstrap.FeaturesManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

class UpdateManagerImplTest {

  private final FeaturesManager featuresManager = mock(FeaturesManager.class);
  private final UpdateManagerImpl updateManager = new UpdateManagerImpl();

  @BeforeEach
  void joinComponents() {
    updateManager.setFeaturesManager(featuresManager);
  }

  @AfterEach
  void deactivate() {
    updateManager.deactivate();
  }

  @Test
  void updateAllRefreshesTheFourRepositoriesThenReevaluates() {
    // These URIs are public statics on AgentBootstrap, so they are set before the update and stay
    // set for later tests in the same JVM.
    AgentBootstrap.DISCOVERY_FEATURE_REPO = URI.create("mvn:com.evtetra/discovery-feature/1.0.0-SNAPSHOT/xml/features");
    AgentBootstrap.SENSOR_FEATURE_REPO = URI.create("mvn:com.evtetra/sensor-feature/1.0.0-SNAPSHOT/xml/features");
    AgentBootstrap.AGENT_FEATURE_REPO = URI.create("mvn:com.evtetra/agent-feature/1.0.0-SNAPSHOT/xml/features");
    AgentBootstrap.OPTIONAL_FEATURE_REPO = URI.create("mvn:com.evtetra/optional-feature/1.0.0-SNAPSHOT/xml/features");
    updateManager.activate(Collections.emptyMap());

    updateManager.updateAll();

    InOrder order = inOrder(featuresManager);
    // Repositories are refreshed in the order discovery, sensor, agent, optional, and reevaluate
    // comes only after all four.
    order.verify(featuresManager).refreshRepository(AgentBootstrap.DISCOVERY_FEATURE_REPO);
    order.verify(featuresManager).refreshRepository(AgentBootstrap.SENSOR_FEATURE_REPO);
    order.verify(featuresManager).refreshRepository(AgentBootstrap.AGENT_FEATURE_REPO);
    order.verify(featuresManager).refreshRepository(AgentBootstrap.OPTIONAL_FEATURE_REPO);
    order.verify(featuresManager).reevaluate();
  }

  @Test
  void manualModeCancelsTheScheduleAndUpdatesDoNotRescheduleIt() throws Exception {
    updateManager.activate(Collections.emptyMap());
    // Activating with an empty map leaves a schedule in place, which manual mode must cancel.
    ScheduledFuture<?> automatic = schedule();

    // The spaces check that the mode value is trimmed.
    updateManager.configure(Map.of("mode", " manual "));
    updateManager.updateAll();

    assertTrue(automatic.isCancelled());
    // The same future is still in the field after updateAll, so neither configure nor the update
    // stored a new one.
    assertSame(automatic, schedule());
  }

  @Test
  void anInvalidTimeFallsBackTo0430() throws Exception {
    updateManager.activate(Collections.emptyMap());
    // 6:xx has a minute that is not a number and 25:00 has an hour out of range; both must fall
    // back to 04:30.
    for (String at : new String[] {"6:xx", "25:00"}) {
      // A jitter of 0 leaves no random offset, so the delay can be predicted.
      updateManager.configure(Map.of("at", at, "jitter", "0"));

      LocalDateTime now = LocalDateTime.now();
      // The expected delay runs to 04:30 on the next day and keeps the current seconds; for
      // example, at 10:15:20 it is 18 h 15 min. The 5000 ms tolerance allows for time passing
      // between scheduling and this check.
      long expected = Duration.between(now, now.withHour(4).withMinute(30).plusDays(1)).toMillis();
      assertEquals(expected, schedule().getDelay(TimeUnit.MILLISECONDS), 5000, at);
    }
  }

  private ScheduledFuture<?> schedule() throws Exception {
    Field schedule = UpdateManagerImpl.class.getDeclaredField("schedule");
    schedule.setAccessible(true);
    return (ScheduledFuture<?>) schedule.get(updateManager);
  }
}

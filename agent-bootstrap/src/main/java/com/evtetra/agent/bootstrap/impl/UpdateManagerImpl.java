/*
 * Runs automatic agent updates as a chain of one-shot tasks: configure reads mode, every, at and
 * jitter and schedules the next run, and each run of updateAll refreshes the four repositories
 * whose URIs AgentBootstrap sets during its activation, reevaluates features and then schedules
 * the following run. Manual calls of updateAll also restart the countdown. configure and
 * scheduleUpdate are synchronized because both replace the shared schedule.
 */
package com.evtetra.agent.bootstrap.impl;

import com.evtetra.agent.bootstrap.AgentBootstrap;
import com.evtetra.agent.bootstrap.FeaturesManager;
import com.evtetra.agent.bootstrap.GarbageCollectionUtil;
import com.evtetra.agent.bootstrap.UpdateManager;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The actual implementation that manages the updates.
 */
@Component(configurationPid = "com.evtetra.agent.main.config.UpdateManager", immediate = true)
public class UpdateManagerImpl implements UpdateManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateManagerImpl.class);

  private FeaturesManager featuresManager;
  private ScheduledExecutorService executor;

  private boolean automaticUpdatesEnabled = true;
  /**
   * Null means every day; otherwise the weekday of each run.
   */
  private DayOfWeek on = null;
  private int hour = 4;
  private int minute = 30;
  private int jitter = 30;
  private ScheduledFuture<?> schedule;

  @Activate
  public void activate(Map<String, String> properties) {
    // One worker thread, so scheduled runs never overlap each other.
    this.executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
      private final AtomicInteger threadNumber = new AtomicInteger(1);
      private final ThreadGroup group = new ThreadGroup("evtetra-updater");

      @Override
      public Thread newThread(Runnable r) {
        return new Thread(group, r, "evtetra-updater-thread-" + threadNumber.getAndIncrement());
      }
    });
    configure(properties);
  }

  @Modified
  public synchronized void configure(Map<String, String> properties) {
    // 1) cancel current schedule if any
    cancelCurrentSchedule();

    // 2) schedule new observer job if possible
    String mode = properties.getOrDefault("mode", "AUTO").trim();
    // OFF and MANUAL, in any case and with surrounding spaces, leave nothing scheduled; a later
    // updateAll then also schedules nothing, because scheduleUpdate checks this flag.
    if ("OFF".equalsIgnoreCase(mode) || "MANUAL".equalsIgnoreCase(mode)) {
      this.automaticUpdatesEnabled = false;
      LOGGER.info("Automatic updates disabled");
      return;
    }

    // 3) determine week day and time when to check for updates
    this.automaticUpdatesEnabled = true;
    on = null;
    // Upper-cased so "monday" maps to MONDAY; an unknown name logs an error and leaves on null,
    // meaning daily.
    String day = properties.getOrDefault("every", "DAY").toUpperCase();
    try {
      if (!day.equalsIgnoreCase("DAY")) {
        on = DayOfWeek.valueOf(day);
      }
    } catch (Exception e) {
      LOGGER.error("Invalid value for 'every': '" + day + "' for UpdateManager. Valid values: "
          + "'DAY', 'MONDAY', 'TUESDAY, 'WEDNESDAY', 'THURSDAY, 'FRIDAY', 'SATURDAY', 'SUNDAY'. "
          + "Will use 'DAY'.");
    }

    this.hour = 4;
    this.minute = 30;
    String at = properties.getOrDefault("at", "04:30");
    try {
      // A value such as "6" sets only the hour and keeps minute 30. LocalTime.of rejects
      // out-of-range values, so hour and minute are only set once both are valid.
      String[] split = at.split(":");
      LocalTime time = LocalTime.of(Integer.parseInt(split[0]), split.length > 1 ? Integer.parseInt(split[1]) : 30);
      this.hour = time.getHour();
      this.minute = time.getMinute();
    } catch (Exception e) {
      LOGGER.error("Invalid value for 'at': '" + at + "' for UpdateManager. Will use 04:30");
    }

    this.jitter = 30;
    try {
      // A non-numeric value keeps 30; zero or a negative value turns jitter off.
      this.jitter = Integer.parseInt(properties.getOrDefault("jitter", "30"));
    } catch (Exception e) {
      // ignore
    }

    LOGGER.info("Automatic updates scheduled every " + day + " at " + at);
    scheduleUpdate();
  }

  @Deactivate
  public void deactivate() {
    cancelCurrentSchedule();
    if (executor != null) {
      executor.shutdown();
    }
  }

  @Reference
  public void setFeaturesManager(FeaturesManager featuresManager) {
    this.featuresManager = featuresManager;
  }

  @Override
  public void updateAll() {
    try {
      LOGGER.info("Performing update");
      featuresManager.refreshRepository(AgentBootstrap.DISCOVERY_FEATURE_REPO);
      featuresManager.refreshRepository(AgentBootstrap.SENSOR_FEATURE_REPO);
      featuresManager.refreshRepository(AgentBootstrap.AGENT_FEATURE_REPO);
      featuresManager.refreshRepository(AgentBootstrap.OPTIONAL_FEATURE_REPO);
      
      featuresManager.reevaluate();
      
    } catch (Exception e) {
      LOGGER.error("Error while updating", e);
    } finally {
      GarbageCollectionUtil.cleanUp();
      // Rescheduling in finally keeps the chain going even when the update throws.
      scheduleUpdate();
    }
  }

  private synchronized void scheduleUpdate() {
    if (!automaticUpdatesEnabled) {
      return;
    }
    cancelCurrentSchedule();
    LocalDateTime now = LocalDateTime.now();
    // Uses today's date at hour:minute, keeping the current seconds. Daily mode always moves to
    // tomorrow, so at Monday 02:00 with 04:30 the run is Tuesday 04:30, not the same morning;
    // weekly mode takes the strictly next matching weekday, so on a Monday with MONDAY it is a
    // week later.
    LocalDateTime next = now.withHour(hour).withMinute(minute);
    if (on != null) {
      next = next.with(TemporalAdjusters.next(on));
    } else {
      next = next.plusDays(1);
    }
    // add some random jitter in minutes
    next = next.plusMinutes(jitter > 0 ? new Random().nextInt(jitter) - jitter / 2 : 0);
    // The delay is computed in milliseconds from the same now used above, and the task runs once.
    schedule =
      executor.schedule(this::updateAll, Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS);
  }

  private void cancelCurrentSchedule() {
    if (schedule != null) {
      // false lets an update already running finish instead of interrupting it.
      schedule.cancel(false);
    }
  }
}

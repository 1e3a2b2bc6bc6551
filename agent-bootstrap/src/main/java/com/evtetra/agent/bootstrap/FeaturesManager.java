package com.evtetra.agent.bootstrap;

import java.net.URI;

/**
 * Abstraction of the Karaf features service. All operations should be locked using the methods
 * provided.
 */
public interface FeaturesManager {

  boolean addRepository(URI featureRepo);

  void refreshRepository(URI featureRepo);

  boolean installAllFeatures(URI featureRepo);

  boolean installFeature(String feature);

  void reevaluate();

  /**
   * Each lock call must be matched by unlock, normally in a finally block.
   */
  void lock();

  void unlock();
}

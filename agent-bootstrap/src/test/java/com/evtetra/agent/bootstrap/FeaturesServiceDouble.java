/*
 * Builds test doubles of Karaf's FeaturesServiceImpl: a Mockito mock whose addRequirements writes
 * into a real State, plus stubbed repositories that return mock features with the given names.
 */
package com.evtetra.agent.bootstrap;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.Repository;
import org.apache.karaf.features.internal.service.FeaturesServiceImpl;
import org.apache.karaf.features.internal.service.State;

/**
 * Karaf's own FeaturesServiceImpl, mocked, with a real private State: every feature that
 * addRequirements asks for is then listed as installed, where FeaturesManagerImpl reads it.
 */
public final class FeaturesServiceDouble {

   public static FeaturesServiceImpl create() throws Exception {
      // A mock is built without running the constructor, so its lock and state fields start null
      // and are filled below by reflection.
      FeaturesServiceImpl service = mock(FeaturesServiceImpl.class);
      State state = new State();
      set(service, "lock", new Object());
      set(service, "state", state);
      doAnswer(invocation -> {
         Map<String, Set<String>> requirements = invocation.getArgument(0);
         // Each root requirement is recorded as name/1.0.0 once its feature: prefix is cut off;
         // for example, feature:evtetra-agent becomes evtetra-agent/1.0.0 in region root.
         for (String requirement : requirements.get("root")) {
            state.installedFeatures.computeIfAbsent("root", region -> new HashSet<>())
                  .add(requirement.substring("feature:".length()) + "/1.0.0");
         }
         return null;
      }).when(service).addRequirements(any(), any());
      return service;
   }

   /**
    * Only getRepository for this exact URI is stubbed; the features report just a name, and other
    * calls on them return Mockito defaults.
    */
   public static void repository(FeaturesServiceImpl service, URI uri, String... featureNames) throws Exception {
      Feature[] features = new Feature[featureNames.length];
      for (int i = 0; i < features.length; i++) {
         features[i] = mock(Feature.class);
         when(features[i].getName()).thenReturn(featureNames[i]);
      }
      Repository repository = mock(Repository.class);
      when(repository.getFeatures()).thenReturn(features);
      when(service.getRepository(uri)).thenReturn(repository);
   }

   private static void set(Object target, String name, Object value) throws Exception {
      // Looks the field up on FeaturesServiceImpl rather than on the target's class, because the
      // mock is a subclass and getDeclaredField does not see inherited fields.
      Field field = FeaturesServiceImpl.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
   }

   private FeaturesServiceDouble() {
   }
}

/*
 * Checks that the Update shell command's execute delegates to UpdateManager.updateAll, with the
 * manager put into its private field by reflection.
 */
package com.evtetra.agent.bootstrap.command;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.evtetra.agent.bootstrap.UpdateManager;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class UpdateTest {

  @Test
  void executeRunsUpdateAll() throws Exception {
    UpdateManager updateManager = mock(UpdateManager.class);
    Update update = new Update();
    // the shell injects the @Reference fields
    Field field = Update.class.getDeclaredField("updateManager");
    field.setAccessible(true);
    field.set(update, updateManager);

    update.execute();

    // Only the updateAll call is verified; other calls on the manager are not checked.
    verify(updateManager).updateAll();
  }
}

/*
 * Checks ContextHolder's delivery rule: a listener added before setContext is called when the
 * context is set, and one added afterwards is called at once, both with the same instance.
 */
package app.context;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContextHolderTest {
   @Test
   public void listenersGetTheContextWhenSetOrAtOnceWhenAddedLater() {
      ContextHolder holder = new ContextHolder();
      List<String> calls = new ArrayList<>();
      // Any distinct object works here; only its identity is compared.
      Context context = new ContextWrapper(null);
      holder.addListener(it -> calls.add(it == context ? "early" : "wrong"));
      assertEquals(0, calls.size());
      holder.setContext(context);
      holder.addListener(it -> calls.add(it == context ? "late" : "wrong"));
      assertEquals(Arrays.asList("early", "late"), calls);
   }
}

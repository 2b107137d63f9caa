package app.context;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {
   public volatile Context context;
   public final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

   public final void clear() {
      this.context = null;
   }

   /**
    * A listener added after the context is set receives it at once, after it joins the set, so a
    * setContext running meanwhile reaches it either way.
    */
   public final void addListener(ContextListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.listeners.add(listener);
      Context it = this.context;
      if (it != null) {
         listener.onContextAvailable(it);
      }

   }

   public final void setContext(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      // The copy-on-write set iterates over a snapshot, so listeners added meanwhile are not
      // called in this pass.
      Iterator<ContextListener> iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         ContextListener listener = iterator.next();
         listener.onContextAvailable(context);
      }

   }
}

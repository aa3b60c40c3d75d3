/*
 * Keeps at most one Binder per BindAction in an EnumMap. replace and remove hand back the
 * displaced binder without stopping it, so the caller must unbind that one. unbindAll stops every
 * stored binder and leaves the map empty.
 */
package com.dordavel.channel.plugin.android.bind;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One binder for each action. The caller unbinds what it replaces or removes.
 */
public class BinderCollection {

  private final Map<BindAction, Binder> binders = new EnumMap<>(BindAction.class);

  /** Puts the binder under the action; returns the one that stood there, if any. */
  @Nullable
  public Binder replace(BindAction action, Binder binder) {
    return binders.put(action, binder);
  }

  @Nullable
  public Binder remove(BindAction action) {
    return binders.remove(action);
  }

  public boolean isRunning(BindAction action) {
    final Binder binder = binders.get(action);
    return binder != null && binder.isRunning();
  }

  public void unbindAll() {
    // It copies and clears before unbinding, so a binder whose unbind calls replace or remove here
    // does not change the map while the loop runs.
    final List<Binder> all = new ArrayList<>(binders.values());
    binders.clear();
    for (Binder binder : all) {
      binder.unbind();
    }
  }
}

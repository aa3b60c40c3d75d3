/*
 * Callback contract for popup clicks: a URL click, or an action-button click reporting message id,
 * optional marketing data, button name, action and click target.
 */
package com.dordavel.channel.plugin.android.view.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordavel.channel.plugin.android.action.ClickTarget;
import com.dordavel.channel.plugin.android.model.rest.Marketing;

import io.channel.plugin.android.model.api.Action;

public interface OnPopupClickListener {
  void onPopupClick(@NonNull String url);
  void onActionButtonClick(
    @NonNull final String messageId,
    @Nullable final Marketing marketing,
    @NonNull final String buttonName,
    final Action action,
    final ClickTarget clickTarget
  );
}

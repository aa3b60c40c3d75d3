/*
 * Keys under which BinderCollection keeps at most one binder each.
 */
package com.dordavel.channel.plugin.android.bind;

public enum BindAction {
  HEARTBEAT,
  SOCKET_RECONNECT_SUBSCRIPTION,
  CONNECT_SOCKET,
}

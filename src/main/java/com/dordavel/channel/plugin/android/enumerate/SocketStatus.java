/*
 * Connection states of the socket; SocketStore starts at DISCONNECTED.
 */
package com.dordavel.channel.plugin.android.enumerate;

public enum SocketStatus {
  CONNECTING,
  READY,
  ERROR,
  DISCONNECTED,
}

package com.dordavel.channel.plugin.android.action;

/**
 * Where a button's click leads.
 */
public class ClickTarget {
}

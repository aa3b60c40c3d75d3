package com.dordavel.channel.plugin.android.model.rest;

/**
 * The marketing campaign that a message belongs to.
 */
public class Marketing {
}

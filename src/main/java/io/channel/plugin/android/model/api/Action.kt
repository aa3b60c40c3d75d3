package io.channel.plugin.android.model.api

/**
 * The action of a message's button.
 */
class Action

/*
 * Models the kinds of failure an action handler can report and maps each to a TextSpec for
 * display: the three fixed kinds to translation keys, the server and exception kinds to their raw
 * text.
 */
package io.channel.plugin.android.feature.chat.model

import io.channel.plugin.android.model.text.TextSpec

sealed interface ActionHandlerErrorType {
    object Unknown : ActionHandlerErrorType
    object NotSupportedVersion : ActionHandlerErrorType
    object Default : ActionHandlerErrorType
    data class ServerMessage(val message: String) : ActionHandlerErrorType
    data class Exception(val throwable: Throwable) : ActionHandlerErrorType
}

fun ActionHandlerErrorType.toTextSpec(): TextSpec = when (this) {
    ActionHandlerErrorType.Unknown -> TextSpec.Translate("ch.command.action.toast.temporary_error")
    ActionHandlerErrorType.NotSupportedVersion -> TextSpec.Translate("ch.error.not_supported.title")
    ActionHandlerErrorType.Default -> TextSpec.Translate("ch.error.default.title")
    is ActionHandlerErrorType.ServerMessage -> TextSpec.Plain(this.message)
    is ActionHandlerErrorType.Exception -> TextSpec.Plain(this.throwable.message)
}

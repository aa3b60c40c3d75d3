package io.channel.plugin.android.feature.chat.model

/**
 * Sealed: each new case needs a branch in toTextSpec.
 */
sealed interface ActionHandlerErrorType {
    object Unknown : ActionHandlerErrorType
    object NotSupportedVersion : ActionHandlerErrorType
    object Default : ActionHandlerErrorType
    data class ServerMessage(val message: String) : ActionHandlerErrorType
    data class Exception(val throwable: Throwable) : ActionHandlerErrorType
}

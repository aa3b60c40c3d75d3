/*
 * Checks that toTextSpec maps the fixed error kinds to translation keys and the kinds that carry a
 * message to plain text, by comparing two lists in order.
 */
package io.channel.plugin.android.feature.chat.model

import io.channel.plugin.android.model.text.TextSpec
import org.junit.Assert.assertEquals
import org.junit.Test

class ActionHandlerErrorTypeTest {

    @Test
    fun eachErrorGivesItsText() {
        assertEquals(
            listOf(
                TextSpec.Translate("ch.command.action.toast.temporary_error"),
                TextSpec.Translate("ch.error.not_supported.title"),
                TextSpec.Translate("ch.error.default.title"),
                TextSpec.Plain("from server"),
                TextSpec.Plain("thrown"),
                TextSpec.Plain(null),
            ),
            listOf(
                ActionHandlerErrorType.Unknown,
                ActionHandlerErrorType.NotSupportedVersion,
                ActionHandlerErrorType.Default,
                ActionHandlerErrorType.ServerMessage("from server"),
                ActionHandlerErrorType.Exception(IllegalStateException("thrown")),
                ActionHandlerErrorType.Exception(IllegalStateException()),
            ).map { it.toTextSpec() },
        )
    }
}

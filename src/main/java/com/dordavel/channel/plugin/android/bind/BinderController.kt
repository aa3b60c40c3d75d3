/*
 * Gives its implementer one BinderCollection that holds its binders per BindAction.
 */
package com.dordavel.channel.plugin.android.bind

/**
 * Owns the binders of what it runs.
 */
interface BinderController {
    val binderCollection: BinderCollection
}

/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.example.ui.screens

object NullItemLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

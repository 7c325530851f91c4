/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.example.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

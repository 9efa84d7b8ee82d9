/*
 * Recursive pre-order search: the root itself is checked first, then each child subtree in list
 * order.
 */
package com.quavilio.app.sdk

/** Finds nodes in a ViewNode tree. */
object ViewTreeSearch {
    /** The first node, depth first, whose tag is the given one. */
    fun findNodeByTag(tag: String, root: ViewNode): ViewNode? {
        if (root.tag == tag) return root
        for (child in root.children) {
            findNodeByTag(tag, child)?.let { return it }
        }
        return null
    }
}

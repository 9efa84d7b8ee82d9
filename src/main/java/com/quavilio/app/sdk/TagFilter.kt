/*
 * Prunes a ViewNode tree by removing children whose tag is listed, then recursing into the
 * children that remain.
 */
package com.quavilio.app.sdk

/**
 * TagFilter Exposed Method
 */
object TagFilter {
    /**
     * Go through view and subviews and filter out views by tags (optional)
     */
    fun filterByTags(tags: ArrayList<String>, node: ViewNode) {
        if (tags.size > 0) {
            val filteredView: ArrayList<ViewNode> = arrayListOf()
            val copyTagList: ArrayList<String?> = arrayListOf()

            copyTagList.addAll(tags.filterNotNull())

            // Matches are collected first and removed afterwards, because removing from
            // node.children while iterating over it would throw.
            for (subview in node.children!!) {
                if (tags.contains(subview.tag)) {
                    filteredView.add(subview)
                    // Each match drops one copy of its tag from the list passed deeper. For
                    // example, tags [a,b] with children a, a, c remove both a nodes and search
                    // only for b below c.
                    copyTagList.remove(subview.tag)
                }
            }

            node.removeChildren(filteredView)

            for (subview in node.children!!) {
                val subviewTags = ArrayList(copyTagList.filterNotNull())
                filterByTags(subviewTags, subview)
            }
        }
    }
}

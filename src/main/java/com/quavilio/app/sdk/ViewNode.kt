/*
 * Models a view-tree node with frame, visibility flags, tag, name and size, linked to a parent and
 * owning a list of children. addChild and removeChild keep each child's parent reference in step
 * with membership. Equality, hashing and toString follow the parent chain upward but ignore
 * children and hashValue.
 */
package com.quavilio.app.sdk

import android.graphics.Rect

/**
 * ViewNode Class
 * Provides a data structure to store view's attributes
 */
data class ViewNode(
    var frame: Rect,
    var clipsToBounds: Boolean,
    var alpha: Float,
    var hidden: Boolean,
    var clearBg: Boolean,
    var tag: String,
    var parent: ViewNode?,
    var name: String,
    var width: Int,
    var height: Int,
) {
    /**
     * children is left out of equals, hashCode and toString, so walking up through parent never
     * loops back down.
     */
    var children: ArrayList<ViewNode> = arrayListOf()
    lateinit var hashValue: String

    /**
     * Add a child to the current nodes children array, e.g. subviews
     */
    fun addChild(child: ViewNode) {
        // contains uses the custom equals, so a distinct node whose fields match an existing
        // child's and whose parent is already this node counts as present and is skipped.
        if (!this.children!!.contains(child)) {
            child.parent = this
            this.children!!.add(child)
        }
    }

    /**
     * Remove a child from the current nodes children array, e.g. subviews
     */
    fun removeChild(child: ViewNode) {
        if (this.children!!.contains(child)) {
            child.parent = null
            this.children!!.remove(child)
        }
    }

    /**
     * Removes the given children from the current nodes children array, e.g. subviews
     */
    fun removeChildren(children: ArrayList<ViewNode>) {
        // This iterates the given list, so it must not be this node's own children list, which
        // removeChild modifies.
        for (child in children) {
            this.removeChild(child)
        }
    }

    override fun toString(): String {
        return "NView(frame=$frame, clipsToBounds=$clipsToBounds, alpha=$alpha, hidden=$hidden, clearBg=$clearBg" +
            ", tag=$tag, parent=$parent, name=$name, width=$width, height=$height)"
    }

    /**
     * @suppress
     */
    override fun hashCode(): Int {
        var result = frame.hashCode()
        result = 31 * result + (if (clipsToBounds) 1 else 0)
        result = 31 * result + alpha.hashCode()
        result = 31 * result + (if (hidden) 1 else 0)
        result = 31 * result + (if (clearBg) 1 else 0)
        result = 31 * result + tag.hashCode()
        // The parent is hashed recursively up to the root, and a null parent hashes to 0.
        result = 31 * result + parent.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }

    /**
     * @suppress
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ViewNode) return false

        // alpha is compared with compareTo, so NaN equals NaN and 0.0f differs from -0.0f, unlike
        // ==.
        if (this.frame == other.frame
            && this.clipsToBounds == other.clipsToBounds
            && this.alpha.compareTo(other.alpha) == 0
            && this.hidden == other.hidden
            && this.clearBg == other.clearBg
            && this.tag == other.tag
            && this.parent == other.parent
            && this.name == other.name
            && this.width == other.width
            && this.height == other.height
        ) {
            return true
        }
        return false
    }
}

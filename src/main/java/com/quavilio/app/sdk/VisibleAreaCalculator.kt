package com.quavilio.app.sdk

import android.graphics.Rect
import android.util.Log

/**
 * Measures how much of a view is left uncovered by the views drawn after it, as a ratio of the
 * view's full size.
 */
object VisibleAreaCalculator {

    val TAG = VisibleAreaCalculator::class.java.simpleName

    private object PositionComparator : Comparator<XPoint> {
        override fun compare(o1: XPoint, o2: XPoint): Int {
            return comparePosition(o1, o2)
        }

        private fun comparePosition(o1: XPoint, o2: XPoint): Int {
            return if (o1.xValue > o2.xValue) {
                1
            } else if (o1.xValue < o2.xValue) {
                -1
            } else {
                0
            }
        }
    }

    private object SweepComparator: Comparator<YPoint> {
        override fun compare(o1: YPoint, o2: YPoint): Int {
            return compareSweep(o1, o2)
        }

        /**
         * Compare two edges while sweeping from top to bottom.
         * In case of ties, considers 'start' edge as minimum value
         */
        private fun compareSweep(o1: YPoint, o2: YPoint): Int {
            return if (o1.yValue > o2.yValue) {
                1
            } else if (o1.yValue < o2.yValue) {
                -1
            } else if (o1.isStartValue != o2.isStartValue) {
                // At equal y, start edges sort before end edges, so the overlap count stays above
                // zero across a shared boundary.
                if (o1.isStartValue) -1 else 1
            } else {
                0
            }
        }
    }


    /**
     * Returns the currently visible region of a particular View. A view's visible region is defined by what is drawn
     * onscreen, and since Views can be clipped by their parents, it may not simply the rect returned by getLocalVisibleRect();
     * we need to traverse up the ViewTree and check for clipping bounds being set.
     * @param view The node for which we wish to calculate the visible region
     * @return The Frame containing the visible region. Empty if the View (or one of its ancestors) is hidden or
     * fully transparent, or if it is clipped out by an ancestor.
     */
    fun getVisibleRect(view: ViewNode, rootView: ViewNode): Rect {
        var currentView = view
        // Rect.intersect narrows visibleRect in place when there is overlap. It leaves visibleRect
        // unchanged and returns false when there is none.
        val visibleRect = currentView.frame

        // The walk stops at rootView or at the first node without a parent. If view is rootView,
        // the loop never runs and its own hidden and alpha state is not checked.
        while (currentView != rootView && currentView.parent != null) {
            val wrapperView = currentView.parent!!

            if (currentView.hidden || wrapperView.hidden || currentView.alpha == 0f || wrapperView.alpha == 0f)
                return Rect()

            // Only ancestors that clip their children can narrow the rect. Non-clipping ancestors
            // are passed through.
            if (wrapperView.clipsToBounds) {
                val intersected = visibleRect.intersect(wrapperView.frame)
                if (!intersected) {
                    return Rect()
                }
            }
            currentView = wrapperView
        }

        return visibleRect
    }

    /**
     * Given a list of frames and their x and y coordinates, computes the overall area covered (if frames overlap,
     * ensures that area is not counted twice)
     * @return float The total area covered by the given frames
     */
    fun computeCoveredArea(frames: ArrayList<Frame>): Float {
        var coveredArea = 0f
        val verticalEdges = ArrayList<XPoint>()

        if (frames.size > 0) {
            // 1. Create an ArrayList that contains the left and right edges of all frames
            for (c in frames) {
                // Each frame yields a start edge at x and an end edge at x + width, each carrying
                // the vertical span [y, y + height].
                verticalEdges.add(XPoint(c.x.toFloat(), true, HeightSegment(c.y.toFloat(), c.y.toFloat() + c.height)))
                verticalEdges.add(XPoint(c.x.toFloat() + c.width, false, HeightSegment(c.y.toFloat(), c.y.toFloat() + c.height)))
            }

            // 2. Sort the ArrayList of edges.
            // This is **very important!** If it's not sorted, then the sweep won't work.
            verticalEdges.sortWith(PositionComparator)

            // 3. Create an empty activeList to store the vertical ranges of the rectangles
            // currently under the sweep line
            val activeList = ArrayList<HeightSegment>()
            // 4. Sweep from left to right:
            // 4a. For the first edge, or an edge at the same x as the previous one, only update the activeList.
            // 4b. Otherwise, run a mini line sweep on the activeList to get the combined height covered,
            //  add (currentX - prevX) * combinedRange to the area, then update the activeList with this edge.
            var prevX: XPoint? = null
            for (currentX in verticalEdges) {
                // A strip of zero width adds no area, so edges at the first x or a repeated x only
                // change the active list.
                if (prevX == null || prevX.xValue == currentX.xValue) {
                    if (currentX.isStartValue)
                        activeList.add(currentX.height)
                    else
                        activeList.remove(currentX.height)
                } else {
                    val sweepEdges = ArrayList<YPoint>()
                    for (yEdges in activeList) {
                        sweepEdges.add(yEdges.topEdge)
                        sweepEdges.add(yEdges.bottomEdge)
                    }
                    sweepEdges.sortWith(SweepComparator)

                    var prevEdge: YPoint? = null
                    var overlap = 0
                    var combinedRange = 0f
                    for (rangeEdge in sweepEdges) {
                        // Height is added only while at least one span is open, so gaps between
                        // spans are skipped.
                        if (overlap > 0 && prevEdge != null)
                            combinedRange += rangeEdge.yValue - prevEdge.yValue

                        overlap = if (rangeEdge.isStartValue)
                            overlap + 1
                        else
                            overlap - 1

                        prevEdge = rangeEdge
                    }

                    // The strip ending at currentX is measured before currentX's own edge is
                    // applied. For frames (0,0,10,10) and (5,5,10,10), the strips give 50 + 75 +
                    // 50 = 175, which is 100 + 100 - 25.
                    coveredArea += combinedRange * (currentX.xValue - prevX.xValue)

                    // If this is the last X value, no need to delete those Rects from the activeList.
                    if (verticalEdges.last().xValue == currentX.xValue)
                        // Nothing lies to the right of the last x, so the active list no longer
                        // matters.
                        break

                    if (currentX.isStartValue) {
                        activeList.add(currentX.height)
                    } else {
                        activeList.remove(currentX.height)
                    }
                }
                prevX = currentX
            }
        }
        return coveredArea
    }

    fun isOffscreen(targetViewFrame: Rect): Boolean {
        // Empty frames are not reported as offscreen. A frame that only touches a screen edge from
        // outside counts as offscreen, for example left = -100 with width 100.
        return if (targetViewFrame.isEmpty()) false
        else {
            val deviceScreenSize = ViewabilityManager.screenSize
            (targetViewFrame.left <= 0 - targetViewFrame.width() ||
                    targetViewFrame.left >= deviceScreenSize.first ||
                    targetViewFrame.top <= 0 - targetViewFrame.height() ||
                    targetViewFrame.top >= deviceScreenSize.second)
        }
    }

    fun collectVisibleRegions(view: ViewNode, rootView: ViewNode, targetViewFrame: Rect): ArrayList<Frame> {
        val visibleRegions = ArrayList<Frame>()
        // Visit all of the younger sibling views that come after the target view, working up through each of its
        // ancestors. Each of those views is passed to the recursive routine in collectRegions:
        //  Get the visible rect and intersect it with the target frame to clip it to the target's bounds.
        //  If the intersected frame is not empty, add it to visibleRegions.
        //  If the frame intersects or the view does not clip its children, visit its children the same way.
        collectLaterSiblingRegions(rootView, view, targetViewFrame, visibleRegions)
        return visibleRegions
    }

    fun collectChildRegions(view: ViewNode, targetView: ViewNode, targetViewFrame: Rect, intoArray: ArrayList<Frame>) {
        for (child in view.children) {
            collectRegions(child, targetView, targetViewFrame, intoArray)
        }
    }

    fun collectLaterSiblingRegions(rootView: ViewNode, targetView: ViewNode, targetViewFrame: Rect, intoArray: ArrayList<Frame>) {
        var currentView: ViewNode? = targetView
        // The climb continues past rootView until a node has no parent.
        while (currentView != null) {
            val wrapperView = currentView.parent ?: break
            val siblings = wrapperView.children
            val currentIndex = siblings.indexOf(currentView)
            // The parent and child links disagree here, so the walk stops instead of treating
            // every sibling as later.
            if (currentIndex == -1) {
                Log.e(TAG, "Error! Parent doesn't have current View as child!")
                break
            }
            // Run the collectRegions algorithm on any younger sibling that comes after the current view
            for (i in currentIndex + 1 until siblings.size) {
                collectRegions(siblings[i], rootView, targetViewFrame, intoArray)
            }
            currentView = wrapperView
        }
    }

    /**
     * Recursively gets all the views onscreen. This function even traverses through the hidden and zero-sized views!
     *
     * @param view The target view object for which to recursively gather visible regions on screen.
     * @param intoArray The array to put all found visible regions into.
     *
     */
    fun collectRegions(view: ViewNode, rootView: ViewNode, targetFrame: Rect, intoArray: ArrayList<Frame>) {
        val visibleRegion = getVisibleRect(view, rootView)
        val intersected = visibleRegion.intersect(targetFrame)

        // The isEmpty check keeps zero-area regions out of the covered list.
        if (intersected && !visibleRegion.isEmpty()) {
            intoArray.add(Frame(visibleRegion))
        }

        // Recurse only if we intersect OR the view does not clip its children
        if (!intersected && view.clipsToBounds) return // subviews will not be able to draw anything

        collectChildRegions(view, rootView, targetFrame, intoArray)
    }

    fun getVisibilityRatio(view: ViewNode, rootView: ViewNode): Float {
        val targetViewFrame = getVisibleRect(view, rootView)

        return if (targetViewFrame.isEmpty() || isOffscreen(targetViewFrame)) 0.0f
        else {
            val visibleRegions = collectVisibleRegions(view, rootView, targetViewFrame)

            // Worked example: a 100x100 view with a visible rect of 100x50 and 1000 covered gives
            // (5000 - 1000) / 10000 = 0.4.
            val totalArea = view.width * view.height
            val coveredArea = computeCoveredArea(visibleRegions)
            (targetViewFrame.width() * targetViewFrame.height() - coveredArea) / totalArea
        }
    }
}

/*
 * Stores ExposureEvent samples in a map keyed by timestamp, adding an event only when its ratio,
 * volume or targetView differs from the previously added one. addItem and reset keep that filter
 * through lastItem, removeOlderThan prunes, and lastSample, sampleAt and samplesBetween read
 * entries back in timestamp order.
 */
package com.quavilio.app.sdk

class TimeSeriesStore {
    /**
     * HashMap keeps no order, so each reader sorts the keys; an event with an already stored
     * timestamp replaces the stored one.
     */
    var items = hashMapOf<Long, ExposureEvent>()
    var lastItem: ExposureEvent? = null
    fun addItem(item: ExposureEvent) {
        if (lastItem == null) {
            items[item.timestamp] = item
        } else lastItem?.let {
            // add only if difference is present
            if (it.ratio != item.ratio || it.volume != item.volume || it.targetView != item.targetView) {
                items[item.timestamp] = item
            }
        }
        // Set even when the event was skipped, so the next comparison is against the latest event
        // added, not the latest stored.
        lastItem = item
    }

    fun reset() {
        addItem(AppSession.emptyExposure())
        // Clearing after the add makes the next addItem store its event unconditionally.
        lastItem = null
    }

    // remove older ones, but keep the latest and the provided one
    fun removeOlderThan(time: Long) {
        if (items.size > 0) {
            val sorted = items.toSortedMap()
            val latest = sorted.keys.last()
            // The newest key survives even if older than time, so with keys 5 and 8 and time 10,
            // only 5 is removed.
            items.keys.removeAll { it < time && it != latest }
        }
    }

    fun lastSample(): ExposureEvent? {
        return if (items.size > 0) items.toSortedMap().values.last()
        else null
    }

    fun sampleAt(timestamp: Long): ExposureEvent? {
        items[timestamp]?.let { return items[timestamp] }

        val sorted = items.keys.sortedDescending()
        if (sorted.isNotEmpty()) {
            var prev = sorted.first()
            for (key in sorted) {
                // Both bounds are strict. With keys 10, 20, 30, sampleAt(25) returns the item at
                // 20, while sampleAt(35) and sampleAt(5) return null.
                if (timestamp > key && timestamp < prev) {
                    return items[key]
                }
                prev = key
            }
        }
        return null
    }

    fun samplesBetween(prevTimeSeries: Any, current: Any): ArrayList<ExposureEvent> {
        val items = arrayListOf<ExposureEvent>()
        val sorted = this.items.keys.sorted()
        val interval = when {
            prevTimeSeries is ImpressionRecord && current is ImpressionRecord -> {
                kotlin.Pair(prevTimeSeries.timestamp, current.timestamp)
            }

            prevTimeSeries is Segment && current is Segment -> {
                kotlin.Pair(prevTimeSeries.timestamp, current.timestamp)
            }

            prevTimeSeries is ContainerSample && current is ContainerSample -> {
                kotlin.Pair(prevTimeSeries.timestamp, current.timestamp)
            }

            else -> null
        }
        // Mismatched or other argument types give null, so every sample is returned; matched
        // bounds are exclusive.
        val filtered = interval?.let { sorted.filter { (it > interval.first) && (it < interval.second) } } ?: sorted

        for (key in filtered) {
            this.items[key]?.let { items.add(it) }
        }

        return items
    }

}

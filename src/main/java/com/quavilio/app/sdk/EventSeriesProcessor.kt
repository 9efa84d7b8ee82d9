/*
 * Collects viewability samples into five parallel series (ratio, audio volume, screen size,
 * viewport size and target view size) and turns them into run-length records for reporting.
 * recordSample and the two playback callbacks each add one sample to every series. A playback
 * sample stores its pause, forward or rewind id in the duration slot, and mapEventType reads that
 * slot back. Each drain method takes the samples up to a timestamp and inserts extra samples
 * wherever the exposure buffer shows a value change between two recorded ones. It then folds them
 * into records whose duration is an offset span, breaking at value changes, pauses and seeks. The
 * last sample of each drain is kept as pending so the next drain continues from its offset;
 * removeExpired trims the raw lists and resetPending clears that carry-over.
 */
package com.quavilio.app.sdk

/**
 * Receives pause and seek callbacks as a PlaybackEventListener. With a null appApi, recordSample
 * leaves seriesId and sourceId unchanged, playback events are never recorded, and every split
 * routine returns an empty list. A processorType of 7 changes the drains so that no record stays
 * open after a pause.
 */
class EventSeriesProcessor(val appApi: AppApi?, val processorType: Int): PlaybackEventListener {

    /**
     * Selects which measured width and height splitSeries compares. AudioSeries and TimeSeries
     * fall into its empty else branch, because those two series have their own split routines.
     */
    enum class SeriesType {
        AudioSeries,
        TimeSeries,
        DeviceSizeSeries,
        ViewPortSeries,
        ViewSeries
    }

    /**
     * Offset value that the drains treat as missing: samples whose offset is -1 are filtered out
     * before splitting.
     */
    val unsetTime: Long = -1
    /**
     * Duration given to ordinary samples and to freshly opened records; mapEventType maps 0 to -1,
     * so these samples never count as playback events.
     */
    val defaultDuration: Int = 0

    /**
     * These ids are written into the duration field of samples recorded by the playback callbacks;
     * mapEventType turns -100 into 1, -300 into 5 and -200 into 6.
     */
    val pauseEventId: Int = -100
    val forwardEventId: Int = -200
    val rewindEventId: Int = -300

    /**
     * Raw sample lists. Every recordEvent call appends exactly one element to each of the five, so
     * the lists stay aligned by timestamp. Only removeExpired shrinks them.
     */
    var timeSeries = arrayListOf<ImpressionRecord>()
    var audioSeries = arrayListOf<Segment>()
    var deviceSizeSeries = arrayListOf<ContainerSample>()
    var viewPortSeries = arrayListOf<ContainerSample>()
    var viewSeries = arrayListOf<ContainerSample>()

    /**
     * Record being built during a drain. Each drain with a positive timestamp sets its own field
     * to null first, so an open record never continues from one drain into the next.
     */
    var currentTimeSeries: ImpressionRecord? = null
    var currentAudioSeries: Segment? = null
    var currentDeviceSizeSeries: ContainerSample? = null
    var currentViewPortSeries: ContainerSample? = null
    var currentViewSeries: ContainerSample? = null

    /**
     * Last sample seen by the previous drain of the same series. When it is set, the first sample
     * of the next drain measures its record from pending's offset instead of its own, which
     * bridges the gap between drains. It is cleared on that use or by resetPending.
     */
    var pendingTimeSeries: ImpressionRecord? = null
    var pendingAudioSeries: Segment? = null
    var pendingDeviceSizeSeries: ContainerSample? = null
    var pendingViewPortSeries: ContainerSample? = null
    var pendingViewSeries: ContainerSample? = null

    /**
     * Starts at -1 and is overwritten with config.fallbackRatio by recordSample. A sample whose
     * ratio equals it is recorded with seriesId in place of the measured volume and sizes. It is
     * also the first field of every ContainerSample.
     */
    var seriesId: Int = -1
    /**
     * Overwritten with config.flushDelimiter by recordSample and stamped on every ImpressionRecord
     * and Segment built here.
     */
    var sourceId: String = ""

    /**
     * The duration argument is either defaultDuration or one of the playback event ids. The time
     * record keeps info.ratio as given, while the other four series replace measured values with
     * seriesId whenever the ratio equals seriesId.
     */
    private fun recordEvent(info: ExposureEvent, offset: Long, timeStamp: Long, duration: Int) {
        val timeSample = ImpressionRecord(sourceId, info.ratio, offset, timeStamp, duration)
        timeSeries.add(timeSample)
        recordAudio(info, offset, timeStamp, duration)
        recordDeviceSize(info, offset, timeStamp, duration)
        recordViewPort(info, offset, timeStamp, duration)
        recordView(info, offset, timeStamp, duration)
    }

    private fun recordAudio(info: ExposureEvent, offset: Long, timeStamp: Long, duration: Int) {
        // Locks the same monitor as recordSample. Kotlin's synchronized is reentrant, so the
        // nested call from recordSample does not block.
        synchronized(this) {
            // Example: with seriesId -1, a sample whose ratio is -1 stores volume -1, and a sample
            // whose ratio is 40 stores info.volume.
            val volume = if (info.ratio != seriesId) info.volume else seriesId
            val audioSample = Segment(sourceId, volume, offset, timeStamp, duration)
            audioSeries.add(audioSample)
        }
    }

    private fun recordDeviceSize(info: ExposureEvent, offset: Long, timeStamp: Long, duration: Int) {
        // Screen size is read from ViewabilityManager at the moment of the call, not from info, so
        // it reflects the recording time.
        val sizes = if (info.ratio != seriesId) ViewabilityManager.screenSize else Pair(seriesId, seriesId)
        val size = ContainerSample(seriesId, sizes.first, sizes.second, offset, timeStamp, duration)
        deviceSizeSeries.add(size)
    }

    private fun recordViewPort(info: ExposureEvent, offset: Long, timeStamp: Long, duration: Int) {
        val sizes = if (info.ratio != seriesId) ViewabilityManager.viewSize else Pair(seriesId, seriesId)
        val size = ContainerSample(seriesId, sizes.first, sizes.second, offset, timeStamp, duration)
        viewPortSeries.add(size)
    }

    private fun recordView(info: ExposureEvent, offset: Long, timeStamp: Long, duration: Int) {
        // A missing targetView gives the pair (seriesId, seriesId), the same as a ratio that
        // matches seriesId.
        val sizes = if (info.ratio != seriesId && info.targetView != null) Pair(info.targetView!!.width, info.targetView!!.height) else Pair(seriesId, seriesId)
        val size = ContainerSample(seriesId, sizes.first, sizes.second, offset, timeStamp, duration)
        viewSeries.add(size)
    }

    private fun recordPlaybackEvent(offset: Long, timeStamp: Long, event: Int) {
        // Uses the exposure sample at the exact timestamp, or else the latest one. If there is no
        // buffer or neither lookup returns a sample, the playback event is not recorded at all.
        val buffer = appApi?.exposureBuffer()
        val info = buffer?.sampleAt(timeStamp) ?: buffer?.lastSample()
        if (info != null) {
            recordEvent(info, offset, timeStamp, event)
        }
    }

        /**
         * The inclusive bound matches the drain filter, so calling this with a drain's timestamp
         * removes every sample that drain could consume, plus any sample with offset -1 at or
         * before that time.
         */
        fun removeExpired(timeStamp: Long) {
        timeSeries.removeAll { it.timestamp <= timeStamp }
        viewSeries.removeAll { it.timestamp <= timeStamp }
        viewPortSeries.removeAll { it.timestamp <= timeStamp }
        deviceSizeSeries.removeAll { it.timestamp <= timeStamp }
        audioSeries.removeAll { it.timestamp <= timeStamp }
    }

    /**
     * Appends a segment that starts where the last one ends and is stamped with the current UTC
     * seconds; an empty list is left unchanged. Example: last offset 20 and duration 15 give a
     * closing offset of 35.
     */
    private fun closeAudioSeries(audioSeries: ArrayList<Segment>) {
        val last = if (audioSeries.isNotEmpty()) audioSeries.last() else null
        val closingEvent = if (last != null) Segment(sourceId, last.volume, last.offset + last.duration, AppSession.getUtcTimeSeconds(), 5555) else null
        if (closingEvent != null) {
            audioSeries.add(closingEvent)
        }
    }

    /**
     * Same closing step as the audio version, keeping the last record's intersection. Example:
     * last offset 0 and duration 20 give a closing offset of 20.
     */
    private fun closeTimeSeries(timeSeries: ArrayList<ImpressionRecord>) {
        val last = if (timeSeries.isNotEmpty()) timeSeries.last() else null
        val closingEvent = if (last != null) ImpressionRecord(sourceId, last.intersection, last.offset + last.duration, AppSession.getUtcTimeSeconds(), 5555) else null
        if (closingEvent != null) {
            timeSeries.add(closingEvent)
        }
    }

    /**
     * Builds ratio records from the samples up to timeStamp. Each record starts at one sample's
     * offset, and its duration grows to later offsets until the ratio changes, a pause or seek
     * arrives, or the samples run out. Example with no pending sample: three samples of ratio 50
     * at offsets 0, 10 and 20 give one record with offset 0 and duration 20. That record is
     * followed by a closing record at offset 20, and the sample at offset 20 becomes pending.
     */
    fun drainTimeSeries(timeStamp: Long): List<ImpressionRecord> {
        val result = arrayListOf<ImpressionRecord>()
        if (timeStamp > 0) {
            currentTimeSeries = null
            var wasEventSent = false
            // Reads without removing, so the same samples are seen again on later drains until
            // removeExpired drops them.
            val group = timeSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTime }
            // Empty when there is no exposure buffer. In that case no record is built and
            // pendingTimeSeries keeps its old value.
            val samples = splitTimeSeries(ArrayList<ImpressionRecord>(group))

            for (item in samples) {
                // only the last sample decides whether the open record is still added
                wasEventSent = false
                if (currentTimeSeries == null) {
                    // Bridges from the previous drain. A seek emits a zero-duration record at
                    // pending's offset and leaves nothing open. A pause emits pending unchanged
                    // and opens a record at the item. Otherwise the record spans from pending's
                    // offset: pending offset 20 and item offset 30 give a duration of 10.
                    if (pendingTimeSeries != null) {
                        val action = mapEventType(item.duration)
                        when (action) {
                            5, 6 ->
                                result.add(ImpressionRecord(sourceId, item.intersection, pendingTimeSeries?.offset!!, item.timestamp, defaultDuration))
                            1 -> {
                                result.add(pendingTimeSeries!!)
                                currentTimeSeries = ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration)
                            }
                            else ->
                                currentTimeSeries = ImpressionRecord(sourceId, item.intersection, pendingTimeSeries?.offset!!, item.timestamp, (item.offset - pendingTimeSeries?.offset!!).toInt())
                        }
                        // Pending is used at most once per drain, so later items that reach this
                        // branch start a fresh record instead.
                        pendingTimeSeries = null
                    } else {
                        val action = mapEventType(item.duration)
                        // A pause with nothing open emits a zero-length record at the pause offset
                        // and opens another at the same offset; with processorType 7 nothing stays
                        // open.
                        if (action == 1) {
                            result.add(ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration))
                            currentTimeSeries = ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration)
                            if (processorType == 7) {
                                currentTimeSeries = null
                            }
                            wasEventSent = true
                        }
                        else {
                            currentTimeSeries = ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration)
                        }
                    }

                }
                else {
                    val action = mapEventType(item.duration)
                    // A ratio change closes the running record and opens a new one with zero
                    // duration at the item's offset.
                    if (currentTimeSeries == null || currentTimeSeries?.intersection != item.intersection) {
                        result.add(currentTimeSeries!!)
                        currentTimeSeries = ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration)
                    }
                    else {
                        // Ordinary samples only stretch the record. With a record at offset 0,
                        // items at offsets 10 and 20 set its duration to 10 and then 20.
                        when (action) {
                            // A pause mid-run emits the running record plus a zero-length record
                            // at the pause offset. wasEventSent then skips the trailing add below
                            // if the pause was the last item.
                            1 -> {
                                result.add(currentTimeSeries!!)
                                result.add(ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration))
                                currentTimeSeries = ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration)
                                if (processorType == 7) {
                                    currentTimeSeries = null
                                }
                                wasEventSent = true
                            }
                            // A seek closes the record and restarts it at the item's offset, so no
                            // duration is counted across the jump.
                            5, 6 -> {
                                result.add(currentTimeSeries!!)
                                currentTimeSeries = ImpressionRecord(sourceId, item.intersection, item.offset, item.timestamp, defaultDuration)
                            }
                            else ->
                                currentTimeSeries?.duration = (item.offset - currentTimeSeries?.offset!!).toInt()
                        }
                    }
                }
            }
            // Emits whatever record is still open unless the last item already emitted one through
            // a pause.
            if (!wasEventSent && currentTimeSeries != null) {
                result.add(currentTimeSeries!!)
            }
            if (samples.isNotEmpty()) {
                // The last entry can be a sample inserted by splitTimeSeries rather than a
                // recorded one.
                pendingTimeSeries = samples.last()
            }
        }
        // Also runs when timeStamp is not positive; the result is then empty and nothing is
        // appended.
        closeTimeSeries(result)
        return result
    }

    /**
     * Follows the same steps as drainTimeSeries but keys records on volume, splits via
     * splitAudioSeries and closes with closeAudioSeries. Example: volumes 5, 5, 8 at offsets 0, 10
     * and 20 give a record at offset 0 with duration 10, then one at offset 20.
     */
    fun drainAudioSeries(timeStamp: Long): List<Segment> {
        val result = arrayListOf<Segment>()
        if (timeStamp > 0) {
            currentAudioSeries = null
            var wasEventSent = false
            val group = audioSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTime }
            val samples = splitAudioSeries(ArrayList<Segment>(group))

            for (item in samples) {
                wasEventSent = false
                if (currentAudioSeries == null) {
                    if (pendingAudioSeries != null) {
                        val action = mapEventType(item.duration)
                        when (action) {
                            5, 6 ->
                                result.add(Segment(sourceId, item.volume, pendingAudioSeries?.offset!!, item.timestamp, defaultDuration))
                            1 -> {
                                result.add(pendingAudioSeries!!)
                                currentAudioSeries = Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration)
                            }
                            else ->
                                currentAudioSeries = Segment(sourceId, item.volume, pendingAudioSeries?.offset!!, item.timestamp, (item.offset - pendingAudioSeries?.offset!!).toInt())
                        }
                        pendingAudioSeries = null
                    } else {
                        val action = mapEventType(item.duration)
                        if (action == 1) {
                            result.add(Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration))
                            currentAudioSeries = Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration)
                            if (processorType == 7) {
                                currentAudioSeries = null
                            }
                            wasEventSent = true
                        }
                        else {
                            currentAudioSeries = Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration)
                        }
                    }

                }
                else {
                    val action = mapEventType(item.duration)
                    // A volume change closes the running segment and opens a new one at the item's
                    // offset.
                    if (currentAudioSeries == null || currentAudioSeries?.volume != item.volume) {
                        result.add(currentAudioSeries!!)
                        currentAudioSeries = Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration)
                    }
                    else {
                        when (action) {
                            1 -> {
                                result.add(currentAudioSeries!!)
                                result.add(Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration))
                                currentAudioSeries = Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration)
                                if (processorType == 7) {
                                    currentAudioSeries = null
                                }
                                wasEventSent = true
                            }
                            // A seek closes the running segment and restarts at the item's offset,
                            // so the jump adds no duration.
                            5, 6 -> {
                                result.add(currentAudioSeries!!)
                                currentAudioSeries = Segment(sourceId, item.volume, item.offset, item.timestamp, defaultDuration)
                            }
                            else ->
                                currentAudioSeries?.duration = (item.offset - currentAudioSeries?.offset!!).toInt()
                        }
                    }
                }
            }
            if (!wasEventSent && currentAudioSeries != null) {
                result.add(currentAudioSeries!!)
            }
            if (samples.isNotEmpty()) {
                pendingAudioSeries = samples.last()
            }
        }
        closeAudioSeries(result)
        return result
    }

    /**
     * Builds screen-size records as drainTimeSeries does, with three differences. A seek right
     * after pending emits nothing. A pause with nothing open emits no marker. A pause mid-run
     * emits only a copy of the running record. The records are then merged so adjacent equal sizes
     * become one.
     */
    fun drainDeviceSizeSeries(timeStamp: Long): List<ContainerSample> {
        var result: ArrayList<ContainerSample> = arrayListOf()
        if (timeStamp > 0) {
            currentDeviceSizeSeries = null
            var wasEventSent = false
            val group = deviceSizeSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTime }
            val samples = splitSeries(ArrayList<ContainerSample>(group), SeriesType.DeviceSizeSeries)

            for (item in samples) {
                wasEventSent = false
                if (currentDeviceSizeSeries == null) {
                    if (pendingDeviceSizeSeries != null) {
                        val action = mapEventType(item.duration)
                        when (action) {
                            // After a seek nothing is emitted and nothing is opened. Pending is
                            // still cleared, so the next item starts a fresh record from its own
                            // offset.
                            5, 6 -> {}
                            else ->
                                currentDeviceSizeSeries = ContainerSample(seriesId, item.width, item.height, pendingDeviceSizeSeries?.offset!!, item.timestamp, (item.offset - pendingDeviceSizeSeries?.offset!!).toInt())
                        }
                        pendingDeviceSizeSeries = null
                    } else {
                        val action = mapEventType(item.duration)
                        // Both paths leave currentDeviceSizeSeries null, so a leading pause opens
                        // no record and the next item also takes this branch.
                        if (action == 1) {
                            if (processorType == 7) {
                                currentDeviceSizeSeries = null
                            }
                        }
                        else {
                            currentDeviceSizeSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                        }
                    }

                }
                else {
                    val action = mapEventType(item.duration)
                    // A change in either dimension closes the running record; for example,
                    // 1080x1920 followed by 1920x1080 starts a new record at the second item's
                    // offset.
                    if (currentDeviceSizeSeries == null || (currentDeviceSizeSeries?.width!! != item.width || currentDeviceSizeSeries?.height!! != item.height)) {
                        result.add(currentDeviceSizeSeries!!)
                        currentDeviceSizeSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                    }
                    else {
                        when (action) {
                            1 -> {
                                // Emits a fresh ContainerSample holding the running record's
                                // fields, not the running record object itself.
                                result.add(ContainerSample(seriesId, currentDeviceSizeSeries?.width!!, currentDeviceSizeSeries?.height!!, currentDeviceSizeSeries?.offset!!, currentDeviceSizeSeries?.timestamp!!, currentDeviceSizeSeries?.duration!!))
                                if (processorType == 7) {
                                    currentDeviceSizeSeries = null
                                }
                                else {
                                    currentDeviceSizeSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                                }
                                wasEventSent = true
                            }
                            5, 6 -> {
                                result.add(currentDeviceSizeSeries!!)
                                currentDeviceSizeSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            }
                            else ->
                                currentDeviceSizeSeries?.duration = (item.offset - currentDeviceSizeSeries?.offset!!).toInt()
                        }
                    }
                }
            }
            // Setting pending before the trailing add has no effect on the result, because the
            // trailing add reads only currentDeviceSizeSeries.
            if (samples.isNotEmpty()) {
                pendingDeviceSizeSeries = samples.last()
            }
            if (!wasEventSent && currentDeviceSizeSeries != null) {
                result.add(currentDeviceSizeSeries!!)
            }
            // Example: 100x200 with duration 10, 100x200 with duration 5 and 300x200 with duration
            // 7 merge into 100x200 with duration 15 and 300x200 with duration 7.
            result = mergeSeries(result)
        }
        if (result.size > 0) {
            closeDeviceSizeSeries(result)
            dropLastItem(result)
        }
        return result
    }

    /**
     * Same steps as drainDeviceSizeSeries, but splitSeries compares viewport dimensions and
     * records come from the viewport samples.
     */
    fun drainViewPortSeries(timeStamp: Long): List<ContainerSample> {
        var result: ArrayList<ContainerSample> = arrayListOf()
        if (timeStamp > 0) {
            currentViewPortSeries = null
            var wasEventSent = false
            val group = viewPortSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTime }
            val samples = splitSeries(ArrayList<ContainerSample>(group), SeriesType.ViewPortSeries)

            for (item in samples) {
                wasEventSent = false
                if (currentViewPortSeries == null) {
                    if (pendingViewPortSeries != null) {
                        val action = mapEventType(item.duration)
                        when (action) {
                            5, 6 -> {}
                            else ->
                                currentViewPortSeries = ContainerSample(seriesId, item.width, item.height, pendingViewPortSeries?.offset!!, item.timestamp, (item.offset - pendingViewPortSeries?.offset!!).toInt())
                        }
                        pendingViewPortSeries = null
                    } else {
                        val action = mapEventType(item.duration)
                        if (action == 1) {
                            if (processorType == 7) {
                                currentViewPortSeries = null
                            }
                        }
                        else {
                            currentViewPortSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                        }
                    }

                }
                else {
                    val action = mapEventType(item.duration)
                    // A change in either viewport dimension closes the running record and opens a
                    // new one at the item's offset.
                    if (currentViewPortSeries == null || (currentViewPortSeries?.width!! != item.width || currentViewPortSeries?.height!! != item.height)) {
                        result.add(currentViewPortSeries!!)
                        currentViewPortSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                    }
                    else {
                        when (action) {
                            1 -> {
                                result.add(ContainerSample(seriesId, currentViewPortSeries?.width!!, currentViewPortSeries?.height!!, currentViewPortSeries?.offset!!, currentViewPortSeries?.timestamp!!, currentViewPortSeries?.duration!!))
                                if (processorType == 7) {
                                    currentViewPortSeries = null
                                }
                                else {
                                    currentViewPortSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                                }
                                wasEventSent = true
                            }
                            5, 6 -> {
                                result.add(currentViewPortSeries!!)
                                currentViewPortSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            }
                            else ->
                                currentViewPortSeries?.duration = (item.offset - currentViewPortSeries?.offset!!).toInt()
                        }
                    }
                }
            }
            if (samples.isNotEmpty()) {
                pendingViewPortSeries = samples.last()
            }
            if (!wasEventSent && currentViewPortSeries != null) {
                result.add(currentViewPortSeries!!)
            }
            // Adjacent records with equal viewport size are merged into one, with their durations
            // added.
            result = mergeSeries(result)
        }
        if (result.size > 0) {
            closeDeviceSizeSeries(result)
            dropLastItem(result)
        }
        return result
    }

    /**
     * Same steps as drainDeviceSizeSeries, but splitSeries compares target view dimensions and
     * records come from the view samples.
     */
    fun drainViewSeries(timeStamp: Long): List<ContainerSample> {
        var result: ArrayList<ContainerSample> = arrayListOf()
        if (timeStamp > 0) {
            currentViewSeries = null
            var wasEventSent = false
            val group = viewSeries.filter { it.timestamp <= timeStamp && it.offset != unsetTime }
            val samples = splitSeries(ArrayList<ContainerSample>(group), SeriesType.ViewSeries)

            for (item in samples) {
                wasEventSent = false
                if (currentViewSeries == null) {
                    if (pendingViewSeries != null) {
                        val action = mapEventType(item.duration)
                        when (action) {
                            5, 6 -> {}
                            else ->
                                currentViewSeries = ContainerSample(seriesId, item.width, item.height, pendingViewSeries?.offset!!, item.timestamp, (item.offset - pendingViewSeries?.offset!!).toInt())
                        }
                        pendingViewSeries = null
                    } else {
                        val action = mapEventType(item.duration)
                        if (action == 1) {
                            if (processorType == 7) {
                                currentViewSeries = null
                            }
                        }
                        else {
                            currentViewSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                        }
                    }

                }
                else {
                    val action = mapEventType(item.duration)
                    // A change in either view dimension closes the running record and opens a new
                    // one at the item's offset.
                    if (currentViewSeries == null || (currentViewSeries?.width!! != item.width || currentViewSeries?.height!! != item.height)) {
                        result.add(currentViewSeries!!)
                        currentViewSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                    }
                    else {
                        when (action) {
                            1 -> {
                                result.add(ContainerSample(seriesId, currentViewSeries?.width!!, currentViewSeries?.height!!, currentViewSeries?.offset!!, currentViewSeries?.timestamp!!, currentViewSeries?.duration!!))
                                if (processorType == 7) {
                                    currentViewSeries = null
                                }
                                else {
                                    currentViewSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                                }
                                wasEventSent = true
                            }
                            5, 6 -> {
                                result.add(currentViewSeries!!)
                                currentViewSeries = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, defaultDuration)
                            }
                            else ->
                                currentViewSeries?.duration = (item.offset - currentViewSeries?.offset!!).toInt()
                        }
                    }
                }
            }
            if (samples.isNotEmpty()) {
                pendingViewSeries = samples.last()
            }
            if (!wasEventSent && currentViewSeries != null) {
                result.add(currentViewSeries!!)
            }
            // Adjacent records with equal view size are merged into one, with their durations
            // added.
            result = mergeSeries(result)
        }
        if (result.size > 0) {
            closeDeviceSizeSeries(result)
            dropLastItem(result)
        }
        return result
    }

    /**
     * Shared by all three container drains. It appends a sample starting at the last record's
     * offset plus its duration, keeping its width and height and stamping the current UTC seconds.
     */
    private fun closeDeviceSizeSeries(deviceSizeSeries: ArrayList<ContainerSample>) {
        val last = if (deviceSizeSeries.isNotEmpty()) deviceSizeSeries.last() else null
        val closingEvent = if (last != null) ContainerSample(seriesId, last.width, last.height, last.offset + last.duration, AppSession.getUtcTimeSeconds(), 5555) else null
        if (closingEvent != null) {
            deviceSizeSeries.add(closingEvent)
        }
    }

    /**
     * Removes the final element if there is one; an empty list is left as it is.
     */
    private fun dropLastItem(deviceSizeSeries: ArrayList<ContainerSample>) {
        if (deviceSizeSeries.isNotEmpty()) {
            deviceSizeSeries.removeLast()
        }
    }

    // 1 = pause, 5 = rewind, 6 = forward, -1 = no playback event
    private fun mapEventType(event: Int): Int {
        // Any value other than the three ids, including defaultDuration 0, stays -1, which the
        // drains treat as an ordinary sample.
        var action = -1
        if (event == pauseEventId) action = 1
        else if (event == rewindEventId) action = 5
        else if (event == forwardEventId) action = 6
        return action
    }

    /**
     * Called only by splitAudioSeries and splitTimeSeries to skip splitting next to a pause.
     */
    private fun isPauseEvent(event: Int): Boolean {
        return mapEventType(event) == 1
    }

    /**
     * Keeps every input item and, between each adjacent pair, inserts a sample wherever the
     * exposure buffer shows a new size. Example: items at t=100 (320x480) and t=110, with measures
     * at 103 (320x480), 105 (640x480) and 107 (640x480), insert one 640x480 sample at t=105.
     * Without an exposure buffer the result is empty.
     */
    private fun splitSeries(validItems: ArrayList<ContainerSample>, type: SeriesType): ArrayList<ContainerSample> {
        val result = arrayListOf<ContainerSample>()
        val exposureBuffer = appApi?.exposureBuffer()
        if (exposureBuffer != null && validItems.isNotEmpty()) {
            // The buffer is queried once for the whole range. Each gap then keeps only measures
            // strictly between the two item timestamps, so a measure taken at a sample's own time
            // is not duplicated.
            val exposure = exposureBuffer.samplesBetween(validItems.first(), validItems.last())
            validItems.forEachIndexed { index, item ->
                result.add(item)
                if (index < (validItems.count() -1)) {
                    val nextItem = validItems[index + 1]
                    val group = exposure.filter { it.timestamp > item.timestamp && it.timestamp < nextItem.timestamp }
                    // Tracks the size last emitted, so a run of equal measures inserts only one
                    // sample.
                    var lastWidth = item.width
                    var lastHeight = item.height

                    when (type) {
                        SeriesType.ViewSeries ->
                            group.forEach { measure ->
                                if (measure.targetWidth != lastWidth || measure.targetHeight != lastHeight) {
                                // The inserted sample keeps the earlier item's offset and gets
                                // zero duration; only its timestamp comes from the measure.
                                val itemSplit = ContainerSample(seriesId, measure.targetWidth!!, measure.targetHeight!!, item.offset, measure.timestamp, defaultDuration)
                                result.add(itemSplit)
                                lastWidth = measure.targetWidth!!
                                lastHeight = measure.targetHeight!!
                            }
                        }

                        SeriesType.ViewPortSeries ->
                            group.forEach { measure ->
                                if (measure.viewportWidth != lastWidth || measure.viewportHeight != lastHeight) {
                                val itemSplit = ContainerSample(seriesId, measure.viewportWidth!!, measure.viewportHeight!!, item.offset, measure.timestamp, defaultDuration)
                                result.add(itemSplit)
                                lastWidth = measure.viewportWidth!!
                                lastHeight = measure.viewportHeight!!
                            }
                        }

                        SeriesType.DeviceSizeSeries ->
                            group.forEach { measure ->
                                 if (measure.screenWidth != lastWidth || measure.screenHeight != lastHeight) {
                                val itemSplit = ContainerSample(seriesId, measure.screenWidth!!, measure.screenHeight!!, item.offset, measure.timestamp, defaultDuration)
                                result.add(itemSplit)
                                lastWidth = measure.screenWidth!!
                                lastHeight = measure.screenHeight!!
                                 }
                        }

                        else -> {}

                    }
                }
            }

        }
        return result
    }

    /**
     * Inserts a segment at each volume change found in the exposure buffer between adjacent
     * samples. Gaps next to a pause sample are left unsplit. The result is empty without an
     * exposure buffer or input.
     */
    private fun splitAudioSeries(validItems: ArrayList<Segment>): ArrayList<Segment> {
        val result = arrayListOf<Segment>()
        val exposureBuffer = appApi?.exposureBuffer()
        if (exposureBuffer != null && validItems.isNotEmpty()) {
            val exposure = exposureBuffer.samplesBetween(validItems.first(), validItems.last())
            validItems.forEachIndexed { index, item ->
                result.add(item)
                if (index < (validItems.count() -1)) {
                    val nextItem = validItems[index + 1]
                    if (!isPauseEvent(item.duration) && !isPauseEvent(nextItem.duration)) {
                        val group =
                            exposure.filter { it.timestamp > item.timestamp && it.timestamp < nextItem.timestamp }

                        var lastValue = item.volume
                        group.forEach { measure ->
                            if (measure.volume != lastValue) {
                                val itemSplit = Segment(sourceId, measure.volume, item.offset, measure.timestamp, defaultDuration)
                                result.add(itemSplit)
                                lastValue = measure.volume
                            }
                        }
                    }
                }
            }

        }
        return result
    }

    /**
     * Inserts a record at each ratio change found in the exposure buffer between adjacent samples.
     * Gaps next to a pause sample are left unsplit. The result is empty without an exposure buffer
     * or input.
     */
    private fun splitTimeSeries(validItems: ArrayList<ImpressionRecord>): ArrayList<ImpressionRecord> {
        val result = arrayListOf<ImpressionRecord>()
        val exposureBuffer = appApi?.exposureBuffer()
        if (exposureBuffer != null && validItems.isNotEmpty()) {
            val exposure = exposureBuffer.samplesBetween(validItems.first(), validItems.last())
            validItems.forEachIndexed { index, item ->
                result.add(item)
                if (index < (validItems.count() - 1)) {
                    val nextItem = validItems[index + 1]
                    if (!isPauseEvent(item.duration) && !isPauseEvent(nextItem.duration)) {
                        val group =
                            exposure.filter { it.timestamp > item.timestamp && it.timestamp < nextItem.timestamp }

                        // Compares against the last emitted ratio, so repeated equal measures
                        // insert one record; each inserted record keeps the earlier item's offset.
                        var lastValue = item.intersection
                        group.forEach { measure ->
                            if (measure.ratio != lastValue) {
                                val itemSplit = ImpressionRecord(
                                    sourceId,
                                    measure.ratio,
                                    item.offset,
                                    measure.timestamp,
                                    defaultDuration
                                )
                                result.add(itemSplit)
                                lastValue = measure.ratio
                            }
                        }
                    }
                }
            }

        }
        return result
    }

    /**
     * Collapses only adjacent entries of equal width and height, summing their durations; equal
     * sizes separated by another size stay apart. Each run starts from a copy, so the input
     * records are never modified.
     */
    private fun mergeSeries(result: List<ContainerSample>): ArrayList<ContainerSample> {
        var lastItem: ContainerSample? = null
        val merged = arrayListOf<ContainerSample>()
        result.forEach { item ->
            if (lastItem == null) {
                lastItem = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
            }
            else {
                if (lastItem!!.width == item.width && lastItem!!.height == item.height) {
                    lastItem!!.duration += item.duration
                }
                else {
                    merged.add(lastItem!!)
                    lastItem = ContainerSample(seriesId, item.width, item.height, item.offset, item.timestamp, item.duration)
                }
            }
        }
        lastItem?.let { merged.add(it) }
        return merged
    }

    /**
     * Refreshes seriesId and sourceId from the tracker configuration before recording, so the
     * sample uses the latest values. A null tracker leaves both unchanged, and the sample is
     * recorded with defaultDuration.
     */
    fun recordSample(info: ExposureEvent, offset: Long, timeStamp: Long) {
        synchronized(this) {
            appApi?.let { api ->
                val config = api.viewabilityTracker()
                if (config != null) {
                    seriesId = config.fallbackRatio
                }
                config?.let {
                    sourceId = config.flushDelimiter
                }
            }
            recordEvent(info, offset, timeStamp, defaultDuration)
        }
    }

    /**
     * True when at least one time record holds a ratio different from seriesId, meaning a measured
     * ratio was recorded rather than the substitute value.
     */
    fun hasSeriesForCurrentId(): Boolean =
        timeSeries.isNotEmpty() && timeSeries.any { it?.intersection != seriesId}

    /**
     * Clears the carry-over for all five series, so the next drain starts every record from the
     * offsets of its own samples.
     */
    fun resetPending() {
        pendingTimeSeries = null
        pendingAudioSeries = null
        pendingViewSeries = null
        pendingDeviceSizeSeries = null
        pendingViewPortSeries = null
    }

    /**
     * Event 6 records a forward sample and event 5 a rewind sample, using position as the offset
     * and the current UTC seconds as the timestamp; any other event is only logged.
     */
    override fun onSeekEvent(event: Int, position: Long) {
        when (event) {
            6 -> {
                appApi?.log('D',"EVENT_FORWARD reported for ($position)")
                recordPlaybackEvent(position, AppSession.getUtcTimeSeconds(), forwardEventId)
            }
            5 -> {
                appApi?.log('D',"EVENT_REWIND reported for ($position)")
                recordPlaybackEvent(position, AppSession.getUtcTimeSeconds(), rewindEventId)
            }
            else -> {
                appApi?.log('D',"Unhandled event - ($event)")
            }
        }
    }

    /**
     * Event 1 records a pause sample with the caller's offset and timestamp; any other event is
     * only logged.
     */
    override fun onPauseEvent(event: Int, offset: Long, timestamp: Long) {
        when (event) {
            1 -> {
                appApi?.log('D',"EVENT_PAUSE reported for ($offset, $timestamp)")
                recordPlaybackEvent(offset, timestamp, pauseEventId)
            }
            else -> {
                appApi?.log('D',"Unhandled event - ($event)")
            }
        }
    }

}

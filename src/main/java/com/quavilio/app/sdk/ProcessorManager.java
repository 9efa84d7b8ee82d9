/*
 * Holds processors in the order they were added, looks one up by sessionId, and hands a call to
 * every enabled processor.
 */
package com.quavilio.app.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The processors of the core. */
class ProcessorManager {
    private final List<BaseProcessor> processors = new ArrayList<>();

    void add(BaseProcessor processor) {
        processors.add(processor);
    }

    BaseProcessor getProcessor(int id) {
        for (BaseProcessor processor : processors) {
            // When several processors share a sessionId the first one added wins; the result is
            // null when none matches.
            if (processor.sessionId == id) {
                return processor;
            }
        }
        return null;
    }

    /** Hands a call to every enabled processor; one processor's failure does not stop the others. */
    void dispatch(Consumer<BaseProcessor> call) {
        for (BaseProcessor processor : processors) {
            // isEnabled is inside the try as well, so a failure there is logged like a failure of
            // the call; Errors are not caught.
            try {
                if (processor.isEnabled()) {
                    call.accept(processor);
                }
            } catch (RuntimeException e) {
                processor.appApi.log(e, 'E', "(%s) failed to process a call", processor.logTag);
            }
        }
    }
}

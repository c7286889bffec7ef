// Stand-in for Firebase JobDispatcher's JobTrigger: when a job may run (the stand-in runs it at the start of its window).
package com.firebase.jobdispatcher;

public class JobTrigger {
    JobTrigger() {
    }

    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
        }

        public int getWindowStart() {
            return windowStart;
        }
    }
}

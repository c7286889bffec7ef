// Stand-in for Firebase JobDispatcher's Job: a job description built by Job.Builder.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final JobTrigger trigger;
    final boolean replaceCurrent;
    final int constraints;
    final RetryStrategy retryStrategy;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        trigger = builder.trigger;
        replaceCurrent = builder.replaceCurrent;
        constraints = builder.constraints;
        retryStrategy = builder.retryStrategy;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private JobTrigger trigger = Trigger.NOW;
        private boolean replaceCurrent;
        private int constraints;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Jobs are kept only as long as this process, which every lifetime outlasts. */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = 0;
            for (int constraint : constraints) this.constraints |= constraint;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * Builds with no checks, unlike the library, whose build() validates the builder and
         * throws ValidationException, for example when the service or tag is missing.
         */
        public Job build() {
            return new Job(this);
        }
    }
}

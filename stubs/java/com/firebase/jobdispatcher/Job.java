package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Job.
 */
public final class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;
    private final int lifetime;

    Job(Class<? extends JobService> service, String tag, int lifetime) {
        this.service = service;
        this.tag = tag;
        this.lifetime = lifetime;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public int getLifetime() {
        return lifetime;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Job build() {
            // Builds without validating, whereas the library's build() throws when the service or
            // tag is missing.
            return new Job(service, tag, lifetime);
        }
    }
}

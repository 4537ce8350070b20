/*
 * Stand-in for androidx.work.Configuration (see WorkManager): the default configuration only.
 */
package androidx.work;

public class Configuration {

    public static class Builder {
        /**
         * The real Builder also sets executors and logging; this one sets nothing.
         */
        public Configuration build() {
            return new Configuration();
        }
    }
}

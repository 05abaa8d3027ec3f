// Stand-in for the Bugtags SDK options (com.bugtags.library.BugtagsOptions): the builder keeps nothing.
package com.bugtags.library;

public class BugtagsOptions {
    public static class Builder {
        public Builder() {
        }

        public Builder trackingLocation(boolean b) {
            return this;
        }

        public Builder trackingCrashLog(boolean b) {
            return this;
        }

        public Builder trackingConsoleLog(boolean b) {
            return this;
        }

        public Builder trackingUserSteps(boolean b) {
            return this;
        }

        public Builder crashWithScreenshot(boolean b) {
            return this;
        }

        public BugtagsOptions build() {
            return new BugtagsOptions();
        }
    }
}

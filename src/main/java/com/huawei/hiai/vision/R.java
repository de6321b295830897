package com.huawei.hiai.vision;

/**
 * R file reference class, use objects in new files manually.
 * New objects in code should add here manually.
 */
public final class R {

    public static final class string {
        public static final int app_name = 0x7f0c001d;
    }
}

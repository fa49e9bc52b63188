package com.pribelio.videoreversepro.service.clip;

import java.util.ArrayList;

/**
 * Opens the clip database of this test's app, as a new process would: the app keeps it in a
 * static, which outlives one test.
 */
public class ClipStore {
    public static void reopen() {
        Clip.clipDb = null;
        Clip.clips = new ArrayList<>();
        Clip.initDb();
    }
}

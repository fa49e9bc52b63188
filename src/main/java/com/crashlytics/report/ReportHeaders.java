package com.crashlytics.report;

import java.util.Collections;
import java.util.Map;

/**
 * Headers of reports.
 */
class ReportHeaders {
   /**
    * Added to a report whose file is empty, so the receiver knows it holds no data.
    */
   static final Map<String, String> EMPTY_FILE_HEADERS = Collections.singletonMap("X-CRASHLYTICS-INVALID-SESSION", "1");
}

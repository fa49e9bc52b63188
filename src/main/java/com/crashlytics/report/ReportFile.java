package com.crashlytics.report;

import java.io.File;
import java.util.Map;

/**
 * A crash report kept in a file, with the headers sent along with it.
 */
interface ReportFile {
   File getFile();

   String getFileName();

   String getFileNameWithoutExtension();

   Map<String, String> getCustomHeaders();

   boolean removeReport();
}

package com.crashlytics.report;

import com.google.protobuf.ByteString;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The log lines kept for the next crash event, in one file.
 */
class LogFileManager {
   private final File logFile;

   LogFileManager(File logFile) {
      this.logFile = logFile;
   }

   /**
    * The log's bytes, or null when there is no log or it is empty.
    */
   ByteString getLogBytes() {
      if (!logFile.isFile() || logFile.length() == 0) {
         return null;
      }
      try (InputStream in = new FileInputStream(logFile)) {
         return ByteString.readFrom(in);
      } catch (IOException e) {
         Fabric.getLogger().d("Fabric", "Cannot read the log: " + e);
         return null;
      }
   }

   void clearLog() {
      logFile.delete();
   }
}

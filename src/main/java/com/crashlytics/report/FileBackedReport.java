/*
 * Wraps a report file on disk together with a map of string headers, and exposes the file, its
 * name, its name without extension and deletion. The headers are copied when the object is built
 * and handed out read-only.
 */
package com.crashlytics.report;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class FileBackedReport implements ReportFile {
   private final File file;
   private final Map<String, String> headers;


   public FileBackedReport(File file) {
      this(file, Collections.emptyMap());
   }

   public FileBackedReport(File file, Map<String, String> customHeaders) {
      this.file = file;
      this.headers = new HashMap<>(customHeaders);
      // A zero-length file gets the shared empty-file headers merged over the caller's map, so
      // those entries win when a key appears in both.
      if(this.file.length() == 0L) {
         this.headers.putAll(ReportHeaders.EMPTY_FILE_HEADERS);
      }

   }

   @Override
   public File getFile() {
      return this.file;
   }

   @Override
   public String getFileName() {
      return this.getFile().getName();
   }

   @Override
   public String getFileNameWithoutExtension() {
      String name = this.getFileName();
      // 46 is the char '.', so the name is cut at its last dot: "a.b.cls" gives "a.b". A name with
      // no dot makes substring throw.
      return name.substring(0, name.lastIndexOf(46));
   }

   @Override
   public Map<String, String> getCustomHeaders() {
      return Collections.unmodifiableMap(this.headers);
   }

   @Override
   public boolean removeReport() {
      Fabric.getLogger().d("Fabric", "Removing report at " + this.file.getPath());
      return this.file.delete();
   }
}

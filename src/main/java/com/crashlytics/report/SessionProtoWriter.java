/*
 * Writes the sections of a crash session into a protobuf CodedOutputStream: session start,
 * application, operating system, device, user and event. For each nested section, the sizing logic
 * must add exactly the same fields, under the same conditions, as its writer, or the length prefix
 * will not match the body. writeEvent stores the thread list, their stacks, the crashing stack and
 * the process info in instance fields before any sizing. The execution, thread and event-app code
 * then reads them from there, so one instance holds one event's state at a time. Exception causes
 * are nested down to a fixed depth, and any deeper causes are reduced to a count.
 */
package com.crashlytics.report;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.common.InstallerPackageNameProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serializes crash session sections as length-delimited protobuf fields. Every nested
 * message is preceded by its size, computed by the matching compute*Size method.
 */
class SessionProtoWriter {
   /**
    * One-byte UTF-8 string set in the static block, written as both byte fields of the signal
    * section.
    */
   private static final ByteString zeroBytes;
   /**
    * Deepest exception nesting level that is written. The top exception is depth 1, so at most
    * eight exceptions are nested in one event.
    */
   private final int maxChainDepth = 8;
   private final Context context;
   private final ByteString buildIdBytes;
   private final ByteString packageNameBytes;
   /**
    * Set by writeEvent and read by the event-app writer and sizer. When it is null, the background
    * flag field is left out.
    */
   private ActivityManager.RunningAppProcessInfo runningAppProcessInfo;
   /**
    * Per-event state set by writeEvent: stackTraces.get(i) must hold the stack for threads[i], and
    * exceptionStackTrace is the stack written for the crashing thread.
    */
   private List<StackTraceElement[]> stackTraces;
   private StackTraceElement[] exceptionStackTrace;
   private Thread[] threads;


   public SessionProtoWriter(Context context, String buildId, String packageName) {
      this.context = context;
      this.packageNameBytes = ByteString.copyFromUtf8(packageName);
      // Hyphens are stripped, so "ab-12-cd" becomes "ab12cd". A null build id leaves field 4 out
      // of the binary-image section.
      this.buildIdBytes = buildId == null?null:ByteString.copyFromUtf8(buildId.replace("-", ""));
   }

   /**
    * These three fields have no enclosing length prefix, so no size computation is needed here.
    */
   public void writeSessionStart(CodedOutputStream cos, String sessionId, String generator, long startedAtSeconds) throws Exception {
      cos.writeBytes(1, ByteString.copyFromUtf8(generator));
      cos.writeBytes(2, ByteString.copyFromUtf8(sessionId));
      cos.writeUInt64(3, startedAtSeconds);
   }

   public void writeApplication(CodedOutputStream cos, String packageName, String versionCode, String versionName, String installUuid, int deliveryMechanism) throws Exception {
      ByteString packageNameBytes = ByteString.copyFromUtf8(packageName);
      ByteString versionCodeBytes = ByteString.copyFromUtf8(versionCode);
      ByteString versionNameBytes = ByteString.copyFromUtf8(versionName);
      ByteString installIdBytes = ByteString.copyFromUtf8(installUuid);
      // Field 7 wraps the application message. The length written next must equal the bytes
      // written after it, which computeApplicationSize adds up from the same four byte strings.
      cos.writeTag(7, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeApplicationSize(packageNameBytes, versionCodeBytes, versionNameBytes, installIdBytes, deliveryMechanism));
      cos.writeBytes(1, packageNameBytes);
      cos.writeBytes(2, versionCodeBytes);
      cos.writeBytes(3, versionNameBytes);
      // Nested installation message at field 5. computeInstallationSize looks up the installer
      // package name separately, and both lookups must return the same name for the length to
      // hold.
      cos.writeTag(5, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeInstallationSize());
      cos.writeString(1, (new InstallerPackageNameProvider()).getInstallerPackageName(this.context));
      cos.writeBytes(6, installIdBytes);
      cos.writeEnum(10, deliveryMechanism);
   }

   public void writeOperatingSystem(CodedOutputStream cos, boolean isRooted) throws Exception {
      ByteString releaseBytes = ByteString.copyFromUtf8(Build.VERSION.RELEASE);
      ByteString codeNameBytes = ByteString.copyFromUtf8(Build.VERSION.CODENAME);
      cos.writeTag(8, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeOsSize(releaseBytes, codeNameBytes, isRooted));
      // Enum field 1 is the fixed value 3, and computeOsSize sizes the same constant.
      cos.writeEnum(1, 3);
      cos.writeBytes(2, releaseBytes);
      cos.writeBytes(3, codeNameBytes);
      cos.writeBool(4, isRooted);
   }

   public void writeDevice(CodedOutputStream cos, String clsDeviceId, int arch, String model, int availableProcessors, long totalRam, long diskSpace, boolean isEmulator, Map<IdManager.DeviceIdentifierType, String> ids, int state, String manufacturer, String modelClass) throws Exception {
      ByteString clsDeviceIDBytes = ByteString.copyFromUtf8(clsDeviceId);
      ByteString modelBytes = this.toBytesOrNull(model);
      ByteString modelClassBytes = this.toBytesOrNull(modelClass);
      ByteString manufacturerBytes = this.toBytesOrNull(manufacturer);
      // The device length is computed from the same byte strings before any field is written,
      // because the length varint must come before the body.
      cos.writeTag(9, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeDeviceSize(arch, clsDeviceIDBytes, modelBytes, availableProcessors, totalRam, diskSpace, isEmulator, ids, state, manufacturerBytes, modelClassBytes));
      cos.writeBytes(1, clsDeviceIDBytes);
      cos.writeEnum(3, arch);
      cos.writeBytes(4, modelBytes);
      cos.writeUInt32(5, availableProcessors);
      cos.writeUInt64(6, totalRam);
      cos.writeUInt64(7, diskSpace);
      cos.writeBool(10, isEmulator);
      // Each identifier becomes its own length-delimited field 11 entry holding the enum index and
      // the value. computeDeviceSize walks the same map, so iteration order changes only the byte
      // order, not the size.
      Iterator<Map.Entry<IdManager.DeviceIdentifierType, String>> iterator = ids.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<IdManager.DeviceIdentifierType, String> id = iterator.next();
         cos.writeTag(11, WireFormat.WIRETYPE_LENGTH_DELIMITED);
         cos.writeRawVarint32(this.computeIdEntrySize(id.getKey(), id.getValue()));
         cos.writeEnum(1, id.getKey().protobufIndex);
         cos.writeBytes(2, ByteString.copyFromUtf8(id.getValue()));
      }

      cos.writeUInt32(12, state);
      // Manufacturer and model class are optional: a null value produces no field, matching the
      // zero added for it in computeDeviceSize.
      if(manufacturerBytes != null) {
         cos.writeBytes(13, manufacturerBytes);
      }

      if(modelClassBytes != null) {
         cos.writeBytes(14, modelClassBytes);
      }

   }

   public void writeUser(CodedOutputStream cos, String id, String name, String email) throws Exception {
      // A null id is sent as an empty string, so field 1 is always present, while a null name or
      // email is left out entirely.
      ByteString idBytes = ByteString.copyFromUtf8(id == null?"":id);
      ByteString nameBytes = this.toBytesOrNull(name);
      ByteString emailBytes = this.toBytesOrNull(email);
      // The size is summed inline here. For example, a 3-byte id with no name or email costs 1 tag
      // byte + 1 length byte + 3 = 5.
      int size = 0;
      size += CodedOutputStream.computeBytesSize(1, idBytes);
      if(name != null) {
         size += CodedOutputStream.computeBytesSize(2, nameBytes);
      }

      if(email != null) {
         size += CodedOutputStream.computeBytesSize(3, emailBytes);
      }

      cos.writeTag(6, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(size);
      cos.writeBytes(1, idBytes);
      if(name != null) {
         cos.writeBytes(2, nameBytes);
      }

      if(email != null) {
         cos.writeBytes(3, emailBytes);
      }

   }

   public void writeEvent(CodedOutputStream cos, long eventTime, Thread thread, Throwable ex, String eventType, Thread[] threads, float batteryLevel, int batteryVelocity, boolean proximityEnabled, int orientation, long usedRamBytes, long diskUsedBytes, ActivityManager.RunningAppProcessInfo runningAppProcessInfo, List<StackTraceElement[]> stacks, StackTraceElement[] exceptionStack, LogFileManager logFileManager, Map<String, String> attributes) throws Exception {
      // These assignments must happen before computeEventSize, because the execution and event-app
      // sizers read the threads, stacks and process info from these fields.
      this.runningAppProcessInfo = runningAppProcessInfo;
      this.stackTraces = stacks;
      this.exceptionStackTrace = exceptionStack;
      this.threads = threads;
      ByteString logByteString = logFileManager.getLogBytes();
      if(logByteString == null) {
         Fabric.getLogger().d("Fabric", "No log data to include with this event.");
      }

      // The log is cleared right after it is read and before anything is written, so a later write
      // failure does not bring the log back.
      logFileManager.clearLog();
      cos.writeTag(10, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      // The event length covers fields 1 and 2 plus the nested app (3), device state (5) and
      // optional log (6) sections, each counted with its own tag and length prefix.
      cos.writeRawVarint32(this.computeEventSize(thread, ex, eventType, eventTime, attributes, batteryLevel, batteryVelocity, proximityEnabled, orientation, usedRamBytes, diskUsedBytes, logByteString));
      cos.writeUInt64(1, eventTime);
      cos.writeBytes(2, ByteString.copyFromUtf8(eventType));
      this.writeEventApp(cos, thread, ex, orientation, attributes);
      this.writeDeviceState(cos, batteryLevel, batteryVelocity, proximityEnabled, orientation, usedRamBytes, diskUsedBytes);
      this.writeLog(cos, logByteString);
   }

   private void writeEventApp(CodedOutputStream cos, Thread thread, Throwable ex, int orientation, Map<String, String> customAttributes) throws Exception {
      cos.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeEventAppSize(thread, ex, orientation, customAttributes));
      this.writeExecution(cos, thread, ex);
      // Custom attributes are written only for a non-empty map. The sizer skips only a null map,
      // but an empty map adds nothing there either.
      if(customAttributes != null && !customAttributes.isEmpty()) {
         this.writeCustomAttributes(cos, customAttributes);
      }

      if(this.runningAppProcessInfo != null) {
         // True when the process importance is anything other than foreground.
         cos.writeBool(3, this.runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
      }

      cos.writeUInt32(4, orientation);
   }

   private void writeExecution(CodedOutputStream cos, Thread exceptionThread, Throwable ex) throws Exception {
      cos.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeExecutionSize(exceptionThread, ex));
      // The crashing thread goes first, with importance 4 and crashed-thread frames. Every thread
      // in threads follows with importance 0, each as another repeated field 1.
      this.writeThread(cos, exceptionThread, this.exceptionStackTrace, 4, true);
      int len = this.threads.length;

      for(int i = 0; i < len; ++i) {
         Thread thread = this.threads[i];
         this.writeThread(cos, thread, this.stackTraces.get(i), 0, false);
      }

      // The top exception starts at chain depth 1 under field 2, while nested causes go under
      // field 6.
      this.writeException(cos, ex, 1, 2);
      // Signal section at field 3, which always carries zeroBytes twice and a zero varint, so its
      // size is constant.
      cos.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeSignalSize());
      cos.writeBytes(1, zeroBytes);
      cos.writeBytes(2, zeroBytes);
      cos.writeUInt64(3, 0L);
      // Binary image section at field 4, holding two zero varints, the package name, and the build
      // id when one exists.
      cos.writeTag(4, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeBinaryImagesSize());
      cos.writeUInt64(1, 0L);
      cos.writeUInt64(2, 0L);
      cos.writeBytes(3, this.packageNameBytes);
      if(this.buildIdBytes != null) {
         cos.writeBytes(4, this.buildIdBytes);
      }

   }

   private void writeCustomAttributes(CodedOutputStream cos, Map<String, String> customAttributes) throws Exception {
      Iterator<Map.Entry<String, String>> iterator = customAttributes.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<String, String> entry = iterator.next();
         cos.writeTag(2, WireFormat.WIRETYPE_LENGTH_DELIMITED);
         // The size is computed from the raw value, and like the write below it maps a null value
         // to an empty string, so both sides count the same bytes.
         cos.writeRawVarint32(this.computeCustomAttributeSize(entry.getKey(), entry.getValue()));
         cos.writeBytes(1, ByteString.copyFromUtf8(entry.getKey()));
         String value = entry.getValue();
         if(value == null) {
            value = "";
         }

         cos.writeBytes(2, ByteString.copyFromUtf8(value));
      }

   }

   private void writeException(CodedOutputStream cos, Throwable ex, int chainDepth, int field) throws Exception {
      cos.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      // The length comes from computeExceptionSize at the same depth, so its recursion takes the
      // same nest-or-count branch as this write.
      cos.writeRawVarint32(this.computeExceptionSize(ex, chainDepth));
      cos.writeBytes(1, ByteString.copyFromUtf8(ex.getClass().getName()));
      String message = ex.getLocalizedMessage();
      if(message != null) {
         cos.writeBytes(3, ByteString.copyFromUtf8(message));
      }

      // Every frame of this throwable is written as repeated field 4 and flagged as a
      // crashed-thread frame.
      StackTraceElement[] stackTrace = ex.getStackTrace();
      StackTraceElement elem;
      StackTraceElement[] frames = stackTrace;
      int len = stackTrace.length;

      for(int index = 0; index < len; ++index) {
         elem = frames[index];
         this.writeFrame(cos, 4, elem, true);
      }

      Throwable cause = ex.getCause();
      if(cause != null) {
         // Depths 1 through 8 nest recursively. The exception at depth 8 nests nothing more and
         // counts its causes instead.
         if(chainDepth < this.maxChainDepth) {
            this.writeException(cos, cause, chainDepth + 1, 6);
         } else {
            // Causes past the depth limit are only counted.
            int overflowCount = 0;

            // Counts the cause and everything below it: for cause A whose cause is B, the loop
            // steps A to B to null and ends with 2.
            for(Throwable current = cause; current != null; ++overflowCount) {
               current = current.getCause();
            }

            cos.writeUInt32(7, overflowCount);
         }
      }

   }

   private void writeThread(CodedOutputStream cos, Thread thread, StackTraceElement[] stackTraceElements, int importance, boolean isCrashedThread) throws Exception {
      cos.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      // The length must be computed from the same stack array and crashed flag that the frames
      // below use.
      int s = this.computeThreadSize(thread, stackTraceElements, importance, isCrashedThread);
      cos.writeRawVarint32(s);
      cos.writeBytes(1, ByteString.copyFromUtf8(thread.getName()));
      cos.writeUInt32(2, importance);
      StackTraceElement[] elements = stackTraceElements;
      // stackTraceElements must be non-null. An empty array writes only the name and importance.
      int len = stackTraceElements.length;

      for(int index = 0; index < len; ++index) {
         StackTraceElement stackTraceElement = elements[index];
         this.writeFrame(cos, 3, stackTraceElement, isCrashedThread);
      }

   }

   private void writeFrame(CodedOutputStream cos, int fieldIndex, StackTraceElement element, boolean isCrashedThread) throws Exception {
      byte byteOrdinal = 4;
      cos.writeTag(fieldIndex, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeFrameSize(element, isCrashedThread));
      // Field 1 carries the line number only for native methods, clamped at 0, so a native frame
      // reporting -2 writes 0. Other frames write 0 here and put their line in field 4.
      if(element.isNativeMethod()) {
         cos.writeUInt64(1, (long)Math.max(element.getLineNumber(), 0));
      } else {
         cos.writeUInt64(1, 0L);
      }

      // Class and method are joined with a dot, as in "Foo.bar". File-name field 3 is left out
      // when the element has no file name.
      cos.writeBytes(2, ByteString.copyFromUtf8(element.getClassName() + "." + element.getMethodName()));
      if(element.getFileName() != null) {
         cos.writeBytes(3, ByteString.copyFromUtf8(element.getFileName()));
      }

      // Only positive line numbers of non-native frames are written, so an unknown line (0 or
      // negative) produces no field 4.
      if(!element.isNativeMethod() && element.getLineNumber() > 0) {
         cos.writeUInt64(4, (long)element.getLineNumber());
      }

      // Field 5 holds byteOrdinal for crashed-thread frames and 0 otherwise. Both values encode as
      // a single varint byte.
      cos.writeUInt32(5, !isCrashedThread?0:byteOrdinal);
   }

   private void writeDeviceState(CodedOutputStream cos, float batteryLevel, int batterVelocity, boolean proximityEnabled, int orientation, long heapAllocatedSize, long diskUsed) throws Exception {
      cos.writeTag(5, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      cos.writeRawVarint32(this.computeDeviceStateSize(batteryLevel, batterVelocity, proximityEnabled, orientation, heapAllocatedSize, diskUsed));
      cos.writeFloat(1, batteryLevel);
      // Velocity is zigzag-encoded so small negative values stay short: -1 encodes as 1, in one
      // byte.
      cos.writeSInt32(2, batterVelocity);
      cos.writeBool(3, proximityEnabled);
      cos.writeUInt32(4, orientation);
      cos.writeUInt64(5, heapAllocatedSize);
      cos.writeUInt64(6, diskUsed);
   }

   private void writeLog(CodedOutputStream cos, ByteString log) throws Exception {
      // A null log writes nothing, and computeEventSize also skips the log in that case.
      if(log != null) {
         cos.writeTag(6, WireFormat.WIRETYPE_LENGTH_DELIMITED);
         cos.writeRawVarint32(this.computeLogSize(log));
         cos.writeBytes(1, log);
      }

   }

   /**
    * Each nested message adds its tag, its length varint and its body. A 200-byte body costs 1 + 2
    * + 200 = 203 bytes, because 200 needs two varint bytes.
    */
   private int computeApplicationSize(ByteString packageName, ByteString versionCode, ByteString versionName, ByteString installUuid, int deliveryMechanism) {
      int size = 0;
      size += CodedOutputStream.computeBytesSize(1, packageName);
      size += CodedOutputStream.computeBytesSize(2, versionCode);
      size += CodedOutputStream.computeBytesSize(3, versionName);
      int installationSize = this.computeInstallationSize();
      size += CodedOutputStream.computeTagSize(5) + CodedOutputStream.computeRawVarint32Size(installationSize) + installationSize;
      size += CodedOutputStream.computeBytesSize(6, installUuid);
      size += CodedOutputStream.computeEnumSize(10, deliveryMechanism);
      return size;
   }

   private int computeInstallationSize() {
      int size = 0;
      // Sizes the installer name with computeBytesSize on its UTF-8 bytes, while the writer uses
      // writeString. Both encode the same string as UTF-8 with a length prefix, so the sizes
      // agree.
      size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8((new InstallerPackageNameProvider()).getInstallerPackageName(this.context)));
      return size;
   }

   private int computeOsSize(ByteString release, ByteString codeName, boolean isRooted) {
      int size = 0;
      size += CodedOutputStream.computeEnumSize(1, 3);
      size += CodedOutputStream.computeBytesSize(2, release);
      size += CodedOutputStream.computeBytesSize(3, codeName);
      size += CodedOutputStream.computeBoolSize(4, isRooted);
      return size;
   }

   private int computeIdEntrySize(IdManager.DeviceIdentifierType type, String value) {
      int size = 0;
      size += CodedOutputStream.computeEnumSize(1, type.protobufIndex);
      size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(value));
      return size;
   }

   /**
    * Mirrors writeDevice field by field. A null model, manufacturer or model class adds 0, and a
    * null ids map adds no entries.
    */
   private int computeDeviceSize(int arch, ByteString clsDeviceID, ByteString model, int availableProcessors, long totalRam, long diskSpace, boolean isEmulator, Map<IdManager.DeviceIdentifierType, String> ids, int state, ByteString manufacturer, ByteString modelClass) {
      int size = 0;
      size += CodedOutputStream.computeBytesSize(1, clsDeviceID);
      size += CodedOutputStream.computeEnumSize(3, arch);
      size += model == null?0:CodedOutputStream.computeBytesSize(4, model);
      size += CodedOutputStream.computeUInt32Size(5, availableProcessors);
      size += CodedOutputStream.computeUInt64Size(6, totalRam);
      size += CodedOutputStream.computeUInt64Size(7, diskSpace);
      size += CodedOutputStream.computeBoolSize(10, isEmulator);
      if(ids != null) {
         Iterator<Map.Entry<IdManager.DeviceIdentifierType, String>> iterator = ids.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<IdManager.DeviceIdentifierType, String> entry = iterator.next();
            int entrySize = this.computeIdEntrySize(entry.getKey(), entry.getValue());
            // Each id entry costs the tag for field 11, its length varint, and the enum plus value
            // bytes from computeIdEntrySize.
            size += CodedOutputStream.computeTagSize(11) + CodedOutputStream.computeRawVarint32Size(entrySize) + entrySize;
         }
      }

      size += CodedOutputStream.computeUInt32Size(12, state);
      size += manufacturer == null?0:CodedOutputStream.computeBytesSize(13, manufacturer);
      size += modelClass == null?0:CodedOutputStream.computeBytesSize(14, modelClass);
      return size;
   }

   private int computeBinaryImagesSize() {
      int size = 0;
      // A zero varint still costs a tag byte and one value byte, so these two fields add 4 bytes.
      size += CodedOutputStream.computeUInt64Size(1, 0L);
      size += CodedOutputStream.computeUInt64Size(2, 0L);
      size += CodedOutputStream.computeBytesSize(3, this.packageNameBytes);
      if(this.buildIdBytes != null) {
         size += CodedOutputStream.computeBytesSize(4, this.buildIdBytes);
      }

      return size;
   }

   /**
    * Sums the event body exactly as writeEvent emits it. It must only be called after the
    * per-event instance fields are set.
    */
   private int computeEventSize(Thread thread, Throwable ex, String eventType, long eventTime, Map<String, String> custAttrs, float batteryLevel, int batterVelocity, boolean proximityEnabled, int orientation, long heapAllocatedSize, long diskUsed, ByteString log) {
      int size = 0;
      size += CodedOutputStream.computeUInt64Size(1, eventTime);
      size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(eventType));
      int eventAppSize = this.computeEventAppSize(thread, ex, orientation, custAttrs);
      size += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeRawVarint32Size(eventAppSize) + eventAppSize;
      int eventDeviceSize = this.computeDeviceStateSize(batteryLevel, batterVelocity, proximityEnabled, orientation, heapAllocatedSize, diskUsed);
      size += CodedOutputStream.computeTagSize(5) + CodedOutputStream.computeRawVarint32Size(eventDeviceSize) + eventDeviceSize;
      if(log != null) {
         int logSize = this.computeLogSize(log);
         size += CodedOutputStream.computeTagSize(6) + CodedOutputStream.computeRawVarint32Size(logSize) + logSize;
      }

      return size;
   }

   private int computeEventAppSize(Thread thread, Throwable ex, int orientation, Map<String, String> customAttributes) {
      int size = 0;
      // Starts with the execution section, whose size itself depends on threads, stackTraces and
      // exceptionStackTrace.
      int executionSize = this.computeExecutionSize(thread, ex);
      size += CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeRawVarint32Size(executionSize) + executionSize;
      if(customAttributes != null) {
         Iterator<Map.Entry<String, String>> iterator = customAttributes.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            int attributeSize = this.computeCustomAttributeSize(entry.getKey(), entry.getValue());
            size += CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeRawVarint32Size(attributeSize) + attributeSize;
         }
      }

      if(this.runningAppProcessInfo != null) {
         size += CodedOutputStream.computeBoolSize(3, this.runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
      }

      size += CodedOutputStream.computeUInt32Size(4, orientation);
      return size;
   }

   private int computeExecutionSize(Thread exceptionThread, Throwable ex) {
      byte size = 0;
      int size1 = this.computeThreadSize(exceptionThread, this.exceptionStackTrace, 4, true);
      int size2 = size + (CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeRawVarint32Size(size1) + size1);
      // Assumes stackTraces has an entry for each index of threads, just as writeExecution does.
      int len = this.threads.length;

      for(int i = 0; i < len; ++i) {
         Thread thread = this.threads[i];
         size1 = this.computeThreadSize(thread, this.stackTraces.get(i), 0, false);
         size2 += CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeRawVarint32Size(size1) + size1;
      }

      int exceptionSize = this.computeExceptionSize(ex, 1);
      size2 += CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeRawVarint32Size(exceptionSize) + exceptionSize;
      int sectionSize = this.computeSignalSize();
      size2 += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeRawVarint32Size(sectionSize) + sectionSize;
      sectionSize = this.computeBinaryImagesSize();
      // Adds the binary image section with its one-byte tag and length prefix.
      size2 += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeRawVarint32Size(sectionSize) + sectionSize;
      return size2;
   }

   private int computeCustomAttributeSize(String key, String value) {
      int size = 0;
      size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(key));
      // A null value is sized as the empty string, costing one tag byte plus a zero length byte, 2
      // bytes in all.
      size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(value == null?"":value));
      return size;
   }

   private int computeDeviceStateSize(float batteryLevel, int batterVelocity, boolean proximityEnabled, int orientation, long heapAllocatedSize, long diskUsed) {
      int size = 0;
      // A float field has a fixed size: one tag byte plus four bytes, whatever the battery level.
      size += CodedOutputStream.computeFloatSize(1, batteryLevel);
      size += CodedOutputStream.computeSInt32Size(2, batterVelocity);
      size += CodedOutputStream.computeBoolSize(3, proximityEnabled);
      size += CodedOutputStream.computeUInt32Size(4, orientation);
      size += CodedOutputStream.computeUInt64Size(5, heapAllocatedSize);
      size += CodedOutputStream.computeUInt64Size(6, diskUsed);
      return size;
   }

   private int computeLogSize(ByteString log) {
      // The log bytes sit inside field 1 of the log message. The outer tag and length are added by
      // computeEventSize.
      return CodedOutputStream.computeBytesSize(1, log);
   }

   /**
    * Must follow writeException branch by branch: the message only when present, every frame sized
    * as a crashed-thread frame, and the same depth cut-off between nesting a cause and counting
    * it.
    */
   private int computeExceptionSize(Throwable ex, int chainDepth) {
      int size = 0;
      size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(ex.getClass().getName()));
      String localizedMessage = ex.getLocalizedMessage();
      if(localizedMessage != null) {
         size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(localizedMessage));
      }

      StackTraceElement[] stackTrace = ex.getStackTrace();
      StackTraceElement elem;
      StackTraceElement[] frames = stackTrace;
      int len = stackTrace.length;

      for(int index = 0; index < len; ++index) {
         elem = frames[index];
         int frameSize = this.computeFrameSize(elem, true);
         size += CodedOutputStream.computeTagSize(4) + CodedOutputStream.computeRawVarint32Size(frameSize) + frameSize;
      }

      Throwable cause = ex.getCause();
      if(cause != null) {
         if(chainDepth < this.maxChainDepth) {
            int causeSize = this.computeExceptionSize(cause, chainDepth + 1);
            size += CodedOutputStream.computeTagSize(6) + CodedOutputStream.computeRawVarint32Size(causeSize) + causeSize;
         } else {
            int overflowCount = 0;

            for(Throwable current = cause; current != null; ++overflowCount) {
               current = current.getCause();
            }

            size += CodedOutputStream.computeUInt32Size(7, overflowCount);
         }
      }

      return size;
   }

   private int computeSignalSize() {
      int size = 0;
      // Each zeroBytes field costs tag + length + one byte, so 3 bytes, and the zero varint costs
      // 2, making the signal body 8 bytes.
      size += CodedOutputStream.computeBytesSize(1, zeroBytes);
      size += CodedOutputStream.computeBytesSize(2, zeroBytes);
      size += CodedOutputStream.computeUInt64Size(3, 0L);
      return size;
   }

   private int computeFrameSize(StackTraceElement element, boolean isCrashedThread) {
      byte byteOrdinal = 2;
      int size = 0;
      // Follows writeFrame: a native frame sizes its clamped line in field 1, and any other frame
      // sizes a zero.
      if(element.isNativeMethod()) {
         size = size + CodedOutputStream.computeUInt64Size(1, (long)Math.max(element.getLineNumber(), 0));
      } else {
         size = size + CodedOutputStream.computeUInt64Size(1, 0L);
      }

      size = size + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(element.getClassName() + "." + element.getMethodName()));
      if(element.getFileName() != null) {
         size = size + CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(element.getFileName()));
      }

      if(!element.isNativeMethod() && element.getLineNumber() > 0) {
         size = size + CodedOutputStream.computeUInt64Size(4, (long)element.getLineNumber());
      }

      size += CodedOutputStream.computeUInt32Size(5, !isCrashedThread?0:byteOrdinal);
      return size;
   }

   private int computeThreadSize(Thread thread, StackTraceElement[] stackTraceElements, int importance, boolean isCrashedThread) {
      // Thread name and importance, then each frame with its own tag 3 and length prefix, matching
      // writeThread.
      int size = CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(thread.getName()));
      size += CodedOutputStream.computeUInt32Size(2, importance);
      StackTraceElement[] elements = stackTraceElements;
      int len = stackTraceElements.length;

      for(int index = 0; index < len; ++index) {
         StackTraceElement stackTraceElement = elements[index];
         int elementSize = this.computeFrameSize(stackTraceElement, isCrashedThread);
         size += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeRawVarint32Size(elementSize) + elementSize;
      }

      return size;
   }

   private ByteString toBytesOrNull(String s) {
      // Returns null for null input so callers can leave the field out.
      return s == null?null:ByteString.copyFromUtf8(s);
   }

   static {
      // A one-character string, so every zeroBytes field body is a single byte.
      zeroBytes = ByteString.copyFromUtf8("0");
   }
}

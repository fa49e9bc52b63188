/*
 * Checks SessionProtoWriter by writing a whole session into memory and reading it back with a
 * small schema-free protobuf reader, then checks FileBackedReport's naming, headers and file
 * removal. fields() splits one message into lists of values keyed by field number. message(),
 * text() and number() walk nested messages by field number and occurrence index, so an assertion
 * reads as a path such as session 10, then event 3, then 1. writeSession() is shared by the first
 * two tests, which differ only in whether the log file exists.
 */
package com.crashlytics.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import io.fabric.sdk.android.services.common.IdManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SessionProtoWriterTest {
    /**
     * Gives each test a fresh directory for its log and report files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A message's fields by number; reading fails where a declared length does not fit. */
    private static Map<Integer, List<Object>> fields(ByteString bytes) throws IOException {
        CodedInputStream in = bytes.newCodedInput();
        Map<Integer, List<Object>> fields = new TreeMap<>();
        // Reads tags until the input ends. Varints are kept as Long and length-delimited fields as
        // ByteString, since the wire cannot tell a string from a nested message. Every fixed32 is
        // read as a float.
        while (!in.isAtEnd()) {
            int tag = in.readTag();
            Object value;
            switch (WireFormat.getTagWireType(tag)) {
                case WireFormat.WIRETYPE_VARINT:
                    value = in.readRawVarint64();
                    break;
                case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                    value = in.readBytes();
                    break;
                case WireFormat.WIRETYPE_FIXED32:
                    value = Float.intBitsToFloat(in.readRawLittleEndian32());
                    break;
                // Fixed64 and group wire types fail the test, so the writer must not emit them.
                default:
                    throw new AssertionError("unexpected wire type in tag " + tag);
            }
            // Repeated fields collect in wire order, so an index picks the n-th occurrence. The
            // TreeMap keeps keys in numeric order, which the key-order assertion relies on.
            fields.computeIfAbsent(WireFormat.getTagFieldNumber(tag), k -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    /**
     * Throws NullPointerException when the field is absent; use containsKey to assert a missing
     * field.
     */
    private static Map<Integer, List<Object>> message(Map<Integer, List<Object>> parent, int field, int index) throws IOException {
        return fields((ByteString) parent.get(field).get(index));
    }

    private static String text(Map<Integer, List<Object>> message, int field) {
        return ((ByteString) message.get(field).get(0)).toStringUtf8();
    }

    private static long number(Map<Integer, List<Object>> message, int field) {
        // The cast holds only for varint fields. Zigzag-encoded values come back still encoded.
        return (Long) message.get(field).get(0);
    }

    /**
     * Writes the start, application, operating system, device, user and event sections in that
     * order into one stream.
     */
    private static Map<Integer, List<Object>> writeSession(LogFileManager log) throws Exception {
        SessionProtoWriter writer = new SessionProtoWriter(RuntimeEnvironment.getApplication(), "ab-cd", "com.pribelio.videoreverse");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream cos = CodedOutputStream.newInstance(bytes);
        writer.writeSessionStart(cos, "session-1", "Crash SDK 1.0", 1700000000L);
        writer.writeApplication(cos, "com.pribelio.videoreverse", "1", "1.0", "install-1", 3);
        writer.writeOperatingSystem(cos, false);
        Map<IdManager.DeviceIdentifierType, String> ids = new LinkedHashMap<>();
        ids.put(IdManager.DeviceIdentifierType.ANDROID_ID, "android-id");
        ids.put(IdManager.DeviceIdentifierType.ANDROID_SERIAL, "serial-9");
        writer.writeDevice(cos, "device-1", 9, "Pixel", 8, 4L << 30, 64L << 30, false, ids, 0, "Google", "sdk");
        writer.writeUser(cos, "user-7", "Ann", null);

        IllegalStateException crash = new IllegalStateException("broken", new IOException("disk gone"));
        // These threads are never started. With the current thread, the event lists three thread
        // entries.
        Thread[] others = {new Thread("worker-1"), new Thread("worker-2")};
        // The first stack is this test's own. The second is built by hand and includes a frame
        // with a null file name and a negative line, so the writer's handling of both is checked
        // below.
        List<StackTraceElement[]> stacks = Arrays.asList(new Throwable().getStackTrace(), new StackTraceElement[]{
                new StackTraceElement("a.B", "run", "B.java", 12), new StackTraceElement("a.C", "call", null, -2)});
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = 100;
        Map<String, String> attributes = new HashMap<>();
        attributes.put("screen", "production");
        writer.writeEvent(cos, 1700000001L, Thread.currentThread(), crash, "crash", others, 0.5f, -1, true, 1,
                1234L, 5678L, process, stacks, crash.getStackTrace(), log, attributes);
        // Without the flush, bytes still buffered in the coded stream would be missing from the
        // array.
        cos.flush();
        return fields(ByteString.copyFrom(bytes.toByteArray()));
    }

    @Test
    public void wholeSessionReadsBackFieldByField() throws Exception {
        File logFile = folder.newFile("log");
        Files.write(logFile.toPath(), "line one\n".getBytes("UTF-8"));
        Map<Integer, List<Object>> session = writeSession(new LogFileManager(logFile));

        assertEquals("Crash SDK 1.0", text(session, 1));
        assertEquals("session-1", text(session, 2));
        assertEquals(1700000000L, number(session, 3));

        Map<Integer, List<Object>> app = message(session, 7, 0);
        assertEquals("com.pribelio.videoreverse", text(app, 1));
        assertEquals("1.0", text(app, 3));
        // The app's nested field 5 must carry an empty string in its field 1.
        assertEquals("", text(message(app, 5, 0), 1));
        assertEquals("install-1", text(app, 6));
        assertEquals(3, number(app, 10));

        Map<Integer, List<Object>> os = message(session, 8, 0);
        assertEquals(3, number(os, 1));
        assertEquals(0, number(os, 4));

        Map<Integer, List<Object>> device = message(session, 9, 0);
        assertEquals("device-1", text(device, 1));
        assertEquals(4L << 30, number(device, 6));
        // One entry per identifier, in the LinkedHashMap's insertion order, so index 1 is the
        // serial.
        assertEquals(2, device.get(11).size());
        assertEquals(100, number(message(device, 11, 0), 1));
        assertEquals("serial-9", text(message(device, 11, 1), 2));
        assertEquals("sdk", text(device, 14));

        Map<Integer, List<Object>> user = message(session, 6, 0);
        assertEquals("user-7", text(user, 1));
        assertEquals("Ann", text(user, 2));
        // The null third argument to writeUser must leave field 3 out entirely.
        assertFalse(user.containsKey(3));

        Map<Integer, List<Object>> event = message(session, 10, 0);
        assertEquals("crash", text(event, 2));
        Map<Integer, List<Object>> eventApp = message(event, 3, 0);
        Map<Integer, List<Object>> execution = message(eventApp, 1, 0);
        // The current thread plus the two workers.
        assertEquals(3, execution.get(1).size());
        assertEquals(Thread.currentThread().getName(), text(message(execution, 1, 0), 1));
        assertEquals(4, number(message(execution, 1, 0), 2));
        // Index 2 is the second worker, which the writer pairs with the hand-built stack.
        Map<Integer, List<Object>> worker = message(execution, 1, 2);
        assertEquals("worker-2", text(worker, 1));
        assertEquals("a.B.run", text(message(worker, 3, 0), 2));
        assertEquals(12, number(message(worker, 3, 0), 4));
        // The frame with a null file name omits field 3.
        assertFalse(message(worker, 3, 1).containsKey(3));

        Map<Integer, List<Object>> exception = message(execution, 2, 0);
        assertEquals("java.lang.IllegalStateException", text(exception, 1));
        assertEquals("broken", text(exception, 3));
        // The exception was made inside writeSession, so its top frame's symbol is this class's
        // name, a dot and writeSession.
        assertEquals(SessionProtoWriterTest.class.getName() + ".writeSession", text(message(exception, 4, 0), 2));
        // The cause is nested under the exception's field 6.
        Map<Integer, List<Object>> cause = message(exception, 6, 0);
        assertEquals("java.io.IOException", text(cause, 1));
        assertEquals("disk gone", text(cause, 3));
        // The "ab-cd" given to the writer's constructor comes back here without its hyphen, as
        // "abcd".
        assertEquals("abcd", text(message(execution, 4, 0), 4));

        assertEquals("screen", text(message(eventApp, 2, 0), 1));
        assertEquals(0, number(eventApp, 3));
        assertEquals(1, number(eventApp, 4));

        Map<Integer, List<Object>> state = message(event, 5, 0);
        assertEquals(0.5f, (Float) state.get(1).get(0), 0);
        // The -1 passed to writeEvent is zigzag-encoded: it is stored as 1 and decodes back to -1.
        assertEquals(-1, CodedInputStream.decodeZigZag32((int) number(state, 2)));
        assertEquals(5678L, number(state, 6));
        assertEquals("line one\n", text(message(event, 6, 0), 1));
        // Writing the event consumes the log: its text is copied into field 6 and the file is
        // removed.
        assertFalse(logFile.exists());
    }

    @Test
    public void withoutALogTheEventLeavesOutFieldSixOnly() throws Exception {
        // The named log file is never created, so the event has no log to write.
        Map<Integer, List<Object>> event = message(writeSession(new LogFileManager(new File(folder.getRoot(), "none"))), 10, 0);
        assertFalse(event.containsKey(6));
        // Field 4 is absent as well as field 6, and TreeMap ordering makes the key list exact.
        assertEquals(Arrays.asList(1, 2, 3, 5), new ArrayList<>(event.keySet()));
        // Follows event, app, execution, exception, then cause, so cause nesting does not depend
        // on the log.
        assertEquals("java.io.IOException", text(message(message(message(message(event, 3, 0), 1, 0), 2, 0), 6, 0), 1));
    }

    @Test
    public void fileBackedReportNamesHeadersAndRemovesItsFile() throws Exception {
        File empty = folder.newFile("session.a.cls");
        ReportFile report = new FileBackedReport(empty);
        // Only the last extension is dropped: "session.a.cls" becomes "session.a".
        assertEquals("session.a", report.getFileNameWithoutExtension());
        // A zero-length file reports the empty-file headers rather than custom ones.
        assertEquals(ReportHeaders.EMPTY_FILE_HEADERS, report.getCustomHeaders());

        File full = folder.newFile("other.cls");
        Files.write(full.toPath(), new byte[]{1});
        Map<String, String> custom = new HashMap<>();
        custom.put("X-Test", "1");
        ReportFile kept = new FileBackedReport(full, custom);
        // Clearing the caller's map afterwards must leave the report's single header in place.
        custom.clear();
        assertEquals(1, kept.getCustomHeaders().size());
        assertNull(kept.getCustomHeaders().get("X-CRASHLYTICS-INVALID-SESSION"));

        // The first removal deletes the file. The second returns false because the file is already
        // gone.
        assertTrue(report.removeReport());
        assertFalse(empty.exists());
        assertFalse(report.removeReport());
    }
}

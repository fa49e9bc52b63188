// Stand-in for the crash-reporting SDK's device id holder (obfuscated names kept): only the id
// types, each with the number written to a crash report.
package a.a.a.a.a.b;

public class o {
    public enum a_2 {
        WIFI_MAC_ADDRESS(1), BLUETOOTH_MAC_ADDRESS(2), FONT_TOKEN(53), ANDROID_ID(100), ANDROID_DEVICE_ID(101),
        ANDROID_SERIAL(102), ANDROID_ADVERTISING_ID(103);

        public final int h;

        a_2(int h) {
            this.h = h;
        }
    }
}

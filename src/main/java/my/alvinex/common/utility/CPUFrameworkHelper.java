/*
 * Reports the CPU architecture through native methods backed by the native-lib library, which the
 * static block loads when the class is initialized; the ABI constants are plain name strings.
 */
package my.alvinex.common.utility;

public class CPUFrameworkHelper {

    public static final String ABI_ARMEABI_V7A = "armeabi-v7a";
    public static final String ABI_ARMEABI = "armeabi";
    public static final String ABI_X86 = "x86";
    public static final String ABI_MIPS = "mips";

    public static native boolean isArmCpu();

    public static native boolean isArm7Compatible();

    public static native boolean isArm64Cpu();

    public static native boolean isMipsCpu();

    public static native boolean isMips64Cpu();

    public static native boolean isX86Cpu();

    public static native boolean isX86_64Cpu();

    static {
        System.loadLibrary("native-lib");
    }
}

/*
 * Checks CPUFrameworkHelper against the JVM's os.arch property. The test host must be x86_64 or
 * arm64, the check matching the host must answer true, and every 32-bit and MIPS check must answer
 * false.
 */
package my.alvinex.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CPUFrameworkHelperTest {

    @Test
    public void answersForTheArchitectureTheLibraryIsBuiltFor() {
        String arch = System.getProperty("os.arch");
        // Common JVMs report amd64 or aarch64, and the spellings x86_64 and arm64 are accepted as
        // well.
        boolean x86_64 = arch.equals("amd64") || arch.equals("x86_64");
        boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");
        assertEquals(x86_64, CPUFrameworkHelper.isX86_64Cpu());
        assertEquals(arm64, CPUFrameworkHelper.isArm64Cpu());
        assertEquals(x86_64 || arm64, true);
        assertFalse(CPUFrameworkHelper.isArmCpu());
        assertFalse(CPUFrameworkHelper.isArm7Compatible());
        assertFalse(CPUFrameworkHelper.isX86Cpu());
        assertFalse(CPUFrameworkHelper.isMipsCpu());
        assertFalse(CPUFrameworkHelper.isMips64Cpu());
    }
}

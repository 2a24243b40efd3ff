/* CPU checks for my.alvinex.common.utility.CPUFrameworkHelper: each answers for the
 * architecture this library is built for. */
#include <jni.h>

#define CHECK(name, value) \
    JNIEXPORT jboolean JNICALL Java_my_alvinex_common_utility_CPUFrameworkHelper_##name(JNIEnv *env, jclass cls) \
    { return (value) ? JNI_TRUE : JNI_FALSE; }

#if defined(__arm__)
#define IS_ARM 1
#else
#define IS_ARM 0
#endif

#if defined(__arm__) && defined(__ARM_ARCH) && __ARM_ARCH >= 7
#define IS_ARM7 1
#else
#define IS_ARM7 0
#endif

#if defined(__aarch64__)
#define IS_ARM64 1
#else
#define IS_ARM64 0
#endif

#if defined(__mips__) && !defined(__mips64)
#define IS_MIPS 1
#else
#define IS_MIPS 0
#endif

#if defined(__mips64)
#define IS_MIPS64 1
#else
#define IS_MIPS64 0
#endif

#if defined(__i386__)
#define IS_X86 1
#else
#define IS_X86 0
#endif

#if defined(__x86_64__)
#define IS_X86_64 1
#else
#define IS_X86_64 0
#endif

CHECK(isArmCpu, IS_ARM)
CHECK(isArm7Compatible, IS_ARM7)
CHECK(isArm64Cpu, IS_ARM64)
CHECK(isMipsCpu, IS_MIPS)
CHECK(isMips64Cpu, IS_MIPS64)
CHECK(isX86Cpu, IS_X86)
CHECK(isX86_164Cpu, IS_X86_64)

/* Stand-in for the UC game SDK: named parameters of an SDK call. */
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}

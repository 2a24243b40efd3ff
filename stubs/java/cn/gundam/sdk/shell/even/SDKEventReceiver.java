/* Stand-in for the UC game SDK: a receiver whose @Subscribe methods get the SDK's events. */
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}

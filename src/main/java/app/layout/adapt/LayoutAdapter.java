/*
 * Rescales a fixed set of windows, labels and buttons to the device display, matching the 750 side
 * of a 750 by 1334 design to the screen height. adaptLayout reads the display height once, derives
 * a scale factor and stores it, with the sizes derived from it, in public static fields. The
 * helper methods read only those fields, so before adaptLayout has run they apply the default
 * values. Views are looked up by resource name through ResourceLoader, and a view that is not
 * found comes back null and is skipped by the helpers.
 */
package app.layout.adapt;

import app.config.ResourceLoader;
import app.util.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LayoutAdapter {

	/**
	 * Reference design dimensions in pixels; adaptLayout matches designWidth to the screen height.
	 */
	public static float designWidth = 750.0f;
	public static float designHeight = 1334.0f;

	/**
	 * Screen pixels per design pixel; it stays 1 until adaptLayout runs.
	 */
	public static float scale = 1.0f;

	public static int screenHeight = 750;
	/**
	 * Despite its name, resizeLayout assigns this to a layout's width; it equals designHeight
	 * times scale, truncated.
	 */
	public static int scaledDesignHeight = 1334;

	public static int baseTextSize = 18;
	/**
	 * The base sizes are design pixels, and the scaled sizes are the screen pixels the helpers
	 * apply.
	 */
	public static int scaledTextSize = 18;

	public static int baseButtonTextSize = 18;
	public static int scaledButtonTextSize = 18;

	public Activity activity;

	/**
	 * A null activity is logged and leaves every static field unchanged. If this runs before the
	 * activity's content view is set, every lookup returns null, so only the static fields change.
	 */
	public static void adaptLayout(Activity activity)
	{
		if (null == activity) {
			Logger.logError("LayoutWindowAdapt 初始化失败,传入的activity为空");
			return;
		}

		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int height = display.getHeight();

		// Example: a display height of 1080 gives a scale of 1.44, scaledDesignHeight (int)(1334 *
		// 1.44) = 1920 and scaledTextSize (int)(18 * 1.44) = 25; the casts truncate rather than
		// round.
		scale = height / designWidth;
		screenHeight = height;
		scaledDesignHeight = (int) (designHeight * scale);

		scaledTextSize = (int) (baseTextSize * scale);
		scaledButtonTextSize = (int) (baseButtonTextSize * scale);

		// 重置各个窗体size
		RelativeLayout errorTipWnd = (RelativeLayout) activity.findViewById(ResourceLoader.getResourceId(activity, "errorTipWnd_layout", ResourceLoader.ResourceType.id));
		// Each window gets the full screen height and the design's long side scaled by the same
		// factor, so its proportions follow the design up to truncation.
		resizeLayout(errorTipWnd);

		RelativeLayout loading_rotate_layout = (RelativeLayout) activity.findViewById(ResourceLoader.getResourceId(activity, "loading_rotate_layout", ResourceLoader.ResourceType.id));
		resizeLayout(loading_rotate_layout);

		RelativeLayout restartTipWnd = (RelativeLayout) activity.findViewById(ResourceLoader.getResourceId(activity, "restartTipWnd_layout", ResourceLoader.ResourceType.id));
		resizeLayout(restartTipWnd);

		RelativeLayout updateloadingWnd = (RelativeLayout) activity.findViewById(ResourceLoader.getResourceId(activity, "updateloadingWnd", ResourceLoader.ResourceType.id));
		resizeLayout(updateloadingWnd);

		RelativeLayout updateTipWnd = (RelativeLayout) activity.findViewById(ResourceLoader.getResourceId(activity, "updateTipWnd_layout", ResourceLoader.ResourceType.id));
		resizeLayout(updateTipWnd);

		RelativeLayout logoLayout = (RelativeLayout) activity.findViewById(ResourceLoader.getResourceId(activity, "logo_layout", ResourceLoader.ResourceType.id));
		resizeLayout(logoLayout);

		RelativeLayout quitGameWnd = (RelativeLayout) activity.findViewById(ResourceLoader.getResourceId(activity, "quitGameWnd_layout", ResourceLoader.ResourceType.id));
		resizeLayout(quitGameWnd);

		// 重置各个文字label的文字大小
		TextView downProgressLabel = (TextView) activity.findViewById(ResourceLoader.getResourceId(activity, "downProgressLabel", ResourceLoader.ResourceType.id));
		// Labels and buttons have separate base sizes, but the same scale factor is applied to
		// both.
		scaleTextView(downProgressLabel);

		TextView updateDesc = (TextView) activity.findViewById(ResourceLoader.getResourceId(activity, "updateDesc", ResourceLoader.ResourceType.id));
		scaleTextView(updateDesc);

		TextView errorTip_desc = (TextView) activity.findViewById(ResourceLoader.getResourceId(activity, "errorTip_desc", ResourceLoader.ResourceType.id));
		scaleTextView(errorTip_desc);

		TextView errorTip_code = (TextView) activity.findViewById(ResourceLoader.getResourceId(activity, "errorTip_code", ResourceLoader.ResourceType.id));
		scaleTextView(errorTip_code);

		TextView restartDesc = (TextView) activity.findViewById(ResourceLoader.getResourceId(activity, "restartDesc", ResourceLoader.ResourceType.id));
		scaleTextView(restartDesc);

		TextView quitDesc = (TextView) activity.findViewById(ResourceLoader.getResourceId(activity, "quitDesc", ResourceLoader.ResourceType.id));
		scaleTextView(quitDesc);

		TextView quitTitle = (TextView) activity.findViewById(ResourceLoader.getResourceId(activity, "quitTitle", ResourceLoader.ResourceType.id));
		scaleTextView(quitTitle);

		Button btnupdate = (Button) activity.findViewById(ResourceLoader.getResourceId(activity, "btnupdate", ResourceLoader.ResourceType.id));
		prepareButton(btnupdate);
		scaleButtonText(btnupdate);

		Button btnupdateCancel = (Button) activity.findViewById(ResourceLoader.getResourceId(activity, "btnupdateCancel", ResourceLoader.ResourceType.id));
		prepareButton(btnupdateCancel);
		scaleButtonText(btnupdateCancel);

		Button btnrestart = (Button) activity.findViewById(ResourceLoader.getResourceId(activity, "btnrestart", ResourceLoader.ResourceType.id));
		prepareButton(btnrestart);
		scaleButtonText(btnrestart);

		Button btnrestartlater = (Button) activity.findViewById(ResourceLoader.getResourceId(activity, "btnrestartlater", ResourceLoader.ResourceType.id));
		prepareButton(btnrestartlater);
		scaleButtonText(btnrestartlater);

		Button errorTip_btn = (Button) activity.findViewById(ResourceLoader.getResourceId(activity, "errorTip_btn", ResourceLoader.ResourceType.id));
		prepareButton(errorTip_btn);
		scaleButtonText(errorTip_btn);

		Button btnQuit = (Button) activity.findViewById(ResourceLoader.getResourceId(activity, "btnQuit", ResourceLoader.ResourceType.id));
		prepareButton(btnQuit);
		scaleButtonText(btnQuit);

		Button btnCancelQuit = (Button) activity.findViewById(ResourceLoader.getResourceId(activity, "btnCancelQuit", ResourceLoader.ResourceType.id));
		prepareButton(btnCancelQuit);
		scaleButtonText(btnCancelQuit);
	}

	/**
	 * The cast requires the view to sit in a RelativeLayout parent, or it throws. setLayoutParams
	 * is called again so that the changed size is applied on the next layout pass.
	 */
	public static void resizeLayout(RelativeLayout layout)
	{
		if (null==layout) {
			return;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		layoutParams.height = screenHeight;
		layoutParams.width = scaledDesignHeight;
		layout.setLayoutParams(layoutParams);
	}

	public static void prepareButton(Button button) {
	}

	@SuppressLint("WrongConstant")
	public static void scaleButtonText(Button button) {
		if (null==button) {
			return;
		}
		// The size is set in raw pixels, so the already scaled value is not multiplied again by
		// screen density or font scale.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledButtonTextSize);
	}

	public static void scaleTextView(TextView textView)
	{
		if (null==textView) {
			return;
		}
		// Uses the same pixel unit as scaleButtonText, but with the label base size.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
	}
}

/*
 * Checks the agreement screens. Each page activity puts a WebView into its container, loads its
 * HTML file from the assets, and takes the view out again when destroyed. The agreement dialog
 * cannot be closed with the back key.
 */
package my.alvinex.common.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.update.dialog.AgreementDialog;

import my.alvinex.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AgreementPagesTest {

    @Test
    public void eachPageOpensItsBundledHtmlAndLetsGoOfItOnDestroy() throws Exception {
        // Each row pairs a page activity with the asset it must load. The asset is also opened
        // directly, to check that it is bundled and has an h1 heading.
        Object[][] pages = {
                {UserAgreementActivity.class, "user_agreement.html"},
                {PrivacyAgreementActivity.class, "privacy_policy.html"},
                {PrivacySummaryActivity.class, "privacy_summary.html"},
                {ChildPrivacyActivity.class, "child_privacy.html"},
                {PersonalInfoCollectionActivity.class, "personalinfo_collection.html"},
                {ThirdInfoSharingActivity.class, "third_sharing.html"},
        };
        for (Object[] page : pages) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) page[0]).setup();
            FrameLayout container = controller.get().findViewById(R.id.web_view_container);
            // The WebView is expected to be the container's first child, added at run time rather
            // than declared in the layout.
            WebView web = (WebView) container.getChildAt(0);
            assertEquals("file:///android_asset/" + page[1], shadowOf(web).getLastLoadedUrl());
            try (InputStream html = RuntimeEnvironment.getApplication().getAssets().open((String) page[1])) {
                assertTrue(new String(html.readAllBytes()).contains("<h1>"));
            }
            controller.destroy();
            // After destroy the container is empty, so the WebView is no longer attached to the
            // activity's layout.
            assertEquals(0, container.getChildCount());
        }
    }

    @Test
    public void agreementDialogStaysOnBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AgreementDialog dialog = new AgreementDialog(activity);
        dialog.show();
        // Back is sent as key down, as key up and through onBackPressed, covering each path by
        // which back can close a dialog. The dialog must still be showing after all three.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // The tip text is the first child of the dialog's content view.
        TextView tip = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.agreement_tip), tip.getText().toString());
    }
}

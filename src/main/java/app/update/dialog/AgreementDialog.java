/*
 * Shows the agreement tip layout in a dialog styled PrivacyThemeDialog that neither the back key
 * nor an outside touch can dismiss.
 */
package app.update.dialog;

import android.app.Dialog;
import android.content.Context;

import my.alvinex.common.R;

public class AgreementDialog extends Dialog {

    public AgreementDialog(Context context) {
        super(context, R.style.PrivacyThemeDialog);
        setContentView(R.layout.activity_agreement_tip);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

}

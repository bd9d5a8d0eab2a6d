/*
 * A SweetAlertDialog that, on each show, enlarges the content text to 17sp and hides the title.
 */
package com.synelix.commonlib;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class SweetAlertDialogExtension extends SweetAlertDialog{

    public SweetAlertDialogExtension(Context context) {
        super(context);


    }

    public SweetAlertDialogExtension(Context context, int alertType) {
        super(context, alertType);
    }

    @Override
    public void show() {
        // super.show() must come first: the dialog builds its layout while showing, and the
        // lookups below would find nothing before that.
        super.show();
        TextView tvContent = (TextView) findViewById(R.id.content_text);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F);
        TextView tvTitle = (TextView) findViewById(R.id.title_text);
        tvTitle.setVisibility(View.GONE);
    }
}

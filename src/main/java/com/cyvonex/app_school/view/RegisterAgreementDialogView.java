/*
 * Panel that shows agreement text rendered from an HTML string and hides itself when its close
 * button is tapped. initView inflates the layout and finds both children, so setAgreement can be
 * called any time after construction.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonex.app_school.R;

public class RegisterAgreementDialogView extends LinearLayout {

    private Button closeButton;
    private TextView agreementText;
    private Spanned agreement;

    public RegisterAgreementDialogView(Context context) {
        super(context);
        initView();
    }

    public RegisterAgreementDialogView(Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RegisterAgreementDialogView(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.register_agreement_layout, this);

        closeButton = (Button) findViewById(R.id.close);
        agreementText = (TextView) findViewById(R.id.agreement_text);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The qualified this refers to the panel, not the anonymous listener. GONE also
                // frees the layout space the panel took.
                RegisterAgreementDialogView.this.setVisibility(GONE);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void setAgreement(String html) {
        // API 24 and later take a flags argument. FROM_HTML_MODE_LEGACY keeps the block spacing of
        // the single-argument form used on older releases, so text looks the same on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            agreement = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            agreement = Html.fromHtml(html);
        }
        // The parsed Spanned is kept in agreement as well as set on the TextView.
        agreementText.setText(agreement);
    }
}

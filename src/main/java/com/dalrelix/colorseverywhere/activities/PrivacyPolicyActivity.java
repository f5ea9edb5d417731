/*
 * Shows the privacy policy string in a padded, scrollable text view built in code rather than from
 * a layout.
 */
package com.dalrelix.colorseverywhere.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrelix.colorseverywhere.R;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp turned into pixels: at density 2.0 this gives 32 px, with any fraction dropped by
        // the cast.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView policyText = new TextView(this);
        policyText.setPadding(padding, padding, padding, padding);
        policyText.setText(R.string.privacy_policy_text);
        // The scroll view wraps the text so a policy longer than the screen can be scrolled.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(policyText);
        setContentView(scrollView);
    }
}

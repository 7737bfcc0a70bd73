/*
 * Builds the help screen in code from AppConfig, showing only the parts that are configured. The
 * online help address becomes a tappable link. Support addresses are listed one per line, and a
 * button offers to write a message to all of them through any email app.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

/**
 * Help: the configured online help address and the support addresses, to which a message can be
 * written.
 */
public class HelpForm extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppConfig config = AppConfig.getInstance();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(15, 15, 15, 15);
		setTitle(I18n.get("Help"));
		// Each section is added only if its setting is non-null, so with neither configured the
		// screen stays empty.
		if (config.HelpForm_OnlineHelpURL != null) {
			TextView help = new TextView(this);
			help.setText(config.HelpForm_OnlineHelpURL);
			help.setAutoLinkMask(Linkify.WEB_URLS);
			root.addView(help);
		}
		if (config.HelpForm_SupportEmail != null) {
			// The setting holds the addresses separated by ';'.
			final String[] addresses = config.HelpForm_SupportEmail.split(";");
			TextView support = new TextView(this);
			support.setText(android.text.TextUtils.join("\n", addresses));
			root.addView(support);
			Button write = new Button(this);
			write.setText(R.string.help_write_to_support);
			write.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_SENDTO with a bare mailto: URI lets only email apps handle the
					// intent; the recipients come from EXTRA_EMAIL, which expects a String array.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_EMAIL, addresses);
					if (config.HelpForm_SupportEmail_Header != null) {
						intent.putExtra(Intent.EXTRA_SUBJECT, config.HelpForm_SupportEmail_Header);
					}
					// The chooser lets the user pick the email app on every tap.
					startActivity(Intent.createChooser(intent, getString(R.string.help_write_to_support)));
				}
			});
			root.addView(write);
		}
		setContentView(root);
	}
}

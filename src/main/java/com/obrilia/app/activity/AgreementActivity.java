/*
 * Shows the agreement as a bundled asset HTML page in a WebView. The close control just finishes
 * the activity, without setting a result.
 */
package com.obrilia.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.obrilia.app.R;

public class AgreementActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_agreement_layout);
		
		View close = findViewById(R.id.agreement_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		WebView webview = (WebView) findViewById(R.id.agreement_webview);
		
		webview.loadUrl("file:///android_asset/Declare.html");
	}
}

package com.cyvoza.config;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.urlshortener.Urlshortener;
import com.google.api.services.urlshortener.model.Url;
import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.UrlBeacon;

import java.io.IOException;

public final class EddystoneUrlFragment extends BeaconConfigFragment implements View.OnClickListener {
	private TextInputLayout urlLayout = null;
	private EditText urlInput;
	private View shortenButton;
	private AsyncTask shortenTask = null;

	private void setUrlText(CharSequence url) {
		if (null != url && url.length() > 0) {
			urlInput.setText(url);
		} else {
			urlInput.setText("https://");
			urlInput.setSelection(urlInput.getText().length());
		}
	}

	@Override
	protected final void save() {
		String url = urlInput.getText().toString();
		byte[] bytes = UrlBeacon.encodeUrl(url);

		// Eddystone-URL frames carry at most 18 bytes of encoded URL; null means encodeUrl could
		// not encode the text.
		if (null == bytes || bytes.length > 18) {
			urlLayout.setError("Invalid or too long URL. Use goo.gl to create a short URL.");
			urlInput.requestFocus();
			return;
		}

		int advertiseMode = modeSpinner.getSelectedItemPosition();
		int powerLevel = txPowerSpinner.getSelectedItemPosition();
		String name = nameInput.getText().toString();

		if (0 == url.length()) {
			url = null;
		}

		if (null == beacon) {
			UrlBeacon b = new UrlBeacon(url, advertiseMode, powerLevel, name);
			b.start();

			if (null != MainApp.tracker) {
				MainApp.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Beacons", "Create")
						.setLabel("eddystone-url").build());
			}
		} else {
			((UrlBeacon) beacon).edit().setUrl(url).setAdvertiseMode(advertiseMode)
					.setAdvertiseTxPowerLevel(powerLevel).setName(name).apply();
		}
		activity.finishWithResult();
	}

	@Override
	protected String getTitle() {
		return "Eddystone URL";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_eddystone_url, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		urlLayout = (TextInputLayout) view.findViewById(R.id.editUrlLayout);
		urlInput = (EditText) view.findViewById(R.id.editUrl);
		// use shareAction's text, typically containing a raw URL
		shortenButton = view.findViewById(R.id.btnShorten);
		shortenButton.setOnClickListener(this);
		// Runs before populate, which the base class calls later from onActivityCreated, so an
		// existing beacon's URL overwrites shared text.
		setUrlText(activity.getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT));

		TextView physicalWebNotice = (TextView) view.findViewById(R.id.txtPhysicalWebWarning);
		physicalWebNotice.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected final void populate() {
		super.populate();

		if (null != beacon) {
			UrlBeacon b = (UrlBeacon) beacon;

			setUrlText(b.url);
		}
	}

	@Override
	public void onDestroyView() {
		if (null != shortenTask) {
			// With false a running request is not interrupted, but a cancelled AsyncTask never
			// calls onPostExecute.
			shortenTask.cancel(false);
			shortenTask = null;
		}

		// Cleared before super.onDestroyView(); onPostExecute treats a null urlInput as a sign that the views
		// are gone.
		urlInput = null;
		super.onDestroyView();
	}

	@Override
	public final void onClick(View view) {
		super.onClick(view);

		if (view.getId() == R.id.btnShorten) {
			String url = urlInput.getText().toString();

			urlLayout.setError(null);
			// For example http is refused; anything of 5 or more characters is sent.
			if (url.length() < 5) {
				Snackbar.make(fab, "URL too short", Snackbar.LENGTH_LONG).show();
				return;
			}
			// Disabled so only one shortening task runs at a time; onPostExecute re-enables it
			// only when shortening failed.
			shortenButton.setEnabled(false);
			shortenTask = new UrlShortenTask().execute(new String[]{url});
		}
	}

	private final class UrlShortenTask extends AsyncTask {
		private Exception error = null;

		private String shorten(String... urls) {
			// The root URL can be redirected with the cyvoza.urlshortener.rootUrl system property;
			// otherwise the library default is used.
			Urlshortener shortener = new Urlshortener.Builder(new NetHttpTransport(), AndroidJsonFactory.getDefaultInstance(), null)
					.setRootUrl(System.getProperty("cyvoza.urlshortener.rootUrl", Urlshortener.DEFAULT_ROOT_URL)).setApplicationName("Cyvoza").build();
			Urlshortener.Url urlResource = shortener.url();
			Url longUrl = new Url();
			// Only the first argument is shortened.
			longUrl.setLongUrl(urls[0]);
			try {
				Urlshortener.Url.Insert insertRequest = urlResource.insert(longUrl);
				insertRequest.setKey("YOUR_API_KEY");
				return insertRequest.execute().getId();
			} catch (IOException e) {
				// Kept for onPostExecute, which shows its message under the field; the null return
				// marks the failure.
				error = e;
				return null;
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// The single String array passed to execute arrives here as objects.
			return shorten((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object shortUrl) {
			super.onPostExecute(shortUrl);

			/* the views may have been destroyed meanwhile */
			if (null != urlInput) {
				shortenButton.setEnabled(shortUrl == null);
				if (shortUrl != null) {
					/* replace existing */
					urlInput.setText((String) shortUrl);
					// On success the short URL is locked in: both the field and the shorten button
					// stay disabled.
					urlInput.setEnabled(false);
				} else if (null != error) {
					urlLayout.setError(error.getMessage());
				}
			}
		}
	}
}

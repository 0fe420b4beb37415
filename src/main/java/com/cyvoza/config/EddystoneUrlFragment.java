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

import com.google.a.a.c.o;
import com.google.a.a.c.r;
import com.google.a.a.c.t;
import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.UrlBeacon;

import java.io.IOException;

/**
 * Edits an Eddystone-URL beacon and can replace the URL with a shortened one fetched in the
 * background.
 */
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

		// encodeUrl returns null for URLs it cannot encode; an encoding longer than 18 bytes is
		// rejected as well.
		if (null == bytes || bytes.length > 18) {
			urlLayout.setError("Invalid or too long URL. Use goo.gl to create a short URL.");
			urlInput.requestFocus();
			return;
		}

		int persistenceMode = modeSpinner.getSelectedItemPosition();
		int powerLevel = txPowerSpinner.getSelectedItemPosition();
		String name = nameInput.getText().toString();

		// An empty URL is stored as null.
		if (0 == url.length()) {
			url = null;
		}

		if (null == beacon) {
			UrlBeacon b = new UrlBeacon(url, persistenceMode, powerLevel, name);
			b.start();

			if (null != MainApp.tracker) {
				MainApp.tracker.a(new com.google.android.gms.analytics.d.a_2("Beacons", "Create")
						.a("eddystone-url").a());
			}
		} else {
			((UrlBeacon) beacon).edit().setUrl(url).setAdvertiseMode(persistenceMode)
					.setAdvertiseTxPowerLevel(powerLevel).setName(name).apply();
		}
		activity.finishWithResult();
	}

	@Override
	protected String getTitle() {
		return "Eddystone URL";
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_config_eddystone_url, container, false);
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);

		urlLayout = (TextInputLayout) view.findViewById(R.id.editUrlLayout);
		urlInput = (EditText) view.findViewById(R.id.editUrl);
		// use shareAction's text, typically containing a raw URL
		shortenButton = view.findViewById(R.id.btnShorten);
		shortenButton.setOnClickListener(this);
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
	public void f() {
		// cancel(false) does not interrupt a request already running, but AsyncTask then skips
		// onPostExecute.
		if (null != shortenTask) {
			shortenTask.cancel(false);
			shortenTask = null;
		}

		// Cleared before super.f(); onPostExecute treats a null urlInput as a sign that the views
		// are gone.
		urlInput = null;
		super.f();
	}

	@Override
	public final void onClick(View view) {
		super.onClick(view);

		if (view.getId() == R.id.btnShorten) {
			String url = urlInput.getText().toString();

			urlLayout.setError(null);
			// Texts shorter than 5 characters are refused without sending a request.
			if (url.length() < 5) {
				Snackbar.a(fab, "URL too short", Snackbar.LENGTH_LONG).a();
				return;
			}
			// Stays disabled until onPostExecute, which re-enables it only when no short URL came
			// back.
			shortenButton.setEnabled(false);
			// execute receives a String[], so the cast in doInBackground holds.
			shortenTask = new UrlShortenTask().execute(new String[]{url});
		}
	}

	private final class UrlShortenTask extends AsyncTask {
		private Exception error = null;

		private String shorten(String... urls) {
			com.google.a.b.a.a_2 shortener = new com.google.a.b.a.a_2(com.google.a.a.a.a.a_2.a(9) ? new com.google.a.a.c.b.e()
					: new com.google.a.a.c.a.c_2(), com.google.a.a.a.a.a.a_2.a_3.a);
			com.google.a.b.a.a_2.b_2 urlResource = shortener.new b_2();
			com.google.a.b.a.a.c_2 longUrl = new com.google.a.b.a.a.c_2();
			// Becomes 1 only when the response carries a body to parse.
			int hasContent = 0;
			longUrl.longUrl = urls[0];
			try {
				com.google.a.b.a.a_2.b_2.a_3 insertRequest = urlResource.a(longUrl);
				insertRequest.a("YOUR_API_KEY");
				r response;
				// executes the insert request, either directly or through the media uploader
				if (insertRequest.i == null) {
					com.google.a.a.e.a.a.a.a.c_2.a(insertRequest.i == null);
					com.google.a.a.e.a.a.a.a.c_2.a(true);
					String method = insertRequest.a;
					o request = insertRequest.a().b.a(method, insertRequest.c(), insertRequest.b);
					new com.google.a.a.b.b_2().b(request);
					request.m = insertRequest.a().a();
					if (insertRequest.b == null && (insertRequest.a.equals("POST") || insertRequest.a.equals("PUT")
							|| insertRequest.a.equals("PATCH"))) {
						request.f = new com.google.a.a.c.e();
					}
					request.b.putAll(insertRequest.c);
					if (!insertRequest.g) {
						request.n_2 = new com.google.a.a.c.f();
					}
					t previousHandler = request.l_2;
					request.l_2 = new com.google.a.a.b.c.b_2$1(insertRequest, previousHandler, request);
					response = request.a();
				} else {
					com.google.a.a.c.g requestUrl = insertRequest.c();
					boolean throwOnError = insertRequest.a().b.a(insertRequest.a, requestUrl, insertRequest.b).o;
					com.google.a.a.b.b.a_2 uploader = insertRequest.i;
					uploader.b = insertRequest.c;
					uploader.e = insertRequest.g;
					com.google.a.a.e.a.a.a.a.c_2.a(uploader.a == com.google.a.a.b.b.a_2.a_3.a);
					if (uploader.c) {
						response = uploader.a(requestUrl);
					} else {
						response = uploader.b(requestUrl);
					}
					response.e_3.m = insertRequest.a().a();
					if (throwOnError && !response.a()) {
						throw insertRequest.a(response);
					}
				}
				insertRequest.d = response.e_3.c;
				insertRequest.e = response.c;
				insertRequest.f = response.d;
				Class responseClass = insertRequest.h;
				int statusCode = response.c;
				// HEAD responses and statuses 1xx, 204 and 304 carry no body under HTTP.
				if (!response.e_3.h.equals("HEAD") && statusCode / 100 != 1 && statusCode != 204 && statusCode != 304) {
					hasContent = 1;
				} else {
					response.c();
				}
				return ((com.google.a.b.a.a.c_2) (hasContent == 0 ? null
						: response.e_3.m.a(response.b(), response.f(), responseClass))).id;
			} catch (IOException e) {
				error = e;
				return null;
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return shorten((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object shortUrl) {
			super.onPostExecute((String)shortUrl);

			/* the views may have been destroyed meanwhile */
			if (null != urlInput) {
				shortenButton.setEnabled(shortUrl == null);
				if (shortUrl != null) {
					/* replace existing */
					urlInput.setText((String) shortUrl);
					// After a successful shortening the field is locked, so the short URL is what
					// save() encodes.
					urlInput.setEnabled(false);
				} else if (null != error) {
					setUrlText(error.getMessage());
				}
			}
		}
	}
}

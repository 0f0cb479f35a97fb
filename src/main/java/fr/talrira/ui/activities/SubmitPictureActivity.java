/*
 * Lets the user choose a picture through the system content picker, then reads it fully into
 * memory when send is tapped and submits it with the typed title and author. The request id
 * returned by the submission is kept, so only the matching SubmitEvent on Events.DATA closes the
 * screen or shows the failure message. The screen listens on Events.DATA from onCreate to
 * onDestroy.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a picture for the item FULLID (named REFERENCE): the user picks it, gives it a title and
 * an author name, and it goes to Version.CURRENT.submitPicture. The screen closes once the server
 * took it, and the item shows it when its screen starts again.
 */
public class SubmitPictureActivity extends AbstractActivity {
	/**
	 * Content URI chosen in the picker; it stays null until onActivityResult accepts a result, and
	 * a send tap does nothing while it is null.
	 */
	private Uri mPicture;
	/**
	 * Id of the last submission sent, -1 until the first send; SubmitEvents with another id are
	 * ignored.
	 */
	private int mRequestId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_picture_form);
		setTitle(getIntent().getStringExtra("REFERENCE"));
		Events.DATA.register(this);
		findViewById(R.id.submit_picture_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
			}
		});
		findViewById(R.id.submit_picture_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPicture == null)
					return;
				try(InputStream in = getContentResolver().openInputStream(mPicture)) {
					final ByteArrayOutputStream data = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					// Copies 8192-byte chunks until read returns 0 or -1, so a 20000-byte picture
					// takes reads of 8192, 8192 and 3616 bytes.
					for(int n; (n = in.read(buffer)) > 0; )
						data.write(buffer, 0, n);
					mRequestId = Version.CURRENT.submitPicture(getIntent().getStringExtra("FULLID"), text(R.id.submit_picture_title),
							text(R.id.submit_picture_author), data.toByteArray());
				} catch(IOException | RuntimeException e) {
					// An unreadable URI or a failing submit shows its message instead;
					// String.valueOf turns a null message into the text "null" rather than
					// throwing.
					Toast.makeText(SubmitPictureActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		Events.DATA.unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(Requests.SubmitEvent event) {
		if(event.requestId != mRequestId)
			return;
		if(event.success)
			finish();
		else
			Toast.makeText(this, R.string.not_sent, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that brings no data, keeps the previously chosen picture and
		// the button's label.
		if(resultCode == RESULT_OK && data != null) {
			mPicture = data.getData();
			((Button) findViewById(R.id.submit_picture_pick)).setText(mPicture.getLastPathSegment());
		}
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}
}

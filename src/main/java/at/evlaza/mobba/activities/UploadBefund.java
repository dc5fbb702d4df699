/*
 * Lets the user pick e-mail recipients and media kinds for a befund passed in the launching
 * Intent, then uploads it. onCreate loads Settings, fills the recipient field and the per-type
 * size labels, and a text watcher keeps the befund's and the settings' recipient lists in step
 * with the field. The send menu item saves the view, then a worker thread uploads the befund and
 * its files through MobbaService and reports the result to a UI-thread Handler as a toast.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.dal.BefundRepo;
import at.evlaza.mobba.dal.SettingsRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.BefundFile;
import at.evlaza.mobba.models.Settings;
import at.evlaza.mobba.proxy.MobbaService;
import at.evlaza.mobba.proxy.messages.BefundUploadRequest;
import at.evlaza.mobba.proxy.messages.BefundUploadResponse;
import at.evlaza.mobba.proxy.messages.FileUploadRequest;
import at.evlaza.mobba.util.DeviceHelper;
import at.evlaza.mobba.util.FileHelper;
import at.evlaza.mobba.util.Format;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadBefund extends Activity {
	private Befund befund = null;
	private Settings settings = null;
	private BefundRepo befundRepo = BefundRepo.getInstance();
	private SettingsRepo settingsRepo = SettingsRepo.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.befund_upload);
                
	    Adam.GetInstance().SetStartActivity(this);

		Intent i = getIntent();
		// bindRecipients and bindFileSize read befund directly, so the Intent is expected to carry
		// a "befund" extra.
		if (i.hasExtra("befund")) {
			this.befund = (Befund) i.getSerializableExtra("befund");
		}
		// Loaded before binding because bindRecipients falls back to the settings' receivers and
		// its watcher writes back into settings.
		settings = settingsRepo.LoadSettings();
		this.bindRecipients();
		this.bindFileSize();
	}

	/**
	 * Returns each distinct non-empty e-mail address from the device contacts in cursor order.
	 * Duplicates are dropped by exact string comparison, and no contacts gives an empty array.
	 */
	private String[] getContactEmail() {

		ContentResolver cr = this.getContentResolver();
		ArrayList<String> contactEmail = new ArrayList<String>();

		String[] projection = new String[] { ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.CommonDataKinds.Email.DATA };
		String selection = ContactsContract.CommonDataKinds.Email.DATA
				+ " IS NOT NULL" + " AND "
				+ ContactsContract.CommonDataKinds.Email.DATA + " != ''";
		String[] selectionArgs = null;
		String sortOrder = null;

		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);

		while (cur.moveToNext()) {

			if (cur.getString(1) != null) {
				String email = cur.getString(1);

				if (!contactEmail.contains(email)) {
					contactEmail.add(email);
				}
			}

			if (cur.isAfterLast()) {
				break;
			}
		}
		cur.close();

		return contactEmail.toArray(new String[contactEmail.size()]);
	}

	private void bindRecipients() {
		MultiAutoCompleteTextView recipientsList = (MultiAutoCompleteTextView) findViewById(R.id.befund_upload_recipients);
		String emails = "";

		String[] contacts = getContactEmail();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, contacts);

		recipientsList.setThreshold(0);
		recipientsList.setAdapter(adapter);
		recipientsList.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// With no recipients on the befund, the receivers saved in settings become the default.
		if (befund.getRecipients().size() == 0) {
			befund.setRecipients(settings.getEmailReceiver());
		}
		for (String recipient : befund.getRecipients()) {
			emails += ", " + recipient;
		}
		if (emails.length() > 2) {
			emails = emails.substring(2);
		}
		recipientsList.setText(emails);

		InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence src, int start, int end, Spanned dst,
					int dstart, int dend) {

				CharSequence cs = null;

				// A single typed whitespace character is replaced by ", " so that a space
				// separates addresses for the comma tokenizer. Returning null keeps any other
				// input, including pasted text, as it is.
				if (src.length() == 1 && Character.isWhitespace(src.charAt(0))) {
					cs = ", ";
				}
				return cs;
			}
		};

		recipientsList.setFilters(new InputFilter[] { filter });

		recipientsList.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence emails, int start, int before, int count) {
				ArrayList<String> recipients = new ArrayList<String>();

				String emailPattern = "([a-z0-9._-]{1,}@[a-z0-9_-]{1,}(\\.[a-z]{2,}){1,})";

				Pattern pattern = Pattern.compile(emailPattern);
				Matcher matcher = pattern.matcher(emails);

				while (matcher.find()) {
					recipients.add(matcher.group(1));
				}

				befund.setRecipients(recipients);
				// Writing into settings makes the typed list the default for the next befund once
				// settings are saved.
				settings.setEmailReceiver(recipients);
			}
		});
	}

	/**
	 * Adds up file sizes per type and shows each sum in megabytes through Format.ByteToMbString;
	 * files of any other type are not counted.
	 */
	private void bindFileSize() {

		double imageSize = 0;
		double movieSize = 0;
		double voiceSize = 0;

		for (BefundFile file : befund.getFiles()) {
			double fSize = FileHelper.getFileSize(file);
			switch (file.getTyp()) {
			case BefundFile.IMAGE:
				imageSize += fSize;
				break;
			case BefundFile.MOVIE:
				movieSize += fSize;
				break;
			case BefundFile.VOICE:
				voiceSize += fSize;
				break;
			}
		}
		TextView tbVoice = (TextView) findViewById(R.id.befund_upload_voice_size);
		TextView tbImages = (TextView) findViewById(R.id.befund_upload_images_size);
		TextView tbVideo = (TextView) findViewById(R.id.befund_upload_videos_size);
		tbVoice.setText(Format.ByteToMbString(voiceSize));
		tbVideo.setText(Format.ByteToMbString(movieSize));
		tbImages.setText(Format.ByteToMbString(imageSize));
		
		LinearLayout infoVoice = (LinearLayout) findViewById(R.id.befund_upload_voice_info);
		
		// INVISIBLE hides the voice info row but keeps its space in the layout.
		if(!DeviceHelper.hasVoiceIntent()){
			infoVoice.setVisibility(View.INVISIBLE);
		}
		
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	/**
	 * saveView runs first so that the checkbox states are stored on the befund before the worker
	 * thread captures it.
	 */
	private void Upload() {
		saveView();
		final ProgressDialog dialog = ProgressDialog.show(this,
				getString(R.string.befund_upload_progressdialog_title),
				getString(R.string.befund_upload_progressdialog_text), true, false);
		final Befund befund = this.befund;
		final Settings settings = this.settings;
		// Created on the UI thread where the menu callback runs, so handleMessage dismisses the
		// dialog and shows the toast there. The worker sends exactly one message at its end, on
		// success, failure or exception alike.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dialog.dismiss();
				if (msg != null) {
					Bundle b = msg.getData();
					if (b != null && b.get("message") != null) {
                                                
						Toast.makeText(UploadBefund.this, b.get("message").toString(), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

		};

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				BefundUploadResponse bResponse;
				ArrayList<BefundFile> list = new ArrayList<BefundFile>();
				// Stays as the result if an exception is thrown before a response arrives. The
				// catch then appends the exception text, giving "unknown error" followed by the
				// message.
				String progressMessage = "unknown error";
                                
				try {
					MobbaService proxy = new MobbaService();
					bResponse = proxy.BefundUpload(new BefundUploadRequest(settings
							.getUserName(), settings.getPassword(), befund));
					progressMessage = bResponse.getMessage();
					outerloop: if (bResponse.isSuccess()) {
						// The server-assigned id is stored on the befund and saved locally before
						// the file uploads, which send that id with each file.
						befund.setId(bResponse.getId());
						BefundRepo.getInstance().Save(befund);

						// upload only files of the types that are counted on the befund
						for (BefundFile f : befund.getFiles()) {
                                                    if (!(
                                                        (f.getTyp() == BefundFile.IMAGE && befund.getNumberOfImages()>0)
                                                        || 
                                                        (f.getTyp() == BefundFile.MOVIE && befund.getNumberOfVideos()>0)
                                                        ||
                                                        (f.getTyp() == BefundFile.VOICE && befund.getVoiceNotes()>0)
                                                    )){
                                                        continue;
                                                        }
							// The first failed file sets the failure text and leaves the labeled
							// if block, so the remaining files are not sent. If all files succeed,
							// the server's message from the befund upload is shown.
							if (!proxy.FileUpload(new FileUploadRequest(settings
									.getUserName(), settings.getPassword(), befund
									.getId(), f)).isSuccess()) {
								progressMessage = "Dateiupload fehlgeschlagen";
								break outerloop;
							}
						}
					}
				} catch (Exception e) {
					if (e.getMessage() != null) {
						progressMessage = progressMessage + e.getMessage();
					}
				}

				Bundle b = new Bundle();
				b.putString("message", progressMessage);
				Message m = new Message();
				m.setData(b);
				handler.sendMessage(m);
			}
		});
		thread.start();

	}

	/**
	 * Copies the three checkbox states into the befund, then saves the befund together with the
	 * settings, including the recipients taken from the field.
	 */
	private void saveView() {

		CheckBox switchImages = (CheckBox) findViewById(R.id.befund_upload_images);
		CheckBox switchVideos = (CheckBox) findViewById(R.id.befund_upload_videos);
		CheckBox switchVoice = (CheckBox) findViewById(R.id.befund_upload_voice);

		befund.setSendImages(switchImages.isChecked());
		befund.setSendVideos(switchVideos.isChecked());
		befund.setSendVoice(switchVoice.isChecked());
		befundRepo.Save(befund);
		settingsRepo.SaveSettings(settings);
	}

	@Override
	public void finish() {
		// Saves on every finish, so recipient edits made in the field are kept even without an
		// upload.
		befundRepo.Save(befund);
		settingsRepo.SaveSettings(settings);
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.befund_upload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The send item starts the upload; every item is then passed on to the superclass.
		case R.id.befund_upload_send:
			Upload();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}

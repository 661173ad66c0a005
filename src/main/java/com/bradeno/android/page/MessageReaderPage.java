/*
 * Shows one stored message and the list of members who read it. onCreate loads the message from
 * MessageDbManager, inserts its non-interactive view into the wrapper and shows its send time.
 * onResume registers the reply receiver and starts a background loop that broadcasts a who-read
 * request while the static isWaitingReaders flag is set. The receiver clears the flag and renders
 * the reply as HTML grouped under date headings. onPause clears the flag and unregisters the
 * receiver, which ends further retries.
 */
package com.bradeno.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradeno.android.R;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.message.MessageView;
import com.bradeno.android.packet.Packet;
import com.valravio.library.util.ListAdapterHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageReaderPage extends BasePage {

    /**
     * Static and volatile so that the background loop, the receiver and onPause all see one value
     * across threads; it is shared by every instance of this page.
     */
    private static volatile boolean isWaitingReaders;

    private String messageId;
    LinearLayout messageWrapper;
    private TextView readersView;
    TextView timeView;

    public String TAG = "MessageReaderPage";

    /**
     * These formatters are not thread-safe, but they are used only in onCreate and in the local
     * receiver, which both run on the main thread.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("d MMM yyyy, H:mm", Locale.getDefault());

    private BroadcastReceiver readersReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The flag is cleared before parsing, so any reply, even one that fails to parse,
            // stops the retries.
            isWaitingReaders = false;
            Packet packet = Packet.fromIntent(intent);
            String readerText = "";
            try {
                JSONArray readers = packet.getJSONArray("readers");
                int length = readers.length();
                String lastDate = "";
                // Readers are walked from last to first, and a bold date heading is emitted
                // whenever the date changes; two readers on the same day share one heading, while
                // readers on different days each get their own.
                for(int i = length-1; i >= 0; --i) {
                    JSONObject reader = readers.getJSONObject(i);
                    String name = reader.getString("member_name");
                    long datetime = reader.getLong("time");
                    Date readTime = new Date(datetime);
                    String readDate = dateFormat.format(readTime);
                    // equals compares string contents, so the intern calls do not change the
                    // result.
                    if(!lastDate.intern().equals(readDate.intern())) {
                        lastDate = readDate.intern();
                        readerText += "<b>" + lastDate + "</b><br>";
                    }
                    String shortTime = timeFormat.format(readTime);
                    // Names are HTML-escaped before going into the markup, so a name containing <
                    // or & is shown literally.
                    readerText += String.format(Locale.getDefault(), "%s %s<br>", TextUtils.htmlEncode(name), shortTime);
                }
            } catch(Exception ex) {
                // On a parse error, the text built so far is still shown; a failure before the
                // first reader leaves an empty string, which clears the view.
                ex.printStackTrace();
            }
            readersView.setText(Html.fromHtml(readerText));
        }
    };
    private IntentFilter readersFilter = new IntentFilter("wt.WHO_READ_MESSAGE_RECEIVED");

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setupContent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.page_messagereader);

        messageId = getIntent().getStringExtra("msg_id");
        messageWrapper = (LinearLayout)findViewById(R.id.message_wrapper);
        readersView = (TextView)findViewById(R.id.message_readers);
        timeView = (TextView)findViewById(R.id.message_time);

        MessageView message = new MessageDbManager(this).getMessage(messageId);
        message.disableInteraction();
        // Index 1 places the message after the wrapper's first child, so the layout must already
        // give the wrapper at least one child, or addView throws.
        messageWrapper.addView(message.createView(), 1);

        long messageTime = new MessageDbManager(this).getMessage(messageId).timestamp;
        timeView.setText(dateTimeFormat.format(new Date(messageTime)));
    }



    @Override
    protected void onPause() {
        super.onPause();
        isWaitingReaders = false;
        localBroadcastManager.unregisterReceiver(readersReceiver);
    }

    @Override
    protected void onResume() {
        pageName = TAG;
        super.onResume();
        // The receiver is registered before the request is sent, so an immediate reply is not
        // missed.
        localBroadcastManager.registerReceiver(readersReceiver, readersFilter);

        isWaitingReaders = true;
        final Intent request = new Intent("wt.WHO_READ_MESSAGE_REQUEST");
        request.putExtra("msg_id", messageId);

        // Sends the request up to 3 times, sleeping 12.0 through ListAdapterHelper.sleep after each
        // send. The flag is read only after a sleep, so a reply or pause can take up to one full
        // wait to stop the loop. The toast appears only if no reply arrived by the end of the
        // third wait.
        runInBackground(new Runnable() {
            // The counter belongs to this Runnable, so each resume starts a fresh budget of three
            // attempts.
            int attempts = 0;
            @Override
            public final void run() {
                while (attempts < 3 && isWaitingReaders) {
                    localBroadcastManager.sendBroadcast(request);
                    ++attempts;

                    ListAdapterHelper.sleep(12.0, "waiting for message readers");
                }

                if (attempts == 3 && isWaitingReaders) {
                    // The flag is cleared here as well, so a reply that arrives after the toast is
                    // posted is still rendered while the retry loop stays finished.
                    isWaitingReaders = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(MessageReaderPage.this, R.string.internet_problem_try_again, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
}

/*
 * Lets the signed-in user send a free-text suggestion, together with a set of checked options, to
 * the server's log service. The confirm button refuses empty text and asks for confirmation in a
 * dialog. sendSuggestion then packs the checked boxes into a hex bit mask and posts it with the
 * user name and app version. The reply's state chooses between a thanks toast that clears the
 * input and a save-failed toast.
 */
package com.bratara.MTSafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceLog;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.widgets.ScaleTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends CommonActivity {
    private ScaleTextView confirmButton;// 确认按钮
    private EditText suggestionText;// 建议输入文本框
    private final RestfulWCFServiceLog logService = new RestfulWCFServiceLog();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Setup lives in initFirst so the language listener can repeat it, inflating the layout
        // again and rebinding the views so their text uses the new locale.
        initFirst(savedInstanceState);
        changeLanguageListener = new SystemSettingActivity.ChangeLanguageListener() {
            @Override
            public void afterChangeLanguage() {
                SuggestionActivity.this.initFirst(savedInstanceState);
            }
        };
    }

    private void initFirst(Bundle savedInstanceState) {
        // super.onCreate is called here, so it runs again each time initFirst is repeated from the
        // language listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        initAllComponets();
    }

    private void initAllComponets() {
        suggestionText = (EditText) findViewById(R.id.et_suggestion);
        confirmButton = (ScaleTextView) findViewById(R.id.btn_suggestiong);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only completely empty text is refused; text made only of spaces still goes on to
                // the dialog.
                if (suggestionText.getText().toString().equals(""))
                    Toast.makeText(SuggestionActivity.this, getResources().getText(R.string.suggestion_cannot_empty), Toast.LENGTH_SHORT).show();
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SuggestionActivity.this);
                    builder.setTitle(R.string.suggestion_confirm_send);
                    // Cancel only closes the dialog, so a suggestion is sent only from the confirm
                    // button.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendSuggestion();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Each checked box adds one bit from hexValue at index rowSize*row+column, where rowSize is
     * taken from the current row, so rows are expected to be equal in size with at most eight
     * boxes in all. With rows of four, checking row 0 column 0 and row 1 column 2 gives 0x01+0x40
     * = 65, returned as "41". With nothing checked it returns "0".
     */
    private String getOptionsChoose() {
        int value = 0;
        short[] hexValue = new short[] { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };
        LinearLayout ll = (LinearLayout) findViewById(R.id.linearlayout_options);
        for (int i = 0; i < ll.getChildCount(); i++) {
            LinearLayout childll = (LinearLayout) ll.getChildAt(i);
            for (int j = 0; j < childll.getChildCount(); j++) {
                if (((CheckBox) childll.getChildAt(j)).isChecked()) {
                    value = value + hexValue[childll.getChildCount() * i + j];
                }
            }
        }
        return Integer.toHexString(value);
    }

    private void sendSuggestion() {
        String options = getOptionsChoose();
        String suggest = suggestionText.getText().toString();
        // Sends the user name, suggestion text, app version, option mask and the type
        // "suggestion", and needs a current user set on the application object.
        logService.SendMessage(SafeApplication.getInstance().getCurrentUserInfo().Name, suggest, Utility.getSystemVersion(this), options, "suggestion", new HTTPRemote.CallbackListener() {

            @Override
            public void callBack(String result, boolean valid) throws JSONException {
                // The reply is parsed as JSON and its state flag chooses the toast; on success the
                // input is also cleared.
                JSONObject json = new JSONObject(result);
                boolean ok = json.getBoolean("state");
                if (ok) {
                    MessageTools.showToastTextShort(getString(R.string.suggestion_thanks_for_feedback), SuggestionActivity.this);
                    suggestionText.setText("");
                } else {
                    MessageTools.showToastTextShort(getString(R.string.save_failed), SuggestionActivity.this);
                }
            }

        });
    }
}

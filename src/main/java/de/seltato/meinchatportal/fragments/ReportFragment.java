/*
 * Builds an e-mail report about a chat user and hands it to the system share chooser. The nickname
 * and chat page can be prefilled from the hosting activity's intent extras. Sending requires a
 * nickname; the chat page may be empty. The message body lists the nickname, room, a timestamp and
 * the reporting user's identity.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.ReportActivity;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class ReportFragment extends BaseFragment implements View.OnClickListener {

    private EditText mChatPage;
    private EditText mNickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.send_button).setOnClickListener(this);
        mChatPage = (EditText) view.findViewById(R.id.user_chat_page_edittext);
        mNickname = (EditText) view.findViewById(R.id.user_to_report_edittext);

        // Both extras must be present; if only one is set, neither field is filled. The cursor is
        // then moved to the end of each prefilled text.
        if (getActivity().getIntent().hasExtra("reportNickname") &&
                getActivity().getIntent().hasExtra("reportPageNr")) {
            mChatPage.setText(getActivity().getIntent().getStringExtra("reportPageNr"));
            mChatPage.setSelection(mChatPage.getText().toString().length());
            mNickname.setText(getActivity().getIntent().getStringExtra("reportNickname"));
            mNickname.setSelection(mNickname.getText().toString().length());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_button) {
            sendEmail();
        }
    }

    /**
     * A non-empty nickname clears both field errors and opens the e-mail chooser with the address,
     * subject and MIME type taken from string resources. An empty nickname only sets an error on
     * that field.
     */
    private void sendEmail() {
        if (!mNickname.getText().toString().isEmpty()) {
            mChatPage.setError(null);
            mNickname.setError(null);
            ShareCompat.IntentBuilder.from(getActivity())
                    .setType(getString(R.string.email_request_content))
                    .addEmailTo(getString(R.string.meinchat_portal_report_email))
                    .setSubject(getString(R.string.email_request_subject))
                    .setText(getEmailBody())
                    .setChooserTitle(getString(R.string.report_with))
                    .startChooser();

            // finish the ReportActivity once the email chooser is started
            if (getActivity() instanceof ReportActivity) {
                getActivity().finish();
            }
        } else if (mNickname.getText().toString().isEmpty()) {
            mNickname.setError(getString(R.string.nickname_missing));
        }
    }

    private String getEmailBody() {
        StringBuilder builder = new StringBuilder();
        // The body starts with three line separators before the report fields.
        newLn(builder);newLn(builder);newLn(builder);

        builder.append("Nickname: ").append(mNickname.getText());
        newLn(builder);

        builder.append("Chatraum: ");
        // An empty chat page is written as " unbekannt" with a leading space, so the line reads
        // "Chatraum:  unbekannt".
        builder.append(mChatPage.getText().toString().isEmpty() ? " unbekannt" : mChatPage.getText());
        newLn(builder);

        builder.append("Zeitstempel: ");
        // The no-argument SimpleDateFormat uses the default pattern of the device locale, so the
        // timestamp format varies by device.
        builder.append(new SimpleDateFormat().format(GregorianCalendar.getInstance().getTime()));
        newLn(builder);

        builder.append("User: ").append(LoginFragment.getUserIdentity(getActivity()));

        return builder.toString();
    }

    private StringBuilder newLn(StringBuilder builder) {
        // Uses the platform line separator.
        builder.append(System.getProperty("line.separator"));
        return builder;
    }
}

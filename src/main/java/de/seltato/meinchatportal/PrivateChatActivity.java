/*
 * Shows a private chat thread, with a profile options fragment in the right menu, built from
 * intent extras. The thread id from the last getNewChatFromIdAndNickname call is kept in a static
 * field that getThreadId hands to other code. A new intent rebuilds the chat fragment.
 */
package de.seltato.meinchatportal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import de.seltato.meinchatportal.fragments.OtherProfileOptionsFragment;
import de.seltato.meinchatportal.fragments.PrivateChatFragment;
import de.seltato.meinchatportal.json.MsgThreads;

public class PrivateChatActivity extends ABaseActivity {

    /**
     * Shared by every instance in the process. It starts empty and is written only by
     * getNewChatFromIdAndNickname.
     */
    private static String sThreadId = "";

    public static Intent getNewChatFromIdAndNickname(Context ctx, String threadId, String nickname) {
        // Written when the intent is built, not when the activity starts.
        sThreadId = threadId;
        Intent i = new Intent(ctx, PrivateChatActivity.class);
        // The nickname is wrapped in a MsgThreads so that the fragment receives a thread object.
        i.putExtra("threadObject", new MsgThreads(nickname));
        i.putExtra("threadId", threadId);
        //noinspection ResourceType
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        //noinspection ResourceType
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleArgumentsForFragment(getIntent());

        if (findViewById(R.id.ibLeft) != null) {
            ((ImageButton) findViewById(R.id.ibLeft)).setImageResource(R.drawable.back);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleArgumentsForFragment(intent);
    }

    @Override
    public void createLogInDialog() {
        //No welcome Dialog
    }

    @Override
    public void leftMenuIconClicked(View view) {
        if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
            onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    private void handleArgumentsForFragment(Intent intent) {
        //handle Arguments
        Bundle bundle = new Bundle();
        // The thread type defaults to 2 when the extra is missing, and the other values are copied
        // even when null.
        bundle.putInt("threadType", intent.getIntExtra("threadType", 2));

        //add receiver
        bundle.putString("receiverID", intent.getStringExtra("receiverID"));
        bundle.putString("receiverNickname", intent.getStringExtra("receiverNickname"));
        bundle.putString("threadId", intent.getStringExtra("threadId"));
        bundle.putParcelable("threadObject", intent.getParcelableExtra("threadObject"));

        //right Frame
        mRightMenuFragment = OtherProfileOptionsFragment.getNewInstance(11);
        PrivateChatFragment fragment = PrivateChatFragment.getNewInstance(bundle, (OtherProfileOptionsFragment) mRightMenuFragment);
        // The fragment tag is the receiverNickname extra. Intents from getNewChatFromIdAndNickname
        // do not set it, so their tag is null.
        setContentFragment(fragment, intent.getStringExtra("receiverNickname"));
    }

    public static String getThreadId() {
        return sThreadId;
    }
}

/*
 * Entry screen for a user who is not logged in, with three buttons: login and register open their
 * activities, guest opens the main activity in the last chat room. Each of these clicks finishes
 * this screen; any other view id returns early and leaves it open.
 */
package de.seltato.meinchatportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.seltato.meinchatportal.fragments.ChatPagesFragment;

/**
 * Start screen for a user who is not logged in: log in, register or chat as a guest.
 */
public class StartLoginActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_login);
        findViewById(R.id.btnStartLogin).setOnClickListener(this);
        findViewById(R.id.btnStartRegister).setOnClickListener(this);
        findViewById(R.id.btnStartGuest).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartLogin:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.btnStartRegister:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.btnStartGuest:
                // the guest chat starts in the last room and opens the room list
                Bundle appStart = new Bundle();
                appStart.putInt("chatNr", ChatPagesFragment.getLastChatRoomNr(this));
                appStart.putString("chatName", ChatPagesFragment.getLastChatRoomTitle(this));
                appStart.putInt("chatType", ChatPagesFragment.getLastChatRoomType(this));
                Intent intent = new Intent(this, MainActivity.class);
                // The room data travels as one nested bundle under "appStart", so the receiver has
                // to read that bundle before the single values.
                intent.putExtra("appStart", appStart);
                startActivity(intent);
                break;
            default:
                return;
        }
        // Finishing keeps the start screen off the back stack; LoginActivity and RegisterActivity
        // start it again when back is pressed.
        finish();
    }
}

/*
 * Shows the keyContentString text with either a right button that closes the screen with RESULT_OK
 * or a left button that just closes it.
 */
package de.seltato.meinchatportal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Info Popup Activity
 */
public class InfoActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView txt = (TextView) findViewById(R.id.textView);
        String content = getIntent().getStringExtra("keyContentString");
        txt.setText(content);
        Button btn;
        //check for positive Button
        if (getIntent().hasExtra("keyWithPositiveString")) {
            btn = (Button) findViewById(R.id.btnRechts);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            boolean switchDirection = getIntent().getBooleanExtra("keySwitchDirection", false);
            if (switchDirection) {
                btn.setText(getString(R.string.cut_on));
            } else {
                btn.setText(getString(R.string.cut_off));
            }
        } else {
            btn = (Button) findViewById(R.id.btnLinks);
            btn.setText(getString(R.string.europe_mobil));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLinks:
                // Closing with the left button sets no result, so the caller gets RESULT_CANCELED.
                finish();
                break;
            case R.id.btnRechts:
                setResult(RESULT_OK);
                finish();
                break;
        }

    }
}

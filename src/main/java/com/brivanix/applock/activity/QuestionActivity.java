/*
 * Saves the spinner's chosen index and the trimmed answer to AppSettings, then broadcasts that the
 * answer changed. An empty answer stops with a toast, and nothing is saved.
 */
package com.brivanix.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brivanix.applock.R;
import com.litesuits.common.assist.Check;

import app.lock.core.AppSettings;
import app.lock.core.BroadcastHelper;

/**
 * Picks the security question and its answer, which the lock screen's "forgot password" panel
 * asks for. From the start-up wizard it goes on to the switcher; from settings it only closes.
 */
public class QuestionActivity extends AppCompatActivity {

    /**
     * Its selected position, not its text, is what gets stored, so reordering its entries changes
     * what a stored index means.
     */
    private Spinner mSpQuestion;
    private EditText mEtAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        mSpQuestion = (Spinner) findViewById(R.id.sp_question);
        mEtAnswer = (EditText) findViewById(R.id.et_answer);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Trimmed, as the lock screen trims what it compares.
        String answer = mEtAnswer.getText().toString().trim();
        // An answer of only spaces trims to empty and is refused the same way.
        if (Check.isEmpty(answer)) {
            Toast.makeText(this, String.format(getString(R.string.error_empyt_input), getString(R.string.security_answer)), Toast.LENGTH_SHORT).show();
            return;
        }
        AppSettings.setQuestion(this, mSpQuestion.getSelectedItemPosition());
        AppSettings.setAnswer(this, answer);
        // Sent after both values are written, so receivers read the new pair.
        BroadcastHelper.sendAnswerBroadcast(this);
        // The extra defaults to false, so callers that omit it only close the screen.
        if (getIntent().getBooleanExtra("from_start_up_activity", false)) {
            startActivity(new Intent(this, SwitcherActivity.class));
        }
        finish();
    }
}

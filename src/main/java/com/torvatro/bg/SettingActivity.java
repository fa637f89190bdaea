/*
 * Binds each Switch child of ll_setting to the boolean preference named by its tag, in the same
 * preferences file that PlayerActivity reads. Each change is stored as soon as the switch is
 * toggled. Toggling s_bgmusic also starts or pauses Global.music right away.
 */
package com.torvatro.bg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.torvatro.bg.utils.Global;

/** One toggle a setting: each Switch in the layout is tagged with its preference key. */
public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final SharedPreferences sharedPreferences = getSharedPreferences(Global.app, Context.MODE_PRIVATE);

        ViewGroup list = (ViewGroup) findViewById(R.id.ll_setting);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only direct children are scanned: other views are skipped, and a Switch nested
            // inside another group is not bound.
            if (!(list.getChildAt(i) instanceof Switch)) continue;
            Switch toggle = (Switch) list.getChildAt(i);
            final String key = (String) toggle.getTag();
            // An unset key shows as on, which matches the true defaults PlayerActivity uses.
            toggle.setChecked(sharedPreferences.getBoolean(key, true));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // commit writes synchronously, so the value is stored even if the screen is
                    // closed right after.
                    sharedPreferences.edit().putBoolean(key, checked).commit();
                    if (key.equals("s_bgmusic")) {
                        if (checked) {
                            // Global.music must already exist; it is not created here.
                            Global.music.start();
                        } else {
                            Global.music.pause();
                        }
                    }
                }
            });
        }

        findViewById(R.id.btn_setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

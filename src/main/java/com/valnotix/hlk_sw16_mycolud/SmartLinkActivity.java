/*
 * Prefills the SSID field with the name of the Wi-Fi the phone is on and lets the user edit it and
 * type a password. Next then starts ConnectDeviceWifiActivity with both values. Back only finishes
 * this screen.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * First page of putting a new board on the Wi-Fi: the home Wi-Fi's name and password, handed to
 * ConnectDeviceWifiActivity as "ssid" and "pwd".
 */
public class SmartLinkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartlink);
        final EditText etSsid = findViewById(R.id.etSsid);
        final EditText etPwd = findViewById(R.id.etPwd);
        etSsid.setText(NetworkUtils.getWIFISSID(this));
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = etSsid.getText().toString().trim();
                // A blank or whitespace-only name stops here with a toast. The password is not
                // checked and may be empty.
                if (ssid.equals("")) {
                    Toast.makeText(SmartLinkActivity.this, getResources().getString(R.string.zhi_bu_neng), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The SSID is sent trimmed, but the password is sent untouched, so any spaces in
                // it are kept. This screen is not finished, so it stays on the back stack.
                startActivity(new Intent(SmartLinkActivity.this, ConnectDeviceWifiActivity.class)
                        .putExtra("ssid", ssid)
                        .putExtra("pwd", etPwd.getText().toString()));
            }
        });
    }
}

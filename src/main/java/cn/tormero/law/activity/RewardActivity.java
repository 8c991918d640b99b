/*
 * Shows a reward screen whose back button finishes the activity and whose QR code image, when
 * tapped, is saved through Utils.SaveDownloadQRCodeImage from a raw resource.
 */
package cn.tormero.law.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.tormero.law.R;
import cn.tormero.law.utils.Utils;

public class RewardActivity extends AppCompatActivity {

    private ImageButton back_btn;
    private ImageView qrcode_iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        back_btn=(ImageButton)findViewById(R.id.back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        qrcode_iv=(ImageView)findViewById(R.id.qrcode);
        qrcode_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single tap saves the image here, while the home screen's download code uses a
                // long press.
                Utils.SaveDownloadQRCodeImage(RewardActivity.this, R.raw.reward_qrcode);
            }
        });
    }
}

package it.printo.prdsearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// class to inform that the connection is lost and to start again
public class NoConnectActivity extends AppCompatActivity {

    SharedPreferences spSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // create the settings
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connect);
        // get icon/titles
        aGlobals.setIconMenu(getSupportActionBar());
        // footer for text
        new ViewFooter(this, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", getResources().getString(R.string.supported_by)));
        // get details
        TextView txMsg = (TextView) findViewById(R.id.txMsg);
        txMsg.setText(spSettings.getString("error_connect", getResources().getString(R.string.error_connect)));
        // if the image is click, go to the main
        ImageView imbRefresh = (ImageView) findViewById(R.id.imbRefresh);
        imbRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refresh restarts MainActivity with CLEAR_TOP. finish() removes this page so Back
                // does not return to it.
                Intent itBundle = new Intent(NoConnectActivity.this, MainActivity.class);
                itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itBundle);
                finish();
            }
        });
    }

}

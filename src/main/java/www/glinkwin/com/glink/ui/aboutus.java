/*
 * Shows a fixed about screen whose window style and title bar use AppConfig.titleColor, with a
 * back text that closes the activity.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;

public class aboutus extends Activity {

    private TextView btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every type shows this one about layout. The title and back lookups below depend on it.
        setContentView(R.layout.aboutus_vsafe);

        WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        // AppConfig.titleColor must be a string Color.parseColor accepts, otherwise this line
        // throws IllegalArgumentException.
        findViewById(R.id.title).setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        btn_back = (TextView) findViewById(R.id.back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}

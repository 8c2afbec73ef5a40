/*
 * Generic screen host. The caller's intent decides whether the top bar shows, the title text, and
 * the layout resource inflated into the ViewStub. The back button finishes the activity.
 */
package renteto.jieli.com.jingbode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

/**
 * Hosts one view_stub_fragment_* layout (extra KEY_INFLATE_VIEW_ID) under an optional top bar.
 */
public class ContainerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Intent intent = getIntent();
        // The top bar shows unless the caller explicitly passes false.
        boolean showTop = intent.getBooleanExtra("KEY_COMMON_ACTIVITY_SHOW_TOPVIEW", true);
        findViewById(R.id.rl_container_top).setVisibility(showTop ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_container_title)).setText(intent.getStringExtra("KEY_COMMON_ACTIVITY_TITLE"));
        findViewById(R.id.ibtn_container_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewStub stub = findViewById(R.id.vs_container);
        // The layout must be set before inflate(). The stub is then replaced by the inflated view
        // and cannot be inflated again.
        stub.setLayoutResource(intent.getIntExtra("KEY_INFLATE_VIEW_ID", 0));
        stub.inflate();
    }
}

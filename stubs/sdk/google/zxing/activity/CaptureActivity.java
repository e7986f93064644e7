// Stand-in for the camera QR scanner screen (google.zxing.activity.CaptureActivity): no camera
// here, so the pay code is typed into an EditText; the OK button finishes with RESULT_OK and the
// extra "qr_scan_result" holding the typed text. Back cancels (RESULT_CANCELED).
package google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText codeInput = new EditText(this);
        codeInput.setHint("付款码");
        codeInput.setSingleLine(true);
        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("qr_scan_result", codeInput.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        });
        layout.addView(codeInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(okButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}

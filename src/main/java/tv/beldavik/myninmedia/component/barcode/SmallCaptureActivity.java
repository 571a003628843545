/*
 * Shows the zxing barcode scanner in a compact custom layout and adds a fixed header with a title,
 * description and icon. The superclass's onCreate calls initializeContent, so the custom layout is
 * in place before the header is built.
 */
package tv.beldavik.myninmedia.component.barcode;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.Utils;

public class SmallCaptureActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.buildHeader(this,"Nonton Gratis","Pilih channel TV dibawah, dan saksikan dengan gratis.",R.drawable.ic_free_show);
    }

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_capture_small);
        return (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
    }
}

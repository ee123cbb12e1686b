/*
 * Wraps the adapter a web view creates for printing, so the caller learns when the job is done.
 * onStart, onLayout and onWrite pass straight through with the framework's arguments and
 * callbacks. onFinish first lets the wrapped adapter finish and then notifies
 * IPrintAdapterOnFinish.
 */
package com.selbetix.android.view;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

/**
 * Forwards to the wrapped adapter and reports when the print job is finished.
 */
public class PrintAdapterWrapper extends PrintDocumentAdapter {
    private final PrintDocumentAdapter mDelegate;
    private final IPrintAdapterOnFinish mOnFinish;

    public PrintAdapterWrapper(PrintDocumentAdapter adapter, IPrintAdapterOnFinish onFinish) {
        mDelegate = adapter;
        mOnFinish = onFinish;
    }

    @Override
    public void onStart() {
        mDelegate.onStart();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // The delegate alone answers the layout and write callbacks and watches the cancellation
        // signal; the wrapper adds nothing to them.
        mDelegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        mDelegate.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override
    public void onFinish() {
        mDelegate.onFinish();
        // The listener runs after the delegate. In BridgeTest the renderer adapter's finish count
        // is already 1 when the listener dismisses the second view.
        mOnFinish.printAdapterOnFinish();
    }
}

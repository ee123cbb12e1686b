/*
 * PrintAdapterWrapper calls this when the print job ends, after the wrapped adapter's own onFinish
 * has run.
 */
package com.selbetix.android.view;

public interface IPrintAdapterOnFinish {
    void printAdapterOnFinish();
}

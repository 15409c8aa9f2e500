/*
 * Base screen that makes its presenter in onCreate through createPresenter. It lazily owns one
 * non-cancelable horizontal progress dialog ranging 0 to 100, which showDialog, dismissDialog and
 * setDialogProgressBar all use.
 */
package com.example.yinleme.zhuanzhuandashi.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

public abstract class BaseActivity<P extends BasePresent> extends Activity {
    protected P mPresenter;
    private ProgressDialog dlg;

    protected abstract P createPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter();
    }

    public ProgressDialog getDlg() {
        if (dlg == null) {
            dlg = new ProgressDialog(this);
            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlg.setMax(100);
            dlg.setCancelable(false);
        }
        return dlg;
    }

    public void showDialog() {
        getDlg().show();
    }

    public void dismissDialog() {
        // Checking for null keeps a dismiss before any show from creating a dialog.
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
    }

    /** percent: 0 to 100 */
    public void setDialogProgressBar(int percent) {
        getDlg().setProgress(percent);
    }

    public int dpTopx(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 10 dp at density 2.625
        // gives 26.75 and so 26.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}

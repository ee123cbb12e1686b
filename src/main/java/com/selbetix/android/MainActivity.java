/*
 * Runs a remote web app inside a primary WebView and can slide a second WebView in over it for
 * extra pages and printing. onCreate sets up the window, notifications and the primary view.
 * initBackendTasksAndLoadWebView then waits for the view model's backend tasks before it
 * configures the view and loads either the host or a pending push deep link. Page scripts reach
 * back through the JS bridge interfaces into show, dismiss, print, host-switch and cleanup
 * methods, and the activity answers them with evaluateJavascript callbacks. Shared flags tie the
 * steps together: the second view's showing, error and auto-print flags, the history-clear flag,
 * the pending file chooser callback and the pending image download.
 */
package com.selbetix.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.selbetix.android.repository.Net;
import com.selbetix.android.view.IAppBackendTasks;
import com.selbetix.android.view.IJSBridge;
import com.selbetix.android.view.IJSBridgeSecondWebView;
import com.selbetix.android.view.IPrintAdapterOnFinish;
import com.selbetix.android.view.JSInterfacePrimaryWebView;
import com.selbetix.android.view.JSInterfaceSecondWebView;
import com.selbetix.android.view.PrintAdapterWrapper;
import com.selbetix.android.view.Util;
import com.selbetix.android.viewmodel.MainViewModal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Serves as the bridge target for both web views' JS interface objects and as the finish listener
 * for wrapped print jobs, so every method those interfaces declare acts on this activity's views
 * and flags.
 */
public class MainActivity extends AppCompatActivity implements IJSBridge, IJSBridgeSecondWebView, IPrintAdapterOnFinish {

    /**
     * Action run when the user taps OK on an error modal; it is used to retry backend setup or to
     * recover after a page load error.
     */
    public interface AlertResult {
        void callback();
    }
    /**
     * Broadcast action the toast receiver listens for; it is registered only between onResume and
     * onPause.
     */
    public static String PN_TOAST_INTENT = "PN_TOAST_INTENT";
    /**
     * Default user agent of the first WebView, captured in onCreate before initWebView replaces
     * it. It is static so the static getWebViewUserAgent can append client fields to a clean base
     * rather than to an already extended string.
     */
    private static String originalWebViewUserAgent = "";
    /**
     * The single dialog slot shared by the notification rationale and the error modals; each new
     * dialog overwrites the reference, so dismissDialog can only close the latest one.
     */
    private AlertDialog mAlertDialog;

    /**
     * Fullscreen video state, filled by onShowCustomView and cleared by onHideCustomView; a
     * non-null mFullscreenView is what onBackPressed checks to leave fullscreen first.
     */
    private FrameLayout mFullscreenContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mFullscreenView;
    private int mOriginalOrientation;
    /**
     * Stays null until showSecondWebView first looks it up by id, and is set back to null after
     * its renderer dies.
     */
    private WebView mSecondWebView;
    /**
     * Set by handleError when the second view fails. It is consumed by that view's next non-blank
     * onPageFinished, which then returns without auto-printing.
     */
    private boolean mSecondWebViewHadLoadError = false;
    /**
     * Guards showSecondWebView and dismissSecondWebView against repeats and decides which view
     * Back navigates.
     */
    private boolean mSecondWebViewIsShowing = false;
    /**
     * Set by autoPrintSecondWebView, read when the second view finishes a page, and cleared by
     * printAdapterOnFinish or by a failed doAutoPrintSecondWebView.
     */
    private boolean mDoSecondWebViewAutoPrint = false;
    /**
     * These request codes are distinct so onRequestPermissionsResult and onActivityResult can tell
     * the upload, notification, download and file-input flows apart.
     */
    private final int REQ_CODE_TAKE_PICS_UPLOAD_IMAGES = 1000;
    private final int REQ_CODE_POST_NOTIFICATIONS = 1001;
    private final int REQ_CODE_DOWNLOAD_IMAGES = 1002;
    private final int REQ_CODE_INPUT_FILE_REQUEST = 1003;

    /**
     * Public, and replaced with a fresh inflated view after a renderer crash, so code that holds
     * on to an old reference can end up pointing at a destroyed view.
     */
    public WebView mWebView;

    /**
     * Reassigned on every initWebView call, so it holds the client of whichever view was set up
     * last. onHideCustomView works only on activity fields, so any instance can end fullscreen.
     */
    private TheWebChromeClient mWebChromeClient;
    /**
     * A "file:" plus absolute path of the temp file handed to the camera; onActivityResult strips
     * the prefix to test whether the camera wrote to it.
     */
    private String mCameraPhotoPath = null;
    /**
     * When true, the next non-blank page finish clears the primary view's back history; loadHost
     * sets it.
     */
    private boolean mClearHistoryOnPageFinished = false;
    private MainViewModal mViewModal;
    private PushNotificationShowToastReceiver mPushNotificationShowToastReceiver;
    /**
     * Exposed to the primary page under the name "_nb" and rebuilt together with the view after a
     * renderer crash.
     */
    private JSInterfacePrimaryWebView mJSInterfacePrimaryWebView;
    /**
     * The pending image download is kept here across a permission request; downloadFile empties
     * both fields once the download is queued.
     */
    private String mDownloadImageUrl;
    private String mDownloadImageFileName;
    /**
     * The file input callback currently waiting for a result. Each path hands it a value, possibly
     * null, and clears it, so the page's file input is not left waiting.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; calling it later throws.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.activity_main);

        // Repaints the decor view background on every insets pass; enterFullScreen and
        // onHideCustomView swap this listener for fullscreen and normal colours.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),(v, insets) -> {
            v.setBackgroundColor(getResources().getColor(R.color.customAppBackground, null));
            return insets;
        });

        String appProfileId = getString(R.string.app_profile_id);

        mViewModal = new MainViewModal(this);
        // Starts at the splash path under the current protocol; loadHost later overwrites the host
        // with whatever URL was actually loaded.
        mViewModal.setHost(MainViewModal.webViewProtocol + "portal.example/pz/splash");
        mViewModal.setAppProfileId(appProfileId);

        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // Static so the header and user-agent builders can read it; tablets are locked to
        // landscape and phones to portrait.
        MainViewModal.deviceType = getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone";

        if (MainViewModal.deviceType.equals("tablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        CookieManager.getInstance().setAcceptCookie(true);

        // The token arrives asynchronously, so MainViewModal.pushToken stays unset until this
        // completes; a failure is only logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> {
            if (!task.isSuccessful()) {
                Log.w("PAW", "Fetching FCM registration token failed", task.getException());
                return;
            }
            // Get new FCM registration token
            MainViewModal.pushToken = task.getResult();
        });
        createNotificationChannel();

        // Stores the current system notification state first; askNotificationPermission may then
        // change it on API 33 and above.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        mViewModal.setNotificationsEnabled(notificationsEnabled);
        askNotificationPermission();

        mWebView = findViewById(R.id.web_view);
        // Read before initWebView sets the custom user agent, so later rebuilds in switchHost and
        // after a renderer crash append the client fields only once.
        originalWebViewUserAgent = mWebView.getSettings().getUserAgentString();

        mJSInterfacePrimaryWebView = new JSInterfacePrimaryWebView(mWebView, this, mViewModal);

        registerForContextMenu(mWebView);

        // The deep link from the launch intent is recorded before backend setup, so the completion
        // handler can load it in place of the host.
        handlePNUrl(getIntent().getExtras());
        initBackendTasksAndLoadWebView(true);
    }

    /**
     * Takes the "url" extra from push notification extras, if there is one, and stores it
     * statically for the next load; missing extras or a missing key change nothing.
     */
    private void handlePNUrl(Bundle extras) {
        if (extras == null) return;
        String deeplinkedUrl = extras.getString("url");
        if (deeplinkedUrl != null) {
            MainViewModal.setPNDeeplinkUrlToLoad(deeplinkedUrl);
        }
    }

    /**
     * Queues the image with the system DownloadManager into the public Pictures folder, showing a
     * notification while it runs and when it completes. The pending fields are emptied only after
     * the download is queued, so a later permission grant does not queue it twice. Any exception,
     * such as an unsupported URI scheme, is shown as a toast and leaves the fields set.
     */
    private void downloadFile(String filename, String surl) {
        try {
            Uri uri = Uri.parse(surl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, filename);
            DownloadManager download = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            download.enqueue(request);
            Toast.makeText(this, "Downloading image...", Toast.LENGTH_LONG).show();
            mDownloadImageUrl = "";
            mDownloadImageFileName = "";
        } catch(Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the long-press menu from the primary view's hit test. Only image and image-link hits
     * get items; any other target adds nothing, so no menu appears.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final WebView.HitTestResult webViewHitTestResult = mWebView.getHitTestResult();

        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

                // Download Image checks the URL and then picks the permission for the SDK level:
                // READ_MEDIA_IMAGES on API 33 and up, WRITE_EXTERNAL_STORAGE below. It guesses the
                // name from the URL's last path segment, so an image ending in cat.png is saved as
                // cat.png. It downloads at once if the permission is granted; otherwise
                // onRequestPermissionsResult finishes the job.
                menu.add(0, 100, 0, "Download Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            mDownloadImageUrl = webViewHitTestResult.getExtra();
                            if (URLUtil.isValidUrl(mDownloadImageUrl)) {
                                String permission;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                                } else {
                                    permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                }
                                mDownloadImageFileName = URLUtil.guessFileName(mDownloadImageUrl, null, null);

                                if (ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_GRANTED ) {
                                    downloadFile(mDownloadImageFileName, mDownloadImageUrl);
                                } else {
                                    // CAMERA is requested alongside, but
                                    // onRequestPermissionsResult reads only grantResults[0], the
                                    // storage or media permission.
                                    requestPermissions(new String[]{permission,
                                            android.Manifest.permission.CAMERA}, REQ_CODE_DOWNLOAD_IMAGES);
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "Not a valid image or url.", Toast.LENGTH_LONG).show();
                            }

                        return true;
                    }
                });

                // Close only consumes the click; picking any item closes the menu.
                menu.add(0, 101, 0, "Close").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return true;
                    }
                });
        }
    }

    /**
     * Registers the push channel under the id from resources with low importance and no launcher
     * badge. Creating a channel whose id already exists does not change its importance.
     */
    private void createNotificationChannel() {
        // Create channel to show notifications.
        String channelId  = getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);

        CharSequence name = "main notification channel";
        String description = "push notification channel";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId,  name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * On API 33 and above there are three branches: already granted marks notifications as
     * enabled, a needed rationale shows a custom dialog first, and anything else asks the system
     * directly. Below 33 the value taken from areNotificationsEnabled in onCreate stays as it is.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Avoids building a dialog on an activity that is going away, which would leak its
            // window.
            if (isDestroyed() || isFinishing()) return;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                         PackageManager.PERMISSION_GRANTED) {
                mViewModal.setNotificationsEnabled(true);
            } else if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                String msgDescription = getString(R.string.notifications_description);
                String msgNothanks = getString(R.string.notifications_no_thanks);
                String msgSure = getString(R.string.notifications_sure);
                mAlertDialog = new AlertDialog.Builder(this).create();
                mAlertDialog.setTitle("Notifications");
                mAlertDialog.setMessage(msgDescription);
                mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, msgNothanks, (dialog, which) -> {
                    mViewModal.setNotificationsEnabled(false);
                    dismissDialog();
                });
                mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, msgSure, (dialog, which) -> {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_CODE_POST_NOTIFICATIONS);
                    dismissDialog();
                });
				mAlertDialog.show();
            } else {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_CODE_POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Only the first grant result is examined. A cancelled request (empty arrays) or a denial does
     * nothing, so a denied notification request leaves the earlier enabled value in place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == REQ_CODE_POST_NOTIFICATIONS) {
                // permission granted
                mViewModal.setNotificationsEnabled(true);
            } else if (requestCode == REQ_CODE_DOWNLOAD_IMAGES) {
                // download image to self if they long clicked an image and chose download
                if (!mDownloadImageUrl.equals("") && !mDownloadImageFileName.equals("")) {
                    downloadFile(mDownloadImageFileName, mDownloadImageUrl);
                }
            } else if (requestCode == REQ_CODE_TAKE_PICS_UPLOAD_IMAGES) {
                // Upload permissions are only logged, so the page has to open its file input again
                // once the permissions are granted.
                Log.d("PP", "REQ_CODE_TAKE_PICS_UPLOAD_IMAGES ignored");
            }
        }
    }

    /**
     * Runs the view model's backend tasks and loads the web view when they finish. initWebView is
     * true on first launch and false from switchHost, where the view is already configured. On
     * error a modal's OK button calls this again with the same flag, retrying until the tasks
     * succeed.
     */
    private void initBackendTasksAndLoadWebView(final boolean initWebView) {
        mViewModal.initAppBackendTasks(new IAppBackendTasks() {

            @Override
            public void initAppBackendTasksCompleted() {
                // Posting to the view keeps all WebView calls on the UI thread, whichever thread
                // the completion arrives on.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (initWebView) {
                            initWebView(mWebView, mJSInterfacePrimaryWebView);
                        }

                        // use getPNDeeplinkUrlToLoad and host in settings to determine what
                        // url to load
                        String urlToLoad = mViewModal.getHost();
                        String deeplinkUrlToLoad = MainViewModal.getPNDeeplinkUrlToLoad();
                        if (deeplinkUrlToLoad != null) {
                            // The deep link is cleared before use, so later reloads and retries go
                            // back to the host.
                            MainViewModal.setPNDeeplinkUrlToLoad(null);
                            // a deep link off the host and the white list opens outside, as a link does
                            if (!new WebClient().shouldOverrideUrlLoading(mWebView, deeplinkUrlToLoad)) {
                                urlToLoad = deeplinkUrlToLoad;
                            }
                        }

                        loadHost(urlToLoad);
                    }
                });

            }

            @Override
            public void initAppBackendTasksError(int code) {
                // Ask user to try again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showModal("An error occurred. Will try again. (" + code +  ")", new AlertResult() {
                            @Override
                            public void callback() {
                                initBackendTasksAndLoadWebView(initWebView);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Looks the views up by id on every call, so a view swapped in after a renderer crash is
     * picked up. Each call also configures the view again with a fresh JSInterfaceSecondWebView.
     * The panel slides in from the right over 600 ms, and the mSecondWebViewIsShowing flag is set
     * only once the runnable runs on the UI thread.
     */
    @Override
    public void showSecondWebView(final String url) {
        if (mSecondWebViewIsShowing) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View secondWebViewFrame = findViewById(R.id.second_web_view_frame);
                mSecondWebView = findViewById(R.id.second_web_view);
                initWebView(mSecondWebView, new JSInterfaceSecondWebView(mSecondWebView, MainActivity.this, mViewModal));

                float width = secondWebViewFrame.getWidth();
                // Starts one frame width to the right and ends at zero; a 1080 px wide frame
                // slides in from x = 1080 to x = 0.
                TranslateAnimation openMotion = new TranslateAnimation(width, 0, 0, 0);
                openMotion.setDuration(600);
                // Keeps the frame at its end position after the animation instead of snapping
                // back.
                openMotion.setFillAfter(true);
                secondWebViewFrame.startAnimation(openMotion);

                mSecondWebView.loadUrl(url);
                secondWebViewFrame.setVisibility(View.VISIBLE);
                mSecondWebViewIsShowing = true;
            }
        });
    }

    /**
     * Slides the frame out to the right and hides it. The second view is neither cleared nor
     * destroyed, so its page stays loaded until the next show.
     */
    @Override
    public void dismissSecondWebView() {
        if (!mSecondWebViewIsShowing) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View secondWebViewFrame = findViewById(R.id.second_web_view_frame);
                float width = secondWebViewFrame.getWidth();

                TranslateAnimation closeMotion = new TranslateAnimation(0, width, 0, 0);
                closeMotion.setDuration(600);
                secondWebViewFrame.startAnimation(closeMotion);

                secondWebViewFrame.setVisibility(View.INVISIBLE);
                mSecondWebViewIsShowing = false;
            }
        });
    }

    /**
     * Reports through jrSelbetix_print_second_webview_callback. If the second view was never
     * created, the callback gets error code 0. Otherwise it prints whatever that view last loaded,
     * even while the panel is hidden, and sends status ok as soon as the system print dialog is
     * started, not when printing ends.
     */
    @Override
    public void printSecondWebView() {
        if (mSecondWebView == null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript("javascript:jrSelbetix_print_second_webview_callback({\"error\":\"second webview not visible (0)\"});", null);
                }
            });
            return;
        }

        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                PrintDocumentAdapter printAdapter = mSecondWebView.createPrintDocumentAdapter("document");
                printManager.print("document", printAdapter, new PrintAttributes.Builder().build());

                mWebView.evaluateJavascript("javascript:jrSelbetix_print_second_webview_callback({\"status\":\"ok\"});", null);
            }
        });
    }

    /**
     * The print itself is deferred: onPageFinished sees the flag once the URL has loaded and calls
     * doAutoPrintSecondWebView. If the panel is already showing, showSecondWebView returns without
     * loading, and the flag stays set until the second view next finishes a page.
     */
    @Override
    public void autoPrintSecondWebView(String url) {
        mDoSecondWebViewAutoPrint = true;
        showSecondWebView(url);
    }

    /**
     * Wraps the second view's print adapter in PrintAdapterWrapper with this activity as its
     * IPrintAdapterOnFinish. A missing view reports error code 1 to the page and clears the
     * auto-print flag at once.
     */
    public void doAutoPrintSecondWebView() {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        if (mSecondWebView != null) {
            mSecondWebView.post(new Runnable() {
                @Override
                public void run() {
                    PrintDocumentAdapter printAdapter = mSecondWebView.createPrintDocumentAdapter("auto-print-doc");
                    PrintAdapterWrapper printAdapterWrapper = new PrintAdapterWrapper(printAdapter, MainActivity.this);
                    printManager.print("auto-print-doc", printAdapterWrapper, new PrintAttributes.Builder().build());
                }
            });

        } else {
            mWebView.evaluateJavascript("javascript:jrSelbetix_auto_print_second_webview_callback({\"error\":\"second webview not visible (1)\"});", null);
            mDoSecondWebViewAutoPrint = false;
        }
    }

    /**
     * Ends an auto-print. If the panel is still open it closes it and reports ok; otherwise it
     * reports error code 2. In both cases it clears the flag so the next page finish does not
     * print again.
     */
    @Override
    public void printAdapterOnFinish() {
        if (mSecondWebView != null && mSecondWebViewIsShowing) {
            dismissSecondWebView();
            mWebView.evaluateJavascript("javascript:jrSelbetix_auto_print_second_webview_callback({\"ok\":\"1\"});", null);
        } else {
            mWebView.evaluateJavascript("javascript:jrSelbetix_auto_print_second_webview_callback({\"error\":\"second webview not visible (2)\"});", null);
        }
        mDoSecondWebViewAutoPrint = false;
    }

    @Override
    public void cleanupCachedFiles() {
        // Uses the same directory choice as createImageFile, so leftover camera temp files are
        // removed. Only the directory's direct entries are deleted, failures are ignored, and
        // non-empty subdirectories survive.
        File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? getExternalCacheDir() : getCacheDir();
        if (dir != null) {
            File[] cFiles =  dir.listFiles();
            if (cFiles != null) {
                for (File file : cFiles) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void clearCache() {
        // Posted to the UI thread; true also removes the disk cache, and clearing history stops
        // Back from returning to pages loaded before.
        mWebView.post(() -> {
            mWebView.clearCache(true);
            mWebView.clearHistory();
        });
    }


    /**
     * removeAllCookies(null) runs asynchronously without a completion callback; the final flush
     * writes the cookie store's current state to disk.
     */
    @Override
    public void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager syncManager = CookieSyncManager.createInstance(this);
        syncManager.startSync();

        CookieManager.getInstance().removeAllCookies(null);
        cookieManager.removeSessionCookie();
        syncManager.stopSync();

        CookieManager.getInstance().flush();
    }

    @Override
    public JSInterfacePrimaryWebView getJavaScriptInterface() {
        return mJSInterfacePrimaryWebView;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Records the URL in Net.host, which renderer recovery reloads, in the view model and under
     * the persisted key "host". It then loads the URL with three client headers; loadUrl sends
     * extra headers only with this request, not with later navigations. The history-clear flag is
     * set first, so once the page finishes Back cannot return to earlier pages.
     */
    @Override
    public void loadHost(final String host) {
        Net.host = host;
        mViewModal.setHost(host);
        mViewModal.setKey(this, "host", host);
        mWebView.post(() -> {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("xclientplatform", "android");
            extraHeaders.put("xclienttype", MainViewModal.deviceType);
            extraHeaders.put("xclientversion", BuildConfig.VERSION_NAME);

            // Clear the history once this page has finished loading.
            mClearHistoryOnPageFinished = true;
            mWebView.loadUrl(host, extraHeaders);
        });
    }

    @Override
    public void switchHost(final String host, final String appProfileId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a host starting with "http:" changes the static protocol; an https host
                // leaves the current value as it is.
                if (host.startsWith("http:")) {
                    MainViewModal.webViewProtocol = "http://";
                }

                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // clearCache posts its own runnable, so the cache and history are cleared
                        // after this runnable ends.
                        clearCache();
                        // The splash path is appended here, so a host H is stored as H followed by
                        // /pz/splash and becomes the default URL to load.
                        mViewModal.setHost(host + "/pz/splash");
                        mViewModal.setAppProfileId(appProfileId);

                        String appUniqueId = mViewModal.getKey(MainActivity.this, "appUniqueId");
                        // Rebuilt with the new profile id and the stored unique id, so requests
                        // from here on identify the new profile.
                        String webViewUserAgent = getWebViewUserAgent(mViewModal.getAppProfileId(), appUniqueId);
                        mWebView.getSettings().setUserAgentString(webViewUserAgent);

                        initBackendTasksAndLoadWebView(false);
                    }
                });
            }
        });
    }

    /**
     * Dismissing first prevents a leaked dialog window; the primary view is destroyed before the
     * activity finishes its own teardown.
     */
    @Override
    public void onDestroy() {
        dismissDialog();
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Tells the page the app went to the background through a global script function it is
     * expected to define.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mWebView != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript("javascript:jrSelbetix_app_moved_to_background();", null);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The null check keeps the receiver from being registered twice. On API 33 and above,
     * registerReceiver needs an explicit export flag. Resuming the primary view undoes the pause
     * in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPushNotificationShowToastReceiver == null) {
            mPushNotificationShowToastReceiver = new PushNotificationShowToastReceiver();
            mPushNotificationShowToastReceiver.setActivity(MainActivity.this);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(mPushNotificationShowToastReceiver, new IntentFilter(PN_TOAST_INTENT), Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(mPushNotificationShowToastReceiver, new IntentFilter(PN_TOAST_INTENT));
                }
            } catch (Exception e) {
                Log.d("PAW", Objects.requireNonNull(e.getLocalizedMessage(), "exception was null"));
            }
        }
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * The receiver is unregistered and nulled so the next onResume registers a new one, which
     * means toast broadcasts are handled only while the activity is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mPushNotificationShowToastReceiver != null) {
                unregisterReceiver(mPushNotificationShowToastReceiver);
                mPushNotificationShowToastReceiver = null;
            }
        } catch (Exception e) {
            Log.d("PAW", Objects.requireNonNull(e.getLocalizedMessage(), "exception was null"));
        }
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // set active web view
        WebView view = mSecondWebViewIsShowing ? mSecondWebView : mWebView;
        if (view == null) return;

        // Back works in this order: leave fullscreen video, go back in the active view's history,
        // then send the task to the background from the primary view or close the second panel.
        // moveTaskToBack keeps the activity alive instead of finishing it.
        if (mFullscreenView != null) {
            mWebChromeClient.onHideCustomView();
        } else if (view.canGoBack()) {
            view.goBack();
        } else if (!mSecondWebViewIsShowing) {
            moveTaskToBack(true);
        } else {
            dismissSecondWebView();
        }
    }

    // Delivers the file chooser result (camera photo or picked files) back to the web view.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Holds the exception that, if reached, is logged to the backend as CRI at the end.
        Exception error = null;

        if (requestCode == REQ_CODE_INPUT_FILE_REQUEST && mFilePathCallback != null) {
            if (resultCode == RESULT_OK) {
                // A camera capture writes into the temp file, so a non-zero length means the photo
                // was taken. An empty file is deleted and the result is then taken from the intent
                // data instead.
                boolean isFileNew = false;
                try {
                    String filename = mCameraPhotoPath.replace("file:", "");
                    File fileTest = new File(filename);
                    isFileNew = fileTest.length() > 0;
                    if (!isFileNew) fileTest.delete();
                } catch (Exception e) {
                    // Any exception while probing the photo file ends the request by handing null
                    // to the page.
                    try {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                        return;
                    } catch (Exception e2) {
                        error = e2;
                    }
                }

                if (error == null) {
                    try {
                        if (isFileNew) {
                            // A 2 MB photo in the temp file is delivered as the single "file:" URI
                            // saved in mCameraPhotoPath.
                            Uri[] imagefileUri = new Uri[]{Uri.parse(mCameraPhotoPath)};
                            mFilePathCallback.onReceiveValue(imagefileUri);
                        } else if (data != null) {
                            ClipData clipData = data.getClipData();
                            String dataString = data.getDataString();

                            // A single pick arrives as the data string; picking several files,
                            // allowed by EXTRA_ALLOW_MULTIPLE, arrives as ClipData with one URI
                            // per item.
                            if (clipData == null && dataString != null) {
                                Uri[] fileUri = new Uri[]{Uri.parse(dataString)};
                                mFilePathCallback.onReceiveValue(fileUri);
                            } else if (clipData != null) {
                                int count = clipData.getItemCount();
                                Uri[] imagefileUriArray = new Uri[count];
                                for (int i = 0; i < count; i++) {
                                    imagefileUriArray[i] = clipData.getItemAt(i).getUri();
                                }
                                mFilePathCallback.onReceiveValue(imagefileUriArray);
                            }
                        } else {
                            mFilePathCallback.onReceiveValue(null);
                        }

                        mFilePathCallback = null;
                        return;
                    } catch (Exception e) {
                        error = e;
                    }
                }
            } else {
                // A cancelled or failed chooser still answers the callback with null, so the file
                // input can be used again.
                try {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                    return;
                } catch (Exception e) {
                    error = e;
                }
            }

            // Reached only when handing the value to the callback itself threw.
            LinkedHashMap<String, String> errorData = Util.getErrorData("onActivityResultError", error);
            mViewModal.sendLogMessage(this, "CRI", errorData);
        }
    }


    /**
     * Skipped while the activity is finishing. The callback runs after the dialog is dismissed,
     * and only if the activity has not been destroyed in the meantime.
     */
    private void showModal(String error, final AlertResult alertResult) {
        if (isFinishing()) return;

        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setTitle("error");
        mAlertDialog.setMessage(error);
        mAlertDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                "OK",
                (dialog, which) -> {
                    if (isDestroyed()) return;
                    dismissDialog();
                    alertResult.callback();
                }
        );
        mAlertDialog.show();
    }

    /**
     * Same error dialog without a follow-up action; OK only dismisses it.
     */
    private void showModal(String error) {
        if (isFinishing()) return;

        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setTitle("error");
        mAlertDialog.setMessage(error);
        mAlertDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                "OK",
                (dialog, which) -> {
                    if (isDestroyed()) return;
                    dismissDialog();
                }
        );
        mAlertDialog.show();
    }

    private void dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Appends client fields to the default agent. With profile p1, phone device, version V and
     * unique id u9, the result is the original agent followed by
     * ";app_profile_id=p1;client_platform=android;client_type=phone;client_version=V;app_unique_id=u9".
     * A null unique id leaves out the last pair.
     */
    public static String getWebViewUserAgent(String appProfileId, String uniqueId) {
        String userAgent = ";app_profile_id=" + appProfileId + ";client_platform=android;client_type=" + MainViewModal.deviceType + ";client_version=" + BuildConfig.VERSION_NAME;
        if (uniqueId != null) userAgent += ";app_unique_id=" + uniqueId;
        return originalWebViewUserAgent + userAgent;
    }


    /**
     * Configures any WebView the same way, whether the primary view, the second view or a view
     * rebuilt after a crash. It sets the custom agent, JavaScript, pinch zoom without on-screen
     * buttons, and no file or content access. Each call installs a new WebClient and a new chrome
     * client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView thisWebView, Object jsInterface) {

        String uniqueId = mViewModal.getKey(MainActivity.this, "appUniqueId");
        String webViewUserAgent = getWebViewUserAgent(mViewModal.getAppProfileId(), uniqueId);

        thisWebView.getSettings().setSafeBrowsingEnabled(false);
        thisWebView.getSettings().setUserAgentString(webViewUserAgent);
        thisWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        thisWebView.getSettings().setJavaScriptEnabled(true);
        thisWebView.getSettings().setBuiltInZoomControls(true);
        thisWebView.getSettings().setDisplayZoomControls(false);
        // File URLs and content URIs cannot be loaded, and file pages cannot reach other origins.
        thisWebView.getSettings().setAllowFileAccess(false);
        thisWebView.getSettings().setAllowContentAccess(false);

        thisWebView.getSettings().setSavePassword(false);
        thisWebView.clearFormData();
        thisWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        thisWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Disable overscroll
        thisWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // Lays the page out at its viewport width and zooms out so the whole width fits on screen.
        thisWebView.getSettings().setLoadWithOverviewMode(true);
        thisWebView.getSettings().setUseWideViewPort(true);

        // Each view gets its own WebClient, so errorModalShowing is tracked separately for each
        // view.
        thisWebView.setWebViewClient(new WebClient());

        mWebChromeClient = new TheWebChromeClient();
        thisWebView.setWebChromeClient(mWebChromeClient);

        // Exposed to page script as window._nb; only methods marked as JavaScript interfaces can
        // be called from the page.
        thisWebView.addJavascriptInterface(jsInterface, "_nb");
    }

    /**
     * Routes navigation, finishes page loads, turns main-frame failures into a retry modal and
     * rebuilds views whose renderer is gone. errorModalShowing stops a burst of failures from
     * stacking dialogs until OK is tapped.
     */
    private class WebClient extends WebViewClient {
        private boolean errorModalShowing = false;

        /**
         * Returns false to keep a URL in the view and true once it has been handed to another app.
         * With view model host app.test, https links to app.test stay. Links on http, or to
         * another host such as cdn.app.test, go out unless a whitelist entry matches. The
         * whitelist check does not require https.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String domain = mViewModal.getUriHost();
            Uri parsedUrl = Uri.parse(url);
            String urlHost = parsedUrl.getHost();

            // urls on the app host or in the white list stay in the web view
            boolean shouldAllowInWebView = domain != null
                    && "https".equalsIgnoreCase(parsedUrl.getScheme())
                    && (domain.equalsIgnoreCase(urlHost) || domain.equalsIgnoreCase(parsedUrl.getAuthority()));
            boolean urlInDomainWhiteList = false;
            for (int i = 0; i < mViewModal.whiteListDomains.size(); i++) {
                if (hostMatchesDomain(urlHost, mViewModal.whiteListDomains.get(i))) {
                    urlInDomainWhiteList = true;
                }
            }

            if (shouldAllowInWebView || urlInDomainWhiteList) {
                return false;
            } else {
                try {
                    // Opens the URL in whatever app handles ACTION_VIEW; if none can, the failure
                    // is shown as a modal and true is still returned, so the view stays where it
                    // is.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    showModal(getString(R.string.open_url_intent_failed));
                }
                return true;
            }
        }

        /**
         * Case-insensitive suffix match on label boundaries. Entry site.test matches site.test and
         * a.site.test but not badsite.test. Entry .site.test matches a.site.test and site.test
         * itself. A null host, as from mailto links, never matches.
         */
        private boolean hostMatchesDomain(String host, String domain) {
            if (host == null || domain == null || domain.isEmpty()) return false;
            String h = host.toLowerCase(Locale.ROOT);
            String d = domain.toLowerCase(Locale.ROOT);
            if (d.startsWith(".")) {
                return h.endsWith(d) || h.equals(d.substring(1));
            }
            return h.equals(d) || h.endsWith("." + d);
        }

        /**
         * Blank pages are skipped so the about:blank loaded by handleError does not run auto-print
         * or clear history. For the second view, a recorded error or a pending auto-print returns
         * early. Otherwise a finish from either view clears the primary view's history while the
         * flag is set.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Ignore blank pages.
            if (url.equals("about:blank")) return;


            if (view.equals(mSecondWebView)) {
                if (mSecondWebViewHadLoadError) {
                    mSecondWebViewHadLoadError = false;
                    return;
                }

                if (mDoSecondWebViewAutoPrint) {
                    doAutoPrintSecondWebView();
                    return;
                }
            }

            // Clear the history once the requested page has finished loading.
            if (mClearHistoryOnPageFinished) {
                mWebView.clearHistory();
                mClearHistoryOnPageFinished = false;
            }
        }

        /**
         * Only main-frame failures count. Hosts containing either of the two analytics strings are
         * ignored, and ERROR_UNKNOWN is only logged without a modal.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            if (!request.getUrl().getHost().contains("googletagmanager.com")
                    && !request.getUrl().getHost().contains("www.google-analytics.com")) {
                int code = error.getErrorCode();
                if (code == WebViewClient.ERROR_UNKNOWN) {
                    Log.d("PAW", "warning, WebClient reported ERROR_UNKNOWN");
                    return;
                }
                handleError(view, code);
            }
        }

        /**
         * Older overload: every failure it reports goes to handleError, with no main-frame or host
         * filtering.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(view, errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Only 502 and 503 on the main frame count as failures; the cache is cleared first so a
         * retry does not serve a stored copy. Other statuses, such as 404, are left as page
         * content.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (!request.isForMainFrame()) return;
            int statusCode = errorResponse.getStatusCode();
            if (statusCode == 503 || statusCode == 502) {
                clearCache();
                handleError(view, statusCode);
            }
        }

        /**
         * Shows at most one modal per client at a time. It stops the failing view and blanks it,
         * then shows the message with its code, so code -2 reads as the url_failed_loading text
         * followed by (-2). OK closes the second panel if that panel failed; otherwise it reloads
         * the view model's host.
         */
        private void handleError(final WebView view, int errorCode) {
            if (errorModalShowing) return;

            if (view.equals(mSecondWebView)) {
                mSecondWebViewHadLoadError = true;
            }

            view.stopLoading();
            view.loadUrl("about:blank");

            String msg = getString(R.string.url_failed_loading) + " (" + errorCode +  ")";
            errorModalShowing = true;
            showModal(msg, () -> {
                // Dismiss the second web view if the error was there, otherwise reload the host url
                if (mSecondWebView != null && mSecondWebView.equals(view) && mSecondWebViewIsShowing) {
                    dismissSecondWebView();
                } else {
                    loadHost(mViewModal.getHost());
                }

                errorModalShowing = false;
            });
        }

        /**
         * Returning true tells the system the loss was handled, so the app process is not killed.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            String urlUserWasOn = view.getUrl();
            // A lost second view is replaced with a fresh WebView that has the same id and layout
            // parameters, so the next showSecondWebView finds and configures the new one.
            if (view.equals(mSecondWebView)) {
                dismissSecondWebView();

                ViewGroup webViewContainer = findViewById(R.id.second_web_view_frame);
                webViewContainer.removeView(mSecondWebView);
                // a fresh view under the same id, for the next showSecondWebView
                WebView freshSecondWebView = new WebView(MainActivity.this);
                freshSecondWebView.setId(R.id.second_web_view);
                webViewContainer.addView(freshSecondWebView, mSecondWebView.getLayoutParams());
                mSecondWebView.destroy();
                mSecondWebView = null;

                showModal(getString(R.string.webview_renderer_gone));
                return true;
            }

            if (view.equals(mWebView)) {
                ViewGroup webViewContainer = findViewById(R.id.content_frame);
                webViewContainer.removeView(mWebView);
                mWebView.destroy();
                mWebView = null;
            }

            // Inflating a new activity_main replaces every view in the activity, including the
            // second frame and the fullscreen container; the new primary view then gets a new JS
            // interface, setup and context menu.
            View activityMainLayout = getLayoutInflater().inflate(R.layout.activity_main, null, false);
            mWebView = activityMainLayout.findViewById(R.id.web_view);
            setContentView(activityMainLayout);
            mJSInterfacePrimaryWebView = new JSInterfacePrimaryWebView(mWebView, MainActivity.this, mViewModal);
            initWebView(mWebView, mJSInterfacePrimaryWebView);
            registerForContextMenu(mWebView);

            // After a real crash, or when the URL is unknown, it reloads Net.host, tells the user
            // and logs the event to the backend as MAJ. Otherwise, when the system ended the
            // renderer, the user's page is reloaded without any message.
            if (detail.didCrash() || urlUserWasOn == null) {
                loadHost(Net.host);

                showModal(getString(R.string.webview_renderer_gone));

                String url = urlUserWasOn == null ? "was null" : urlUserWasOn;
                LinkedHashMap<String, String> errorData = Util.getErrorData("WebView-Renderer-Gone");
                errorData.put("url", url);
                errorData.put("didCrash", "1");
                mViewModal.sendLogMessage(getActivity(), "MAJ", errorData);
            } else {
                // Reload the url the user was on.
                mWebView.loadUrl(urlUserWasOn);
            }

            return true;
        }
    }

    /**
     * Handles fullscreen video, the page's file inputs and console output for the web views it is
     * attached to.
     */
    private class TheWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is allowed; a second request is ended at once through its
            // callback.
            if (mFullscreenView != null) {
                // If a view already exists then immediately terminate the new one
                callback.onCustomViewHidden();
                return;
            }
            mFullscreenView = view;
            mCustomViewCallback = callback;
            // The current orientation is saved so onHideCustomView can restore it.
            mOriginalOrientation = getRequestedOrientation();
            mFullscreenContainer = findViewById(R.id.fullscreenContainer);
            mFullscreenContainer.addView(view);
            mWebView.setVisibility(View.GONE);
            mFullscreenContainer.setVisibility(View.VISIBLE);
            enterFullScreen();
        }

        /**
         * Hides the status and navigation bars in sticky immersive mode and switches the decor
         * background to the fullscreen colour.
         */
        private void enterFullScreen() {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),(v, insets) -> {
                v.setBackgroundColor(getResources().getColor(R.color.fullscreenBackground, null));
                return insets;
            });
        }


        @Override
        public void onHideCustomView() {
            // A no-op unless a custom view is showing, which also makes repeated calls from Back
            // harmless.
            if (mFullscreenView == null) return;

            exitFullScreen();
            mFullscreenContainer.setVisibility(View.GONE);
            mFullscreenContainer.removeView(mFullscreenView);
            mFullscreenView = null;
            mWebView.setVisibility(View.VISIBLE);

            // Restores the orientation and the normal background listener that were in place
            // before fullscreen.
            setRequestedOrientation(mOriginalOrientation);
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
                v.setBackgroundColor(getResources().getColor(R.color.customAppBackground, null));
                return insets;
            });

            // The system callback is told only once, and is then cleared so a repeat call cannot
            // notify it again.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
        }

        private void exitFullScreen() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        /**
         * Storage or media permissions must be granted before a chooser opens. If any is missing,
         * they are requested along with CAMERA and false is returned, so this callback is not kept
         * and the page must open its file input again. A missing camera permission alone does not
         * block the chooser; it only leaves out the camera option.
         */
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            int permissionCamera = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);
            List<String> perms = new ArrayList<String>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                int permissionReadStorage = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionWriteStorage = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionReadStorage != PackageManager.PERMISSION_GRANTED || permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
                    perms.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    perms.add(android.Manifest.permission.CAMERA);
                    requestPerms(perms, REQ_CODE_TAKE_PICS_UPLOAD_IMAGES);
                    return false;
                }
            } else {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(android.Manifest.permission.READ_MEDIA_IMAGES);
                    perms.add(android.Manifest.permission.CAMERA);
                    requestPerms(perms, REQ_CODE_TAKE_PICS_UPLOAD_IMAGES);
                    return false;
                }
            }

            // Double check that we don't have any existing callbacks
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no app able to handle image capture, no chooser opens and false is returned.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    Log.e("PZL", "Unable to create Image File", e);
                    // When the temp file cannot be created, the user sees an error and the
                    // callback is answered with null.
                    showModal("Sorry but we experienced an error launching the camera.");
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                    return false;
                }

                // Continue only if the File was successfully created
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                // The camera writes through a content URI from the app's FileProvider, whose
                // authority is the application id plus ".fileprovider".
                Uri photoUri = FileProvider.getUriForFile(getBaseContext(), BuildConfig.APPLICATION_ID + ".fileprovider", photoFile);
                // Grants write access to this URI for a fixed camera package only; other camera
                // apps rely on the access the intent carries.
                grantUriPermission("com.android.camera", photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                String[] types = replaceMimeName(fileChooserParams.getAcceptTypes());
                if (types.length > 0) {
                    contentSelectionIntent.setType(types[0]);
                    if (types.length > 1) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                    }
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                // Only offer the camera intent when camera permission is granted.
                if (permissionCamera == PackageManager.PERMISSION_GRANTED) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                }

                // The result comes back in onActivityResult under REQ_CODE_INPUT_FILE_REQUEST,
                // which tells a camera capture from picked files.
                MainActivity.this.startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), REQ_CODE_INPUT_FILE_REQUEST);

                return true;
            }
            return false;
        }

        /**
         * Maps accepted file extensions to mime types; unknown entries are dropped.
         */
        public String[] replaceMimeName(String[] mimeTypes) {
            List<String> mimeTypeList = new ArrayList<>();
            for (String mimeType : mimeTypes) {
                switch (mimeType){
                    // image
                    case "image/*": mimeTypeList.add("image/*");break;
                    case ".jpg":
                    case ".jpeg":
                    case ".jpe":
                    case ".jfif":
                    case ".jfi":
                    case ".png":
                    case ".gif":
                    case ".bmp":
                    case ".webp":
                    case ".heic":
                    case ".heif": mimeTypeList.add("image/"+ new StringBuilder(mimeType).deleteCharAt(0));break;


                    // documents
                    case ".pdf": mimeTypeList.add("application/pdf");break;
                    case ".pages": mimeTypeList.add("application/vnd.apple.pages");break;

                    case ".doc": mimeTypeList.add("application/msword");break;
                    case ".docx": mimeTypeList.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");break;
                    case ".csv": mimeTypeList.add("text/csv");break;

                    case ".rtf": mimeTypeList.add("application/rtf");break;

                    case ".xls": mimeTypeList.add("application/vnd.ms-excel");break;

                    case ".txt": mimeTypeList.add("text/plain");break;

                    // video
                    case ".mp4": mimeTypeList.add("video/mp4");break;

                }
            }
            // Order and duplicates from the accept list are kept.
            return mimeTypeList.toArray(new String[0]);
        }

        private File createImageFile() throws IOException {
            // Uses the same directory as cleanupCachedFiles, so leftover capture files are removed
            // there. The file name is "paw." plus a random part plus ".jpg".
            File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? getExternalCacheDir() : getCacheDir();
            return File.createTempFile("paw.", ".jpg", dir);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true suppresses the default console logging.
            return true;
        }
    }

    /**
     * Requests the permissions asynchronously and answers any callback still pending with null.
     * The callback passed to the current onShowFileChooser has not been stored yet, so it is not
     * the one answered here.
     */
    private void requestPerms(List<String> list, int requestCode) {
        ActivityCompat.requestPermissions(MainActivity.this, list.toArray(new String[0]), requestCode);

        if (mFilePathCallback != null) { mFilePathCallback.onReceiveValue(null); }
    }
}

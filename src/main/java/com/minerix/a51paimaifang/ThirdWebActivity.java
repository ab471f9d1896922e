/*
 * Shows a url passed in the launching intent, either inside this activity's WebView or by handing
 * it to another app. onCreate sorts the url by its "beweb" extra and its file suffix. A remote pdf
 * is wrapped in the bundled pdf.js viewer page, and an office file is wrapped in the online office
 * viewer. Urls that should open elsewhere go to downloadByBrowser, which finishes the activity.
 * Urls shown in the WebView post a "loading" toast through handler, and the page title arriving
 * later posts the message that cancels it.
 */
package com.minerix.a51paimaifang;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ThirdWebActivity extends AppCompatActivity {
    private WebView wvPage = null;
    Toast toast = null;
    /**
     * Copy of the "beweb" extra, kept so onKeyDown lets the back key walk WebView history only for
     * plain web pages.
     */
    boolean gBeWeb = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_web);

        // 获取首页传递过来的url
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String dynamicurl = bundle.getString("url");
        // Bundle.getBoolean returns false when "beweb" is missing, so such a url is treated as a
        // file.
        Boolean beWeb = bundle.getBoolean("beweb");
        gBeWeb = beWeb;

        // 判断加载的url是html，还是pdf或office
        int flag = 0;  //网页
        int isPdf = 0; //非pdf，非office
        // flag 1 means open elsewhere and finish, flag 0 means load in the WebView; isPdf 1 marks
        // the pdf and office viewer pages that need file access below.
        if (! beWeb) {
            // The suffix can match anywhere in the url, query included, and only all-lowercase or
            // all-uppercase forms match. For example, an https url ending in ".PDF" goes to the
            // pdf.js viewer, while a ".pdf" path with no scheme fails isRemoteUrl and goes to
            // another app.
            if ((dynamicurl.indexOf(".pdf") != -1) || (dynamicurl.indexOf(".PDF") != -1)) {
                if (isRemoteUrl(dynamicurl)) {
                    flag = 0;  // 使用webview查看pdf
                    isPdf = 1; //pdf
                    // Uri.encode escapes the whole url, so its own "?" and "&" stay inside the
                    // viewer's single "file" parameter.
                    dynamicurl = "file:///android_asset/pdfjs/web/viewer.html?file=" + Uri.encode(dynamicurl);
                } else {
                    flag = 1; // 非网络地址的pdf使用第三方应用查看
                    isPdf = 0;
                }
            }
            else if (((dynamicurl.indexOf(".doc") != -1) || (dynamicurl.indexOf(".DOC") != -1)) ||
                    (dynamicurl.indexOf(".xls") != -1) || (dynamicurl.indexOf(".XLS") != -1) ||
                    (dynamicurl.indexOf(".ppt") != -1) || (dynamicurl.indexOf(".PPT") != -1)) {
                // indexOf(".doc") also matches ".docx", and the same holds for ".xls" and ".ppt",
                // so those formats take this branch too.
                flag = 0;  // 使用webview查看office
                isPdf = 1; //office
                // The office source url is encoded, so any query string in it stays part of the
                // "src" parameter instead of merging into the viewer's own query.
                dynamicurl = "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(dynamicurl);
            }
            else {
                flag = 1; // 默认使用第三方浏览器查看html
                isPdf = 0; //非pdf，非office
            }
        } else {
            // beweb --- true
            if ((dynamicurl.indexOf("taobao.com") != -1) ||
                    (dynamicurl.indexOf("anjuke.com") != -1)) {
                flag = 1; // 使用第三方浏览器查看这些网站
                isPdf = 0; //非pdf，非office
            }
            else {
                // beWeb --- true
                flag = 0; // 默认使用webview查看html url
                isPdf = 0; // 非pdf，非office
            }
        }

        // Returning right after downloadByBrowser skips all WebView setup, so wvPage stays null on
        // this path.
        if (flag == 1) {
            downloadByBrowser(dynamicurl);
            return;
        }

        wvPage = findViewById(R.id.dtl_arround_map);

        // 设置webview属性
        WebSettings settings = wvPage.getSettings();

        settings.setUseWideViewPort(true); // 将图片调整到适合屏幕始终
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network and ignore cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不用缓存
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL); // 页面合适比例显示
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        if (isPdf != 0) {
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        // 设置webview的多个客户端
        wvPage.setWebChromeClient(new ThirdWebActivity.MyWebChromeClient());
        // The WebViewClient keeps clicked links inside this WebView, and the chrome client's title
        // callback dismisses the loading toast.
        wvPage.setWebViewClient(new ThirdWebActivity.MyWebViewClient());

        // 加载url指定的网页
        wvPage.loadUrl(dynamicurl);

        // 显示加载提示
        Message msg = Message.obtain();
        // what 1 tells handler to show msg.obj as a long toast, replacing any toast already shown.
        msg.what = 1;
        msg.obj = "加载中...";
        ThirdWebActivity.this.handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending toast messages so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only the http and https schemes count as remote; a bare path has a null scheme and gives
     * false.
     */
    private static boolean isRemoteUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Opens the url with ACTION_VIEW in whatever app handles it, and always finishes this activity
     * afterwards, whether or not an app was found.
     */
    private void downloadByBrowser(String url) {
        Intent intent = new Intent();
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        intent.setAction(Intent.ACTION_VIEW);
        // A url that no installed app views, such as a local path with no scheme, is refused with
        // a toast instead of crashing.
        try {
            ThirdWebActivity.this.startActivity(intent);
        } catch (ActivityNotFoundException | FileUriExposedException e) {
            Toast.makeText(getApplicationContext(), "没有可以打开此文件的应用！", Toast.LENGTH_SHORT).show();
        }
        ThirdWebActivity.this.finish();
    }


    //设置返回键动作
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes one page back only for beweb pages that have history; otherwise the default
        // handling closes the activity.
        if((keyCode == KeyEvent.KEYCODE_BACK) && wvPage.canGoBack() && gBeWeb) {
            wvPage.goBack();   //后退
            return true;    //已处理
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        //获取网页加载进度
        public void onProgressChanged(WebView view, int newProgress) {
            //newProgress 是一个范围在0到100之间的整数，表示页面加载的进度。当进度达到100时，表示页面加载完成。
            super.onProgressChanged(view, newProgress);
        }

        //设置网页标题
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i("WEBVIEW", "onReceivedTitle: " + title);
            Message msg = Message.obtain();
            // what 2 cancels the loading toast once the page has a title.
            msg.what = 2;
            ThirdWebActivity.this.handler.sendMessage(msg);
            ThirdWebActivity.this.setTitle(title);
        }
    }

    // 监听web变化
    class MyWebViewClient extends WebViewClient {
        // 在当前webview中加载点击的链接
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // Returning true without loading cancels links to local files and content providers.
            // Every other link is loaded in this same WebView rather than in a browser.
            if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
                return true;
            }
            view.loadUrl(uri.toString());
            return true;
        }

        //在页面开始加载时回调
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view,url,favicon);
            Log.d("WebView","开始访问网页");
        }

        //在页面加载完成后回调
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);
            Log.d("WebView","访问网页结束");
        }
    }

    /**
     * Runs on the thread that created the activity and owns the one toast field, so a new loading
     * toast always cancels the previous one.
     */
    public Handler handler = new Handler() {
        // 接收消息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    break;
                case 1:

                    // 取消toast
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }

                    toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG);
                    toast.show();
                    break;
            }
        }
    };

}

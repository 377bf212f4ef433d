package com.bridavex.jmapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Records the requests the app sends through LocalApplication.httpUtils (decoded, after /v2/) and
 * waits until all of them are answered, or fails or answers chosen ones itself; scrolls lists to their end as a user would.
 */
public abstract class ListTestBase extends AppTestBase {

    protected final List<String> sent = new ArrayList<>();
    /** Requests whose path (after /v2/) starts with one of these fail as with no network. */
    protected final List<String> failing = new ArrayList<>();
    /** Requests whose path (after /v2/) starts with a key get its value as the server's answer. */
    protected final Map<String, String> answers = new HashMap<>();
    private int answered;

    @Before
    public void recordRequests() {
        LocalApplication.getInstance().httpUtils = new HttpUtils() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
                String full = params == null ? url : params.buildUrl(url);
                String path = URLDecoder.decode(full.substring(ConstantsUtil.SERVER_URL.length()), StandardCharsets.UTF_8);
                sent.add(path);
                String answer = answers.keySet().stream().filter(path::startsWith).findFirst().map(answers::get).orElse(null);
                if (answer != null || failing.stream().anyMatch(path::startsWith)) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        callBack.onStart();
                        answered++;
                        if (answer != null) {
                            callBack.onSuccess(new ResponseInfo<>((T) answer));
                        } else {
                            callBack.onFailure(new HttpException(0, "no network"), "no network");
                        }
                    });
                    return;
                }
                super.send(method, url, params, new RequestCallBack<T>() {
                    @Override
                    public void onSuccess(ResponseInfo<T> info) {
                        answered++;
                        callBack.onSuccess(info);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        answered++;
                        callBack.onFailure(error, msg);
                    }
                });
            }
        };
    }

    /** Runs the main looper until every request sent so far has been answered. */
    protected void settle() {
        waitFor(() -> answered == sent.size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String last() {
        return sent.get(sent.size() - 1);
    }

    /** Reports to the list's scroll listener that the end was reached and scrolling stopped. */
    protected void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        listener.onScroll(list, 1, count - 1, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    protected static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}

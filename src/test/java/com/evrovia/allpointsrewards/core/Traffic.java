/*
 * Records each backend call as its encoded path, then " -> ", then the response body. It does this
 * by adding an interceptor to a copy of the app's HTTP client and installing a proxy API component
 * that hands out that client and a Retrofit rebuilt on it. Only calls made through objects
 * obtained from the component after construction are recorded. to() filters the log by path
 * suffix.
 */
package com.evrovia.allpointsrewards.core;

import com.evrovia.allpointsrewards.di.AppComponent;
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** Watches the app's calls to the backend: "PATH -> response body", in order, through the app's own API client. */
public final class Traffic {
    /**
     * A copy-on-write list, so entries appended on the threads that run the calls can be iterated
     * by a test at the same time without a ConcurrentModificationException.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public Traffic() {
        AllPointRewardsApplication app = AllPointRewardsApplication.getInstance();
        AppComponent real = app.getApiClient();
        OkHttpClient client = real.getHttpClient().newBuilder().addInterceptor(chain -> {
            okhttp3.Response r = chain.proceed(chain.request());
            // peekBody copies at most 65536 bytes of the body without consuming it, so the
            // response returned below can still be read in full by the app.
            calls.add(chain.request().url().encodedPath() + " -> " + r.peekBody(1 << 16).string());
            return r;
        }).build();
        Retrofit retrofit = real.getRetrofit().newBuilder().client(client).build();
        // Only getHttpClient and getRetrofit are replaced. Every other method of the interface is
        // forwarded to the original component with its arguments.
        app.setApiClient((AppComponent) Proxy.newProxyInstance(AppComponent.class.getClassLoader(), new Class<?>[]{AppComponent.class},
                (p, m, a) -> m.getName().equals("getHttpClient") ? client : m.getName().equals("getRetrofit") ? retrofit : m.invoke(real, a)));
    }

    /** The responses to the calls whose path ends with the given text. */
    public List<String> to(String path) {
        List<String> out = new java.util.ArrayList<>();
        // Splits each entry at the first " -> ". The path before it is matched by suffix, and the
        // body after it, at offset 4 past the separator, is kept. For example,
        // "/api/SendNotificationToken -> {...}" yields "{...}" for to("SendNotificationToken").
        for (String c : calls) if (c.substring(0, c.indexOf(" -> ")).endsWith(path)) out.add(c.substring(c.indexOf(" -> ") + 4));
        return out;
    }
}

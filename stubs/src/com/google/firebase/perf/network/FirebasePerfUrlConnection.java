// Stand-in for Firebase Performance's URLConnection wrapper: hands the connection back unchanged (no traces are kept).
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}

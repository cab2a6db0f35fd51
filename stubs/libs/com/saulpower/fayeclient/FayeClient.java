/*
 * Stand-in for the Faye client library (com.saulpower.fayeclient), which no repository serves.
 * It speaks Bayeux to a Faye server over HTTP long-polling (JSON message arrays POSTed with
 * HttpURLConnection) instead of a WebSocket: handshake, subscription to one channel, a connect
 * loop on its own thread, publish and disconnect. Listener callbacks run on the given Handler.
 */
package com.saulpower.fayeclient;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FayeClient {

    public interface FayeListener {
        void connectedToServer();

        void disconnectedFromServer();

        void subscribedToChannel(String subscription);

        void subscriptionFailedWithError(String error);

        void messageReceived(JSONObject json);
    }

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "faye-client");
            t.setDaemon(true);
            return t;
        }
    };

    private final Handler mHandler;
    private final URI mUrl;
    private final String mChannel;
    private FayeListener mListener;
    // Handshake, subscribe, publish and disconnect run here in call order; the poll has its own thread.
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(DAEMON);
    private volatile String mClientId;
    private volatile boolean mConnected;

    public FayeClient(Handler handler, URI url, String channel) {
        mHandler = handler;
        mUrl = url;
        mChannel = channel;
    }

    public void setFayeListener(FayeListener listener) {
        mListener = listener;
    }

    public void connectToServer(final JSONObject extension) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnected) return;
                try {
                    JSONObject hs = new JSONObject();
                    hs.put("channel", "/meta/handshake");
                    hs.put("version", "1.0");
                    hs.put("supportedConnectionTypes", new JSONArray().put("long-polling"));
                    if (extension != null) hs.put("ext", extension);
                    JSONObject reply = send(hs).optJSONObject(0);
                    if (reply == null || !reply.optBoolean("successful")) {
                        notifyDisconnected();
                        return;
                    }
                    mClientId = reply.optString("clientId");
                    mConnected = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.connectedToServer();
                        }
                    });

                    JSONObject sub = message("/meta/subscribe");
                    sub.put("subscription", mChannel);
                    if (extension != null) sub.put("ext", extension);
                    final JSONObject subReply = send(sub).optJSONObject(0);
                    final boolean ok = subReply != null && subReply.optBoolean("successful");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                mListener.subscribedToChannel(mChannel);
                            } else {
                                mListener.subscriptionFailedWithError(subReply == null ? "no answer" : subReply.optString("error"));
                            }
                        }
                    });
                    if (ok) DAEMON.newThread(mPoll).start();
                } catch (IOException | JSONException e) {
                    mConnected = false;
                    notifyDisconnected();
                }
            }
        });
    }

    public void disconnectFromServer() {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) return;
                mConnected = false;
                try {
                    send(message("/meta/disconnect"));
                } catch (IOException | JSONException e) {
                    // the server drops the client anyway once its poll ends
                }
                notifyDisconnected();
            }
        });
    }

    public void publish(final JSONObject message, final JSONObject extension) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject pub = message(mChannel);
                    pub.put("data", message);
                    if (extension != null) pub.put("ext", extension);
                    send(pub);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The connect loop: each /meta/connect is held by the server until messages arrive or its
     * timeout passes; every non-meta message in the answer goes to the listener.
     */
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            final String clientId = mClientId;
            while (mConnected && clientId.equals(mClientId)) {
                try {
                    JSONObject connect = message("/meta/connect");
                    connect.put("connectionType", "long-polling");
                    JSONArray replies = send(connect);
                    for (int i = 0; i < replies.length() && mConnected; i++) {
                        JSONObject m = replies.getJSONObject(i);
                        if (m.optString("channel").equals("/meta/connect")) {
                            if (!m.optBoolean("successful")) throw new IOException(m.optString("error"));
                        } else if (m.has("data")) {
                            final JSONObject data = m.getJSONObject("data");
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.messageReceived(data);
                                }
                            });
                        }
                    }
                } catch (IOException | JSONException e) {
                    if (mConnected && clientId.equals(mClientId)) {
                        mConnected = false;
                        notifyDisconnected();
                    }
                }
            }
        }
    };

    private JSONObject message(String channel) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("channel", channel);
        m.put("clientId", mClientId);
        return m;
    }

    private JSONArray send(JSONObject message) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) mUrl.toURL().openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(new JSONArray().put(message).toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            return new JSONArray(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    private void notifyDisconnected() {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.disconnectedFromServer();
            }
        });
    }

    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) r.run();
            }
        });
    }
}

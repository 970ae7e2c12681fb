/*
 * Fetches a string, bitmap or byte array over HTTP, on a new background thread per request, and
 * hands the result back to a listener through the application's handler. The listener's interface
 * picks what to download. An activity indicator in the fragment's view spins from the start of
 * each fetch until it ends. Indicator updates are posted through the same handler and are skipped
 * once the view is gone or the fragment is detached.
 */
package jp.minodex.core.fragment;

import android.graphics.Bitmap;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.talsaren.pref.bousai.R;

public class NetFragment extends OverlayFragment implements NetFragmentInterface {

    public static NetFragment newInstance() {
        return new NetFragment();
    }

    /**
     * Base callback; any exception thrown while fetching, including a failed HTTP call, reaches
     * onFailed through the handler.
     */
    public interface Listener {
        void onFailed(Exception e);
    }

    public interface StringListener extends Listener {
        void onSucceeded(String string);
    }

    public interface BitmapListener extends Listener {
        void onSucceeded(Bitmap bitmap);
    }

    public interface ByteArrayListener extends Listener {
        void onSucceeded(byte[] byteArray);
    }

    /**
     * Holds one listener for one request; each fetch overload creates a new Fetcher.
     */
    private class Fetcher {

        Listener listener;

        public Fetcher(Listener listener) {
            this.listener = listener;
        }

        public void fetch(final String URL) {
            Log.e(AppUtil.getTag(), URL);
            presentIndicator();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Chooses the download by the listener's type. A listener that is neither
                        // a string nor a bitmap listener is cast to ByteArrayListener, and a
                        // mismatched cast throws inside the try and reaches onFailed.
                        if (listener instanceof NetFragment.StringListener) {
                            getString(URL, (NetFragment.StringListener) listener);
                        } else if (listener instanceof NetFragment.BitmapListener) {
                            getBitmap(URL, (NetFragment.BitmapListener) listener);
                        } else {
                            getByteArray(URL, (NetFragment.ByteArrayListener) listener);
                        }
                    } catch (final Exception e) {
                        MainApplication.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailed(e);
                                }
                            }
                        });
                    } finally {
                        // Runs on the background thread but only posts the stop, so the spinner
                        // stops after the success or failure callback posted before it has run.
                        hideIndicator();
                    }
                }
            }).start();
        }

        private void getString(final String URL, final StringListener listener) throws Exception {
            final String string = HttpClient.getString(URL);
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceeded(string);
                }
            });
        }

        private void getBitmap(final String URL, final BitmapListener listener) throws Exception {
            final Bitmap bitmap = HttpClient.getBitmap(URL);
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceeded(bitmap);
                }
            });
        }

        private void getByteArray(final String URL, final ByteArrayListener listener) throws Exception {
            // The third argument is true only when the URL starts with "https".
            final byte[] byteArray = HttpClient.getByteArray(URL, 0, URL.startsWith("https"), false);
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceeded(byteArray);
                }
            });
        }
    }

    @Override
    public void fetch(String URL, StringListener listener) {
        Fetcher fetcher = new Fetcher(listener);
        fetcher.fetch(URL);
    }

    @Override
    public void fetch(String URL, BitmapListener listener) {
        Fetcher fetcher = new Fetcher(listener);
        fetcher.fetch(URL);
    }

    @Override
    public void fetch(String URL, ByteArrayListener listener) {
        Fetcher fetcher = new Fetcher(listener);
        fetcher.fetch(URL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner on leaving the screen, even while a download is still running.
        hideIndicator();
    }

    /**
     * Posting lets this be called from the background thread; by the time it runs, the fragment
     * may have lost its view or been detached, which the checks cover.
     */
    public void presentIndicator() {
        MainApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (view == null) return;
                if (!isAdded()) return;
                ActivityIndicatorView indicatorView = view.findViewById(R.id.activity_indicator_view);
                if (indicatorView != null) {
                    indicatorView.start();
                }
            }
        });
    }

    public void hideIndicator() {
        MainApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (view == null) return;
                if (!isAdded()) return;
                ActivityIndicatorView indicatorView = view.findViewById(R.id.activity_indicator_view);
                if (indicatorView != null) {
                    indicatorView.stop();
                }
            }
        });
    }
}

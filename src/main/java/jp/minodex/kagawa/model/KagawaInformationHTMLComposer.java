/*
 * Builds a self-contained HTML page for one alert record, a Commons node, and can swap between the
 * Japanese text and a machine translation of it. compose() drives head() and body(); every
 * rendering step reads the current node, so whichever node is active decides the page content.
 * doTranslate toggles which node is active. It fetches a translation only on the first switch to
 * the translated view, and caches it for later toggles. The instance must be created on the main
 * thread, because the translation result is handed back to the listener through a Handler bound to
 * that thread.
 */
package jp.minodex.kagawa.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.json.commons.Commons;
import jp.talsaren.pref.bousai.R;

public class KagawaInformationHTMLComposer {

    /**
     * Callback invoked once the active node has changed. It runs directly inside doTranslate for
     * cached toggles, or is posted to the main thread when a fresh translation arrives; callers
     * typically re-run compose() in it.
     */
    public interface TranslationListener {
        void onTranslated();
    }

    private final Context context;

    /**
     * The untranslated node, kept unchanged so that toggling back restores it and so it can serve
     * as the source of every translation request.
     */
    private Commons nodeJa;
    /**
     * The node every rendering method reads; doTranslate switches it between nodeJa and
     * nodeTranslated.
     */
    private Commons node;
    /**
     * Cached translated copy: null until the first successful translation, then reused so later
     * toggles need no new request.
     */
    private Commons nodeTranslated;
    private Boolean didTranslate;
    /**
     * Created in the constructor on the main thread, so runnables posted from translation
     * callbacks run on that thread.
     */
    private Handler handler;

    public KagawaInformationHTMLComposer(Context context, Commons node) {
        // A Handler built without an explicit Looper binds to the calling thread's looper, so this
        // check guarantees that translation callbacks are posted back to the main thread.
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new RuntimeException("Create instance on main thread.");
        }
        this.context = context;
        this.nodeJa = node;
        this.node = node;
        this.nodeTranslated = null;
        this.didTranslate = false;
        this.handler = new Handler();
    }

    public String title() {
        // pn_title, then detail_title, then detail_subtitle
        String title = this.node.getDetail_subtitle();
        if (this.node.getDetail_title() != null && this.node.getDetail_title() instanceof String) {
            title = this.node.getDetail_title();
        }
        if (this.node.getPn_title() != null && this.node.getPn_title() instanceof String) {
            title = this.node.getPn_title();
        }
        return title;
    }

    /**
     * The head is built before the body, and both read the same current node, so a single call
     * reflects one consistent language state.
     */
    public String compose() {
        String head = head();
        String body = body();
        // language="ja" hardcoded
        return String.format(Locale.US, "<!doctype html lang=\"ja\"><html>%s%s</html>", head, body);
    }

    private String head() {
        String rawTitle = title();
        // The title is HTML-escaped because it is placed raw inside the title tag, unlike the body
        // sections, which go through Html.toHtml.
        String title = String.format(Locale.US, "<title>%s</title>", rawTitle == null ? null : TextUtils.htmlEncode(rawTitle));
        String style = style();
        String script = script();

        return String.format(Locale.US, "<head>" +
                "\t<meta charset=\"utf-8\" />" +
                "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\" />" +
                "\t%s" +
                "\t%s" +
                "\t%s" +
                "</head>", title, style, script);
    }

    private String style() {
        // Default colors for feed levels other than 300, 400 and 500, and for an empty feed level.
        String mainColor = "#006fc1";
        String subColor = "#ffffff";

        // Only exact levels change colors. For example, "300" sets a yellow main color with black
        // text, "400" gives red, "500" gives purple, and any other number such as "350" keeps the
        // blue defaults.
        int feed_level_length = this.node.getFeed_level().length();
        if (feed_level_length > 0) {
            if (Integer.parseInt(this.node.getFeed_level()) == 300) {
                mainColor = "#ffc100";
                subColor = "#000000";
            }
            if (Integer.parseInt(this.node.getFeed_level()) == 400) {
                mainColor = "#fe0000";
            }
            if (Integer.parseInt(this.node.getFeed_level()) == 500) {
                mainColor = "#6e008e";
            }
        }

        // This string is a format template, so every literal CSS percent sign is written as %%.
        // The first argument, subColor, becomes the warning text color and the second, mainColor,
        // becomes the warning background.
        return String.format(Locale.US, "" +
                "<style type=\"text/css\">" +
                "\t\t:root {" +
                "\t\t\t--warning-color: %s;" +
                "\t\t\t--warning-background-color: %s;" +
                "\t\t}" +
                "\t\thtml,body {" +
                "\t\t\tmargin: 0;" +
                "\t\t\tpadding: 0;" +
                "\t\t\tfont-family: 'Meiryo', 'ヒラギノ角ゴ Pro W3', 'ＭＳ Ｐゴシック', 'Osaka', 'sans-serif';" +
                "\t\t}" +
                "\t\th1 {" +
                "\t\t\tmargin: 0;" +
                "\t\t\tpadding: 4px;" +
                "\t\t\tfont-size: 1em;" +
                "\t\t\tfont-weight: bold;" +
                "\t\t\tbackground: #f6f6f6;" +
                "\t\t\tborder-top: 1px solid #da9000;" +
                "\t\t}" +
                "\t\th2 {" +
                "\t\t\tmargin: 0;" +
                "\t\t\tpadding: 0 0.5em;" +
                "\t\t\tfont-size: 1em;" +
                "\t\t\tfont-weight: bold;" +
                "\t\t}" +
                "\t\th2:before {" +
                "\t\t\tcontent: '\\A';" +
                "\t\t\twhite-space: pre;" +
                "\t\t}" +
                "\t\tp {" +
                "\t\t\tpadding: 0 0.5em;" +
                "\t\t\tline-height: 1.25em;" +
                "\t\t}" +
                "\t\ta {" +
                "\t\t\tword-wrap: break-word;" +
                "\t\t}" +
                "\t\t.warning {" +
                "\t\t\tmargin: 0;" +
                "\t\t\tmargin-top: 0.3em;" +
                "\t\t\tpadding: 0.95em 0;" +
                "\t\t\twidth: 100%%;" +
                "\t\t\tfont-size: 3em;" +
                "\t\t\tfont-weight: bold;" +
                "\t\t\tbackground-image: repeating-linear-gradient(-55deg, var(--warning-background-color), var(--warning-background-color) 0.5em, black 0.5em, black 1em);" +
                "\t\t}" +
                "\t\t.warning div {" +
                "\t\t\tmargin: 0;" +
                "\t\t\tpadding: 0.5em 0;" +
                "\t\t\twidth: 100%%;" +
                "\t\t\tcolor: var(--warning-color);" +
                "\t\t\tbackground: var(--warning-background-color);" +
                "\t\t\ttext-align: center;" +
                "\t\t}" +
                "\t\ta.shelter {" +
                "\t\t\tdisplay: block;" +
                "\t\t\tmargin: 0 auto;" +
                "\t\t\tpadding: 0.25em 0;" +
                "\t\t\tmargin-top: 0.75em;" +
                "\t\t\tfont-size: 1.5em;" +
                "\t\t\tfont-weight: bold;" +
                "\t\t\twidth: 80%%;" +
                "\t\t\ttext-align: center;" +
                "\t\t\tcolor: white;" +
                "\t\t\tbackground: #ef8a33;" +
                "\t\t\tborder: 0.1em green solid;" +
                "\t\t\tborder-radius: 0.25em;" +
                "\t\t}" +
                "\t\ta.shelter img {" +
                "\t\t\twidth: 1em;" +
                "\t\t\theight: 1em;" +
                "\t\t\tmargin-right:0.5em;" +
                "\t\t}" +
                "</style>", subColor, mainColor);
    }

    private String script() {
        // Defines openShelter() for links on the page. It calls a global object named android,
        // which the hosting web view must expose; returning false keeps the link's href from being
        // followed.
        String js = "" +
                "  <script language=\"javascript\" type=\"text/javascript\">" +
                "        function openShelter() {" +
                "            android.openShelter('');" +
                "            return false;" +
                "        }" +
                "  </script>";
        return js;
    }

    private String body() {
        String h1 = h1();
        String h2 = h2();
        String p = p();
        // Sections appear in the fixed order title, subtitle, body; an empty or null field
        // contributes an empty string, so the container simply omits that section.
        return String.format(Locale.US, "<body><div class=\"container\">%s%s%s</div></body>", h1, h2, p);
    }

    private String h1() {
        // The title is escaped first and then has its newlines turned into br tags; reversing the
        // order would escape the inserted tags and show them as text.
        if (this.node.getDetail_title() != null && this.node.getDetail_title() instanceof String && this.node.getDetail_title().length() > 0) {
            return String.format(Locale.US, "<h1>%s</h1>", ln2br(TextUtils.htmlEncode(this.node.getDetail_title())));
        } else {
            return "";
        }
    }

    private String h2() {
        if (this.node.getDetail_subtitle() != null && this.node.getDetail_subtitle() instanceof String && this.node.getDetail_subtitle().length() > 0) {
            // Linkify marks web URLs as spans, and Html.toHtml then emits them as anchor tags
            // while escaping the remaining text.
            SpannableString spannableString = new SpannableString(this.node.getDetail_subtitle());
            Linkify.addLinks(spannableString,Linkify.WEB_URLS);
            return String.format(Locale.US, "<h2>%s</h2>", Html.toHtml(spannableString));
        } else {
            return "";
        }
    }

    private String p() {
        // Same linkify-then-convert path as the subtitle, applied to the detail body.
        if (this.node.getDetail_body() != null && this.node.getDetail_body() instanceof String && this.node.getDetail_body().length() > 0) {
            SpannableString spannableString = new SpannableString(this.node.getDetail_body());
            Linkify.addLinks(spannableString,Linkify.WEB_URLS);
            return String.format(Locale.US, "<p>%s</p>", Html.toHtml(spannableString));
        } else {
            return "";
        }
    }

    @SuppressWarnings("unused")
    private String warning() {
        if (this.node.getFeed_level() != null && this.node.getFeed_level() instanceof String) {
            String message = context.getString(R.string.kagawa_feed_level_200);
            if (this.node.getFeed_level().length() > 0) {
                if (Integer.parseInt(this.node.getFeed_level()) > 0 && Integer.parseInt(this.node.getFeed_level()) < 200) {
                    return "";
                }

                if (Integer.parseInt(this.node.getFeed_level()) > 500) {
                    return "";
                }

                if (Integer.parseInt(this.node.getFeed_level()) == 300) {
                    message = context.getString(R.string.kagawa_feed_level_300);
                }
                if (Integer.parseInt(this.node.getFeed_level()) == 400) {
                    message = context.getString(R.string.kagawa_feed_level_400);
                }
                if (Integer.parseInt(this.node.getFeed_level()) == 500) {
                    message = context.getString(R.string.kagawa_feed_level_500);
                }
            }
            return String.format(Locale.US, "<div class=\"warning\"><div>%s</div></div><a class=\"shelter\" href=\"#\" onclick=\"javascript:openShelter();\"><img src=\"data:image/svg+xml;base64,PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiIHN0YW5kYWxvbmU9Im5vIj8+CjwhRE9DVFlQRSBzdmcgUFVCTElDICItLy9XM0MvL0RURCBTVkcgMS4xLy9FTiIgImh0dHA6Ly93d3cudzMub3JnL0dyYXBoaWNzL1NWRy8xLjEvRFREL3N2ZzExLmR0ZCI+Cjxzdmcgd2lkdGg9IjEwMCUiIGhlaWdodD0iMTAwJSIgdmlld0JveD0iMCAwIDI3IDI3IiB2ZXJzaW9uPSIxLjEiIHhtbG5zPSJodHRwOi8vd3d3LnczLm9yZy8yMDAwL3N2ZyIgeG1sbnM6eGxpbms9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkveGxpbmsiIHhtbDpzcGFjZT0icHJlc2VydmUiIHhtbG5zOnNlcmlmPSJodHRwOi8vd3d3LnNlcmlmLmNvbS8iIHN0eWxlPSJmaWxsLXJ1bGU6ZXZlbm9kZDtjbGlwLXJ1bGU6ZXZlbm9kZDtzdHJva2UtbGluZWpvaW46cm91bmQ7c3Ryb2tlLW1pdGVybGltaXQ6MjsiPgogICAgPGcgdHJhbnNmb3JtPSJtYXRyaXgoMC4xOTEzMzgsMCwwLDAuMTkxMzM4LDAsMCkiPgogICAgICAgIDxnIHRyYW5zZm9ybT0ibWF0cml4KDEsMCwwLDEsMTExLjMyOCw4Ni44NDgzKSI+CiAgICAgICAgICAgIDxwYXRoIGQ9Ik0wLDI2LjE2N0MtMC43NjUsMjUuODc4IC0yLjI4OSwyNS43MDkgLTIuMjg5LDI1LjcwOUwtMjYuMTI1LDI1LjcwOUwtMjYuMTI1LDguMzgyQy0yNi4xMjUsNy4wNzEgLTI2LjQyLDQuMDkyIC0yNy4wNDgsMi42NDNDLTI3LjY3LDEuMTk1IC0zMS4zNjUsLTUuODg0IC0zMS4zNjUsLTUuODg0TC0zNy41MzksLTE4LjQ1MkwtMjQuNDcxLC0xOC40NTJMLTE1LjI5OSwtNS4xMTlDLTEzLjc5OSwtMi45MjQgLTEwLjc5LC0yLjM2MiAtOC42MTEsLTMuODc1Qy02LjQwOSwtNS4zODUgLTUuODQ3LC04LjM4NiAtNy4zNTksLTEwLjU4TC0xNy45NTQsLTI2LjAwN0MtMTguODU1LC0yNy4zMTMgLTIwLjM1MiwtMjguMDk2IC0yMS45MzYsLTI4LjA5NkwtNTAuNjQ2LC0yOC4wOTZDLTUyLjE1NiwtMjguMDk2IC01My41NzksLTI3LjM5MiAtNTQuNDkyLC0yNi4xOTJMLTY4LjI0NCwtOC4wNzRMLTgzLjQ5NCwtOC4wNzRDLTg2LjE0OCwtOC4wNzQgLTg4LjMxNywtNS45MTMgLTg4LjMxNywtMy4yNTNDLTg4LjMxNywtMC41ODkgLTg2LjE0OCwxLjU3IC04My40OTQsMS41N0wtNjUuODQ3LDEuNTdDLTY0LjM0MywxLjU3IC02Mi45MjEsMC44NjcgLTYyLjAxLC0wLjMzNEwtNTQuNzk1LC05LjgzN0wtNDYuMjg4LDcuNDg2TC02OC43MTEsNTQuMjMzTC02MC4yOTgsNTQuMjYzQy02MC4yOTgsNTQuMjYzIC01OC44NTQsNTQuMjYzIC01OC4zMDUsNTQuMDAzQy01Ny43NjEsNTMuNzU0IC01Ny4xNTgsNTIuNTAzIC01Ny4xNTgsNTIuNTAzTC0zNi42MTcsOS42MThMLTM1Ljc2MiwxMC40MzlMLTM1Ljc2MiwzMC41MjNDLTM1Ljc2MiwzMy4xODkgLTMzLjYwNCwzNS4zNTIgLTMwLjk0NCwzNS4zNTJMNS42NjEsMzUuMzUyTDEuNzQ5LDI3LjU0QzEuNzQ5LDI3LjU0IDAuNzg0LDI2LjQ2IDAsMjYuMTY3IiBzdHlsZT0iZmlsbDp3aGl0ZTtmaWxsLXJ1bGU6bm9uemVybzsiLz4KICAgICAgICA8L2c+CiAgICAgICAgPGcgdHJhbnNmb3JtPSJtYXRyaXgoMCwxLDEsMCw1NS45ODkxLDQwLjI5MDMpIj4KICAgICAgICAgICAgPHBhdGggZD0iTTkuMTQzLC05LjEzOUM0LjA4OCwtOS4xMzkgLTAsLTUuMDUzIC0wLC0wLjAwMkMtMCw1LjA0NSA0LjA4OCw5LjE0MyA5LjE0Myw5LjE0M0MxNC4xOSw5LjE0MyAxOC4yODIsNS4wNDUgMTguMjgyLC0wLjAwMkMxOC4yODIsLTUuMDUzIDE0LjE5LC05LjEzOSA5LjE0MywtOS4xMzkiIHN0eWxlPSJmaWxsOndoaXRlO2ZpbGwtcnVsZTpub256ZXJvOyIvPgogICAgICAgIDwvZz4KICAgICAgICA8ZyB0cmFuc2Zvcm09Im1hdHJpeCgxLDAsMCwxLDE0MCwwKSI+CiAgICAgICAgICAgIDxwYXRoIGQ9Ik0wLDE0MS4xMTFMLTE4LjA1MiwxNDEuMTExTC0xOC4wNTIsNTMuOTYyTC03MCwyMS4zMTlMLTEyMS45NDgsNTMuOTYyTC0xMjEuOTQ4LDE0MS4xMTFMLTE0MCwxNDEuMTExTC0xNDAsNDMuOTg1TC03MCwwTDAsNDMuOTg1TDAsMTQxLjExMVoiIHN0eWxlPSJmaWxsOndoaXRlO2ZpbGwtcnVsZTpub256ZXJvOyIvPgogICAgICAgIDwvZz4KICAgIDwvZz4KPC9zdmc+\" />%s</a>", message, context.getString(R.string.kagawa_information_open_shelter));
        } else {
            return "";
        }
    }

    private static List<String> lines(String self) {
        // String.split drops trailing empty strings, so "a\n\n" yields just ["a"], while an empty
        // input yields [""].
        return Arrays.asList(self.split("\n"));
    }

    private static String ln2br(String self) {
        // Appends a br after every line, including the last one. For example, "a\nb" becomes "a<br
        // />b<br />" and "a\n\n" becomes "a<br />".
        StringBuilder sb = new StringBuilder();
        for (String line : lines(self)) {
            sb.append(line);
            sb.append("<br />");
        }
        return sb.toString();
    }

    /**
     * True while the translated node is the active one.
     */
    public Boolean didTranslate() {
        return this.didTranslate;
    }

    public void doTranslate(TranslationListener listener) {
        // If the translation is currently shown, switch back to the original synchronously without
        // any network request.
        if (this.didTranslate) {
            this.didTranslate = false;
            this.node = this.nodeJa;
            listener.onTranslated();
            return;
        }

        // A translation from an earlier call is reused, again synchronously.
        if (this.nodeTranslated != null) {
            this.didTranslate = true;
            this.node = nodeTranslated;
            listener.onTranslated();
            return;
        }

        // The first switch to the translated view requests a translation of the node's source
        // texts from Japanese into the app's chosen target language. The listener fires only on
        // success, after the cache is filled.
        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> translatedTexts) {
                try {
                    // The flag and cache are set before the callback is posted, so a listener that
                    // calls didTranslate() or compose() sees the translated state.
                    didTranslate = true;
                    nodeTranslated = nodeJa.clone();
                    // Translated texts are read positionally in the order title, subtitle, body,
                    // pn title, skipping fields that are null in the original. For example, with
                    // no title, index 0 is the subtitle, 1 the body and 2 the pn title. The result
                    // list must therefore line up with that order.
                    int index = 0;
                    if (nodeJa.getDetail_title() != null) {
                        nodeTranslated.setDetail_title(translatedTexts.get(index));
                        index += 1;
                    }
                    if (nodeJa.getDetail_subtitle() != null) {
                        nodeTranslated.setDetail_subtitle(translatedTexts.get(index));
                        index += 1;
                    }
                    if (nodeJa.getDetail_body() != null) {
                        nodeTranslated.setDetail_body(translatedTexts.get(index));
                        index += 1;
                    }
                    if (nodeJa.getPn_title() != null) {
                        nodeTranslated.setPn_title(translatedTexts.get(index));
                    }
                    // Switching the active node here means later compose() calls render the
                    // translation, even before the posted callback runs.
                    node = nodeTranslated;
                    // The listener is posted to the main-thread handler because the success
                    // callback may arrive on another thread.
                    handler.post(() -> {
                        listener.onTranslated();
                    });
                } catch (CloneNotSupportedException e) {
                    // A clone failure is routed through the same failure path, which resets the
                    // flag that was set just above.
                    this.onFailed(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                Log.e(AppUtil.getTag(), "onFailed: ", e);
                // Resetting the flag keeps didTranslate() consistent with the active node, which a
                // failed request leaves on the original.
                didTranslate = false;
                handler.post(() -> {
                });
            }
        }, this.nodeJa.getTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }
}

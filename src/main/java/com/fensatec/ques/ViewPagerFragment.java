/*
 * Shows one quiz question on a pager page and grades the user's answer. onCreateView loads the
 * question JSON once into list, with type picking the loader, and exposes it as map. getView
 * inflates item_question, fills in the title, up to four options and an optional image, and wires
 * the clicks. The map is shared state: onClick writes chosen option indexes into its user_select
 * array, and showResult checks them against ret to draw right and wrong marks, show the correct
 * letters and the explanation, and on the first real answer send message 200 to
 * QuestionActivity.handler. The has_ans key marks a question as already reported, so a rebuilt
 * page shows the stored result without reporting it again.
 */
package com.fensatec.ques;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.kemusan.R;
import org.cocos2dx.javascript.FileLoaderUtils;
import com.fensatec.utils.utils.QuestionUtils;
import com.fensatec.utils.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

import org.cocos2dx.javascript.SettingManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    /**
     * Selects the question loader in onCreateView: 1 and 2 use different QuestionUtils calls, and
     * any other value loads nothing.
     */
    private int type;
    /**
     * Value 1 lets a selection passed to setUserSelect be applied on load; value 4 numbers the
     * title by idx + 1 instead of qid.
     */
    private int sub_type;
    private int qid;
    /**
     * Zero-based position of the page, also stored as the tag of the question TextView.
     */
    private int idx;
    /**
     * Most recently inflated page view; updateFontSize and showResult look up views through it, so
     * they act on the newest view only.
     */
    private View qview;
    /**
     * Built only once, in the first onCreateView. Later view recreations reuse the same map, so
     * answered picks stored in it carry over.
     */
    private JSONArray list = null;
    /**
     * Question object at index 0 of list; the same object is kept across view recreations, so the
     * keys written into it (user_select, has_ans) persist.
     */
    private JSONObject map;
    private ArrayList<JSONObject> comment_list = new ArrayList<JSONObject>();
    /**
     * Earlier answer supplied from outside; it is read only in the first onCreateView and only
     * when sub_type is 1.
     */
    private JSONArray user_se = null;
    /**
     * Set by showResult: true after an answer graded from a click, which makes onClick ignore
     * further taps; false on the rebuild path.
     */
    private boolean hasSelect = false;

    public ViewPagerFragment() {
        super();
    }

    /**
     * Stores the page parameters. The no-argument constructor leaves activity null and every
     * number at zero, and with type 0 no question is loaded.
     */
    public ViewPagerFragment(Activity act, int ty, int sty, int id, int ix) {
        super();
        activity = act;
        type = ty;
        sub_type = sty;
        qid = id;
        idx = ix;
    }

    /**
     * Takes effect only if called before the first onCreateView, because list is built only once.
     */
    public void setUserSelect(JSONArray se) {
        user_se = se;
    }

    /**
     * Reads the stored selection rather than the hasSelect field: true when the loaded question
     * has a non-empty user_select, including picks toggled on a multiple-choice page but not yet
     * submitted. Any exception, such as list still being null, yields false.
     */
    private boolean hasSelect() {
        boolean result = false;
        try {
            if (list.length() != 0) {
                JSONObject obj = list.getJSONObject(0);
                if (obj.has("user_select") && obj.getJSONArray("user_select").length() != 0)
                    result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private View view = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call loads data; obj stays null for a type other than 1 or 2, which
        // leaves list empty.
        if (list == null) {
            list = new JSONArray();
            JSONObject obj = null;
            if (type == 1)
                obj = QuestionUtils.c1GetQues(activity, qid);
            else if (type == 2)
                obj = QuestionUtils.c4GetQues(activity, qid);
            if (obj != null) {
                try {
                    // A preset selection is marked has_ans so that getView keeps it and showResult
                    // does not report it again.
                    if (sub_type == 1 && user_se != null) {
                        obj.put("user_select", user_se);
                        obj.put("has_ans", true);
                    }
                    list.put(0, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // With an empty list this throws, the error is printed, and map keeps its earlier
            // value.
            map = list.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return getView(inflater);
    }

    public void showNow() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the page returns to the foreground, tells the activity (message 104, arg1 =
        // qid) that this page already holds a selection.
        if (hasSelect()) {
            Message msg = new Message();
            msg.what = 104;
            msg.arg1 = qid;
            QuestionActivity.handler.sendMessage(msg);
        }
    }

    public void updateFontSize() {
        // A font_size of 0, or no stored value, leaves sizes as laid out. Submit and
        // correct-answer text use size - 4 and explanation text uses size - 2, so 18 gives 14 and
        // 16.
        int size = SettingManager.instance().getInt("font_size", 0);
        if (qview != null && size > 0) {
            if (qview.findViewById(R.id.question) != null)
                ((TextView) qview.findViewById(R.id.question)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            if (qview.findViewById(R.id.select_1).findViewById(R.id.ans) != null)
                ((TextView) qview.findViewById(R.id.select_1).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            if (qview.findViewById(R.id.select_1).findViewById(R.id.ans) != null)
                ((TextView) qview.findViewById(R.id.select_2).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            if (qview.findViewById(R.id.select_1).findViewById(R.id.ans) != null)
                ((TextView) qview.findViewById(R.id.select_3).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            if (qview.findViewById(R.id.select_1).findViewById(R.id.ans) != null)
                ((TextView) qview.findViewById(R.id.select_4).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            if (qview.findViewById(R.id.submit) != null)
                ((TextView) qview.findViewById(R.id.submit)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size - 4);
            if (qview.findViewById(R.id.anit) != null)
                ((TextView) qview.findViewById(R.id.anit)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size - 2);
            if (qview.findViewById(R.id.ani) != null)
                ((TextView) qview.findViewById(R.id.ani)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size - 2);
            if (qview.findViewById(R.id.right_ans) != null)
                ((TextView) qview.findViewById(R.id.right_ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size - 4);
        }
    }

    /**
     * Builds a fresh page view from map. Exceptions from the JSON lookups are printed and skipped,
     * so a missing key leaves the rest of the page unfilled, but the view is still returned.
     */
    public View getView(final LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_question, null);
        view.setTag(qid);
        try {
            // Multi-choice picks that were never submitted are dropped: the rebuilt options start
            // untoggled, and the page must stay open to answering.
            if (!map.has("has_ans")) map.remove("user_select");
            boolean has_select = false;    // 是否已选择
            if (map.has("user_select")) {
                JSONArray se = map.getJSONArray("user_select");
                if (se.length() > 0) has_select = true;
            }
            // Recorded before the lookups below, so later calls see this view even if filling it
            // fails part way.
            qview = view;
            // Sub type 4 numbers the title by page position, so idx 0 shows 1; other sub types
            // show the question id.
            if (sub_type == 4)
                ((TextView) view.findViewById(R.id.question)).setText((idx + 1) + "、" + map.getString("title"));
            else
                ((TextView) view.findViewById(R.id.question)).setText(qid + "、" + map.getString("title"));
            view.findViewById(R.id.question).setTag(idx);
            final JSONArray jar = map.getJSONArray("ans");
            map.getJSONArray("ret");
            int qtype = map.getInt("type");
            TextView submit = (TextView) view.findViewById(R.id.submit);
            // Types 0 and 1 take a single tap, so the submit row is hidden and the tap itself
            // grades; other types collect several taps and grade on submit.
            if (qtype == 0) {
                ((TextView) view.findViewById(R.id.ques_type)).setText("判\n断");
                ((View) submit.getParent()).setVisibility(View.GONE);
                submit.setOnClickListener(null);
            } else if (qtype == 1) {
                ((TextView) view.findViewById(R.id.ques_type)).setText("单\n选");
                ((View) submit.getParent()).setVisibility(View.GONE);
                submit.setOnClickListener(null);
            } else {
                ((TextView) view.findViewById(R.id.ques_type)).setText("多\n选");
                // A multiple-choice question that already has picks is shown as answered, without
                // a submit button.
                if (!has_select) {
                    ((View) submit.getParent()).setVisibility(View.VISIBLE);
                    submit.setOnClickListener(this);
                } else {
                    ((View) submit.getParent()).setVisibility(View.GONE);
                    submit.setOnClickListener(null);
                }
            }
            // Fills one option slot per answer string, in order; the layout has four slots,
            // select_1 to select_4.
            for (int i = 0; i < jar.length(); i++) {
                View v = null;
                if (i == 0)
                    v = view.findViewById(R.id.select_1);
                else if (i == 1)
                    v = view.findViewById(R.id.select_2);
                else if (i == 2)
                    v = view.findViewById(R.id.select_3);
                else
                    v = view.findViewById(R.id.select_4);
                ((TextView) v.findViewById(R.id.ans)).setText(jar.getString(i));
                v.setVisibility(View.VISIBLE);
                // Each slot starts unselected; its QuesHolder carries the answer index that
                // onClick adds to user_select.
                QuesHolder qh = new QuesHolder();
                qh.select = i;
                qh.state = 0;
                v.setTag(qh);
                // Options of an answered question get no listener, so they cannot be picked again.
                if (!has_select)
                    v.setOnClickListener(this);
            }
            // Hides the slots past the answer count; for example, two answers hide select_3 and
            // select_4.
            for (int i = jar.length(); i < 4; i++) {
                View v = null;
                if (i == 0)
                    v = view.findViewById(R.id.select_1);
                else if (i == 1)
                    v = view.findViewById(R.id.select_2);
                else if (i == 2)
                    v = view.findViewById(R.id.select_3);
                else
                    v = view.findViewById(R.id.select_4);
                v.setVisibility(View.GONE);
            }
            String img = map.getString("image");

            ImageView imgv = (ImageView) view.findViewById(R.id.q_image);
            final WebView wv = (WebView) view.findViewById(R.id.q_wv);
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            // Image names are joined to the remote base path and fetched through FileLoaderUtils;
            // visibility is switched at once, before the file arrives.
            if (!StringUtils.isEmpty(img)) {
                final String path = "https://api.quizapp.example/2/" + img;
                // GIFs go to the WebView, which shows them through a bundled HTML page; other
                // images go to the ImageView.
                if (path.endsWith(".gif") || path.endsWith(".GIF")) {
                    FileLoaderUtils.get(path, new FileLoaderUtils.OnFileLoadListener() {
                        @Override
                        public void OnLoading() {
                        }

                        @Override
                        public void OnSuccess(final String path, boolean isCache) {
                            // The client is set before the page loads, so setImage is called only
                            // after the page and its script have finished loading.
                            wv.setWebViewClient(new WebViewClient(){
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    wv.loadUrl("javascript:setImage(\"" + "file://" + path + "\")");
                                }
                            });
                            wv.loadUrl("file:///android_asset/" + "gif.html");
                        }

                        @Override
                        public void OnError(String error) {
                        }
                    }, true, "");
                    imgv.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                } else {
                    FileLoaderUtils.get(path, new FileLoaderUtils.OnFileLoadListener() {
                        @Override
                        public void OnLoading() {
                        }

                        @Override
                        public void OnSuccess(String path, boolean isCache) {
                            Uri uri;
                            // From Android N a content URI from the app's FileProvider is used;
                            // older versions take a plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                uri = FileProvider.getUriForFile(activity, "com.fensatec.kemusan.filefileprovider", new File(path));
                            else
                                uri = Uri.fromFile(new File(path));
                            imgv.setImageURI(uri);
                        }

                        @Override
                        public void OnError(String error) {
                        }
                    }, true, "");
                    imgv.setVisibility(View.VISIBLE);
                    wv.setVisibility(View.GONE);
                }
            } else {
                ((View) imgv.getParent()).setVisibility(View.GONE);
            }

            // 将结果和解释暂时隐藏起来
            ((View) view.findViewById(R.id.right_ans).getParent()).setVisibility(View.GONE);
            ((View) view.findViewById(R.id.ani).getParent()).setVisibility(View.GONE);
            // Redraws marks for a selection restored from map without reporting it, since select
            // is false.
            showResult(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block, so font sizes apply even when filling the page failed.
        updateFontSize();
        return view;
    }

    /**
     * Per-option tag: select is the zero-based answer index, and state is 1 while a
     * multiple-choice option is toggled on.
     */
    public class QuesHolder {
        int select = 0;    // 选择了哪个
        int state = 0;        // 是否选中
    }

    /**
     * Handles option and submit taps until a click-driven grade sets hasSelect; user_select is
     * created on the first tap.
     */
    @Override
    public void onClick(View v) {
        if (!hasSelect)
            try {
                if (!map.has("user_select"))
                    map.put("user_select", new JSONArray());
                JSONArray se = map.getJSONArray("user_select");
                if (v.getTag() instanceof QuesHolder) {
                    QuesHolder qh = (QuesHolder) v.getTag();
                    // Multiple choice toggles. Turning an option on appends its index and darkens
                    // the row; turning it off rebuilds user_select without that index (for
                    // example, [0,2,3] minus 2 gives [0,3]) and restores the default background.
                    if (map.getInt("type") == 2) {
                        if (qh.state == 0) {
                            qh.state = 1;
                            se.put(qh.select);
                            v.setBackgroundColor(activity.getResources().getColor(R.color.black_light));
                        } else {
                            qh.state = 0;
                            JSONArray jar = new JSONArray();
                            try {
                                for (int i = 0; i < se.length(); i++)
                                    if (qh.select != se.getInt(i))
                                        jar.put(se.get(i));
                                se = jar;
                                // The rebuilt array must be put back into map, because se pointed
                                // only to the old array.
                                map.put("user_select", se);
                                v.setBackgroundResource(R.drawable.select_no_select_bg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Other types grade on the first tap: the index is appended and the result
                        // is shown at once.
                        se.put(qh.select);
                        showResult(true);
                    }
                } else if (v.getId() == R.id.submit) {
                    // Submitting with nothing toggled only shows a prompt toast and leaves the
                    // page open for answering.
                    if (se.length() == 0) {
                        Toast.makeText(activity, "请选择答案", Toast.LENGTH_LONG).show();
                    } else {
                        ((View) qview.findViewById(R.id.submit).getParent()).setVisibility(View.GONE);
                        showResult(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Grades user_select against ret and updates the page; with no selection it leaves the page
     * unchanged. select tells whether a user action triggered the call, which both sets hasSelect
     * and allows the one-time report.
     */
    private void showResult(boolean select) {
        hasSelect = select;
        try {
            if (!map.has("user_select"))
                map.put("user_select", new JSONArray());
            JSONArray se = map.getJSONArray("user_select");
            // Shadows the field: the report uses the id stored in the question object.
            int qid = map.getInt("id");
            if (se.length() != 0) {
                JSONArray ans = map.getJSONArray("ret");
                boolean right = true;
                // 显示正确答案
                String ans_str = "";
                // Marks each correct option with the right icon and builds their letters; for
                // example, ret [0,2] gives A、C.
                for (int i = 0; i < ans.length(); i++) {
                    try {
                        int k = ans.getInt(i);
                        View v = null;
                        if (ans_str.length() > 0)
                            ans_str += "、";
                        if (k == 0) {
                            v = qview.findViewById(R.id.select_1).findViewById(R.id.tab);
                            ans_str += "A";
                        } else if (k == 1) {
                            v = qview.findViewById(R.id.select_2).findViewById(R.id.tab);
                            ans_str += "B";
                        } else if (k == 2) {
                            v = qview.findViewById(R.id.select_3).findViewById(R.id.tab);
                            ans_str += "C";
                        } else if (k == 3) {
                            v = qview.findViewById(R.id.select_4).findViewById(R.id.tab);
                            ans_str += "D";
                        }
                        if (v != null)
                            ((ImageView) v).setImageResource(R.drawable.right);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 显示错误答案
                try {
                    // Any pick not in ret gets the wrong icon and makes the answer wrong.
                    for (int i = 0; i < se.length(); i++) {
                        boolean b = false;
                        for (int j = 0; j < ans.length(); j++) {
                            if (se.getInt(i) == ans.getInt(j)) {
                                b = true;
                            }
                        }
                        if (!b) {
                            int k = se.getInt(i);
                            View v = null;
                            if (k == 0) {
                                v = qview.findViewById(R.id.select_1).findViewById(R.id.tab);
                            } else if (k == 1) {
                                v = qview.findViewById(R.id.select_2).findViewById(R.id.tab);
                            } else if (k == 2) {
                                v = qview.findViewById(R.id.select_3).findViewById(R.id.tab);
                            } else if (k == 3) {
                                v = qview.findViewById(R.id.select_4).findViewById(R.id.tab);
                            }
                            if (v != null)
                                ((ImageView) v).setImageResource(R.drawable.wrong);
                            right = false;
                        }
                    }
                    // Picking only some of the right answers is also wrong: ret [0,2] with picks
                    // [0] draws no wrong mark, but the lengths are 1 and 2, so right becomes
                    // false.
                    if (se.length() != ans.length()) {
                        right = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a read error the page is left without the answer text and nothing is
                    // reported.
                    return;
                }

                ((View) qview.findViewById(R.id.right_ans).getParent()).setVisibility(View.VISIBLE);
                ((TextView) qview.findViewById(R.id.right_ans)).setText("正确答案：" + ans_str);
                // The explanation row is shown only when the ani text is not empty.
                if (!map.getString("ani").equals("")) {
                    ((View) qview.findViewById(R.id.ani).getParent()).setVisibility(View.VISIBLE);
                }
                ((TextView) qview.findViewById(R.id.ani)).setText(map.getString("ani"));

                // Reports once per question: has_ans is set before message 200 is sent (arg1 is 1
                // if right, arg2 is the question id, obj holds the picks), so later calls on this
                // map, or a preset answer, do not report again.
                if (!map.has("has_ans") && select) {
                    map.put("has_ans", true);
                    Message msg = new Message();
                    msg.what = 200;
                    msg.arg1 = right ? 1 : 0;
                    msg.arg2 = qid;
                    msg.obj = se;
                    QuestionActivity.handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
